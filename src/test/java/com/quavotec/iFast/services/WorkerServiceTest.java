/*
 * Tests for how WorkerService schedules fast start and end notifications, and how MainReceiver
 * routes alarms and boot to the services. setUp installs a fixed-offset default time zone that
 * makes the local time 10:00:05, and restoreZone puts the old zone back afterwards. setFast writes
 * one day of the fast plan, runSetup runs the setup action, and checkpoint() checks and unpacks
 * each scheduled alarm's intent. Times in the tests are built with at(), counted from today's
 * local midnight in the pinned zone.
 */
package com.quavotec.iFast.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.receivers.MainReceiver;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: notifications. The local clock is pinned at 10:00:05 by the time zone. */
public class WorkerServiceTest extends AppTestCase {

    /**
     * The fields are filled again before each test, after the zone is pinned, so today and day
     * follow the pinned local clock.
     */
    private Application app;
    private TimeZone savedZone;
    private Calendar today;
    private int day;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Pinning must happen before today is read, or midnight and the day of the week would come
        // from the real zone.
        savedZone = pinLocalTime(10, 0, 5);
        today = Utils.Dates.todayAtBeginning();
        day = today.get(Calendar.DAY_OF_WEEK);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    static TimeZone pinLocalTime(int h, int m, int s) {
        TimeZone saved = TimeZone.getDefault();
        long dayMs = 24 * 3600 * 1000L;
        // Offset = wanted time of day minus the current UTC time of day. With UTC at 22:00:00 and
        // a wanted time of 10:00:05, this gives -11:59:55.
        long offset = (h * 3600 + m * 60 + s) * 1000L - Math.floorMod(System.currentTimeMillis(), dayMs);
        // The offset is kept within (-12 h, +12 h]: with UTC at 23:00 the raw value -12:59:55
        // becomes +11:00:05, so the date can change but the local time still reads 10:00:05.
        if (offset > dayMs / 2) offset -= dayMs;
        if (offset <= -dayMs / 2) offset += dayMs;
        // A SimpleTimeZone with just a raw offset has no daylight saving, so days are always 24
        // hours long.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Pinned"));
        return saved;
    }

    private static int dayBefore(int dayOfWeek) {
        // Calendar's days run from Sunday = 1 to Saturday = 7, so Sunday wraps back to Saturday.
        return dayOfWeek == Calendar.SUNDAY ? Calendar.SATURDAY : dayOfWeek - 1;
    }

    private void setFast(int dayOfWeek, int startMinutes, int durationMinutes) {
        ContentValues v = new ContentValues();
        v.put("checked", 1);
        v.put("starting_time", startMinutes);
        v.put("duration", durationMinutes);
        // Exactly one plan row has to match the day, or the setup under test would not see the
        // change.
        assertEquals(1, app.getContentResolver().update(FastContract.getContentUri(app), v,
                "day=" + dayOfWeek, null));
    }

