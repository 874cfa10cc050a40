/*
 * Shows details for the node held in MemoryMapActivity.FOCUSED_NODE, which must be set before this
 * screen starts. It lists the node's size, its share of the partition, its dates and its location.
 * Below that it shows either a pie chart of space by file type, for a folder, or a preview, for a
 * file. The activity registers on the app bus in init and unregisters in onDestroy, so a
 * DeletedFileEvent closes it. Trash hands the node to paidOps, while open builds an ACTION_VIEW
 * intent. The menu handlers read FOCUSED_NODE again rather than keeping a copy.
 */
package com.joanzapata.android.memorymap;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.joanzapata.android.file.FileView;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.android.memorymap.events.DeletedFileEvent;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;
import com.joanzapata.android.memorymap.utils.FileType;
import com.joanzapata.android.piechart.PieChartView;
import com.joanzapata.android.piechart.PieEntry;
import com.joanzapata.android.treemap.Utils;
import com.jzap.memorymap.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@EActivity(R.layout.activity_fileinfo)
@OptionsMenu(R.menu.activity_file_info)
public class FileInfoActivity extends SherlockActivity {

    @ViewById protected View bottomPanel;
    @ViewById protected View fileinfo_name;
    @ViewById protected FrameLayout contentContainer;
    @ViewById protected FileView fileView;
    @ViewById protected TextView fileName;
    @ViewById protected TextView filePath;
    @ViewById protected TextView dateLabel;
    @ViewById protected TextView sizeLabel;
    @ViewById protected TextView sizeUnitLabel;
    @ViewById protected TextView subSizeLabel;
    @ViewById protected TextView subDateLabel;
    @SystemService protected WindowManager windowManager;
    /**
     * Injected by the annotation framework and used only for deletion.
     */
    @Bean protected PaidOps paidOps;

