/*
 * Scans a directory tree on a background thread and gives the resulting FileNode, or the failure,
 * to listeners on the main thread. run() queues the scan, and the worker stores the outcome before
 * notifying and clearing the listeners queued so far. addListener reports a stored outcome at
 * once, or else queues the listener weakly. After cancel(), listeners receive onFailure with a
 * CancellationException.
 */
package com.joanzapata.android.memorymap.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.joanzapata.android.memorymap.MemoryMapApplication;
import com.joanzapata.android.memorymap.MemoryMapService;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NodeParsingRequest {

    /**
     * A single static thread serves every request, so scans run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static class CancellationException extends RuntimeException {
    }

    public static class CancellationToken {
        /**
         * Volatile so that a cancel() from another thread is seen by the worker checking the flag.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public void throwIfCancelled() {
            if (cancelled) throw new CancellationException();
        }
    }

    private File rootFile;
    private Context context;
    private CancellationToken cancellationToken = new CancellationToken();

    /**
     * Weak references let a waiting listener be garbage-collected; cleared references are skipped
     * when notifying.
     */
    private final List<WeakReference<MemoryMapService.NodeCreatedListener>> listeners = new ArrayList<>();

    private FileNode successResult;
    private Exception errorResult;

    public NodeParsingRequest(Context context, File rootFile) {
        this.context = context.getApplicationContext();
        this.rootFile = rootFile;
    }

    public void run(final Context context) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    successResult = TreeMapMaker.makeNode(context, rootFile, cancellationToken);
                    long end = System.currentTimeMillis();
                    notifyWeakListenersAndClear(listeners);
                    MemoryMapApplication.TRACKER.sendTiming(
                            AnalyticsConstants.CATEGORY_STARTING, end - start, AnalyticsConstants.LABEL_ANALYZING, null);
                } catch (Exception e) {
                    // Every exception ends up here, including the CancellationException thrown
                    // once the token is cancelled, and is reported as a failure.
                    errorResult = e;
                    notifyWeakListenersAndClear(listeners);
                }
            }
        });
    }

    private void notifyWeakListenersAndClear(List<WeakReference<MemoryMapService.NodeCreatedListener>> listeners) {
        synchronized(listeners) {
            for (WeakReference<MemoryMapService.NodeCreatedListener> listener : listeners) {
                if (listener.get() != null) notifyListener(listener.get());
            }
            // Safe to clear because any later addListener call finds the stored outcome and
            // notifies directly.
            listeners.clear();
        }
    }

    private boolean notifyListener(final MemoryMapService.NodeCreatedListener listener) {
        // Returns false while the scan is still running, which tells addListener to queue the
        // listener instead.
        if(successResult != null || errorResult != null) {
            // We run the listeners on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The error is checked first, so each listener gets exactly one callback.
                    if (errorResult != null) {
                        listener.onFailure(errorResult);
                    } else if (successResult != null) {
                        listener.onNodeCreated(successResult);
                    }
                }
            });
            return true;
        }
        return false;
    }

    public boolean isSameRequest(File file) {
        // Compares absolute paths, so a relative and an absolute File naming the same path match.
        return file.getAbsolutePath().equals(rootFile.getAbsolutePath());
    }

    public void addListener(MemoryMapService.NodeCreatedListener nodeCreatedListener) {
        synchronized(listeners) {
            // Shares the lock with the notify-and-clear step, so a listener cannot be added
            // between that loop and the clear and then be dropped.
            if (!notifyListener(nodeCreatedListener)) {
                listeners.add(new WeakReference<>(nodeCreatedListener));
            }
        }
    }

    public void cancel() {
        cancellationToken.cancel();
    }
}
