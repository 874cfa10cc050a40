/*
 * Shows a navigation tutorial overlay that fades in after a short delay. In its description, the
 * first "[up]" and the first "[down]" are drawn as chevron icons. A white strip and right margins
 * are sized from the action-bar button width so that they line up with the buttons. fadeOut fades
 * the overlay and then removes it from its parent ViewGroup. The context must be an Activity,
 * because the window width is read through a cast.
 */
package com.joanzapata.android.memorymap.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.android.memorymap.utils.OnAnimatonEndListener;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

@EViewGroup(R.layout.tutorial_navigation)
public class TutorialNavigationView extends LinearLayout {

    /**
     * Durations are in milliseconds; the fade-in also waits START_DELAY before it begins.
     */
    public static final int ANIMATION_DURATION_IN = 500;

    public static final int ANIMATION_DURATION_OUT = 200;

    public static final int START_DELAY = 200;

    private final MenuItem selectParent;
    private final MenuItem selectChild;

    public TutorialNavigationView(Context context, MenuItem selectParent, MenuItem selectChild) {
        super(context);
        this.selectParent = selectParent;
        this.selectChild = selectChild;
    }

    @ViewById protected TextView detailTitle;
    @ViewById protected TextView detailDescription;
    @ViewById protected View whiteStrip;
    @ViewById protected View parent;
    @SystemService protected WindowManager windowManager;

    @AfterViews
    protected void afterViews() {
        // Starts fully transparent so that nothing shows during the 200 ms before the fade-in
        // begins.
        Utils.setAlphaZeroCompat(parent);
        Typeface tfLight = Utils.getCondensedRegularTypeface(getContext());
        Typeface tfCondensed = Utils.getCondensedRegularTypeface(getContext());
        detailDescription.setTypeface(tfLight);
        detailTitle.setTypeface(tfCondensed);

        // Replace text arrows by icon arrows.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(detailDescription.getText());
        // getTextSize is in pixels, so icons are 5 px larger than the text. Example: 30 px text
        // gives 35 px icons.
        int iconSize = (int) detailDescription.getTextSize() + 5;
        // Only the first occurrence of each keyword is replaced. A keyword that is absent leaves
        // the text unchanged.
        replaceInText(spannable, "[up]", Iconify.IconValue.icon_chevron_sign_up, iconSize);
        replaceInText(spannable, "[down]", Iconify.IconValue.icon_chevron_sign_down, iconSize);
        // The spans are set on a new Spannable, so it has to be set back on the view for the icons
        // to show.
        detailDescription.setText(spannable);

        // Fade in
        ObjectAnimator anim = ObjectAnimator.ofFloat(parent, "alpha", 0, 1).setDuration(ANIMATION_DURATION_IN);
        anim.setStartDelay(START_DELAY);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();

        // Position the white strip relative to the action bar buttons
        int buttonSize = getContext().getResources().getDimensionPixelSize(R.dimen.abs__action_button_min_width);
        int width = (int) Utils.getWindowWidth((Activity) getContext());
        com.joanzapata.android.memorymap.utils.Utils.setMargins(whiteStrip, width - buttonSize * 4, 0, buttonSize * 2, 0);

        // Right margins on the texts.
        com.joanzapata.android.memorymap.utils.Utils.setRightMargins(detailTitle, buttonSize * 2);
        com.joanzapata.android.memorymap.utils.Utils.setRightMargins(detailDescription, buttonSize * 2);

        // Make white strip visible.
        whiteStrip.setVisibility(View.VISIBLE);
    }

    /**
     * The keyword characters stay in the text but are drawn as the icon. setBounds is needed
     * because ImageSpan sizes itself from the drawable's bounds.
     */
    private void replaceInText(Spannable text, String keyword, Iconify.IconValue iconValue, int iconSize) {
        int index = text.toString().indexOf(keyword);
        if (index != -1) {
            IconDrawable icon = new IconDrawable(getContext(), iconValue).colorRes(R.color.white_lighter).sizePx(iconSize);
            icon.setBounds(0, 0, iconSize, iconSize);
            text.setSpan(new ImageSpan(icon), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The view must still have a ViewGroup parent when the fade ends, because it removes itself
     * from that parent.
     */
    public void fadeOut() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(parent, "alpha", 1, 0).setDuration(ANIMATION_DURATION_OUT);
        anim.addListener(new OnAnimatonEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) TutorialNavigationView.this.getParent()).removeView(TutorialNavigationView.this);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }
}
