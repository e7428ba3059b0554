/*
 * Robolectric tests for the tracker's week list and the tracking editor, run against the real
 * content providers. Rows go in through ProvidersTest.row, and screens are built with Robolectric
 * and followed by settle(). Each editor save follows the same path: a Back press starts
 * WorkerService with ACTION_INSERT_OR_UPDATE_TRACKING, back() runs that service by hand, and
 * assertTrackingRow then reads the single row for 20240103. All tests share mApp, and @Before sets
 * its first install time to the moment each test starts.
 */
package com.quavotec.iFast.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavotec.iFast.ActivityTrackingItem;
import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.adapters.TrackingAdapter;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.UpDown;
import com.quavotec.iFastLite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.quavotec.iFast.providers.ProvidersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the tracker's week and the tracking editor. */
public class TrackerTest extends AppTestCase {

    /**
     * The test application, set again before each test and used for settings, the content resolver
     * and the shadows of started services and activities.
     */
    private Application mApp;

    @Before
    public void insideTheTrial() {
        mApp = RuntimeEnvironment.getApplication();
        // Records the install as happening now, so every test starts from a freshly recorded
        // install time rather than whatever an earlier test left behind.
        Settings.getInstance(mApp).setFirstInstallTime(System.currentTimeMillis());
    }

    @Test
    public void trackerListsThisWeekMondayFirstShowsTheSelectedDayAndEditsIt() {
        // This week's Wednesday as the int date key that tracking rows and the editor's
        // EXTRA_TRACKING_DATE use.
        final int wednesday = Utils.Fasting.dateToTrackingDate(Utils.Dates.getDayOfThisWeek(Calendar.WEDNESDAY));
        // A created stamp of 0 lets the provider stamp date_created itself; the row holds fast
        // time 960, weight 72.4, calories 1800 and body fat 21.5.
        mApp.getContentResolver().insert(TrackingContract.getContentUri(mApp), row(wednesday, 0, 960, 72.4, 1800, 21.5));

        // SimpleActivity inflates whatever layout EXTRA_LAYOUT_ID names, which here is the tracker
        // screen with its list.
        SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class, new Intent(mApp, SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_tracker)).setup().get();
        settle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        TrackingAdapter adapter = (TrackingAdapter) list.getAdapter();
        String[] names = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        // Seven rows, one per day of this week, checked below against the Monday-first names.
        assertEquals(7, adapter.getCount());
        Calendar day = Utils.Dates.getDayOfThisWeek(Calendar.MONDAY);
        // day moves forward one date per row in step with i, and Calendar.add rolls across a month
        // end, so a Monday on the 30th of a 31-day month makes row 3 read "1" plus its suffix.
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
            View row = adapter.getView(i, null, list);
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            assertEquals(names[i], text(row, R.id.textDayName));
            assertEquals(dayOfMonth + Utils.Dates.getDaySuffix(dayOfMonth), text(row, R.id.textDayOfMonth));
        }

        // Position 2 is Wednesday because the list starts on Monday; the row view is passed as
        // null, so only the list's click listener is exercised.
        list.performItemClick(null, 2, adapter.getItemId(2));
        // The detail figures carry their units differently: body fat gets "%", weight gets " kg",
        // and calories are shown bare.
        assertEquals("21.5%", text(activity, R.id.textBodyFat));
        assertEquals("72.4 kg", text(activity, R.id.textWeight));
        assertEquals("1800", text(activity, R.id.textCalories));
        // A day without a row clears the figures.
        list.performItemClick(null, 0, adapter.getItemId(0));
        // Monday has no row in the table, so the weight field goes back to an empty string.
        assertEquals("", text(activity, R.id.textWeight));
        // Back on the screen, the loader hands over the same rows again.
        reattach(activity.getSupportFragmentManager());
        // Clicking Wednesday again after the fragment is reattached must find the row's figures
        // once more.
        list.performItemClick(null, 2, adapter.getItemId(2));
        assertEquals("72.4 kg", text(activity, R.id.textWeight));

        // The edit button is taken from a fresh row view from getView, so the click relies on the
        // adapter wiring its own listener to the button.
        adapter.getView(2, null, list).findViewById(R.id.buttonEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTrackingItem.class.getName(), edit.getComponent().getClassName());
        // The editor is told which day to edit only through the int date extra, the same key the
        // inserted row used.
        assertEquals(wednesday, edit.getIntExtra(ActivityTrackingItem.EXTRA_TRACKING_DATE, 0));
    }

    @Test
    public void editorTakesUpDownsSeekBarTextAndBmiAndBackSavesThroughWorkerService() {
        Settings s = Settings.getInstance(mApp);
        s.setProfileWeight(81f);
        s.setProfileHeight(180f);
        s.setProfileAge(30);
        s.setProfileGender(0);
        // 2024-01-03 is a Wednesday: a 960-minute fast is planned that day.
        ContentValues fast = new ContentValues();
        fast.put(FastContract.COLUMN_CHECKED, 1);
        fast.put(FastContract.COLUMN_DURATION, 960);
        // Marks Wednesday's fast-plan row as a checked 960-minute fast; the saved tracking row
        // later shows fast_time 960, which comes from this plan rather than from the editor's
        // fields.
        mApp.getContentResolver().update(FastContract.getContentUri(mApp), fast, "day=" + Calendar.WEDNESDAY, null);

        // No tracking row exists for this date, so the editor starts from the profile and from
        // defaults.
        ActivityTrackingItem editor = openEditor(20240103);
        assertEquals("Wednesday", editor.getSupportActionBar().getTitle());
        // With no saved row, weight falls back to the profile weight of 81 shown with one decimal,
        // and calories start at 0.
        assertEquals("81.0", text(editor, R.id.textWeight));
        assertEquals("0", text(editor, R.id.textCalories));

        // Male, 30, BMI 81 / 1.8² = 25: 1.2 * 25 + 0.23 * 30 - 10.8 - 5.4 = 20.7.
        editor.findViewById(R.id.buttonCalculateBodyFat).performClick();
        assertEquals("20.7", text(editor, R.id.textBodyFat));
        // The Major up-down steps the whole-number part: 20.7 becomes 21.7.
        editor.findViewById(R.id.updownBodyFatMajor).findViewById(R.id.widgetUpdownButtonUp).performClick();
        assertEquals("21.7", text(editor, R.id.textBodyFat));
        // The Minor up-down steps tenths: 81.0 becomes 81.1.
        editor.findViewById(R.id.updownWeightMinor).findViewById(R.id.widgetUpdownButtonUp).performClick();
        assertEquals("81.1", text(editor, R.id.textWeight));
        SeekBar seekBar = (SeekBar) editor.findViewById(R.id.seekBarCalories);
        // The listener is called directly as if the user had dragged to progress 30; each step is
        // 50 calories, so 30 × 50 = 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        assertEquals("1500", text(editor, R.id.textCalories));

        ((EditText) editor.findViewById(R.id.textWeight)).setText("72.5");
        // Text typed into the weight field overrides the up-down value, so 72.5 is what gets
        // saved.
        back(editor);
        assertTrue(editor.isFinishing());
        // Weight comes from the typed text, body fat 21.7 from the up-down, calories 1500 from the
        // seek bar, and fast time 960 from the plan.
        assertTrackingRow(72.5, 21.7, 1500, 960);

        // A second save of the same date updates its row.
        editor = openEditor(20240103);
        // Reopening the date loads the saved row rather than the profile defaults.
        assertEquals("72.5", text(editor, R.id.textWeight));
        assertEquals("1500", text(editor, R.id.textCalories));
        ((EditText) editor.findViewById(R.id.textCalories)).setText("1800");
        back(editor);
        // assertTrackingRow also checks that there is exactly one row, so the second save updated
        // the existing row instead of adding another.
        assertTrackingRow(72.5, 21.7, 1800, 960);
    }

    @Test
    public void editorRefusesBadInputAndRoundsCaloriesToTensUpToTheSeekBarMax() {
        // No row exists for this date, so the fields start from defaults before the test
        // overwrites them.
        ActivityTrackingItem editor = openEditor(20240103);
        FragmentTrackingItem fragment = (FragmentTrackingItem) editor.getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // Two passes: first body fat is non-numeric while weight is valid, then the other way
        // round, so either bad field on its own must block the save.
        for (int[] field : new int[][]{{R.id.textBodyFat, R.id.textWeight}, {R.id.textWeight, R.id.textBodyFat}}) {
            ((EditText) editor.findViewById(field[0])).setText("abc");
            ((EditText) editor.findViewById(field[1])).setText("20");
            // Clearing started services lets the null check below see only what this Back press
            // started.
            shadowOf(mApp).clearStartedServices();
            // Resetting toasts makes sure the message checked below comes from this press.
            ShadowToast.reset();
            editor.onBackPressed();
            assertEquals(mApp.getString(R.string.msg_invalid_input_values_try_again), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
            // No save service is started when the input is refused, and the editor stays open.
            assertNull(shadowOf(mApp).getNextStartedService());
        }

        ((EditText) editor.findViewById(R.id.textWeight)).setText("70");
        // The largest calorie value the seek bar can show, at 50 calories per progress step.
        int seekMax = ((SeekBar) editor.findViewById(R.id.seekBarCalories)).getMax() * 50;
        // Pairs of typed value and saved value: 1234 rounds down to 1230, 1235 rounds half up to
        // 1240, 4999 goes to 5000, and anything past the seek bar's top is held at seekMax.
        int[][] cases = {{1234, 1230}, {1235, 1240}, {4999, 5000}, {seekMax + 7, seekMax}};
        for (int[] c : cases) {
            ((EditText) editor.findViewById(R.id.textCalories)).setText(Integer.toString(c[0]));
            shadowOf(mApp).clearStartedServices();
            // With valid input the fragment returns false from onBackPressed and starts the save
            // service.
            assertFalse(fragment.onBackPressed());
            // The rounded calories travel in the ContentValues extra of the service intent, so the
            // provider is not needed to check them.
            ContentValues v = shadowOf(mApp).getNextStartedService().getParcelableExtra(WorkerService.EXTRA_CONTENT_VALUES);
            assertEquals("calories " + c[0], c[1], (int) v.getAsInteger("calories"));
        }
    }

    @Test
    public void editorSplitsTheValueRoundedToTenthsIntoItsUpDownsAgainOnAReturn() {
        // Values with two decimals that the editor rounds to tenths when it shows them.
        mApp.getContentResolver().insert(TrackingContract.getContentUri(mApp), row(20240104, 0, 960, 72.96, 1500, 23.96));
        ActivityTrackingItem editor = openEditor(20240104);
        // Reattaching rebuilds the fragment's views, so the checks below cover values set up again
        // on return.
        reattach(editor.getSupportFragmentManager());
        // 23.96 rounds to 24.0 and 72.96 to 73.0.
        assertEquals("24.0", text(editor, R.id.textBodyFat));
        assertEquals("73.0", text(editor, R.id.textWeight));
        int[] upDowns = {R.id.updownBodyFatMajor, R.id.updownBodyFatMinor, R.id.updownWeightMajor, R.id.updownWeightMinor};
        // The rounded value is split into a whole part and a tenths digit: 24.0 becomes 24 and 0,
        // not 23 and 10.
        int[] values = {24, 0, 73, 0};
        for (int i = 0; i < upDowns.length; i++) {
            assertEquals(values[i], ((UpDown) editor.findViewById(upDowns[i])).getValue());
        }
    }

    /**
     * Builds the editor for a given int date and lets its loading settle before the caller reads
     * any fields.
     */
    private ActivityTrackingItem openEditor(int date) {
        ActivityTrackingItem editor = Robolectric.buildActivity(ActivityTrackingItem.class,
                new Intent(mApp, ActivityTrackingItem.class).putExtra(ActivityTrackingItem.EXTRA_TRACKING_DATE, date))
                .setup().get();
        settle();
        return editor;
    }

    /** Presses Back, then runs the started save through WorkerService. */
    private void back(ActivityTrackingItem editor) {
        // Clearing first makes getNextStartedService return the intent this Back press started.
        shadowOf(mApp).clearStartedServices();
        editor.onBackPressed();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(WorkerService.ACTION_INSERT_OR_UPDATE_TRACKING, service.getAction());
        // startCommand runs the save inside the test, so the provider holds the row as soon as
        // this returns.
        Robolectric.buildService(WorkerService.class, service).create().startCommand(0, 1);
    }

    /**
     * Only the row for 20240103 is checked; the count of 1 catches a duplicate insert.
     */
    private void assertTrackingRow(double weight, double bodyFat, int calories, int fastTime) {
        Cursor c = mApp.getContentResolver().query(TrackingContract.getContentUri(mApp), null,
                "date=20240103", null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        // Weight and body fat are stored as doubles, so they are compared within 1e-4.
        assertEquals(weight, c.getDouble(c.getColumnIndex("weight")), 1e-4);
        assertEquals(bodyFat, c.getDouble(c.getColumnIndex("body_fat")), 1e-4);
        assertEquals(calories, c.getInt(c.getColumnIndex("calories")));
        assertEquals(fastTime, c.getInt(c.getColumnIndex("fast_time")));
        c.close();
    }

    /**
     * Searches the whole window, so ids are found both in the activity's own layout and in its
     * fragments.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // EditText extends TextView, so this reads both labels and input fields.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
