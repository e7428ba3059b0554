/*
 * Keeps the device awake briefly on each broadcast and routes it three ways: boot completion
 * starts the install-time and fast-notification setup jobs, show-notification broadcasts are
 * forwarded to WorkerService, and setup-commander broadcasts fire the PendingIntent they carry.
 * setupAlarm is the sending side of that last path. It wraps a commander intent as an activity or
 * service PendingIntent, packs it into a broadcast addressed to this receiver, and schedules that
 * broadcast with AlarmManager. When the alarm goes off, onReceive unwraps the PendingIntent and
 * sends it.
 */
package com.quavotec.iFast.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;

import com.bratania.android.logs.Al;
import com.quavotec.iFast.services.SingleWorkerService;
import com.quavotec.iFast.services.WorkerService;

public class MainReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = MainReceiver.class.getName();

    /**
     * Timeout in milliseconds for the wake lock taken in onReceive; acquire(timeout) lets it lapse
     * by itself after 5 s, so onReceive never releases it.
     */
    private static final long WAKELOCK_TIME = 5000;

    private static final String ACTION_SETUP_COMMANDER = CLASSNAME + ".setup_commander";

    private static final String EXTRA_COMMANDER = CLASSNAME + ".commander";

    @Override
    public void onReceive(Context context, Intent intent) {
        Al.d(context, CLASSNAME, "onReceive() >> " + intent);

        PowerManager powerManager = ((PowerManager)
                context.getSystemService(Context.POWER_SERVICE));
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        wakeLock.acquire(WAKELOCK_TIME);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            SingleWorkerService.setupFirstInstallTime(context);

            WorkerService.setupNotificationsForFastDays(context);

        } else if (WorkerService.ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {

            // Re-targets the same intent, keeping its action and checkpoint extra, so
            // WorkerService can dispatch on ACTION_SHOW_NOTIFICATION.
            intent.setClass(context, WorkerService.class);
            context.startService(intent);

        } else if (ACTION_SETUP_COMMANDER.equals(intent.getAction())) {

            Parcelable commander = intent.getParcelableExtra(EXTRA_COMMANDER);
            // The instanceof check also covers a missing extra, where getParcelableExtra returns
            // null.
            if (commander instanceof PendingIntent) {
                try {
                    ((PendingIntent) commander).send();
                } catch (PendingIntent.CanceledException ignore) {
                }
            }

        }
    }

    public static void setupAlarm(Context context, long when, Intent commander) {
        // Every alarm from setupAlarm has this action, no data and request code 0, so with
        // FLAG_UPDATE_CURRENT a later call replaces the earlier alarm and its extra rather than
        // adding a second one.
        Intent i = new Intent(ACTION_SETUP_COMMANDER, null, context, MainReceiver.class);
        PendingIntent commanderPendingIntent = toCommanderPendingIntent(context, commander);
        // A commander that targets neither an activity nor a service still gets an alarm, but
        // onReceive then finds no extra and does nothing.
        if (commanderPendingIntent != null) {
            i.putExtra(EXTRA_COMMANDER, commanderPendingIntent);
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }

    private static PendingIntent toCommanderPendingIntent(Context context, Intent commander) {
        try {
            // The commander must carry an explicit component; its class is loaded by name to
            // decide between getActivity and getService.
            Class<?> clz = Class.forName(commander.getComponent().getClassName());
            if (Activity.class.isAssignableFrom(clz)) {
                // Needed to start an activity from a non-activity context such as the alarm's
                // PendingIntent.
                commander.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return PendingIntent.getActivity(context, 0, commander,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (Service.class.isAssignableFrom(clz)) {
                return PendingIntent.getService(context, 0, commander,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (ClassNotFoundException ignore) {
        }
        return null;
    }
}
