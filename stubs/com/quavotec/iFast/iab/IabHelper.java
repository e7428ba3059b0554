// Stand-in for the in-app billing helper (IabHelper): billing is unavailable, so nothing is ever paid.
package com.quavotec.iFast.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds, the inventory holds what {@link #sOwned} holds (nothing in the app), a purchase
 * flow ends with a failure, consuming succeeds. Like the real helper, listeners are called later on
 * the main thread, never from inside the call that started the request, and not after dispose().
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The purchases the store says are owned. Empty in the app; only tests add to it. */
    static final List<Purchase> sOwned = new ArrayList<Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;
    private int mPurchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() { listener.onIabSetupFinished(ok("Setup successful.")); }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(sOwned);
        post(new Runnable() {
            public void run() { listener.onQueryInventoryFinished(ok("Inventory refresh successful."), inventory); }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mPurchaseRequestCode = requestCode;
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "billing unavailable: stand-in, unpaid"), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        sOwned.remove(purchase);
        post(new Runnable() {
            public void run() { listener.onConsumeFinished(purchase, ok("Successful consume.")); }
        });
    }

    /** True only for the request code of a purchase flow this helper launched. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mPurchaseRequestCode >= 0 && requestCode == mPurchaseRequestCode;
    }

    public void dispose() {
        mDisposed = true;
    }

    private static IabResult ok(String message) {
        return new IabResult(BILLING_RESPONSE_RESULT_OK, message);
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }
}
