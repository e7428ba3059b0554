/*
 * Works on the fast table through the content resolver and checks the manager list, its switches,
 * its detail panel, the edit button and the fast editor against the stored rows. Rows are keyed by
 * Calendar day constants and hold the start and the duration in minutes. setWednesday gives
 * Wednesday a fast from 20:00 lasting 16 hours, and row reads one column back. Every change on
 * either screen must reach the table at once, and rescheduling is checked through the services the
 * application has started.
 */
package com.quavotec.iFast.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavotec.iFast.ActivityFastItem;
import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.widgets.UpDown;
import com.quavotec.iFastLite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 3, the fast manager, and job 4, the fast editor (it writes each change at once). */
public class FastManagerTest extends AppTestCase {

    /**
     * Set before each test, since each test gets its own application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private long setWednesday() {
        ContentValues v = new ContentValues();
        v.put("checked", 1);
        // 20:00 as minutes past midnight, 1200.
        v.put("starting_time", 20 * 60);
        // 16 hours as minutes, 960.
        v.put("duration", 16 * 60);
        // Updates the seeded row for that day instead of inserting a new one.
        app.getContentResolver().update(FastContract.getContentUri(app), v, "day=" + Calendar.WEDNESDAY, null);
        return (long) row(Calendar.WEDNESDAY, "_id");
    }

    private int row(int day, String column) {
        // Reads the column as an int from the first row for that day; the cursor is closed in
        // finally even when the read throws.
        Cursor c = app.getContentResolver().query(FastContract.getContentUri(app), null, "day=" + day, null, null);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(column));
        } finally {
            c.close();
        }
    }

    private Activity openManager() {
        Intent intent = new Intent(app, SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_fast_manager);
        // settle lets the list's loader deliver its cursor before the screen is read.
        Activity activity = Robolectric.buildActivity(SimpleActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static View item(Activity a, int position) {
        ListView list = a.findViewById(R.id.list);
        // Makes a fresh row view from the adapter instead of taking the displayed child; the tests
        // click these views and rely on the listeners that getView binds.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void assertStartedSetup() {
        // Takes the next recorded service start; if none was started, started is null and the next
        // line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WorkerService.class.getName(), started.getComponent().getClassName());
        assertEquals(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, started.getAction());
    }

    @Test
    public void listsTheSevenSeededDaysMondayFirstWithTheWeekNumber() {
        Activity a = openManager();
        ListView list = a.findViewById(R.id.list);
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // Monday comes first in the list, and no seeded day is checked.
            assertEquals(days[i], text(item(a, i), R.id.textDayName));
            assertFalse(((CompoundButton) item(a, i).findViewById(R.id.switchChecked)).isChecked());
        }
        assertEquals("Week 1", text(a, R.id.textWeekNumber));
    }

    @Test
    public void switchTurnsADayOnAndOffAndReschedules() {
        Activity a = openManager();
        item(a, 0).findViewById(R.id.switchChecked).performClick();
        assertEquals(1, row(Calendar.MONDAY, "checked"));
        // Each toggle is written at once and starts the fast-day rescheduling.
        assertStartedSetup();

        // Lets the loader deliver the updated cursor, so the fresh row view made next starts
        // checked and the click turns the day off.
        settle();
        item(a, 0).findViewById(R.id.switchChecked).performClick();
        assertEquals(0, row(Calendar.MONDAY, "checked"));
        assertStartedSetup();
    }

    @Test
    public void selectingADayShowsStartEndAndTotalHours() {
        setWednesday();
        Activity a = openManager();
        ListView list = a.findViewById(R.id.list);

        // Position 2 is Wednesday, counting from Monday.
        list.performItemClick(item(a, 2), 2, list.getAdapter().getItemId(2));
        assertEquals("Wednesday\n08:00 PM", text(a, R.id.textStartingDay));
        // 20:00 plus 16 hours ends at noon the next day.
        assertEquals("Thursday\n12:00 PM", text(a, R.id.textEndingDay));
        assertEquals("16 hours", text(a, R.id.textTotalHours));

        // Monday has no fast: the details are cleared
        list.performItemClick(item(a, 0), 0, list.getAdapter().getItemId(0));
        assertEquals("", text(a, R.id.textStartingDay));
        assertEquals("", text(a, R.id.textTotalHours));
    }

    @Test
    public void editOpensTheEditorAndItsReturnReschedules() {
        long id = setWednesday();
        Activity a = openManager();
        item(a, 2).findViewById(R.id.buttonEdit).performClick();

        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityFastItem.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(id, edit.intent.getLongExtra(ActivityFastItem.EXTRA_ID, -1));
        // Opening the editor starts no service; rescheduling comes only with the result.
        assertNull(shadowOf(app).getNextStartedService());

        // Even a canceled return starts the rescheduling.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertStartedSetup();
    }

    @Test
    public void editorShowsTheRowAndWritesDurationAndStartAsMinutesAtOnce() {
        long id = setWednesday();
        Intent intent = new Intent(app, ActivityFastItem.class).putExtra(ActivityFastItem.EXTRA_ID, id);
        Activity a = Robolectric.buildActivity(ActivityFastItem.class, intent).setup().get();
        settle();

        UpDown upDown = a.findViewById(R.id.updownDuration);
        TimePicker picker = a.findViewById(R.id.timePickerStartingTime);
        // 960 stored minutes show as 16 hours, and 1200 as 20:00.
        assertEquals(16, upDown.getValue());
        assertEquals(20, (int) picker.getCurrentHour());
        assertEquals(0, (int) picker.getCurrentMinute());
        assertEquals("16 hours", text(a, R.id.textDuration));
        assertEquals("Wednesday\n08:00 PM", text(a, R.id.textStartingDay));
        assertEquals("Thursday\n12:00 PM", text(a, R.id.textEndingDay));

        // duration up by one hour: stored as minutes without Back
        upDown.findViewById(R.id.widgetUpdownButtonUp).performClick();
        // The up button writes 17 × 60 = 1020 minutes before any settle; the text follows only
        // after settle lets the loader reload.
        assertEquals(17 * 60, row(Calendar.WEDNESDAY, "duration"));
        settle();
        assertEquals("17 hours", text(a, R.id.textDuration));
        // 20:00 plus 17 hours is 13:00 on Thursday.
        assertEquals("Thursday\n01:00 PM", text(a, R.id.textEndingDay));

        // start 06:30 is stored as 390 minutes
        picker.setCurrentHour(6);
        picker.setCurrentMinute(30);
        // 6 × 60 + 30 = 390 minutes, and the duration stays at 1020.
        assertEquals(6 * 60 + 30, row(Calendar.WEDNESDAY, "starting_time"));
        assertEquals(17 * 60, row(Calendar.WEDNESDAY, "duration"));
        settle();
        assertEquals("Wednesday\n06:30 AM", text(a, R.id.textStartingDay));

        // back on the screen, the loader hands over the same row again
        reattach(((ActivityFastItem) a).getSupportFragmentManager());
        // The rebuilt views must show the stored start and duration again.
        assertEquals("Wednesday\n06:30 AM", text(a, R.id.textStartingDay));
        assertEquals("17 hours", text(a, R.id.textDuration));
    }
}
