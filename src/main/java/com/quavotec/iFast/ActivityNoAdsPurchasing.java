/*
 * Runs the Google Play in-app billing flow for the ad-removal item and stores the outcome in
 * Settings. onCreate starts IabHelper setup. The setup callback queries the inventory for that one
 * SKU, and the query callback either finishes with RESULT_OK when a verified purchase exists or
 * launches the purchase flow with an encrypted developer payload. The purchase callback checks
 * that payload, marks ads removed and shows a message. Any failing step replaces the loading view
 * with an error message, and the result stays RESULT_CANCELED unless a verified purchase is found
 * or completed.
 */
package com.quavotec.iFast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavotec.iFast.iab.IabHelper;
import com.quavotec.iFast.iab.IabResult;
import com.quavotec.iFast.iab.Inventory;
import com.quavotec.iFast.iab.Purchase;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.SimpleWeakEncryption;
import com.quavotec.iFastLite.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityNoAdsPurchasing extends FragmentActivity implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

	private static final String ITEM_NO_ADS = "fullnoads_001";  // in-app billing product that removes ads

    /**
     * IabHelper matches this request code when onActivityResult passes it the purchase flow's
     * result.
     */
    private static final int REQ_PURCHASE_FLOW = 100;

    /**
     * Controls IabHelper debug logging and, in the inventory callback, whether the consume option
     * is offered instead of the purchase flow.
     */
    private final boolean mDebug = false;
    private Settings mSettings;
	private IabHelper mIabHelper;

    private Button mBtnOk;
    private TextView mTextMessage;
    private View mViewMessages;
    private View mViewLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchasing);

        mSettings = Settings.getInstance(this);

        mViewLoading = findViewById(R.id.loading);
        mViewMessages = findViewById(R.id.messages);
        mTextMessage = (TextView) findViewById(R.id.text_message);
        mBtnOk = (Button) findViewById(R.id.button_ok);
        mBtnOk.setOnClickListener(mBtnOkOnClickListener);

		initIab();
        // Leaving before a purchase is verified reports cancellation; the success paths overwrite
        // this with RESULT_OK.
        setResult(RESULT_CANCELED);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IabHelper handles the result of its own purchase flow. Other results, and any result
        // when setup failed and the helper is null, go to the default handling.
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the helper after dispose makes billing callbacks that arrive later do nothing,
        // since each one checks for null.
        if (mIabHelper != null) {
        	mIabHelper.dispose();
        	mIabHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			// The query is limited to the single ad-removal SKU.
			List<String> skus = new ArrayList<String>();
	    	skus.add(ITEM_NO_ADS);
	    	mIabHelper.queryInventoryAsync(true, skus, this);
		} else {
            showError(R.string.msg_iab_error_setting_up_inappbilling);
		}
    }

	@Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// The helper is null after onDestroy or a failed key lookup, and then the result is
		// ignored.
		if (mIabHelper != null) {
	    	if (result.isFailure()) {
                showError(R.string.msg_iab_error_querying_inventory);
	    	} else {
	    		Purchase purchase = inventory.getPurchase(ITEM_NO_ADS);
	    		// A purchase counts only when its developer payload decrypts to this app's package
	    		// name. The setting is written either way, so a missing or unverified purchase
	    		// clears an earlier ad-removed flag.
	    		boolean fullAddsPurchased = purchase != null && verifyDeveloperPayload(purchase);
	            mSettings.setAdRemoved(fullAddsPurchased);

	    		if (!fullAddsPurchased) {
	    			if (mDebug) {
                        showOptionToConsumePurchase(purchase);

                    } else {
	    				// The key is the app signature in base 36, the same key
	    				// verifyDeveloperPayload uses to decrypt, so a payload made here verifies
	    				// later.
	    				char[] pwd = SimpleWeakEncryption.Base36.toBase36(Settings.getSignature(this)).toCharArray();
	    				String payload = SimpleWeakEncryption.encrypt(pwd, null, getPackageName());
	    				mIabHelper.launchPurchaseFlow(this, ITEM_NO_ADS, REQ_PURCHASE_FLOW, this, payload);
	    			}
	    		} else {
                    // The item is already owned, so the activity reports success and closes
                    // without showing a message.
                    setResult(RESULT_OK);
                    finish();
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

	        // Only the ad-removal SKU updates the setting. The activity stays open on the info
	        // message until the OK button finishes it.
	        if (ITEM_NO_ADS.equals(purchase.getSku())) {
                mSettings.setAdRemoved(true);
                setResult(RESULT_OK);
                showInfo(R.string.msg_ads_are_removed);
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
        mIabHelper.enableDebugLogging(mDebug);
        mIabHelper.startSetup(this);
    }

    private void showInfo(int msgId) {
        showInfo(getString(msgId));
    }

    /**
     * showInfo and showError differ only in the icon: each hides the spinner and shows the message
     * panel.
     */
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

    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        // An absent or empty payload never verifies.
        if (TextUtils.isEmpty(payload)) {
            return false;
        }
        char[] pwd = SimpleWeakEncryption.Base36.toBase36(Settings.getSignature(this)).toCharArray();
        return getPackageName().equals(SimpleWeakEncryption.decrypt(pwd, null, payload));
    }

    /**
     * Turns the OK button into a consume action. One click restores the normal OK behaviour, shows
     * loading and consumes the purchase. On success the ad-removed flag is cleared.
     */
    private void showOptionToConsumePurchase(final Purchase purchase) {
        mBtnOk.setText("Consume purchase");
        showInfo("You already purchased Premium item. Now the app is in debug mode, and you can consume this item.");
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingView();
                mBtnOk.setText(android.R.string.ok);
                mBtnOk.setOnClickListener(mBtnOkOnClickListener);
                mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            mSettings.setAdRemoved(false);
                            showInfo("You have successfully consumed your previous purchase.");
                        } else {
                            showError("Error while consuming your previous purchase, please try again.");
                        }
                    }
                });
            }
        });
    }
}