    @AfterViews
    public void init() {
        if (MemoryMapActivity.FOCUSED_NODE == null) {
            // Without a focused node there is nothing to show, so the screen closes before
            // registering on the bus or touching any view.
            finish();
        } else {
            // Registering is what lets onEvent receive DeletedFileEvent after a trash action.
            MemoryMapApplication.BUS.register(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            FileNode fileNode = MemoryMapActivity.FOCUSED_NODE;
            Typeface lightTypeface = Utils.getTypeface(this);
            Typeface condensedTypeface = Utils.getCondensedTypeface(this);
            com.joanzapata.android.memorymap.utils.Utils.setTypefaces(lightTypeface, fileName, sizeLabel, dateLabel);
            com.joanzapata.android.memorymap.utils.Utils.setTypefaces(condensedTypeface, filePath, sizeUnitLabel,
                    subSizeLabel, subDateLabel);
            // The total size of the partition that holds the file. A 2 GB file on a 32 GB
            // partition gives 0.0625, which the next lines show as 6.25 through the
            // percent_of_disk format.
            float availableSize = fileNode.getFile().getTotalSpace();
            float selectedSizePerc = fileNode.getSize() / availableSize;
            // formatFileSizeTab returns the number in [0] and the unit in [1], so each can use its
            // own label and typeface.
            String[] sizeArray = com.joanzapata.android.memorymap.utils.Utils.formatFileSizeTab(this,
                    fileNode.getSize());
            sizeLabel.setText(sizeArray[0]);
            sizeUnitLabel.setText(sizeArray[1]);
            subSizeLabel.setText(String.format(getString(R.string.percent_of_disk),
                        100 * selectedSizePerc));
            // A medium-length date in the default locale.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateLabel.setText(df.format(new Date(fileNode.getFile().lastModified())));
            subDateLabel.setText(getString(R.string.last_modif) + " "
                    + com.joanzapata.android.memorymap.utils.Utils.relativeDate(this,
                    fileNode.getFile().lastModified()));
            fileName.setText(fileNode.getFile().getName());
            filePath.setText(fileNode.getFile().getParent());

            // For a folder, the preview area is emptied and replaced by a pie chart inserted at
            // index 0 that fills the container.
            if (!fileNode.isLeaf()) {
                setFolderColors();
                contentContainer.removeAllViews();
                PieChartView pieChartView = new PieChartView(this);
                pieChartView.setTypeface(lightTypeface);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                contentContainer.addView(pieChartView, 0, layoutParams);
                List<PieEntry> entries = computePieData(fileNode);
                // The centre of the chart shows the file count, with the nb_files string beneath
                // it.
                pieChartView.setData(format(fileNode.getFileCount()), getString(R.string.nb_files), entries);
            } else {
                fileView.setTypeface(lightTypeface);
                fileView.setFile(fileNode.getFile());
            }
        }
    }

    private void setFolderColors() {
        bottomPanel.setBackgroundResource(R.color.white);
        fileinfo_name.setBackgroundResource(R.color.blue_dark);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MemoryMapApplication.TRACKER.sendView("/fileinfo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MemoryMapApplication.BUS.unregister(this);
    }

    private String format(int fileCount) {
        return String.valueOf(fileCount);
    }

    /**
     * Each slice is that type's bytes divided by the node's total size: 300 MB of one type in a
     * 1200 MB folder gives 0.25. A null key is free space, which gets a fixed grey and no size
     * text.
     */
    private List<PieEntry> computePieData(FileNode fileNode) {
        List<PieEntry> entries = new ArrayList<PieEntry>();
        for (Map.Entry<FileType, Long> entry : fileNode.getSizeByMediaType().entrySet()) {
            // A null type stands for the free space
            if(entry.getKey() == null)
                entries.add(new PieEntry(getString(R.string.free_space), "",
                    entry.getValue() / (float) fileNode.getSize(), 0xffdddddd));
            else
                entries.add(new PieEntry(getString(entry.getKey().label),
                    com.joanzapata.android.memorymap.utils.Utils.formatFileSize(this, entry.getValue()),
                    entry.getValue() / (float) fileNode.getSize(), entry.getKey().color1));
        }
        return entries;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Deletion is delegated, and the screen does not close here; it closes when the bus delivers
     * DeletedFileEvent.
     */
    @OptionsItem(R.id.menu_trash)
    protected void onTrash() {
        paidOps.deleteFile(MemoryMapActivity.FOCUSED_NODE);
    }

    @UiThread
    public void onEvent(DeletedFileEvent event) {
        finish();
    }

    @OptionsItem(R.id.menu_open)
    protected void onOpen() {
        MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_FILE_INFO,
                AnalyticsConstants.LABEL_OPEN_EXTERNALLY, MemoryMapActivity.FOCUSED_NODE.getName(), null);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = MemoryMapActivity.FOCUSED_NODE.getFile();
        if(MemoryMapActivity.FOCUSED_NODE.isLeaf()){
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is the text after the last dot, lowercased: "Photo.JPG" gives "jpg". A
            // name with no dot yields the whole name, and an unknown extension gives a null type.
            String extension = file.getName().substring(file.getName().lastIndexOf(".")+1).toLowerCase(Locale.US);
            String type = mime.getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        else
            intent.setDataAndType(Uri.fromFile(file), "*/*");
        // The check comes before startActivity so that a missing handler only shows a toast.
        if(com.joanzapata.android.memorymap.utils.Utils.isAvailable(this, intent))
            startActivity(intent);
        else
            Toast.makeText(this, R.string.no_app_can_handle, Toast.LENGTH_LONG).show();
    }

    /**
     * The up arrow and the back key both finish without calling super.
     */
    @OptionsItem(android.R.id.home)
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu icons are swapped for white icon-font drawables sized for the action bar before
        // the menu is handed to super.
        menu.findItem(R.id.menu_trash).setIcon(new IconDrawable(this,
                Iconify.IconValue.icon_trash).colorRes(R.color.white).actionBarSize());
        menu.findItem(R.id.menu_open).setIcon(new IconDrawable(this,
                Iconify.IconValue.icon_share_alt).colorRes(R.color.white).actionBarSize());
        return super.onCreateOptionsMenu(menu);
    }
}
