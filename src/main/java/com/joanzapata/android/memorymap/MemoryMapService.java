/*
 * Background service that keeps at most one NodeParsingRequest in currentRequest and parses a
 * directory tree into a FileNode for clients. Clients bind, get the instance through
 * MemoryMapServiceBinder, and call makeNode with a listener that receives the node or the failure.
 */
package com.joanzapata.android.memorymap;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.googlecode.androidannotations.annotations.EService;
import com.joanzapata.android.memorymap.service.NodeParsingRequest;
import com.joanzapata.android.memorymap.service.model.FileNode;

import java.io.File;

@EService
public class MemoryMapService extends Service {

    private NodeParsingRequest currentRequest;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MemoryMapServiceBinder();
    }

    /**
     * Example: a second call for the same rootFile without force only adds its listener; a
     * different rootFile or force cancels the current request and recurses once with force false,
     * which then takes the first branch.
     */
    public void makeNode(File rootFile, boolean force, NodeCreatedListener nodeCreatedListener) {
        if (currentRequest == null) {
            currentRequest = new NodeParsingRequest(getApplicationContext(), rootFile);
            currentRequest.addListener(nodeCreatedListener);
            currentRequest.run(this);
        } else if (!currentRequest.isSameRequest(rootFile) || force) {
            currentRequest.cancel();
            currentRequest = null;
            makeNode(rootFile, false, nodeCreatedListener);
        } else {
            currentRequest.addListener(nodeCreatedListener);
        }
    }

    public class MemoryMapServiceBinder extends Binder {
        public MemoryMapService getService() {
            return MemoryMapService.this;
        }
    }

    public interface NodeCreatedListener {
        void onNodeCreated(FileNode rootNode);
        void onFailure(Exception e);
    }

}
