/*
 * Holds a search panel over a FileNode tree. On submit, the query is lowercased and the tree is
 * walked from the root given to setRootNode. Each node whose lowercased name contains the query,
 * other than free-space nodes, is collected. The matches are sorted with the remembered comparator
 * and shown in the list, with the first match in each name drawn in a bigger typeface. Shared
 * state ties the parts together: searchCurrentQuery drives highlighting in the adapter,
 * searchResults is kept so sortSearchResultsWith can re-sort it, and the panel slides in or out
 * while its background fades. A click on a row posts a SearchResultClickedEvent to the application
 * bus.
 */
package com.joanzapata.android.memorymap.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.joanzapata.android.memorymap.MemoryMapApplication;
import com.joanzapata.android.memorymap.PaidOps;
import com.joanzapata.android.memorymap.events.SearchResultClickedEvent;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.OnAnimatonEndListener;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@EViewGroup(R.layout.view_search)
public class SearchViewWithTransitions extends RelativeLayout implements SearchView.OnQueryTextListener {

    /**
     * Used for both the list slide and the background fade, in both directions.
     */
    private static final long ANIMATION_DURATION_OUT = 500;

    /**
     * Upper bound on the list width, converted from sp to pixels in init.
     */
    public static final float MAXIMUM_SEARCH_PANEL_WIDTH_SP = 310f;

    public static final float SEARCH_PANEL_RIGHT_MARGIN_SP = 20f;

    /**
     * Starts as a size sort. Each call to sortSearchResultsWith replaces it, and each later submit
     * sorts with it.
     */
    protected Comparator<FileNode> searchSorting = FileNode.SIZE_COMPARATOR;

    @ViewById
    protected TextView noMatchText;

    @ViewById
    protected View noMatch;

    @ViewById
    protected ListView list;

    @ViewById
    protected View background;

    @Bean
    protected PaidOps paidOps;

    protected Activity context;

    /**
     * Null until the first submit; the adapter skips highlighting while it is null.
     */
    private String searchCurrentQuery;

    private List<FileNode> searchResults;

    private FileNode rootNode;

    /**
     * Set in init; it is both the list width and the distance the list slides.
     */
    private int listOptimalSize;

    public SearchViewWithTransitions(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws.
        this.context = (Activity) context;
        this.searchResults = new ArrayList<FileNode>();
        this.searchResultsAdapter = new QuickAdapter<FileNode>(getContext(),
                R.layout.view_search_result) {
            @Override
            protected void convert(BaseAdapterHelper helper, FileNode node) {

                TextView fileNameText = (TextView) helper.getView(R.id.fileName);
                // The SPANNABLE buffer type is what makes the cast to Spannable below valid.
                fileNameText.setText(node.getName(), TextView.BufferType.SPANNABLE);

                helper.setText(R.id.fileSize,
                        com.joanzapata.android.memorymap.utils.Utils.formatFileSize(
                                SearchViewWithTransitions.this.getContext(), node.getSize()))
                        .setText(R.id.icon,
                                node.isLeaf() ?
                                        "{icon-file-alt}" :
                                        "{icon-folder-close}")
                        .setTypeface(Utils.getTypeface(SearchViewWithTransitions.this.getContext()), R.id.fileName,
                                R.id.fileSize);

                if (searchCurrentQuery != null) {
                    // Only the first occurrence is highlighted. Example: name "Photos" and query
                    // "ot" give first = 2, so characters 2 to 4 are spanned.
                    int first = node.getName().toLowerCase().indexOf(searchCurrentQuery);
                    if (first != -1) {
                        ((Spannable) fileNameText.getText()).setSpan(new com.joanzapata.android.memorymap.utils.Utils.TypefaceSpan(
                                        Utils.getBiggerTypeface(SearchViewWithTransitions.this.getContext())), first,
                                first + searchCurrentQuery.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        };
    }

    /**
     * Initialize the UI.
     */
    @AfterViews
    public void init() {
        Typeface tf = Utils.getTypeface(getContext());
        noMatchText.setTypeface(tf);

        // List width: window width minus a right margin, capped at a maximum.
        float maxWidth = Utils.getWindowWidth(context) - Utils
                .spToPixels(context, SEARCH_PANEL_RIGHT_MARGIN_SP);
        // Example, assuming spToPixels scales by 3 on a 1080 px window: the margin is 60 px, so
        // maxWidth is 1020. The cap is 930 px, so the list is 930 px wide.
        listOptimalSize = (int) Math
                .min(maxWidth, Utils.spToPixels(context, MAXIMUM_SEARCH_PANEL_WIDTH_SP));
        Utils.setWidgetWidth(list, listOptimalSize);

        // We attach the list to its adapter.
        list.setAdapter(searchResultsAdapter);
    }

    /**
     * Only posts the clicked node; the bus subscribers decide what happens next.
     */
    @ItemClick(R.id.list)
    public void onItemClicked(final FileNode fileNodeClicked) {
        MemoryMapApplication.BUS.post(new SearchResultClickedEvent(fileNodeClicked));
    }

    public void showNoMatchText(boolean show) {
        noMatch.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Search results adapter
    private final QuickAdapter<FileNode> searchResultsAdapter;

    @Override
    public void setVisibility(final int visibility) {
        // Repeated calls with the current visibility do nothing, so animations are not restarted.
        if (super.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {

                // Show the panel after a short delay.
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // We slide the list.
                        ObjectAnimator anim = ObjectAnimator
                                .ofFloat(list, "translationX", -listOptimalSize, 0)
                                .setDuration(ANIMATION_DURATION_OUT);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();

                        // We fade the background.
                        anim = ObjectAnimator.ofFloat(background, "alpha", 0, 1)
                                .setDuration(ANIMATION_DURATION_OUT);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();

                        // Only the list and the background are animated; the view itself becomes
                        // visible as soon as they start.
                        SearchViewWithTransitions.super.setVisibility(visibility);
                    }
                }, 200);
            } else {
                // We slide the list.
                ObjectAnimator anim = ObjectAnimator.ofFloat(list, "translationX", 0, -listOptimalSize).setDuration(ANIMATION_DURATION_OUT);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();

                // We fade the background.
                anim = ObjectAnimator.ofFloat(background, "alpha", 1, 0).setDuration(ANIMATION_DURATION_OUT);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();

                // The listener sits on the background fade, which starts together with the slide
                // and has the same duration. The view becomes hidden only when that fade ends.
                anim.addListener(new OnAnimatonEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SearchViewWithTransitions.super.setVisibility(visibility);
                    }
                });
            }
        }
    }

