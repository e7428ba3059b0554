/*
 * Plans and posts notifications for when a fast starts and ends, and records tracking rows.
 * Planning reads each checked fast with a positive duration from the fast provider and expands it
 * into start and end checkpoints across three weeks. It then sets exact alarms for the next
 * upcoming checkpoint, plus a close follower. Those alarms broadcast to MainReceiver, which starts
 * this service again with ACTION_SHOW_NOTIFICATION. Showing a notification waits until the
 * checkpoint, posts it and then plans again, so each notification schedules the next. mInstance
 * counts jobs in flight, and the service stops itself when the count reaches zero, releasing the
 * wake lock taken in onCreate.
 */
package com.quavotec.iFast.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.bratania.android.logs.Al;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.receivers.MainReceiver;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WorkerService extends Service {

    private static final String CLASSNAME = WorkerService.class.getName();

    public static final String ACTION_SHOW_NOTIFICATION =
            CLASSNAME + ".show_notification";
    public static final String ACTION_INSERT_OR_UPDATE_TRACKING =
            CLASSNAME + ".insert_or_update_tracking";
    public static final String ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS =
            CLASSNAME + ".setup_notifications_for_fast_days";

    /**
     * Expected to hold a ContentValues with an integer "date" key plus the tracking columns to
     * write.
     */
    public static final String EXTRA_CONTENT_VALUES =
            CLASSNAME + ".values";
    public static final String EXTRA_CHECKPOINT = CLASSNAME + ".checkpoint";

    /**
     * MIN TIME allowed for 2 notifications that are consecutived.<br/>
     * In this case, is <b>5-mins</b> (should not be displaying 2 notifications in a little time,
     * it is annoying).
     */
    private static final long MIN_TIME_ALLOWED_FOR_2_NOTIFICATIONS = 5 * 60 * 1000;

    /**
     * Alarms fire this long before a checkpoint and showNotification waits out the remainder. For
     * example, a checkpoint at 08:00:00 gets an alarm at 07:59:50, and the notification is posted
     * 10 s later with the service already running and awake.
     */
    private static final long DELAY_BEFORE_SHOWING_NOTIFICATIONS = 10 * 1000;

    public static void setupNotificationsForFastDays(Context context) {
        context.startService(new Intent(ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS,
                null, context, WorkerService.class));
    }

    private PowerManager.WakeLock mWakeLock;

    /**
     * Created when the service is instantiated, so delayed notification runnables run on the main
     * thread; onDestroy removes any still pending.
     */
    private final Handler mHandler = new Handler();

    /**
     * Just keeps the number of times the service is started. This will be
     * decreased when someone completes the job.<br/>
     * If this reaches 0, the service shall call {@link #stopSelf()}.
     */
    private int mInstance = 0;

    /**
     * Wake lock without a timeout, held for the service's whole lifetime and released in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        Al.d(this, CLASSNAME, "onCreate()");

        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        mWakeLock.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Al.d(this, CLASSNAME, "onStartCommand() >> " + intent);

        // Each command runs synchronously on the main thread; only showNotification defers work.
        handleCommand(intent);

        // After a restart the system may redeliver a null intent, which handleCommand ends at once.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Al.d(this, CLASSNAME, "onDestroy()");

        // Any notification still waiting for its delay is discarded when the service stops.
        mHandler.removeCallbacksAndMessages(null);

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    private void handleCommand(Intent intent) {
        if (intent != null) {
            if (ACTION_INSERT_OR_UPDATE_TRACKING.equals(intent.getAction())) {

                insertOrUpdateTrackingItem(intent);

            } else if (ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS.equals(intent.getAction())) {

                setupNotificationsForFastDays();

            } else if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {

                showNotification(intent);

            }
        } else {
            // A restart brings no job to lower mInstance, so nothing else would stop the service
            // and release the wake lock.
            stopSelf();
        }
    }

    /**
     * Looks up the duration of the checked fast for the tracking date's weekday and stores it as
     * fast_time. It then writes the tracking row and, on success, re-plans notifications. If no
     * checked fast exists for that weekday, nothing is written.
     */
    private void insertOrUpdateTrackingItem(Intent intent) {
        Al.d(this, CLASSNAME, "insertOrUpdateTrackingItem() >> " + intent);
        ++mInstance;

        // Precondition: the extra must be present and hold an integer "date".
        ContentValues values = intent.getParcelableExtra(EXTRA_CONTENT_VALUES);

        int date = values.getAsInteger("date");
        Calendar c = Utils.Fasting.trackingDateToDate(date);

        // The Calendar's DAY_OF_WEEK selects the fast row; only the first matching row is used.
        String selection = FastContract.COLUMN_DAY + "=" + c.get(Calendar.DAY_OF_WEEK)
                + " AND " + FastContract.COLUMN_CHECKED + "=1";

        Cursor fastItem = getContentResolver().query(FastContract.getContentUri(this),
                new String[]{"duration"},
                selection, null, null);
        if (fastItem != null) {

            if (fastItem.moveToFirst()) {
                values.put("fast_time",
                        fastItem.getInt(0));//put duration time

                // Short-circuit order means insert runs only when no row with this date was
                // updated, which keeps a single tracking row per date.
                if (getContentResolver().update(TrackingContract.getContentUri(this),
                        values,
                        TrackingContract.COLUMN_DATE + "=" + date, null) > 0
                        || getContentResolver().insert(TrackingContract.getContentUri(this), values)
                        != null) {

                    // The nested call does its own ++/-- on mInstance, so the count is still
                    // balanced when this method decrements below.
                    setupNotificationsForFastDays();

                }
            }

            fastItem.close();
        }

        decreaseInstanceAndCheckToStopSelf();
    }

    private void setupNotificationsForFastDays() {
        Al.d(this, CLASSNAME, "setupNotificationsForFastDays()");
        ++mInstance;

        // The cancellation below runs even when system notifications are off, so turning them off
        // drops any alarms already scheduled.
        AlarmManager am = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));

        /**
         * Mark: Cancel all notification alarms before go on. It's safe anyway.
         */
        for (int i = 0; i <= 1; ++i) {
            Intent intent = new Intent(ACTION_SHOW_NOTIFICATION,
                    getFakeUriForAlarms(i == 0), this, MainReceiver.class);
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(contentIntent);
        }

        // With notifications disabled, the job ends after cancelling and sets no new alarms.
        if (!Settings.getInstance(this).getSysNotifications()) {
            decreaseInstanceAndCheckToStopSelf();
            return;
        }

        String params = String.format("%s = 1 AND %s > 0",
                FastContract.COLUMN_CHECKED,
                FastContract.COLUMN_DURATION);
        Cursor cursor = getContentResolver().query(FastContract.getContentUri(this),
                null, params, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                List<CheckPoint> items = new ArrayList<CheckPoint>();
                do {
                    // Columns are looked up by name because the query passes a null projection.
                    int day = cursor.getInt(cursor.getColumnIndex("day"));

                    int startingTime = cursor.getInt(cursor.getColumnIndex(
                            "starting_time"));
                    int duration = cursor.getInt(cursor.getColumnIndex(
                            "duration"));

                    /**
                     * Mark: Take each day, create check points with date last week, this week,
                     * next week. Each one can be of the starting time or the ending time.
                     */
                    for (int i = -1; i <= 1; ++i) {

                        // Starts from the given weekday's date as returned for the current week,
                        // moves i weeks, then adds startingTime minutes for the start and duration
                        // more minutes for the end. For example, startingTime 1200 and duration
                        // 960 put the start 20 h and the end 36 h after that calendar's time.
                        // Covering last, this and next week keeps checkpoints near a week boundary
                        // in the candidate list.
                        Calendar c = Utils.Dates.getDayOfThisWeek(day);
                        c.add(Calendar.WEEK_OF_MONTH, i);
                        c.add(Calendar.MINUTE, startingTime);
                        items.add(new CheckPoint(day, c.getTimeInMillis(), true));

                        c.add(Calendar.MINUTE, duration);
                        items.add(new CheckPoint(day, c.getTimeInMillis(), false));
                    }

                } while (cursor.moveToNext());

                // Sorts ascending by notificationTime through CheckPoint.compareTo.
                Collections.sort(items);
                List<CheckPoint> nextItems = new ArrayList<CheckPoint>();
                //mark: take the next upcoming check point, plus the one after it if it is
                //within MIN_TIME_ALLOWED_FOR_2_NOTIFICATIONS. MAX=2 items.
                Calendar cDate = Utils.Dates.getCalendar();
                // Example: at cDate 10:00 with sorted times 09:00, 10:02, 10:05 and 12:00, the
                // 09:00 checkpoint is skipped and 10:02 is taken. 10:05 is within 5 min of 10:02,
                // so it is taken too, and the loop stops. Had the second time been 10:10, the loop
                // would stop with one item.
                for (CheckPoint item : items) {
                    if (item.notificationTime < cDate.getTimeInMillis()) {
                        continue;
                    }
                    if (nextItems.isEmpty()) {
                        nextItems.add(item);
                        continue;
                    }
                    if (nextItems.get(0).notificationTime
                            + MIN_TIME_ALLOWED_FOR_2_NOTIFICATIONS
                            >= item.notificationTime) {
                        nextItems.add(item);
                    }
                    break;
                }

                // If every checkpoint lies before cDate, the list is empty and no alarm is set.
                setupNotificationsForFastDays(nextItems);
            }

        }
        if (cursor != null) {
            cursor.close();
        }

        decreaseInstanceAndCheckToStopSelf();
    }

    /**
     * Sets one alarm per checkpoint, firing DELAY_BEFORE_SHOWING_NOTIFICATIONS ahead of its time.
     * The data URI comes from isStartingTime, so a start alarm and an end alarm are distinct
     * PendingIntents and neither replaces the other.
     */
    private void setupNotificationsForFastDays(List<CheckPoint> items) {
        Al.d(this, CLASSNAME, "setupNotificationsForFastDays() >> count=" + items.size());

        for (CheckPoint item : items) {
            Intent intent = new Intent(ACTION_SHOW_NOTIFICATION,
                    getFakeUriForAlarms(item.isStartingTime), this, MainReceiver.class);
            intent.putExtra(EXTRA_CHECKPOINT, item);
            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
            // From KitKat on, set() may be deferred by the system, so setExact is used to keep the
            // alarm on time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP,
                        item.notificationTime - DELAY_BEFORE_SHOWING_NOTIFICATIONS, pIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP,
                        item.notificationTime - DELAY_BEFORE_SHOWING_NOTIFICATIONS, pIntent);
            }

        }
    }

    /**
     * The URI only makes start and end intents differ for PendingIntent matching; it is never
     * resolved.
     */
    private static Uri getFakeUriForAlarms(boolean isStartingTime) {
        return (new Uri.Builder().scheme("content")
                .authority(Boolean.toString(isStartingTime)))
                .build();
    }

    private void showNotification(Intent intent) {
        Al.d(this, CLASSNAME, "showNotification() >> " + intent);
        // This increment is matched only when the delayed runnable runs; it is what keeps the
        // service alive while a notification is pending.
        ++mInstance;

        if (intent.hasExtra(EXTRA_CHECKPOINT)) {
            final CheckPoint checkPoint = intent.getParcelableExtra(EXTRA_CHECKPOINT);

            // Since the alarm fires 10 s early, the delay is usually about 10000 ms. A late alarm
            // gives a negative difference, which is clamped to 0 so the notification posts at
            // once.
            final long delay = Math.max(0,
                    checkPoint.notificationTime
                            - System.currentTimeMillis());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    PendingIntent contentIntent = PendingIntent.getService(WorkerService.this, 0,
                            new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    String dayName = Utils.Dates.formatDayFull(checkPoint.dayOfWeek);

                    String title = getString(
                            (checkPoint.isStartingTime
                                    ? R.string.pmsg_your_fast_has_started
                                    : R.string.pmsg_your_fast_has_ended),
                            dayName);

                    String notificationSoundResPath = getResources()
                            .getResourceName(R.raw.iphone_tritone);
                    notificationSoundResPath = notificationSoundResPath
                            .substring(getPackageName().length() + 1);
                    Uri notificationSoundUri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(getPackageName())
                            .appendEncodedPath(notificationSoundResPath)
                            .build();
                    Notification n = new NotificationCompat.Builder(WorkerService.this)
                            .setContentIntent(contentIntent)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setSmallIcon(R.drawable.ic_stat_main)
                            .setSound(notificationSoundUri, AudioManager.STREAM_NOTIFICATION)
                            .setAutoCancel(true)
                            .setWhen(Utils.Dates.getCalendar().getTimeInMillis())
                            .build();

                    NotificationManager nm = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    // Start and end notifications use separate ids, so a new start notification
                    // replaces the previous start one but leaves an end one in place, and vice
                    // versa.
                    if (checkPoint.isStartingTime) {
                        nm.notify(0, n);
                    } else {
                        nm.notify(1, n);
                    }

                    //check to setup next notification
                    setupNotificationsForFastDays();

                    // The re-plan call above raises and lowers mInstance by itself first, so the
                    // count cannot reach zero before this decrement, which balances the increment
                    // in showNotification.
                    decreaseInstanceAndCheckToStopSelf();
                }
            }, delay);
        }

    }

    /**
     * Synchronized counter step that never goes below zero. It stops the service once no job is in
     * flight. For example, with two notifications pending the count goes 2 → 1 after the first
     * posts and the service stays up; after the second it reaches 0 and stopSelf runs.
     */
    private synchronized void decreaseInstanceAndCheckToStopSelf() {
        if (mInstance > 0) {
            --mInstance;
        }
        if (mInstance <= 0) {
            stopSelf();
        }
    }

    /**
     * Parcelable so it can travel as an alarm-intent extra through MainReceiver and back to this
     * service; ordering is by notificationTime alone.
     */
    public static class CheckPoint implements Comparable<CheckPoint>, Parcelable {

        public final int dayOfWeek;

        public final long notificationTime;

        public final boolean isStartingTime;

        /**
         * @param dayOfWeek        day of week: {@link Calendar#DAY_OF_WEEK}.
         * @param notificationTime time in milis-seconds.
         * @param isStartingTime   a flag that indicates that if it is the starting time
         *                         (<code>true</code>) or the ending time (<code>false</code>).
         */
        public CheckPoint(int dayOfWeek, long notificationTime, boolean isStartingTime) {
            this.dayOfWeek = dayOfWeek;
            this.notificationTime = notificationTime;
            this.isStartingTime = isStartingTime;
        }

        @Override
        public String toString() {
            return String.format("[dayOfWeek=%s,time=%s,starting=%s]",
                    dayOfWeek,
                    new Date(notificationTime),
                    isStartingTime);
        }

        @Override
        public int compareTo(CheckPoint another) {
            // Returns 1 when another is null or this time is later, 0 for equal times, and -1
            // otherwise; for example, 100 compared with 200 gives -1.
            return (another == null || notificationTime > another.notificationTime)
                    ? 1 : (notificationTime == another.notificationTime)
                    ? 0 : -1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (int, long, int) must match the read order in the Parcel
            // constructor.
            dest.writeInt(dayOfWeek);
            dest.writeLong(notificationTime);
            // The boolean is stored as 1 or 0, and reading treats only 1 as true.
            dest.writeInt(isStartingTime ? 1 : 0);
        }

        private CheckPoint(Parcel src) {
            dayOfWeek = src.readInt();
            notificationTime = src.readLong();
            isStartingTime = src.readInt() == 1;
        }

        public static final Creator<CheckPoint> CREATOR = new Creator<CheckPoint>() {
            @Override
            public CheckPoint createFromParcel(Parcel source) {
                return new CheckPoint(source);
            }

            @Override
            public CheckPoint[] newArray(int size) {
                return new CheckPoint[size];
            }
        };
    }
}
