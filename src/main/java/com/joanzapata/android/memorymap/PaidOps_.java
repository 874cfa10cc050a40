/*
 * Subclass of PaidOps that supplies its context and prefs and runs init when constructed. It moves
 * premiumOnly and onReady onto BackgroundExecutor, so callers never block on the billing query or
 * the lock. Each getInstance_ call creates a new instance, which binds the billing service again.
 */
package com.joanzapata.android.memorymap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class PaidOps_
    extends PaidOps
{

    private Context context_;

    private PaidOps_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        prefs = new Prefs_(context_);
        context = context_;
        init();
    }

    public static PaidOps_ getInstance_(Context context) {
        return new PaidOps_(context);
    }

    /**
     * Swaps the context and reruns init_, which creates fresh prefs and binds the billing service
     * again on the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void premiumOnly(final Runnable runnable) {
        // The runnable runs on the executor's thread, not the caller's, and a RuntimeException
        // there is logged instead of reaching the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PaidOps_.super.premiumOnly(runnable);
                } catch (RuntimeException e) {
                    Log.e("PaidOps_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onReady(final IInAppBillingService billingService) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PaidOps_.super.onReady(billingService);
                } catch (RuntimeException e) {
                    Log.e("PaidOps_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
