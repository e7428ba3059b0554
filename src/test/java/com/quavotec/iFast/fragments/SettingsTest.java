/*
 * Checks the settings screen (SimpleActivity with activity_settings) and the Settings store behind
 * it. open builds the screen, back presses Back and returns the message of any dialog it raised
 * after dismissing it, and dialog finds the newest added DialogSimpleMessage, a helper ReportsTest
 * also calls. The tests cover field-by-field validation on Back and what is stored once all fields
 * pass, the begin and end transaction rules of Settings, and the buttons and menu item that open
 * the privacy page, the purchase screen and a debug-log mail.
 */
package com.quavotec.iFast.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratania.android.logs.Al;
import com.quavotec.iFast.ActivityNoAdsPurchasing;
import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.WebViewActivity;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the Settings screen (FragmentSettings in SimpleActivity with activity_settings). */
public class SettingsTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Static so the static helpers can use it: build, run to resumed, settle.
     */
    private static SimpleActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_settings);
        SimpleActivity a = Robolectric.buildActivity(SimpleActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /** The newest DialogSimpleMessage shown on the activity, or null. */
    static DialogSimpleMessage dialog(FragmentActivity activity) {
        DialogSimpleMessage last = null;
        // Walks the whole fragment list and keeps the last match, so an older dialog never hides a
        // newer one.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips dialogs that are dismissed but still listed.
            if (f instanceof DialogSimpleMessage && f.isAdded()) last = (DialogSimpleMessage) f;
        }
        return last;
    }

    /** Presses Back; returns the message of the dialog it showed (dismissing it), or null. */
    private static String back(SimpleActivity activity) {
        // Back is the path that validates the form and, when all fields pass, saves and finishes.
        activity.onBackPressed();
        settle();
        DialogSimpleMessage d = dialog(activity);
        if (d == null) return null;
        String msg = ((TextView) d.getDialog().findViewById(R.id.text_message)).getText().toString();
        // Dismissed so the next back call cannot read a stale message.
        d.dismiss();
        settle();
        return msg;
    }

    private static void type(SimpleActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void backNamesEachBadFieldAndSavesOnlyOnceAllAreValid() throws Exception {
        SimpleActivity a = open();
        // The name takes any text, so it never raises a message.
        type(a, R.id.textName, "Bo");
        ((Spinner) a.findViewById(R.id.spinnerWeightSystem)).setSelection(1);
        // settle runs so the spinner selection reaches the screen before the units are read.
        settle();
        assertEquals("Bo", ((EditText) a.findViewById(R.id.textName)).getText().toString());
        assertEquals("ft", ((TextView) a.findViewById(R.id.textHeightUnit)).getText().toString());
        assertEquals("lb", ((TextView) a.findViewById(R.id.textWeightUnit)).getText().toString());
        // Maintenance calories start at 2000 when nothing was stored.
        assertEquals("2000", ((EditText) a.findViewById(R.id.textMaintenanceCalories)).getText().toString());

        // Validation stops at the first bad field, in this order: gender, age, height, weight,
        // maintenance calories.
        assertEquals(a.getString(R.string.msg_invalid_gender), back(a));
        ((RadioGroup) a.findViewById(R.id.radiogroupGender)).check(R.id.radioFemale);
        assertEquals(a.getString(R.string.msg_invalid_age), back(a));
        // Zero is rejected as well as an empty field.
        type(a, R.id.textAge, "0");
        assertEquals(a.getString(R.string.msg_invalid_age), back(a));
        type(a, R.id.textAge, "34");
        assertEquals(a.getString(R.string.msg_invalid_height), back(a));
        // Height is entered in feet because of the imperial system chosen above.
        type(a, R.id.textHeight, "5.5");
        assertEquals(a.getString(R.string.msg_invalid_weight), back(a));
        type(a, R.id.textWeight, "0");
        assertEquals(a.getString(R.string.msg_invalid_weight), back(a));
        // 121 lb passes.
        type(a, R.id.textWeight, "121");
        type(a, R.id.textMaintenanceCalories, "");
        assertEquals(a.getString(R.string.msg_invalid_maintenance_calories), back(a));
        // While any field fails, Back neither finishes nor saves, so the stored age is still 0.
        assertFalse(a.isFinishing());
        assertEquals(0, Settings.getInstance(app).getProfileAge());

        type(a, R.id.textMaintenanceCalories, "1900");
        // The up button changes the activity level, checked as 2 in the stored values.
        a.findViewById(R.id.widgetUpdownButtonUp).performClick();
        ((CompoundButton) a.findViewById(R.id.toggleNotifications)).setChecked(false);
        // With every field valid, Back shows no dialog and finishes.
        assertNull(back(a));
        assertTrue(a.isFinishing());
        // Saving also starts WorkerService to set up fast-day notifications.
        assertEquals(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS,
                shadowOf(a).getNextStartedService().getAction());

        dropSettingsInstance(); // the next getInstance reads what was stored
        Settings stored = Settings.getInstance(app);
        // radioFemale is stored as gender 1.
        assertEquals(1, stored.getProfileGender());
        assertEquals(34, stored.getProfileAge());
        // Stored in metric whatever the display system: 5.5 ft × 30.48 = 167.64 cm, and 121 lb ×
        // 0.45359237 ≈ 54.88 kg.
        assertEquals(167.64f, stored.getProfileHeight(), 0.01f);
        assertEquals(54.88f, stored.getProfileWeight(), 0.01f);
        assertEquals(1900, stored.getProfileMaintenanceCalories());
        assertEquals(2, stored.getProfileActivityLevel());
        // The chosen system is kept as 1, and notifications as off.
        assertEquals(1, stored.getSysWeightSystem());
        assertFalse(stored.getSysNotifications());
    }

    @Test
    public void transactionIsReadBackWhileOpenDroppedIfNeverEndedKeptWhenEnded() throws Exception {
        Settings s = Settings.getInstance(app);
        s.setProfileAge(30); // no transaction: stored at once
        // From here the setters are held by this instance until endTransaction.
        s.beginTransaction();
        s.setProfileAge(41);
        s.setProfileName("Ann");
        s.setFullVersion(true); // purchases are not held back
        // Reads on the same instance see the pending values.
        assertEquals(41, s.getProfileAge());
        assertEquals("Ann", s.getProfileName());

        dropSettingsInstance();
        Settings other = Settings.getInstance(app);
        // A fresh instance reads only what was stored: the age set before the transaction and an
        // empty name.
        assertEquals(30, other.getProfileAge());
        assertEquals("", other.getProfileName());
        assertTrue(other.isFullVersion());

        s.beginTransaction(); // the one never ended is dropped
        // Starting again drops the pending values, so reads fall back to the stored ones.
        assertEquals(30, s.getProfileAge());
        assertEquals("", s.getProfileName());
        s.setProfileAge(42);
        s.endTransaction();
        // endTransaction writes the pending age, so a fresh instance then reads 42.
        assertEquals(42, s.getProfileAge());
        dropSettingsInstance();
        assertEquals(42, Settings.getInstance(app).getProfileAge());
    }

    @Test
    public void privacyRemoveAdsAndDebugLogsOpenTheirScreens() {
        SimpleActivity a = open();
        // The privacy button opens WebViewActivity; its intent is kept to start that activity
        // below.
        a.findViewById(R.id.btn_privacy_policy).performClick();
        Intent policy = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        a.findViewById(R.id.btn_remove_ads).performClick();
        assertEquals(ActivityNoAdsPurchasing.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Started with the same intent, the page's first content child is a WebView given
        // non-empty data through loadDataWithBaseURL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, policy).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 0);

        // A log line tagged SettingsTest is written first so it can be found in the mail body.
        Al.w(a, "SettingsTest", "marker %d", 7);
        shadowOf(a).clickMenuItem(R.id.action_send_debug_logs);
        settle();
        // The debug-log menu item first asks for a message in a DialogSimpleMessage with an edit
        // field.
        DialogSimpleMessage confirm = dialog(a);
        ((EditText) confirm.getDialog().findViewById(R.id.edit)).setText("  it stopped  ");
        confirm.getDialog().findViewById(R.id.button_ok).performClick();
        settle();

        // Confirming starts an ACTION_SEND mail of type message/rfc822.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The typed text appears trimmed, without its surrounding spaces.
        assertTrue(body, body.contains("*** USER MESSAGE ***\nit stopped\n"));
        assertTrue(body, body.contains("*** SETTINGS ***\n - Name: "));
        // A fresh store reports the default maintenance calories, 2000.
        assertTrue(body, body.contains(" - Maintenance calories: 2000"));
        // Fast days are listed with their checked flag; day 2 is unchecked on a fresh store.
        assertTrue(body, body.contains("- Day 2 (checked: 0)"));
        // The log line written above appears with its tag in front of the formatted message.
        assertTrue(body, body.contains("/SettingsTest: marker 7"));
    }
}
