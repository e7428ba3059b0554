/*
 * Runs ActivityPurchasing and ActivityNoAdsPurchasing against TestPurchases, either with nothing
 * owned or with an owned item whose payload SimpleWeakEncryption encrypts from a password and the
 * package name. Each test checks the message the screen settles on, its result code and the
 * Settings flag that follows. The full-version path starts from the main screen's trial dialog and
 * hands the purchasing result back to MainActivity by hand. Owned purchases are cleared after each
 * test so none carries into the next.
 */
package com.quavotec.iFast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavotec.iFast.iab.TestPurchases;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.SimpleWeakEncryption;
import com.quavotec.iFastLite.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: both purchase screens through the billing stand-in, unpaid or given a purchase. */
public class PurchasingTest extends AppTestCase {

    /**
     * Item id under which the no-ads purchase is owned.
     */
    private static final String ITEM_NO_ADS = "fullnoads_001";
    private static final GooglePlayStore.SKU FULL = GooglePlayStore.SKU.FULL_VERSION;

    @After
    public void clearPurchases() {
        TestPurchases.clear();
    }

    private static Settings settings() {
        return Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String packageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /** Past the trial, Tracker → dialog OK → ActivityPurchasing, run to its message. */
    private static Activity purchaseFromTrial(MainActivity main, ShadowActivity.IntentForResult[] out) {
        out[0] = MainActivityTest.buyFromTrialDialog(main);
        // The recorded intent is only data; building the activity from it runs the purchase, and
        // settle waits for its message.
        Activity purchasing = Robolectric.buildActivity(ActivityPurchasing.class, out[0].intent).setup().get();
        settle();
        return purchasing;
    }

    private static void assertMessage(Activity a, int msgId) {
        // A finished screen shows the messages panel and hides the loading one.
        assertEquals(View.VISIBLE, a.findViewById(R.id.messages).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(a.getString(msgId),
                ((TextView) a.findViewById(R.id.text_message)).getText().toString());
    }

    /** The purchasing screen closes with OK, and its result goes back to the main screen. */
    private static void closeAndReturn(MainActivity main, Activity purchasing, Intent request) {
        purchasing.findViewById(R.id.button_ok).performClick();
        assertTrue(purchasing.isFinishing());
        // Results are not delivered on their own here, so the purchasing screen's code and data
        // are passed to MainActivity's result handling.
        shadowOf(main).receiveResult(request, shadowOf(purchasing).getResultCode(),
                shadowOf(purchasing).getResultIntent());
    }

    private static MainActivity mainPastTrial() {
        settings().setFirstInstallTime(System.currentTimeMillis() - 4 * MainActivityTest.DAY);
        return MainActivityTest.startMain();
    }

    @Test
    public void fullVersionUnpaidShowsErrorAndStaysCanceled() {
        MainActivity main = mainPastTrial();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity purchasing = purchaseFromTrial(main, request);
        assertMessage(purchasing, R.string.msg_iab_error_purchasing);
        // With nothing owned the result stays RESULT_CANCELED, and returning it leaves the full
        // version off.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchasing).getResultCode());
        closeAndReturn(main, purchasing, request[0].intent);
        assertFalse(settings().isFullVersion());
    }

    @Test
    public void fullVersionOwnedThanksResultOkAndTrackerOpens() {
        // The payload is the full-version SKU's password encrypted with the package name, the form
        // in which this purchase is accepted.
        TestPurchases.own(FULL.id, SimpleWeakEncryption.encrypt(FULL.password, null, packageName()));
        MainActivity main = mainPastTrial();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity purchasing = purchaseFromTrial(main, request);
        assertMessage(purchasing, R.string.msg_iab_already_purchased_this_item_thank_you);
        assertEquals(Activity.RESULT_OK, shadowOf(purchasing).getResultCode());
        closeAndReturn(main, purchasing, request[0].intent);
        // After RESULT_OK the full version is on in Settings, and the Tracker row opens its screen
        // even four days past install.
        assertTrue(settings().isFullVersion());
        // the trial is over, but the full version opens the tracker
        Intent tracker = MainActivityTest.clickEntry(main, MainActivityTest.TRACKER);
        assertEquals(R.layout.activity_tracker, tracker.getIntExtra(SimpleActivity.EXTRA_LAYOUT_ID, 0));
    }

    @Test
    public void fullVersionWithForeignPayloadIsNotAccepted() {
        // Same item, but the payload is encrypted with another password, so the screen must report
        // an error.
        TestPurchases.own(FULL.id, SimpleWeakEncryption.encrypt("other".toCharArray(), null, packageName()));
        // The purchasing screen is built straight from an intent that carries the SKU, with no
        // main screen behind it.
        Intent intent = new Intent(ActivityPurchasing.ACTION_PURCHASE_ITEM, null,
                RuntimeEnvironment.getApplication(), ActivityPurchasing.class)
                .putExtra(ActivityPurchasing.EXTRA_SKU, FULL);
        Activity purchasing = Robolectric.buildActivity(ActivityPurchasing.class, intent).setup().get();
        settle();
        assertMessage(purchasing, R.string.msg_iab_error_purchasing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchasing).getResultCode());
    }

    @Test
    public void noAdsUnpaidShowsErrorAndStaysCanceled() {
        Activity purchasing = Robolectric.buildActivity(ActivityNoAdsPurchasing.class).setup().get();
        settle();
        assertMessage(purchasing, R.string.msg_iab_error_purchasing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchasing).getResultCode());
        assertFalse(settings().isNoAdVersion());
    }

    @Test
    public void noAdsOwnedRemovesAdsAndStopsTheAdCounter() {
        // The no-ads password is the app signature written in base 36.
        char[] pwd = SimpleWeakEncryption.Base36.toBase36(
                Settings.getSignature(RuntimeEnvironment.getApplication())).toCharArray();
        TestPurchases.own(ITEM_NO_ADS, SimpleWeakEncryption.encrypt(pwd, null, packageName()));
        Activity purchasing = Robolectric.buildActivity(ActivityNoAdsPurchasing.class).setup().get();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(purchasing).getResultCode());
        // Unlike the full-version screen, this one finishes by itself once the owned item is
        // accepted.
        assertTrue(purchasing.isFinishing());
        assertTrue(settings().isNoAdVersion());

        MainActivity main = MainActivityTest.startMain();
        // Today, Fast Manager and Profile are the rows that move the count in MainActivityTest;
        // with no ads the count stays at 0 after each.
        for (int entry : new int[] {0, 1, 3}) {
            Robolectric.buildActivity(SimpleActivity.class, MainActivityTest.clickEntry(main, entry)).setup();
            settle();
            assertEquals(0, settings().getAdCount());
        }
    }
}
