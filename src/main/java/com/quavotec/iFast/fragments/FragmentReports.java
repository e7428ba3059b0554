/*
 * Hosts the reports screen: a header for picking a week, and a two-page pager for fasting time and
 * the week view that stays in step with a radio group. mCalendar holds the start of the week being
 * shown. A one-row query for the earliest tracking entry sets mFirstDayOfFirstWeek, which limits
 * the left arrow and is used to number the weeks. Arrow clicks move mCalendar by a week, redraw
 * the header and pass the new start to every attached BaseFragmentReports child. When the activity
 * is created, a background check asks the user to fill in settings if profile values or finished
 * fasts are missing.
 */
package com.quavotec.iFast.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.LoadingDialog;
import com.quavotec.iFast.widgets.LoadingView;
import com.quavotec.iFastLite.R;

import java.util.Calendar;
import java.util.List;

public class FragmentReports extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int ID_LOADER_DATA = Loaders.genId();

    /**
     * Long format keeps the year; the short format leaves it out and is used when the week's end
     * falls in the same year as its start.
     */
    private static final int DATE_FORMAT_LONG =
            DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE;
    private static final int DATE_FORMAT_SHORT =
            DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR;

    private View mBtnLeft;
    private View mBtnRight;
    private TextView mTextTimeRange;
    private TextView mTextWeekNo;
    private ViewPager mPager;
    private LoadingView mLoadingView;
    private RadioGroup mRadioGroup;

    /**
     * 0 means the earliest entry is not known yet; updateStatistics then leaves the week number
     * blank.
     */
    private long mFirstDayOfFirstWeek = 0;
    /**
     * Start of the displayed week; it is aligned in onActivityCreated and moved only by the arrow
     * buttons.
     */
    private final Calendar mCalendar = Utils.Dates.getCalendar();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports, container, false);
        mBtnLeft = rootView.findViewById(R.id.imageLeft);
        mBtnRight = rootView.findViewById(R.id.imageRight);
        mTextTimeRange = (TextView) rootView.findViewById(R.id.textTimeRange);
        mTextWeekNo = (TextView) rootView.findViewById(R.id.textWeekNumber);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        mLoadingView = (LoadingView) rootView.findViewById(R.id.loading);
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);

        mBtnLeft.setOnClickListener(mBtnNavigatorsOnClickListener);
        mBtnRight.setOnClickListener(mBtnNavigatorsOnClickListener);
        // Both arrows stay disabled until the first load: the left one needs mFirstDayOfFirstWeek,
        // and the right one would move past the current week.
        mBtnLeft.setEnabled(false);
        mBtnRight.setEnabled(false);

        mPager.setOnPageChangeListener(mPagerOnPageChangeListener);
        mRadioGroup.setOnCheckedChangeListener(mRadioGroupOnCheckedChangeListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Aligns mCalendar using the calendar's first day of week, so it marks the start of the
        // week that is shown.
        Utils.Dates.adjustDayOfThisWeek(mCalendar, mCalendar.getFirstDayOfWeek());

        // Called before the loader starts so the date range appears at once; the week number is
        // filled in after the load.
        updateStatistics();

        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);

        final SectionsPagerAdapter sectionAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(sectionAdapter);

        // Calls the radio listener by hand so the pager opens on the page of whichever button is
        // already checked; the adapter was set just above, so the listener's null check passes.
        mRadioGroupOnCheckedChangeListener.onCheckedChanged(mRadioGroup, mRadioGroup.getCheckedRadioButtonId());

        checkAndRemindNewUserToUpdateSettings();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // LIMIT 1 is appended to the sort clause, so only the oldest date_created row comes back.
        return id == ID_LOADER_DATA ? new CursorLoader(
                getActivity(),
                TrackingContract.getContentUri(getActivity()),
                new String[]{
                        "date_created"
                },
                null,
                null,
                "date_created ASC LIMIT 1"
        ) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == ID_LOADER_DATA) {
            if (cursor != null && cursor.moveToFirst()) {
                // The stored value is parsed as epoch milliseconds, then moved back to the start
                // of its week so week counting lines up with mCalendar.
                mFirstDayOfFirstWeek = Long.parseLong(cursor.getString(0));

                final Calendar cal = Utils.Dates.getCalendar();
                cal.setTimeInMillis(mFirstDayOfFirstWeek);
                Utils.Dates.adjustDayOfWeek(cal, cal.getFirstDayOfWeek());
                mFirstDayOfFirstWeek = cal.getTimeInMillis();

                // Left is enabled only when the first week starts at least a week before the
                // displayed week; if data begins in the current week, it stays disabled.
                mBtnLeft.setEnabled(!(mFirstDayOfFirstWeek > mCalendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS));
                updateStatistics();
            }

            // The pager is shown even when there are no rows; mFirstDayOfFirstWeek then stays 0.
            mLoadingView.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA) {
            // do nothing
        }
    }

    /**
     * Runs in the background: result becomes true only when all five profile values are set and at
     * least one fast has checked != 0 and duration > 0. Otherwise it stays null and the info
     * dialog is shown.
     */
    private void checkAndRemindNewUserToUpdateSettings() {
        new LoadingDialog<Void, Void, Boolean>(getActivity(), false) {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = null;
                final Settings settings = Settings.getInstance(getActivity());
                if (settings.getProfileAge() > 0
                        && settings.getProfileGender() >= 0
                        && !(settings.getProfileHeight() <= 0)
                        && settings.getProfileMaintenanceCalories() > 0
                        && !(settings.getProfileWeight() <= 0)) {
                    final String selection = "checked != 0 AND duration > 0";
                    final Cursor cursor = getActivity().getContentResolver().query(
                            FastContract.getContentUri(getActivity()),
                            null,
                            selection,
                            null,
                            null
                    );
                    // The cursor is closed in finally, so it is released even if reading the count
                    // throws.
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() != 0) {
                                result = true;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // doInBackground returns only true or null, so null is the case that shows the
                // dialog.
                if (result == null || !result) {
                    final String msg = getString(
                            R.string.pmsg_setup_settings_to_get_reports,
                            getString(R.string.settings),
                            getString(R.string.fast_manager),
                            getString(R.string.tracker)
                    );
                    DialogSimpleMessage.newInstance()
                            .setTitle(R.string.info)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(msg)
                            .show(getFragmentManager());
                }
            }
        }.execute();
    }

    /**
     * Writes the date range of the displayed week and its number, counted from the first week that
     * holds data.
     */
    private void updateStatistics() {
        final Calendar cal = (Calendar) mCalendar.clone();
        // The end is taken from a copy moved to the week's last day plus one minute, so mCalendar
        // itself is not changed.
        Utils.Dates.adjustDayOfWeek(cal, Utils.Dates.getLastDayOfWeek(cal));
        cal.add(Calendar.MINUTE, 1);
        final int dateFormat = cal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) ?
                DATE_FORMAT_SHORT : DATE_FORMAT_LONG;
        mTextTimeRange.setText(DateUtils.formatDateRange(
                getActivity(),
                mCalendar.getTimeInMillis(),
                cal.getTimeInMillis(),
                dateFormat
        ));

        if (mFirstDayOfFirstWeek == 0) {
            mTextWeekNo.setText(null);
        } else {
            cal.setTimeInMillis(mFirstDayOfFirstWeek);
            Utils.Dates.setToBeginOfDay(cal);
            int weekNo = 1;
            // Steps forward one week at a time from the first week's start until it reaches
            // mCalendar. If the first week starts two weeks earlier, the loop runs twice and shows
            // week 3.
            while (cal.before(mCalendar)) {
                weekNo++;
                cal.add(Calendar.WEEK_OF_YEAR, 1);
            }
            mTextWeekNo.setText(getString(R.string.pmsg_week_no, weekNo));
        }
    }

    private final View.OnClickListener mBtnNavigatorsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageLeft:
                    // Moving by one week of the month shifts the date by seven days, even across
                    // month or year boundaries.
                    mCalendar.add(Calendar.WEEK_OF_MONTH, -1);
                    break;
                case R.id.imageRight:
                    mCalendar.add(Calendar.WEEK_OF_MONTH, 1);
                    break;
            }

            // After the move, left stays enabled while the previous week still starts on or after
            // the first week, and right stays enabled only while the next week has already begun.
            mBtnLeft.setEnabled(mCalendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS >= mFirstDayOfFirstWeek);
            mBtnRight.setEnabled(mCalendar.getTimeInMillis() + DateUtils.WEEK_IN_MILLIS <= System.currentTimeMillis());

            updateStatistics();

            // Only child fragments that are already attached get the new starting time here.
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof BaseFragmentReports) {
                    final BaseFragmentReports fragment = (BaseFragmentReports) f;
                    fragment.setStartingTime(mCalendar.getTimeInMillis());
                }
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener mRadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Skipped until the adapter exists, since the radio group can report a change before
            // onActivityCreated sets it.
            if (mPager.getAdapter() != null) {
                switch (checkedId) {
                    case R.id.radioButtonFastingTime:
                        mPager.setCurrentItem(SectionsPagerAdapter.IDX_FRAGMENT_FASTING_TIME);
                        break;
                    case R.id.radioButtonWeekView:
                        mPager.setCurrentItem(SectionsPagerAdapter.IDX_FRAGMENT_WEEK_VIEW);
                        break;
                }
            }
        }
    };

    private final ViewPager.OnPageChangeListener mPagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // detach the listener so checking the radio button doesn't switch the page again
            mRadioGroup.setOnCheckedChangeListener(null);

            switch (position) {
                case SectionsPagerAdapter.IDX_FRAGMENT_FASTING_TIME:
                    mRadioGroup.check(R.id.radioButtonFastingTime);
                    break;
                case SectionsPagerAdapter.IDX_FRAGMENT_WEEK_VIEW:
                    mRadioGroup.check(R.id.radioButtonWeekView);
                    break;
            }

            // Re-attached after check so that later taps by the user switch pages again.
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupOnCheckedChangeListener);
        }
    };

    /**
     * Page indexes shared with the radio button and page-change listeners; getCount must match the
     * number of cases in getItem.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public static final int IDX_FRAGMENT_FASTING_TIME = 0;
        public static final int IDX_FRAGMENT_WEEK_VIEW = 1;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the two indexes return null; getCount keeps the pager to positions
            // 0 and 1.
            Fragment f = null;
            switch (position) {
                case IDX_FRAGMENT_FASTING_TIME:
                    f = new FragmentReportFastingTime();
                    break;
                case IDX_FRAGMENT_WEEK_VIEW:
                    f = new FragmentReportWeekView();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
