/*
 * Runs two one-off jobs on an IntentService worker thread: recording the first install time and
 * posting a notification that offers the full version. MainReceiver starts the install-time job on
 * boot. That job schedules a MainReceiver alarm while the trial window is still open. The alarm's
 * commander intent restarts this service with the purchase-notification action when the window
 * ends. A partial wake lock spans onCreate to onDestroy, so it covers every intent queued to the
 * worker thread.
 */
package com.quavotec.iFast.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.quavotec.iFast.ActivityPurchasing;
import com.quavotec.iFast.receivers.MainReceiver;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

public class SingleWorkerService extends IntentService {

    private static final String CLASSNAME = SingleWorkerService.class.getName();

    public static final String ACTION_SETUP_FIRST_INSTALL_TIME =
            CLASSNAME + ".setup_first_install_time";

    public static final String ACTION_SHOW_NOTIFICATION_TO_PURCHASE_FULL_VERSION =
            CLASSNAME + ".show_notification_to_purchase_full_version";

    /**
     * Acquired without a timeout in onCreate and released only in onDestroy, after the
     * IntentService has drained its queue.
     */
    private PowerManager.WakeLock mWakeLock;

    public static void setupFirstInstallTime(Context context) {
        Intent intent = new Intent(ACTION_SETUP_FIRST_INSTALL_TIME,
                null, context, SingleWorkerService.class);
        context.startService(intent);
    }

    public SingleWorkerService() {
        super(CLASSNAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        mWakeLock.acquire();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents with any other action are ignored.
        if (ACTION_SETUP_FIRST_INSTALL_TIME.equals(intent.getAction())) {

            setupFirstInstallTime();

        } else if (ACTION_SHOW_NOTIFICATION_TO_PURCHASE_FULL_VERSION.equals(intent.getAction())) {

            showNotificationToPurchaseFullVersion();

        }

    }

    @Override
    public void onDestroy() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    private void setupFirstInstallTime() {

        Settings settings = Settings.getInstance(this);

        // A stored value of zero or less means no install time has been recorded yet, so only the
        // first run writes it; later boots keep the original time.
        if (settings.getFirstInstallTime() <= 0) {
            settings.setFirstInstallTime(System.currentTimeMillis());
        }

        // Re-read so the check below uses the stored value, whether it was written just now or on
        // an earlier boot.
        long firstInstallTime = settings.getFirstInstallTime();

        // trial period: 3 days after the first install
        if (!settings.isFullVersion()
                && firstInstallTime + 259200000L
                >= System.currentTimeMillis()) {

            // The alarm is set only for a lite install still inside its window. For example, an
            // install at time T gets a reminder at T + 259200000 ms, while a boot after that
            // moment schedules nothing. Because setupAlarm replaces its previous alarm, each boot
            // during the trial re-arms the same single alarm.
            MainReceiver.setupAlarm(this,
                    firstInstallTime + 259200000L,
                    new Intent(
                            ACTION_SHOW_NOTIFICATION_TO_PURCHASE_FULL_VERSION,
                            null, this, SingleWorkerService.class));

        }

    }

    private void showNotificationToPurchaseFullVersion() {

        // Tapping the notification opens ActivityPurchasing for the full-version SKU;
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent so the fresh extras are the
        // ones delivered.
        Intent intent = new Intent(ActivityPurchasing.ACTION_PURCHASE_ITEM,
                null, this, ActivityPurchasing.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityPurchasing.EXTRA_SKU, GooglePlayStore.SKU.FULL_VERSION);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String title = getString(R.string.msg_lite_version_expired);
        // The message text is formatted with the app name.
        String message = getString(R.string.pmsg_notification_purchase_full_version,
                getString(R.string.app_name));
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_main)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();

        NotificationManager notificationManager = ((NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE));
        // A fixed id makes a repeated call replace the earlier purchase notification instead of
        // stacking another; WorkerService posts its fast notifications under ids 0 and 1.
        notificationManager.notify(2, notification);

    }

}
