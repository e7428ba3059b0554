/*
 * Drives MainActivity through Robolectric: the services it starts, the five menu rows and the
 * screens they open, the guide and settings buttons, the purchase dialog that Tracker shows past
 * the trial, and the ad count kept in Settings. Clicks only record started intents, so the helpers
 * take the next recorded intent and, where a screen must really run, build it from that intent.
 * PurchasingTest reuses startMain, clickEntry and buyFromTrialDialog. Each step is followed by
 * settle, so loaders and posted work finish before anything is checked.
 */
package com.quavotec.iFast;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.quavotec.iFast.fragments.DialogSimpleMessage;
import com.quavotec.iFast.services.SingleWorkerService;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (main menu), 5's trial gate and 14 (the ad counter through the app's screens). */
public class MainActivityTest extends AppTestCase {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps the product in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Position of the Tracker row, the third of the five menu rows.
     */
    static final int TRACKER = 2;

    @Test
    public void startRecordsFirstInstallAndSchedulesFastDays() {
        startMain();
        List<String> started = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        // Each call takes the next recorded service start off the queue, so the loop drains them
        // in start order until it gets null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName() + " " + i.getAction());
        }
        // Exactly these two must start, first-install setup before the fast-day notifications.
        assertEquals(2, started.size());
        assertEquals(SingleWorkerService.class.getName() + " "
                + SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME, started.get(0));
        assertEquals(WorkerService.class.getName() + " "
                + WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, started.get(1));
    }

    @Test
    public void eachEntryOpensSimpleActivityWithItsLayout() {
        // inside the trial, so the tracker opens too
        Settings.getInstance(RuntimeEnvironment.getApplication())
                .setFirstInstallTime(System.currentTimeMillis() - DAY);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        String[] names = {"Today", "Fast Manager", "Tracker", "Profile", "Progress"};
        int[] layouts = {R.layout.activity_today, R.layout.activity_fast_manager,
                R.layout.activity_tracker, R.layout.activity_profile, R.layout.activity_reports};
        // Rows are read through getChildAt, which relies on setup and settle having laid out the
        // list.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.textTitle);
            assertEquals(names[i], row.getText().toString());
            Intent intent = clickEntry(main, i);
            assertNotNull(names[i] + " opened nothing", intent);
            assertEquals(SimpleActivity.class.getName(), intent.getComponent().getClassName());
            // With the install one day back, the Tracker row opens its layout like the others.
            assertEquals(names[i], layouts[i], intent.getIntExtra(SimpleActivity.EXTRA_LAYOUT_ID, 0));
        }
    }

    @Test
    public void guideAndSettingsButtons() {
        MainActivity main = startMain();
        main.findViewById(R.id.buttonGuide).performClick();
        assertEquals(ActivityGuide.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.buttonSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.layout.activity_settings, settings.getIntExtra(SimpleActivity.EXTRA_LAYOUT_ID, 0));
        assertEquals("Settings", settings.getStringExtra(SimpleActivity.EXTRA_TITLE));
    }

    @Test
    public void trialOverTrackerShowsPurchaseDialogWhoseOkStartsPurchasing() {
        Settings.getInstance(RuntimeEnvironment.getApplication())
                .setFirstInstallTime(System.currentTimeMillis() - 4 * DAY);
        // Four days back is past the trial, so the Tracker row shows the dialog instead of a
        // screen.
        MainActivity main = startMain();
        ShadowActivity.IntentForResult request = buyFromTrialDialog(main);
        assertEquals(ActivityPurchasing.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(ActivityPurchasing.ACTION_PURCHASE_ITEM, request.intent.getAction());
        assertEquals(GooglePlayStore.SKU.FULL_VERSION,
                request.intent.getSerializableExtra(ActivityPurchasing.EXTRA_SKU));
    }

    @Test
    public void adCounterMovesWithEachScreen() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        MainActivity main = startMain();
        // A fresh start leaves the count at 0.
        assertEquals(0, settings.getAdCount());
        int[] entries = {0, 1, 3}; // Today, Fast Manager, Profile
        int[] counts = {1, 2, 0};  // the third screen is the one with the (never loaded) interstitial
        for (int i = 0; i < entries.length; i++) {
            // clickEntry only records the intent; building SimpleActivity from it runs the screen
            // so it can move the count.
            Robolectric.buildActivity(SimpleActivity.class, clickEntry(main, entries[i])).setup();
            settle();
            assertEquals(counts[i], settings.getAdCount());
        }
    }

    static MainActivity startMain() {
        // setup takes the activity through create, start, resume and visible; settle then lets its
        // loaders and started tasks finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Clicks a menu row and gives the activity it started, or null. */
    static Intent clickEntry(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        // Taking the intent pops it, so a later call sees only newer starts.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Past the trial, Tracker opens no screen but the purchase dialog; OK starts the purchase. */
    static ShadowActivity.IntentForResult buyFromTrialDialog(MainActivity main) {
        assertNull(clickEntry(main, TRACKER));
        DialogSimpleMessage dialogFragment = null;
        // The last DialogSimpleMessage among the fragments wins; if there is none, the variable
        // stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogSimpleMessage) {
                dialogFragment = (DialogSimpleMessage) f;
            }
        }
        assertNotNull("no purchase dialog", dialogFragment);
        Dialog dialog = dialogFragment.getDialog();
        // The expected text is the plural form for quantity 3, formatted with 3.
        assertEquals(main.getResources().getQuantityString(R.plurals.pmsg_upgrade_to_full_version, 3, 3),
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        settle();
        // OK must start the purchase with startActivityForResult, so its result can later be
        // handed back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("OK started no purchase", request);
        return request;
    }
}