    /**
     * Empties the results and the adapter but keeps searchCurrentQuery and searchSorting.
     */
    public void clear() {
        this.searchResults.clear();
        this.searchResultsAdapter.clear();
    }

    /**
     * Walks the tree depth first, adding each parent before its descendants. The request must
     * already be lowercased, since only the node name is lowercased here. A null node is skipped.
     * Children of a free-space node are still searched unless that node is a leaf.
     */
    public void fillNodesRecursive(final String request, final FileNode treeRootNode,
                                   final List<FileNode> matchingNodes) {
        if (treeRootNode != null) {
            if (treeRootNode.getName().toLowerCase().contains(request) && !treeRootNode
                    .isFreeSpace()) {
                matchingNodes.add(treeRootNode);
            }
            if (!treeRootNode.isLeaf()) {
                for (FileNode node : treeRootNode.getChilds()) {
                    fillNodesRecursive(request, node, matchingNodes);
                }
            }
        }
    }

    /**
     * Sort search results with a comparator
     *
     * @param comparator  The comparator used to sort results.
     * @param sortAlphabet Alphabetical sort button.
     * @param sortSize  Size sort button. It will be disabled depending of the current sorting.
     */
    public void sortSearchResultsWith(Comparator<FileNode> comparator,
                                      MenuItem sortAlphabet, MenuItem sortSize) {

        // Without a comparator, the current search sorting is used
        if (comparator == null) {
            comparator = searchSorting;
        }
        // Kept, so the next submit sorts with it again.
        searchSorting = comparator;

        // Disable search sorting buttons following the sort
        boolean nameSort = comparator == FileNode.NAME_COMPARATOR;
        sortAlphabet.setEnabled(!nameSort);
        sortSize.setEnabled(nameSort);

        // Sort the search results again
        if (searchResults != null) {
            Collections.sort(searchResults, comparator);
            // The adapter is refilled from the freshly sorted copy so that the rows follow the new
            // order.
            searchResultsAdapter.clear();
            searchResultsAdapter.addAll(searchResults);
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {

        // Lowercase query
        searchCurrentQuery = newText.toLowerCase();

        // Build matching nodes list recursively
        List<FileNode> matchingNodes = new ArrayList<FileNode>();
        // An empty query matches every non-free-space node, because contains("") is always true. A
        // null root yields no matches.
        fillNodesRecursive(searchCurrentQuery,
                rootNode, matchingNodes);
        // The results are sorted with the last comparator chosen, not a fixed order.
        Collections.sort(matchingNodes, searchSorting);

        // Update the search results
        searchResults.clear();
        searchResults.addAll(matchingNodes);
        searchResultsAdapter.clear();
        searchResultsAdapter.addAll(matchingNodes);

        // If the query has no match, show the appropriate view
        showNoMatchText(matchingNodes.isEmpty());

        // Show the search panel, just in case
        setVisibility(View.VISIBLE);

        // Hide the keyboard
        Utils.closeKeyboard(getContext(), this);
        // Returning true marks the submit as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the field closes the panel. Returning false leaves the change to the
        // SearchView's default handling.
        if(newText.isEmpty()) {
            setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Must be called before a submit can produce any results.
     */
    public void setRootNode(FileNode rootNode) {
        this.rootNode = rootNode;
    }
}
