/*
 * Fills the info screen's service fields before the base onCreate runs, binds its views after the
 * layout is set, and then lets PaidOps_ bind and init run. The fixed order is init_,
 * super.onCreate, setContentView, afterSetContentView_. So the base already sees windowManager and
 * paidOps in its onCreate, and init sees every view field. Menu taps on trash, open and home go to
 * the base handlers. Deletion events are re-run on the thread that built the activity, so the base
 * handler can touch views.
 */
package com.joanzapata.android.memorymap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.joanzapata.android.file.FileView;
import com.joanzapata.android.memorymap.events.DeletedFileEvent;
import com.jzap.memorymap.R;

/**
 * Launchable subclass of FileInfoActivity that injects its services, binds views and moves the
 * deletion event onto the UI thread. Start it through intent(...).
 */
public final class FileInfoActivity_
    extends FileInfoActivity
{

    /**
     * A Handler made with no looper argument attaches to the thread constructing the activity.
     * Posts through it therefore run on that thread's looper.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ must come before super.onCreate so the base onCreate can already use windowManager
        // and paidOps.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileinfo);
    }

    private void init_(Bundle savedInstanceState) {
        windowManager = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
        paidOps = PaidOps_.getInstance_(this);
    }

    /**
     * init runs only after all view fields are assigned.
     */
    private void afterSetContentView_() {
        bottomPanel = findViewById(R.id.bottomPanel);
        fileinfo_name = findViewById(R.id.fileinfo_name);
        contentContainer = ((FrameLayout) findViewById(R.id.contentContainer));
        fileView = ((FileView) findViewById(R.id.fileView));
        fileName = ((TextView) findViewById(R.id.fileName));
        filePath = ((TextView) findViewById(R.id.filePath));
        dateLabel = ((TextView) findViewById(R.id.dateLabel));
        sizeLabel = ((TextView) findViewById(R.id.sizeLabel));
        sizeUnitLabel = ((TextView) findViewById(R.id.sizeUnitLabel));
        subSizeLabel = ((TextView) findViewById(R.id.subSizeLabel));
        subDateLabel = ((TextView) findViewById(R.id.subDateLabel));
        ((PaidOps_) paidOps).afterSetContentView_();
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static FileInfoActivity_.IntentBuilder_ intent(Context context) {
        return new FileInfoActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu is inflated first, then the base may add to it. The base's answer decides
        // whether the menu is shown.
        getSupportMenuInflater().inflate(R.menu.activity_file_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // The base handles the item first. Only items it declines are matched here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_trash) {
            onTrash();
        } else if (itemId_ == R.id.menu_open) {
            onOpen();
        } else if (itemId_ == android.R.id.home) {
            onBackPressed();
        } else {
            // Ids other than trash, open and home return false so other handlers may take them.
            return false;
        }
        return true;
    }

    @Override
    public void onEvent(final DeletedFileEvent event) {
        // The event may arrive on whatever thread delivers it. Posting re-runs the base handler on
        // the activity's thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The qualified super call reaches the base onEvent. Calling onEvent here
                    // would hit this override and post again without end.
                    FileInfoActivity_.super.onEvent(event);
                } catch (RuntimeException e) {
                    // A runtime exception is logged and swallowed, so it does not escape the
                    // posted runnable. That event's handling is then simply lost.
                    Log.e("FileInfoActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, FileInfoActivity_.class);
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
