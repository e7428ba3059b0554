/*
 * Drives the progress screen (FragmentReports in SimpleActivity with activity_reports) from
 * tracking rows inserted through the content provider, all dated relative to Monday 00:00 of the
 * current week. day builds those dates, track writes a row, open builds and settles the activity
 * and keeps its controller for recreate, and pager finds one chart page among the reports
 * fragment's children. The tests cover week navigation and numbering, the fasting-time chart's
 * data and labels, the week-against-week view, and the reminder dialog shown while settings are
 * incomplete. Private chart fields are read by reflection, and status text, colour and icon are
 * compared together.
 */
package com.quavotec.iFast.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavotec.iFast.AppTestCase;
import com.quavotec.iFast.SimpleActivity;
import com.quavotec.iFast.providers.DbUtils;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFastLite.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: Progress (FragmentReports in SimpleActivity with activity_reports). */
public class ReportsTest extends AppTestCase {

    /**
     * Application context through which the provider and resources are reached.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and replaced by the new instance after recreate.
     */
    private SimpleActivity activity;
    private ActivityController<SimpleActivity> controller;

    /** Monday 00:00 of this week, moved by the given weeks and days, plus hours. */
    private static Calendar day(int weeks, int days, int hours) {
        Calendar c = Calendar.getInstance();
        // (DAY_OF_WEEK + 5) % 7 is the count of days since Monday: Monday (2) gives 0, Wednesday
        // (4) gives 2, Sunday (1) gives 6.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // Time fields are cleared after the date step, so the base is Monday 00:00 local.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Weeks and days are added before hours; day(-3, 2, 9) is Wednesday 09:00 three weeks
        // back.
        c.add(Calendar.DAY_OF_MONTH, weeks * 7 + days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    private void track(Calendar when, int fastMinutes, int calories, double weight, double bodyFat) {
        ContentValues v = new ContentValues();
        // date_created holds the moment in milliseconds in the form DbUtils.formatNumber gives.
        v.put("date_created", DbUtils.formatNumber(when.getTimeInMillis()));
        // date is the local day as an int such as 20240108, taken in the default zone.
        v.put("date", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(when.getTime())));
        // fast_time is in minutes: 960 is 16 h.
        v.put("fast_time", fastMinutes);
        v.put("calories", calories);
        v.put("weight", weight);
        v.put("body_fat", bodyFat);
        app.getContentResolver().insert(TrackingContract.getContentUri(app), v);
    }

    private void open() {
        Intent intent = new Intent(app, SimpleActivity.class)
                .putExtra(SimpleActivity.EXTRA_LAYOUT_ID, R.layout.activity_reports);
        // The controller is kept so a test can recreate the activity.
        controller = Robolectric.buildActivity(SimpleActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    private Fragment pager(Class<? extends Fragment> type) {
        // Chart pages are child fragments of the reports fragment, not of the activity.
        Fragment reports = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_reports);
        for (Fragment f : reports.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        // Fails with the missing page's class name instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String range(Calendar monday) {
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_MONTH, 6);
        // Ending one minute past Sunday 00:00 keeps the end inside Sunday, so the formatted range
        // runs Monday to Sunday.
        sunday.add(Calendar.MINUTE, 1);
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        // The year is shown only for a week that crosses New Year.
        if (sunday.get(Calendar.YEAR) == monday.get(Calendar.YEAR)) flags |= DateUtils.FORMAT_NO_YEAR;
        return DateUtils.formatDateRange(app, monday.getTimeInMillis(), sunday.getTimeInMillis(), flags);
    }

    @Test
    public void weekNavigationShowsDateRangeAndWeekNumber() {
        track(day(-3, 2, 9), 960, 1800, 80, 25); // the first week is three weeks back
        open();
        View left = activity.findViewById(R.id.imageLeft), right = activity.findViewById(R.id.imageRight);
        View top = activity.findViewById(R.id.fragment_reports);
        // With the first row three weeks back, the current week is week 4 and is shown first.
        assertEquals(range(day(0, 0, 0)), text(top, R.id.textTimeRange));
        assertEquals(activity.getString(R.string.pmsg_week_no, 4), text(top, R.id.textWeekNumber));
        assertTrue(left.isEnabled());
        // The current week is the newest, so the right arrow is disabled.
        assertFalse(right.isEnabled());

        // Each left click steps back one week and renumbers it.
        left.performClick();
        assertEquals(range(day(-1, 0, 0)), text(top, R.id.textTimeRange));
        assertEquals(activity.getString(R.string.pmsg_week_no, 3), text(top, R.id.textWeekNumber));
        assertTrue(right.isEnabled());
        left.performClick();
        left.performClick();
        assertEquals(activity.getString(R.string.pmsg_week_no, 1), text(top, R.id.textWeekNumber));
        // Week 1 holds the first row, so nothing earlier can be reached.
        assertFalse(left.isEnabled());
        right.performClick();
        assertEquals(range(day(-2, 0, 0)), text(top, R.id.textTimeRange));
        assertEquals(activity.getString(R.string.pmsg_week_no, 2), text(top, R.id.textWeekNumber));

        // Turned, the screen gets the loader's same cursor again.
        controller.recreate();
        settle();
        // The recreated activity is a new object, and it opens at the current week, week 4, not
        // the week chosen before.
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(activity.getString(R.string.pmsg_week_no, 4),
                text(activity.findViewById(R.id.fragment_reports), R.id.textWeekNumber));
    }

    @Test
    public void fastingTimeChartIsBuiltFromTheWeeksRowsWithCaloriesOrWeightLabels() throws Exception {
        // Monday 08:00: 960 min = 16 h, 1800 cal, 72.5 kg; the Wednesday row has 1080 min = 18 h.
        track(day(0, 0, 8), 960, 1800, 72.5, 20);
        track(day(0, 2, 8), 1080, 1500, 72.0, 20);
        open();
        Fragment chart = pager(FragmentReportFastingTime.class);
        View page = chart.getView();
        // Average over the days with rows, (16 + 18) / 2 = 17; overall is their sum, 34.
        assertEquals("17 hours", text(page, R.id.textAverageFastingTime));
        assertEquals("34 hours", text(page, R.id.textOverallFastingTime));

        // mDataset and mRenderer are private fields of the chart page; the first series holds the
        // fasting hours.
        XYSeries bars = ((XYMultipleSeriesDataset) field(chart, "mDataset")).getSeriesAt(0);
        double[] hours = new double[bars.getItemCount()];
        for (int i = 0; i < hours.length; i++) hours[i] = bars.getY(i);
        // One bar per day, Monday to Sunday, with 0 for days without a row.
        assertEquals("[16.0, 0.0, 18.0, 0.0, 0.0, 0.0, 0.0]", java.util.Arrays.toString(hours));

        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field(chart, "mRenderer");
        String mon = new SimpleDateFormat("EEE").format(day(0, 0, 0).getTime());
        String wed = new SimpleDateFormat("EEE").format(day(0, 2, 0).getTime());
        assertEquals("Calories (cal)", renderer.getXTitle());
        // Labels are keyed by x = day index + 1, Monday at 1.0 and Wednesday at 3.0; each pairs
        // that day's calories with its short weekday name.
        assertEquals("1800\n" + mon, renderer.getXTextLabels().get(1.0));
        assertEquals("1500\n" + wed, renderer.getXTextLabels().get(3.0));

        ((RadioButton) page.findViewById(R.id.radioButtonWeight)).performClick();
        // The weight button rewrites title and labels on the same renderer object, so the
        // reference read earlier sees the change.
        assertEquals("Weight (kg)", renderer.getXTitle());
        assertEquals("72.5\n" + mon, renderer.getXTextLabels().get(1.0));
        assertEquals("72.0\n" + wed, renderer.getXTextLabels().get(3.0));

        // Back on the page, its new view gets the chart.
        reattach(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_reports).getChildFragmentManager());
        // The chart view is added to the new page view's container exactly once.
        assertEquals(1, ((ViewGroup) chart.getView().findViewById(R.id.graphViewContainer)).getChildCount());
        assertEquals("34 hours", text(chart.getView(), R.id.textOverallFastingTime));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void assertStatus(View page, int id, String percent, boolean up) {
        TextView status = (TextView) page.findViewById(id);
        assertEquals(percent, status.getText().toString());
        // Colour and icon must agree with the direction: report_up with ic_up, report_down with
        // ic_down.
        assertEquals(activity.getResources().getColor(up ? R.color.report_up : R.color.report_down),
                status.getCurrentTextColor());
        // Index 0 is the left (start) compound drawable.
        assertEquals(up ? R.drawable.ic_up : R.drawable.ic_down,
                shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void weekViewShowsAveragesUpOrDownAgainstLastWeek() {
        // Last week: Tuesday, 900 min, 2000 cal, 80 kg, 25 body fat; this week: Monday, 900 min,
        // 2200 cal, 76 kg, 20.
        track(day(-1, 1, 10), 900, 2000, 80, 25);
        track(day(0, 0, 10), 900, 2200, 76, 20);
        open();
        ((RadioButton) activity.findViewById(R.id.radioButtonWeekView)).performClick();
        // settle runs so the switch to the week view page has happened before it is looked up.
        settle();
        // The page is fetched once; the later checks read this same view, so navigation must
        // update it in place.
        View page = pager(FragmentReportWeekView.class).getView();
        assertEquals("76.0 kg", text(page, R.id.textAverageWeightThisWeek));
        assertEquals("from 80.0 kg", text(page, R.id.textAverageWeightLastWeek));
        // Mean of both rows, (80 + 76) / 2 = 78.
        assertEquals("78.0 kg", text(page, R.id.textAverageWeight));
        assertEquals("2200 cal", text(page, R.id.textAverageCaloriesThisWeek));
        // Changes are against last week and shown without a sign: weight (76 - 80) / 80 = -5 %,
        // body fat (20 - 25) / 25 = -20 %, calories (2200 - 2000) / 2000 = +10 %; the direction is
        // in colour and icon.
        assertStatus(page, R.id.textStatusWeightThisWeek, "5.00%", false);
        assertStatus(page, R.id.textStatusBodyFatThisWeek, "20.00%", false);
        assertStatus(page, R.id.textStatusCaloriesThisWeek, "10.00%", true);
        assertStatus(page, R.id.textStatusFastingTimeThisWeek, "0%", true); // equal counts as up

        activity.findViewById(R.id.imageLeft).performClick(); // last week against the one before
        settle();
        // Stepping back makes last week the shown one; the week before has no rows, so it reads
        // 0.0 kg and the status shows 0% up.
        assertEquals("80.0 kg", text(page, R.id.textAverageWeightThisWeek));
        assertEquals("from 0.0 kg", text(page, R.id.textAverageWeightLastWeek));
        assertStatus(page, R.id.textStatusWeightThisWeek, "0%", true);
    }

    @Test
    public void remindsOnlyWhileSettingsAreIncomplete() {
        open();
        // The reminder text names the settings, fast manager and tracker screens.
        String expected = activity.getString(R.string.pmsg_setup_settings_to_get_reports,
                activity.getString(R.string.settings), activity.getString(R.string.fast_manager),
                activity.getString(R.string.tracker));
        // SettingsTest.dialog returns the newest added DialogSimpleMessage.
        assertEquals(expected, ((TextView) SettingsTest.dialog(activity).getDialog()
                .findViewById(R.id.text_message)).getText().toString());

        Settings s = Settings.getInstance(app);
        s.setProfileGender(0);
        s.setProfileAge(40);
        s.setProfileHeight(180);
        s.setProfileWeight(80);
        ContentValues fast = new ContentValues();
        fast.put("checked", 1);
        fast.put("duration", 960);
        // day = 2 is Monday in the Calendar.DAY_OF_WEEK numbering the other tests use for this
        // column; exactly one row must change.
        assertEquals(1, app.getContentResolver().update(FastContract.getContentUri(app), fast, "day = 2", null));
        // A second activity is built with the settings now complete.
        open();
        // With the profile fields and a checked fast day stored, no dialog is added at all.
        assertNull(SettingsTest.dialog(activity));
    }
}