    private long at(int days, int minuteOfDay) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Adds whole days and then minutes to today's midnight; in the pinned zone this is plain
        // arithmetic.
        c.add(Calendar.MINUTE, minuteOfDay);
        return c.getTimeInMillis();
    }

    private void runSetup() {
        Intent intent = new Intent(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, null,
                app, WorkerService.class);
        // startCommand runs the setup inside the test, so the alarms are set when it returns.
        Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1);
    }

    private List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> list = new ArrayList<>(shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        // The copy is sorted by ScheduledAlarm's own ordering, and the tests read index 0 as the
        // earlier notification.
        java.util.Collections.sort(list);
        return list;
    }

    private WorkerService.CheckPoint checkpoint(ScheduledAlarm alarm, boolean start) {
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WorkerService.ACTION_SHOW_NOTIFICATION, i.getAction());
        assertEquals(MainReceiver.class.getName(), i.getComponent().getClassName());
        // The data authority is "true" or "false", which also keeps start and end intents unequal
        // under Intent.filterEquals.
        assertEquals(Boolean.toString(start), i.getData().getAuthority());
        WorkerService.CheckPoint cp = i.getParcelableExtra(WorkerService.EXTRA_CHECKPOINT);
        assertEquals(start, cp.isStartingTime);
        // Each alarm is set 10 s before the time its checkpoint announces.
        assertEquals(cp.notificationTime - 10000, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        return cp;
    }

    @Test
    public void pastCheckpointsAreSkippedUpToTheSameDayNextWeek() {
        setFast(day, 8 * 60, 150); // 08:00 to 10:30; now is 10:00: the end is next
        runSetup();
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // The 08:00 start is already past at 10:00:05, so the 10:30 end is the next checkpoint.
        WorkerService.CheckPoint cp = checkpoint(alarms.get(0), false);
        assertEquals(at(0, 10 * 60 + 30), cp.notificationTime);
        assertEquals(day, cp.dayOfWeek);

        setFast(day, 8 * 60, 60); // over at 09:00: next is the start a week later
        runSetup();
        alarms = alarms();
        assertEquals(1, alarms.size());
        // The 09:00 end is past as well, so the next checkpoint is the 08:00 start, 7 days ahead.
        assertEquals(at(7, 8 * 60), checkpoint(alarms.get(0), true).notificationTime);
    }

    @Test
    public void secondCheckpointOnlyWithinFiveMinutesOfTheFirst() {
        // Yesterday's fast (last week's Sunday on a Monday) ends 12:05 today, 5 min after today's start.
        setFast(day, 12 * 60, 8 * 60);
        // Yesterday 20:00 plus 16 h 05 min ends at 12:05 today.
        setFast(dayBefore(day), 20 * 60, 16 * 60 + 5);
        runSetup();
        List<ScheduledAlarm> alarms = alarms();
        // The 12:05 end comes 5 minutes after the 12:00 start, which is close enough to be
        // scheduled as well.
        assertEquals(2, alarms.size());
        WorkerService.CheckPoint first = checkpoint(alarms.get(0), true);
        WorkerService.CheckPoint second = checkpoint(alarms.get(1), false);
        assertEquals(at(0, 12 * 60), first.notificationTime);
        assertEquals(day, first.dayOfWeek);
        assertEquals(at(0, 12 * 60 + 5), second.notificationTime);
        assertEquals(dayBefore(day), second.dayOfWeek);

        // An end at 12:06 is 6 minutes after the start, too far to be scheduled with it.
        setFast(dayBefore(day), 20 * 60, 16 * 60 + 6); // ends 12:06: alone
        runSetup();
        alarms = alarms();
        // Only the first checkpoint is scheduled; the 12:06 end gets no alarm of its own.
        assertEquals(1, alarms.size());
        assertEquals(at(0, 12 * 60), checkpoint(alarms.get(0), true).notificationTime);
    }

    @Test
    public void notificationsOffCancelsTheAlarms() {
        setFast(day, 12 * 60, 8 * 60);
        setFast(dayBefore(day), 20 * 60, 16 * 60 + 5);
        runSetup();
        assertEquals(2, alarms().size());

        Settings.getInstance(app).setSysNotifications(false);
        // With system notifications turned off, the same setup clears the alarms it had set.
        runSetup();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void aRestartWithoutAnIntentStopsTheService() {
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1); // as the system restarts a sticky service
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void receiverRoutesTheAlarmToWorkerService() {
        // A start checkpoint for today at 12:00.
        WorkerService.CheckPoint cp = new WorkerService.CheckPoint(day, at(0, 12 * 60), true);
        Intent alarm = new Intent(WorkerService.ACTION_SHOW_NOTIFICATION);
        alarm.putExtra(WorkerService.EXTRA_CHECKPOINT, cp);
        // onReceive is called directly, as if the alarm's broadcast had arrived.
        new MainReceiver().onReceive(app, alarm);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.class.getName(), started.getComponent().getClassName());
        assertEquals(WorkerService.ACTION_SHOW_NOTIFICATION, started.getAction());
        WorkerService.CheckPoint passed = started.getParcelableExtra(WorkerService.EXTRA_CHECKPOINT);
        assertEquals(cp.notificationTime, passed.notificationTime);
        // The receiver starts only this one service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsBothServices() {
        // On boot, both setups are started in order: the install-time service first, then the
        // notification setup.
        new MainReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(SingleWorkerService.class.getName(), first.getComponent().getClassName());
        assertEquals(SingleWorkerService.ACTION_SETUP_FIRST_INSTALL_TIME, first.getAction());
        assertEquals(WorkerService.class.getName(), second.getComponent().getClassName());
        assertEquals(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, second.getAction());
    }

    private Notification show(boolean start, int id) {
        Intent intent = new Intent(WorkerService.ACTION_SHOW_NOTIFICATION, null, app, WorkerService.class);
        intent.putExtra(WorkerService.EXTRA_CHECKPOINT,
                new WorkerService.CheckPoint(Calendar.WEDNESDAY, System.currentTimeMillis() - 1000, start));
        Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1);
        settle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        assertNotNull(n);
        assertEquals("android.resource://com.quavotec.iFastLite/raw/iphone_tritone", n.sound.toString());
        return n;
    }

    @Test
    public void notificationCarriesDayNameAndTritone() {
        // The title takes its day name from the checkpoint's dayOfWeek and says whether the fast
        // started or ended.
        assertEquals("Your Wednesday fast has started",
                show(true, 0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your Wednesday fast has ended",
                show(false, 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
