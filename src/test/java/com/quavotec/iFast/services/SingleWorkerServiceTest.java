/*
 * Tests for SingleWorkerService's trial handling. ACTION_SETUP_FIRST_INSTALL_TIME records the
 * first install time only once and sets an RTC_WAKEUP alarm at that time plus TRIAL, aimed at
 * MainReceiver, unless the trial is over or the full version is set. When the alarm fires,
 * MainReceiver starts this service with the show-notification action. That posts notification 2,
 * which opens ActivityPurchasing for the full-version SKU. run() builds the service, calls
 * onHandleIntent directly and destroys it, so each action is finished when run() returns.
 */
package com.quavotec.iFast.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quavotec.iFast.ActivityPurchasing;
import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.receivers.MainReceiver;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the first install time, the trial-end alarm and its "purchase" notification. */
public class SingleWorkerServiceTest extends AppTestCase {

    /**
     * 3 × 86,400,000 ms.
     */
    private static final long TRIAL = 259200000L; // 3 days

    private final Application mApp = RuntimeEnvironment.getApplication();

    private void run(String action) {
        // An explicit intent aimed at SingleWorkerService with the given action and no data.
        run(new Intent(action, null, mApp, SingleWorkerService.class));
    }

    private static void run(Intent intent) {
        ServiceController<SingleWorkerService> service =
                Robolectric.buildService(SingleWorkerService.class, intent).create();
        // onHandleIntent is called on the test thread instead of through the service's start path,
        // so its work is done before the assertions run.
        service.get().onHandleIntent(intent);
        service.destroy();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void firstInstallTimeIsRecordedOnceWithAnAlarmAtTrialEnd() {
        long before = System.currentTimeMillis();
        run(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME);
        long first = Settings.getInstance(mApp).getFirstInstallTime();
        // The recorded time must fall between the moments just before and just after the run.
        assertTrue(first >= before && first <= System.currentTimeMillis());

        // The alarm itself is checked below: its type, its trigger time and the broadcast it
        // sends.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(first + TRIAL, alarm.getTriggerAtMs());
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcast());
        assertEquals(MainReceiver.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        // a later start (or boot) keeps the recorded time and sets the same alarm again
        Settings.getInstance(mApp).setFirstInstallTime(first - 1000);
        // A second run with an earlier recorded time must not overwrite that time.
        run(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME);
        assertEquals(first - 1000, Settings.getInstance(mApp).getFirstInstallTime());
        // Still one alarm, so setting it again replaces the earlier one instead of adding another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(first - 1000 + TRIAL, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void noAlarmAfterTheTrialOrWithTheFullVersion() {
        Settings settings = Settings.getInstance(mApp);
        // The install lies one minute past the trial's end, so no alarm is set.
        settings.setFirstInstallTime(System.currentTimeMillis() - TRIAL - 60000);
        run(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME);
        assertEquals(0, alarms().getScheduledAlarms().size());

        settings.setFirstInstallTime(System.currentTimeMillis());
        // A fresh install that has the full version also gets no alarm.
        settings.setFullVersion(true);
        run(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void trialEndAlarmPostsNotificationThatOpensPurchasing() throws Exception {
        run(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME);
        // Firing the alarm delivers its broadcast to MainReceiver.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        settle();

        // MainReceiver gets the alarm and sends its commander: this service, to post the notification
        Intent commander = shadowOf(mApp).getNextStartedService();
        assertNotNull("the alarm started nothing", commander);
        assertEquals(SingleWorkerService.class.getName(), commander.getComponent().getClassName());
        assertEquals(SingleWorkerService.ACTION_SHOW_NOTIFICATION_TO_PURCHASE_FULL_VERSION,
                commander.getAction());
        // The notification is posted only when this started intent is run by hand.
        run(commander);

        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertNotNull("no notification", n);
        assertEquals(mApp.getString(R.string.msg_lite_version_expired),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(mApp.getString(R.string.pmsg_notification_purchase_full_version,
                mApp.getString(R.string.app_name)),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tapping it opens the full-version purchase, which (unpaid) shows the error
        n.contentIntent.send();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ActivityPurchasing.class.getName(), open.getComponent().getClassName());
        assertEquals(ActivityPurchasing.ACTION_PURCHASE_ITEM, open.getAction());
        assertEquals(GooglePlayStore.SKU.FULL_VERSION, open.getSerializableExtra(ActivityPurchasing.EXTRA_SKU));
        // With no purchase owned, the purchase screen shows the purchasing error.
        Activity purchasing = Robolectric.buildActivity(ActivityPurchasing.class, open).setup().get();
        settle();
        assertEquals(mApp.getString(R.string.msg_iab_error_purchasing),
                ((TextView) purchasing.findViewById(R.id.text_message)).getText().toString());
    }
}
