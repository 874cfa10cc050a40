/*
 * Gates features behind a premium in-app purchase and confirms file deletions. init binds the
 * billing service; until the connection delivers it, premiumOnly queues Runnables in callOnReady,
 * and onReady replays them once mService is set. Premium status is read from the owned purchases
 * each time it is checked. The purchase flow stores a callback that handleActivityResult runs when
 * request code 1234 comes back and the item is owned. deleteFile asks for confirmation, then
 * deletes, counts the use and posts the deletion on the shared event bus.
 */
package com.joanzapata.android.memorymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spannable;

import com.android.vending.billing.IInAppBillingService;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.joanzapata.android.memorymap.events.DeletedFileEvent;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.AnalyticsConstants;
import com.joanzapata.android.memorymap.utils.Utils;
import com.joanzapata.utils.Strings;
import com.jzap.memorymap.R;

import java.util.ArrayList;
import java.util.List;

@EBean
public class PaidOps {

    /**
     * Product id of the premium item; isPremium looks for exactly this string among the owned
     * items.
     */
    public static String PREMIUM_PRODUCT_CODE = "premium";

    @RootContext
    protected Context context;

    @Pref
    protected Prefs_ prefs;

    /**
     * Null until the billing connection is up and again after it drops; premiumOnly uses that null
     * to decide whether to queue.
     */
    private IInAppBillingService mService;

    /**
     * Runnables waiting for the billing service, read and changed only under this object's lock.
     */
    private List<Runnable> callOnReady = new ArrayList<Runnable>();

    /**
     * Kept between sendPurchaseIntent and handleActivityResult; only one is held, so a second
     * purchase call replaces the first callback.
     */
    private Runnable doAfterPurchase;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Resetting to null makes later premiumOnly calls queue again instead of calling a
            // disconnected service.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onReady(IInAppBillingService.Stub.asInterface(service));
        }
    };

    @Background /* As I don't want to block the UI thread here the runnables registered to this service will be run asynchronously. */
    protected void onReady(IInAppBillingService billingService) {
        // Setting the service and draining the queue under one lock keeps a concurrent premiumOnly
        // from adding a Runnable after the drain, where it would sit forever. Each queued Runnable
        // goes back through premiumOnly, which the PaidOps_ subclass dispatches as its own
        // background task that finds mService set.
        synchronized (this) {
            mService = billingService;
            for (Runnable runnable : callOnReady) {
                premiumOnly(runnable);
            }
            callOnReady.clear();
        }
    }

    @AfterInject
    protected void init() {
        // The explicit package makes only com.android.vending answer the bind intent, and
        // BIND_AUTO_CREATE starts its service if needed.
        context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Background
    public void premiumOnly(Runnable runnable) {
        synchronized (this) {
            // With no service yet, the runnable waits in callOnReady; with a service, it runs at
            // once on the calling thread only if isPremium is true, and is dropped otherwise.
            if (mService == null)
                callOnReady.add(runnable);
            else if (isPremium())
                runnable.run();
        }
    }

    /**
     * Asks billing API version 3 for the owned in-app items and returns true only when the call
     * answers with response 0 and the list contains the premium id; a RemoteException, any other
     * code or a missing list gives false.
     */
    private boolean isPremium() {
        try {
            Bundle querySkus = new Bundle();
            ArrayList<String> skus = new ArrayList<String>();
            skus.add(PREMIUM_PRODUCT_CODE);
            querySkus.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
               ArrayList<String> ownedSkus =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
               if (ownedSkus != null && ownedSkus.contains(PREMIUM_PRODUCT_CODE))
                   return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores then, fetches a buy intent for the premium id and launches it with request code 1234;
     * then only runs if the activity later passes that code to handleActivityResult.
     */
    public void sendPurchaseIntent(Activity activity, Runnable then) {
        try {
            doAfterPurchase = then;

            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(),
                    PREMIUM_PRODUCT_CODE, "inapp", null);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1234, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void handleActivityResult(int requestCode) {
        // Ownership is checked again instead of trusting the result, so a cancelled purchase
        // leaves the callback stored for a later try; once run, it is cleared so it fires only
        // once.
        if (requestCode == 1234 && isPremium() && doAfterPurchase != null) {
            doAfterPurchase.run();
            doAfterPurchase = null;
        }
    }

    /**
     * Builds and shows an AlertDialog on context directly, so it has to be called on the UI thread
     * with an Activity as context.
     */
    public void deleteFile(final FileNode fileNode) {
        Spannable message;
        // A leaf shows its name and size; a folder shows its absolute path, file count and size.
        if (fileNode.isLeaf()) {
            message = Utils.roboto(context, Html.fromHtml(Strings.format(context.getString(R.string.really_delete_file))
                    .with("name", fileNode.getName())
                    .with("size", Utils.formatFileSize(context, fileNode.getSize()))
                    .build()));
        } else {
            message = Utils.roboto(context, Html.fromHtml(Strings.format(context.getString(R.string.really_delete_folder))
                    .with("name", fileNode.getFile().getAbsolutePath())
                    .with("nbFiles", fileNode.getFileCount())
                    .with("size", Utils.formatFileSize(context, fileNode.getSize()))
                    .build()));
        }

        // Read when the dialog is built, so the stored count becomes this value plus one even if
        // it changed while the dialog was open.
        final int nbUsage = prefs.nbDeleteFileUsage().get();

        final Runnable safeOperation = new Runnable() {
            @Override
            public void run() {
                prefs.edit().nbDeleteFileUsage().put(nbUsage + 1).apply();
                // The file is deleted first and the node flagged next, so listeners of the posted
                // event already see the node marked as deleted.
                Utils.deleteFileOrFolder(fileNode.getFile());
                fileNode.setDeleted(true);
                MemoryMapApplication.BUS.post(DeletedFileEvent.get());
            }
        };

        new AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(Utils.roboto(context, Html.fromHtml(context.getString(R.string.yes))), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only this button deletes anything; the negative button and cancelling the
                    // dialog just log a cancelled analytics event.
                    MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_MAP, AnalyticsConstants.LABEL_TRASH, "confirmed", null);
                    safeOperation.run();
                }
            })
            .setNegativeButton(Utils.roboto(context, Html.fromHtml(context.getString(R.string.no))), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_MAP, AnalyticsConstants.LABEL_TRASH, "cancelled", null);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MemoryMapApplication.TRACKER.sendEvent(AnalyticsConstants.CATEGORY_MAP, AnalyticsConstants.LABEL_TRASH, "cancelled", null);
                }
            })
            .show();
    }

}
