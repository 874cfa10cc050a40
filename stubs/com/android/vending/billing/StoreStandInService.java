/*
 * Stand-in for the store's billing service (a billing service is not rebuilt here). It owns
 * nothing: getPurchases lists only what a test's own call to own() adds, and the purchase intent
 * of getBuyIntent leads to no store screen, so a purchase always ends unpaid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StoreStandInService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final ArrayList<String> owned = new ArrayList<String>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            synchronized (owned) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            }
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Intent purchase = new Intent(PURCHASE_ACTION).putExtra("ITEM_ID", sku);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreStandInService.this, 0,
                    purchase, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    };

    /**
     * Lists an item as owned. Only a test calls this; the app and its start never do.
     */
    public void own(String sku) {
        synchronized (owned) {
            owned.add(sku);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
