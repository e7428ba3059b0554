/*
 * Buys or restores one Google Play item, given as a GooglePlayStore.SKU, with the intent action
 * choosing which. The static start methods build the intent and launch it either for a result
 * through an ActivityCommander or plainly from a Context. After IabHelper setup and an inventory
 * query, an existing verified purchase reports RESULT_OK. Otherwise the purchase action launches
 * the purchase flow and the restore action reports that nothing was found. Payloads are the
 * package name encrypted with the SKU's password, and a purchase counts only when its payload
 * decrypts back to that name.
 */
package com.quavotec.iFast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavotec.iFast.iab.IabHelper;
import com.quavotec.iFast.iab.IabResult;
import com.quavotec.iFast.iab.Inventory;
import com.quavotec.iFast.iab.Purchase;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.SimpleWeakEncryption;
import com.quavotec.iFastLite.R;

public class ActivityPurchasing extends Activity implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    private static final int REQ_PURCHASE_FLOW = 99;

    /**
     * This is the prefix for the action and extra names, which keeps them specific to this class.
     */
    private static final String CLASSNAME = ActivityPurchasing.class.getName();
    public static final String ACTION_PURCHASE_ITEM = CLASSNAME + ".purchase_item";
    public static final String ACTION_RESTORE_PURCHASE = CLASSNAME + ".restore_purchase";
    public static final String EXTRA_SKU = CLASSNAME + ".sku";


    private Button mBtnOk;
    private TextView mTextMessage;
    private View mViewMessages;
    private View mViewLoading;

    private GooglePlayStore.SKU mSku;

	private IabHelper mIabHelper;

    public static void startPurchasingItem(Context context, ActivityCommander activityCommander, GooglePlayStore.SKU sku, final int requestCode) {
        Intent intent = new Intent(ACTION_PURCHASE_ITEM, null, context, ActivityPurchasing.class);
        intent.putExtra(EXTRA_SKU, sku);
        // A result is requested only when there is a commander and a non-negative code. For
        // example, requestCode -1 falls back to context.startActivity and returns no result.
        if (activityCommander != null && requestCode >= 0) {
            activityCommander.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startRestoringPurchase(Context context, ActivityCommander activityCommander, GooglePlayStore.SKU sku, final int requestCode) {
        Intent intent = new Intent(ACTION_RESTORE_PURCHASE, null, context, ActivityPurchasing.class);
        intent.putExtra(EXTRA_SKU, sku);
        if (activityCommander != null && requestCode >= 0) {
            activityCommander.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchasing);

        // On API 11 and later, touching outside the window does not finish the activity, so the
        // billing flow cannot be cut short that way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        // Both actions read the same SKU extra, and the action is checked again after the
        // inventory query to pick purchase or restore behaviour. Any other action throws.
        if (ACTION_PURCHASE_ITEM.equals(getIntent().getAction())) {

            mSku = (GooglePlayStore.SKU) getIntent().getSerializableExtra(EXTRA_SKU);

        } else if (ACTION_RESTORE_PURCHASE.equals(getIntent().getAction())) {

            mSku = (GooglePlayStore.SKU) getIntent().getSerializableExtra(EXTRA_SKU);

        } else {
            throw new RuntimeException("Please use supported action");
        }

        mViewLoading = findViewById(R.id.loading);
        mViewMessages = findViewById(R.id.messages);
        mTextMessage = (TextView) findViewById(R.id.text_message);
        mBtnOk = (Button) findViewById(R.id.button_ok);
        mBtnOk.setOnClickListener(mBtnOkOnClickListener);

		initIab();

        // The result starts as cancelled; only a verified existing or completed purchase changes
        // it to RESULT_OK.
        setResult(RESULT_CANCELED);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
        	mIabHelper.dispose();
        	mIabHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
            // This queries owned purchases, and mSku.id is then looked up in the returned
            // inventory.
            mIabHelper.queryInventoryAsync(this);
		} else {
            showError(R.string.msg_iab_error_setting_up_inappbilling);
		}
    }

	@Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// The helper is null after onDestroy or a failed key lookup, and then late results are
		// ignored.
		if (mIabHelper != null) {
	    	if (result.isFailure()) {
                showError(R.string.msg_iab_error_querying_inventory);
	    	} else {
	    		Purchase purchase = inventory.getPurchase(mSku.id);
	    		boolean alreadyPurchased = purchase != null && verifyDeveloperPayload(purchase);

	    		// A verified purchase counts as success for either action, and the thank-you
	    		// message stays up until OK finishes the activity.
	    		if (alreadyPurchased) {
                    setResult(RESULT_OK);
                    showInfo(R.string.msg_iab_already_purchased_this_item_thank_you);
	    		} else if (ACTION_PURCHASE_ITEM.equals(getIntent().getAction())) {
                    mIabHelper.launchPurchaseFlow(this, mSku.id, REQ_PURCHASE_FLOW, this, generateDeveloperPayload());
                } else if (ACTION_RESTORE_PURCHASE.equals(getIntent().getAction())) {
                    // Nothing was found to restore, so the result remains RESULT_CANCELED.
                    showInfo(R.string.msg_iab_sorry_purchase_not_found);
                }
	    	}
		}
    }

	@Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (mIabHelper != null) {
	        if (result.isFailure()) {
                showError(R.string.msg_iab_error_purchasing);
	            return;
	        } else if (!verifyDeveloperPayload(purchase)) {
                showError(R.string.msg_iab_error_verifying_purchasing);
	            return;
	        }

	        // RESULT_OK is set only when the completed purchase is the requested SKU.
	        if (mSku.id.equals(purchase.getSku())) {
                setResult(RESULT_OK);
                showInfo(getString(R.string.msg_iab_thank_you));
	        }
		}
    }

    private void initIab() {
    	String licenseKey;
		try {
			licenseKey = GooglePlayStore.getPublicLicenseKey(this);
		} catch (Throwable e) {
            showError(R.string.msg_iab_error_setting_up_inappbilling);
			return;
		}

    	mIabHelper = new IabHelper(this, licenseKey);
        mIabHelper.enableDebugLogging(false);
        mIabHelper.startSetup(this);
    }

    private void showInfo(int msgId) {
        showInfo(getString(msgId));
    }

    private void showInfo(String msg) {
        mViewLoading.setVisibility(View.GONE);
        mTextMessage.setText(msg);
        mTextMessage.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_info, 0, 0, 0);
        mViewMessages.setVisibility(View.VISIBLE);
    }

    private void showError(int msgId) {
        showError(getString(msgId));
    }

    private void showError(String msg) {
        mViewLoading.setVisibility(View.GONE);
        mTextMessage.setText(msg);
        mTextMessage.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_alert, 0, 0, 0);
        mViewMessages.setVisibility(View.VISIBLE);
    }

    private void showLoadingView() {
        mViewMessages.setVisibility(View.GONE);
        mViewLoading.setVisibility(View.VISIBLE);
    }

    private final View.OnClickListener mBtnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * This is paired with verifyDeveloperPayload: both use mSku.password and a null second
     * argument, so a payload made here verifies when it decrypts back to the package name.
     */
    private String generateDeveloperPayload() {
        return SimpleWeakEncryption.encrypt(mSku.password, null, getPackageName());
    }

    private boolean verifyDeveloperPayload(Purchase purchase) {
        boolean result = false;
        String payload = purchase.getDeveloperPayload();
        if (!TextUtils.isEmpty(payload)) {
            try {
                // Any exception from decryption is logged and counts as not verified, so the
                // callback shows the verification error instead of crashing.
                result = getPackageName().equals(SimpleWeakEncryption.decrypt(mSku.password, null, payload));
            } catch (Throwable t) {
                Log.e(CLASSNAME, "verifyDeveloperPayload()", t);
            }
        }
        return result;
    }

    /**
     * Callers implement this to receive the purchase result themselves; the start methods call it
     * only with a non-negative request code.
     */
    public static interface ActivityCommander {
        void startActivityForResult(Intent intent, final int requestCode);
    }
}
