/*
 * Drives the today screen (SimpleActivity with activity_today) and checks its countdown,
 * percentage and eating-window labels against fast rows written through the content provider. Each
 * test fixes the local time of day by swapping the JVM default time zone instead of moving the
 * clock. setUp saves the zone and pins it, pin also recomputes today, and restoreZone puts the
 * saved zone back after each test. Rows are written with setFast first, then open builds the
 * activity, then text reads its labels. Day offsets all count from the pinned local date.
 */
package com.quavotec.iFast.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: Today. The local clock is pinned at 10:00:05 by the time zone, unless a test moves it. */
public class FragmentTodayTest extends AppTestCase {

    /**
     * The JVM-wide default zone before pinning; restored after every test so later tests see the
     * real zone again.
     */
    private TimeZone savedZone;
    /**
     * Start of the pinned local day, recomputed by each pin call; day() clones it, so it is never
     * changed in place.
     */
    private Calendar today;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        pin(10);
    }

    /** Pins the local clock at hour:00:05. */
    private void pin(int hour) {
        // Milliseconds per day, 86,400,000.
        long dayMs = 24 * 3600 * 1000L;
        // Target local millisecond of the day minus the current UTC millisecond of the day; at
        // 03:00 UTC for hour 10 this is 36,005,000 - 10,800,000 = 25,205,000, a zone of +7:00:05.
        long offset = (hour * 3600 + 5) * 1000L - Math.floorMod(System.currentTimeMillis(), dayMs);
        // Folds the offset into (-12 h, +12 h]: at 23:00 UTC for hour 10 the raw -46,795,000
        // becomes 39,605,000 (+11:00:05); both give the same local time of day, only the local
        // date differs.
        if (offset > dayMs / 2) offset -= dayMs;
        if (offset <= -dayMs / 2) offset += dayMs;
        // SimpleTimeZone with only a raw offset has no daylight saving, so the pinned time holds
        // all day.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Pinned"));
        // Read after the zone change so the local date matches the pinned clock.
        today = Utils.Dates.todayAtBeginning();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private Calendar day(int plusDays) {
        // Cloned because Calendar.add mutates; day(0) equals today.
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c;
    }

    private static String name(Calendar c) {
        // Full weekday name in the default locale, used to build the expected day lines.
        return new SimpleDateFormat("EEEE").format(c.getTime());
    }

    /**
     * Marks the weekday of today + plusDays as a fast starting start minutes after midnight and
     * lasting duration minutes; the day column is matched against Calendar.DAY_OF_WEEK (Sunday 1
     * to Saturday 7), so every date on that weekday shares the row.
     */
    private void setFast(int plusDays, int start, int duration) {
        ContentValues v = new ContentValues();
        v.put("checked", 1);
        v.put("starting_time", start);
        v.put("duration", duration);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                FastContract.getContentUri(RuntimeEnvironment.getApplication()), v,
                "day=" + day(plusDays).get(Calendar.DAY_OF_WEEK), null);
    }

    private SimpleActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_today);
        // setup() takes the activity to the resumed state; settle() runs before any view is read.
        SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fastDayShowsStartEndDurationCountdownPercentAndEatingWindow() {
        setFast(0, 8 * 60, 16 * 60);  // today 08:00 until midnight
        setFast(2, 20 * 60, 16 * 60); // next fast: the day after tomorrow, 20:00
        Activity a = open();

        assertEquals(View.VISIBLE, a.findViewById(R.id.body).getVisibility());
        assertEquals("TIME REMAINING", text(a, R.id.textTitleTimeRemaining));
        // 08:00 plus 16 h is 24:00, so the end shows as 12:00 AM under the next day's name.
        assertEquals(name(today) + "\n08:00 AM", text(a, R.id.textFastingStartingTime));
        assertEquals(name(day(1)) + "\n12:00 AM", text(a, R.id.textFastingEndingTime));
        assertEquals("16 hours", text(a, R.id.textFastingDuration));
        // 10:00:05 to midnight
        assertEquals("13 hours", text(a, R.id.textHourRemaining));
        // 13 h 59 min 55 s remain; the seconds are dropped, not rounded up into a 14th hour or a
        // 60th minute.
        assertEquals("59 minutes", text(a, R.id.textMinuteRemaining));
        // 2 h of 16 h done
        assertTrue(text(a, R.id.textPercentage), text(a, R.id.textPercentage).matches("12\\.5\\d%"));
        // eating window: from this fast's end to the next fast's start
        assertEquals(name(day(1)) + "\n12:00 AM", text(a, R.id.textEatingWindowStartingDay));
        assertEquals(name(day(2)) + "\n08:00 PM", text(a, R.id.textEatingWindowEndingDay));
        // Tomorrow 00:00 to the day after tomorrow 20:00 is 24 + 20 = 44 hours.
        assertEquals("44 hours", text(a, R.id.textEatingWindowTotalHours));
    }

    @Test
    public void nonFastDayCountsDownToTheNextFastAndHidesTheBody() {
        setFast(3, 20 * 60, 16 * 60); // in three days, 20:00: 81 h 59 min 55 s away
        Activity a = open();

        // Today has no checked row, so the title counts down to the next fast instead: 3 × 24 h +
        // 10 h - 5 s.
        assertEquals("NEXT FAST", text(a, R.id.textTitleTimeRemaining));
        // On a non-fast day body and footer are hidden but keep their space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, a.findViewById(R.id.body).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.footer).getVisibility());
        assertEquals("81 hours", text(a, R.id.textHourRemaining));
        assertEquals("59 minutes", text(a, R.id.textMinuteRemaining));
    }

    @Test
    public void aDayWithoutARowIsSkippedAndAReturnToTheScreenKeepsTheFast() {
        setFast(0, 8 * 60, 16 * 60);
        // Removes tomorrow's weekday row entirely, so the search for the next fast must step over
        // a day with no row at all.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                FastContract.getContentUri(RuntimeEnvironment.getApplication()),
                "day=" + day(1).get(Calendar.DAY_OF_WEEK), null);
        setFast(2, 20 * 60, 16 * 60);
        SimpleActivity a = open();
        // The eating window still ends at the fast two days ahead.
        assertEquals(name(day(2)) + "\n08:00 PM", text(a, R.id.textEatingWindowEndingDay));

        // After its fragments are reattached the screen must still show today's fast, with the
        // same title and duration.
        reattach(a.getSupportFragmentManager());
        assertEquals("TIME REMAINING", text(a, R.id.textTitleTimeRemaining));
        assertEquals("16 hours", text(a, R.id.textFastingDuration));
    }

    @Test
    public void aFastPastMidnightCountsOnUntilItEnds() {
        // Local 23:00:05: the fast began at 20:00 and ends tomorrow at 12:00, 12 h 59 min 55 s
        // away.
        pin(23);
        setFast(0, 20 * 60, 16 * 60); // today 20:00 until tomorrow 12:00; tomorrow has no fast
        Activity a = open();
        assertEquals("12 hours", text(a, R.id.textHourRemaining));

        // 01:00:05 tomorrow
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 2 * 3600 * 1000, "Pinned"));
        // The zone moved two hours on makes the local time 01:00:05 tomorrow without touching
        // System.currentTimeMillis; idling the main looper 250 ms lets work due in that span run
        // so the labels update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Tomorrow has no fast of its own, but yesterday's 20:00 fast still runs: 12:00 minus
        // 01:00:05 leaves 10 h 59 min 55 s.
        assertEquals("TIME REMAINING", text(a, R.id.textTitleTimeRemaining));
        assertEquals("10 hours", text(a, R.id.textHourRemaining));
        assertEquals("59 minutes", text(a, R.id.textMinuteRemaining));
    }
}
