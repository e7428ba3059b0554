/*
 * Shows today's fasting schedule from the fast provider and runs a live countdown. The loader
 * queries the row for the current weekday, and onLoadFinished hands the cursor to updateDetails.
 * updateDetails reads checked, duration and starting_time, looks up the next fast start with one
 * query per following day, fills the detail texts and starts mTimeUpdater. The runnable reposts
 * itself on mHandler, moves the progress views and shows the time remaining, reading
 * mStartingTime, mDuration, mNextFastingTime and mToday as set by updateDetails. When the weekday
 * changes and the old day's fast is over, it restarts the loader instead of reposting.
 */
package com.quavotec.iFast.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.UI;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentToday extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String CLASSNAME = FragmentToday.class.getName();

    private static final int ID_LOADER_DATA = Loaders.genId();
    /**
     * Weekday name, a quoted literal newline, then 12-hour time with an AM/PM marker. It is used
     * for the fast's start and end and the eating window's end.
     */
    private static final String DATE_FORMAT = "EEEE'\n'hh:mm a";
    private static final String CURRENT_TIME_FORMAT = "hh:mm a";

    private final Handler mHandler = new Handler();
    private Cursor mCursorData;

    /**
     * Minutes after the start of the day. updateDetails resets this and mDuration to 0 unless
     * today is a fast day.
     */
    private int mStartingTime = 0;
    private int mDuration = 0;
    /**
     * Epoch milliseconds of the next fast start after today, or 0 when none was found.
     */
    private long mNextFastingTime = 0;
    /**
     * The Calendar.DAY_OF_WEEK value the loaded data belongs to. The runnable compares it with the
     * clock to see a day change.
     */
    private int mToday;

    // UI
    private TextView mTextCurrentTime;
    private TextView mTextHourRemaining;
    private TextView mTextMinuteRemaining;
    private TextView mTextPercentage;
    private TextView mTextTitleTimeRemaining;
    private TextView mTextFastingStartingTime;
    private TextView mTextFastingEndingTime;
    private TextView mTextFastingDuration;
    private TextView mTextEatingWindowStartingDay;
    private TextView mTextEatingWindowEndingDay;
    private TextView mTextEatingWindowTotalHours;
    private View mViewBody;
    private View mViewGroupCurrentTime;
    private View mViewFooter;
    private View mViewFooterTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before any loader runs, so the first runnable pass has a day to compare
        // against.
        mToday = Utils.Dates.getCalendar().get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_today, container, false);

        //
        // UI
        //

        mTextTitleTimeRemaining = (TextView) rootView.findViewById(R.id.textTitleTimeRemaining);
        mTextCurrentTime = (TextView) rootView.findViewById(R.id.textCurrentTime);
        mTextEatingWindowEndingDay = (TextView) rootView.findViewById(R.id.textEatingWindowEndingDay);
        mTextEatingWindowStartingDay = (TextView) rootView.findViewById(R.id.textEatingWindowStartingDay);
        mTextEatingWindowTotalHours = (TextView) rootView.findViewById(R.id.textEatingWindowTotalHours);
        mTextFastingDuration = (TextView) rootView.findViewById(R.id.textFastingDuration);
        mTextFastingEndingTime = (TextView) rootView.findViewById(R.id.textFastingEndingTime);
        mTextFastingStartingTime = (TextView) rootView.findViewById(R.id.textFastingStartingTime);
        mTextHourRemaining = (TextView) rootView.findViewById(R.id.textHourRemaining);
        mTextMinuteRemaining = (TextView) rootView.findViewById(R.id.textMinuteRemaining);
        mTextPercentage = (TextView) rootView.findViewById(R.id.textPercentage);
        mViewBody = rootView.findViewById(R.id.body);
        mViewGroupCurrentTime = rootView.findViewById(R.id.viewGroupCurrentTime);
        mViewFooter = rootView.findViewById(R.id.footer);
        mViewFooterTop = rootView.findViewById(R.id.footerTop);

        UI.fixTileBitmapXY(rootView.findViewById(R.id.viewProgressBar).getBackground());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Restart the time updater.

        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mTimeUpdater);
    }

    @Override
    public void onDestroy() {
        // Stops the chain so the runnable no longer touches views and resources after the fragment
        // is gone.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle data) {
        CursorLoader cl = null;

        if (id == ID_LOADER_DATA) {
            // Runs each time the loader is created, including the restart after a day change, so
            // the title follows the new weekday.
            updateActivityTitle();

            // The selection uses the clock's weekday at creation time, not mToday, so a restart
            // picks up the new day.
            cl = new CursorLoader(getActivity(), FastContract.getContentUri(getActivity()), null,
                    "day=" + Utils.Dates.getCalendar().get(Calendar.DAY_OF_WEEK), null, null);
        }

        return cl;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (loader.getId() == ID_LOADER_DATA) {
            if (mCursorData != null && mCursorData != data) {
                // The previous cursor is closed here because only mCursorData holds it once it is
                // replaced. The loader hands the same cursor over again when the view is remade.
                mCursorData.close();
            }

            mCursorData = data;

            updateDetails();
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA) {
            if (mCursorData != null) {
                mCursorData.close();
                // Nulled so updateDetails never reads a closed cursor.
                mCursorData = null;
            }
        }
    }

    /**
     * Without a row, or when the row is unchecked or has zero duration, mDuration stays 0. The
     * runnable then counts down to mNextFastingTime instead of through a fast.
     */
    private void updateDetails() {
        boolean isFastingDay = false;

        mDuration = 0;
        mStartingTime = 0;

        final Cursor c = mCursorData;

        if (c != null && c.moveToFirst()) {
            isFastingDay = c.getInt(c.getColumnIndex("checked")) == 1;

            if (isFastingDay) {
                mDuration = c.getInt(c.getColumnIndex("duration"));
                isFastingDay = mDuration > 0;

                if (isFastingDay) {
                    mStartingTime = c.getInt(c.getColumnIndex("starting_time"));
                }
            }
        }

        mNextFastingTime = findNextFastingTime();

        if (isFastingDay) {
            mViewBody.setVisibility(View.VISIBLE);
            mViewFooter.setVisibility(View.VISIBLE);
            mViewFooterTop.setVisibility(View.VISIBLE);
            mTextTitleTimeRemaining.setText(R.string.TIME_REMAINING);
            // mDuration is in minutes, and integer division gives whole hours. For example, 990
            // minutes shows 16 hours and drops the 30 minutes.
            mTextFastingDuration.setText(getResources().getQuantityString(R.plurals.pmsg_x_hours, mDuration / 60, mDuration / 60));

            //
            // Details
            //

            final Calendar calendar = Utils.Dates.setToBeginOfDay(Utils.Dates.getCalendar());
            // Example: starting_time 1200 gives 20:00 today, and adding a duration of 960 gives
            // 12:00 the next day, shown with that day's name.
            calendar.add(Calendar.MINUTE, mStartingTime);

            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            mTextFastingStartingTime.setText(sdf.format(calendar.getTime()));

            calendar.add(Calendar.MINUTE, mDuration);
            mTextFastingEndingTime.setText(sdf.format(calendar.getTime()));

            // The eating window opens exactly when the fast ends, so the same text is reused.
            mTextEatingWindowStartingDay.setText(mTextFastingEndingTime.getText());

            final long fastingEndingTime = calendar.getTimeInMillis();

            calendar.setTimeInMillis(mNextFastingTime);
            mTextEatingWindowEndingDay.setText(sdf.format(calendar.getTime()));

            // Truncates to whole hours. Example: a fast ending Tuesday 12:00 with the next fast
            // Tuesday 20:00 gives 8.
            final long eatingWindowHours = (mNextFastingTime - fastingEndingTime) / DateUtils.HOUR_IN_MILLIS;
            mTextEatingWindowTotalHours.setText(getResources().getQuantityString(R.plurals.pmsg_x_hours, (int) eatingWindowHours, eatingWindowHours));
        } else {
            mViewBody.setVisibility(View.INVISIBLE);
            mViewFooter.setVisibility(View.INVISIBLE);
            mViewFooterTop.setVisibility(View.INVISIBLE);
            mTextTitleTimeRemaining.setText(R.string.NEXT_FAST);
        }

        // The countdown starts only when there is a fast today or a later fast to count toward.
        if (isFastingDay || mNextFastingTime > 0) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(mTimeUpdater);
        }
    }

    /**
     * Starts at the beginning of today and advances one day before each query, so today itself is
     * never a candidate. Each query is a synchronous provider call on the calling thread, and the
     * first day with a checked, nonzero-duration row wins.
     */
    private long findNextFastingTime() {
        final Calendar calendar = Utils.Dates.todayAtBeginning();

        for (int i = 0; i < Utils.Dates.DAYS_PER_WEEK; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            final Cursor c = getActivity().getContentResolver().query(FastContract.getContentUri(getActivity()), null,
                    "day=" + calendar.get(Calendar.DAY_OF_WEEK), null, null);

            try {
                // Days without a row, unchecked or zero-duration days are skipped. The finally
                // block closes the cursor on both continue and return.
                if (!c.moveToFirst() || c.getInt(c.getColumnIndex("checked")) == 0) {
                    continue;
                }

                if (c.getInt(c.getColumnIndex("duration")) == 0) {
                    continue;
                }

                final int startingTime = c.getInt(c.getColumnIndex("starting_time"));

                // Example: if the next fast day is Wednesday with starting_time 1200, the result
                // is Wednesday 20:00.
                calendar.add(Calendar.MINUTE, startingTime);

                return calendar.getTimeInMillis();
            } finally {
                c.close();
            }
        }

        return 0;
    }

    private void updateActivityTitle() {
        if (getActivity() instanceof ActionBarActivity) {
            final String dayName = Utils.Dates.formatDayFull(Utils.Dates.getCalendar().get(Calendar.DAY_OF_WEEK));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(dayName);
        }
    }

    private final Runnable mTimeUpdater = new Runnable() {
        // Milliseconds between passes, short enough that the seconds display advances without
        // visible skips.
        private static final int UPDATE_INTERVAL = 200;

        @Override
        public void run() {
            final Calendar calendar = Utils.Dates.getCalendar();

            // Time since the start of mToday: a fast that runs past midnight goes on counting from
            // its own day, and any later day is past every fast.
            final int day = calendar.get(Calendar.DAY_OF_WEEK);
            final long timeOfFastDay = day == mToday ? Utils.Dates.getMillisOfDate(calendar)
                    : day == mToday % Utils.Dates.DAYS_PER_WEEK + 1 ? Utils.Dates.getMillisOfDate(calendar) + DateUtils.DAY_IN_MILLIS
                    : Long.MAX_VALUE;

            // On a new weekday, once the old day's fast has ended, the loader restarts and this run
            // does not repost. The chain resumes when onLoadFinished calls updateDetails.
            if (day != mToday && timeOfFastDay >= (mStartingTime + mDuration) * 60 * 1000L) {
                mToday = day;

                getLoaderManager().restartLoader(ID_LOADER_DATA, null, FragmentToday.this);
            } else {
                long timeRemaining;

                // True only when updateDetails found a fast today, since it leaves mDuration at 0
                // otherwise.
                if (mStartingTime >= 0 && mDuration > 0) {
                    mTextCurrentTime.setText(new SimpleDateFormat(CURRENT_TIME_FORMAT).format(calendar.getTime()));

                    // Elapsed milliseconds since the fast began, clamped to 0 before it starts.
                    final int currentTime = (int) Math.max(timeOfFastDay - mStartingTime * 60 * 1000L, 0);
                    timeRemaining = (int) Math.max(0, mDuration * 60 * 1000L - currentTime);

                    // Elapsed minutes over total minutes. For example, 480 of 960 gives 0.5, shown
                    // as 50%. After the end it exceeds 1, so the percentage is capped at 100.
                    final float progress = currentTime / 1000f / 60f / (float) mDuration;
                    mTextPercentage.setText(Utils.Formatter.formatPercentage(Math.min(100, 100 * progress)));

                    final View[] views = new View[] { mTextPercentage, mViewGroupCurrentTime };

                    // update y positions of the views

                    for (final View view : views) {
                        if (view.getParent() instanceof View) {

                            final int offset = view.getHeight() / 2;
                            final int parentHeight = ((View) view.getParent()).getHeight();

                            // Places the view's center at the progress fraction of the parent's
                            // height, then clamps so the whole view stays inside. For example,
                            // parent 1000, view 40, progress 0.5 gives 480.
                            int newTopMargin = (int) (parentHeight * progress - offset);

                            if (newTopMargin < 0) {
                                newTopMargin = 0;
                            } else if (newTopMargin > parentHeight - offset * 2) {
                                newTopMargin = parentHeight - offset * 2;
                            }

                            final ViewGroup.LayoutParams params = view.getLayoutParams();

                            // Only RelativeLayout parameters carry the margin this uses; other
                            // layouts leave the view where it is.
                            if (params instanceof RelativeLayout.LayoutParams) {
                                ((RelativeLayout.LayoutParams) params).topMargin = newTopMargin;
                                view.requestLayout();
                            }
                        }
                    }
                } else {
                    // Time until the next fast begins. When mNextFastingTime is 0 the difference
                    // is negative and clamps to 0.
                    timeRemaining = Math.max(0, mNextFastingTime - calendar.getTimeInMillis());
                }

                // Example: 5,025,000 ms gives 1 hour, 23 minutes and 45 seconds.
                final int hours = (int) (timeRemaining / 1000 / 60 / 60);
                final int minute = (int) (timeRemaining / 1000 / 60 % 60);
                final int seconds = timeRemaining > 0 ? (int) (timeRemaining / 1000 % 60) : 0;

                // With an hour or more left, hours and minutes are shown; under an hour, the same
                // two texts show minutes and seconds.
                if (hours > 0) {
                    mTextHourRemaining.setText(getResources().getQuantityString(R.plurals.pmsg_x_hours, hours, (long) hours));
                    mTextMinuteRemaining.setText(getResources().getQuantityString(R.plurals.pmsg_x_minutes, minute, (long) minute));
                } else {
                    mTextHourRemaining.setText(getResources().getQuantityString(R.plurals.pmsg_x_minutes, minute, (long) minute));
                    mTextMinuteRemaining.setText(getResources().getQuantityString(R.plurals.pmsg_x_seconds, seconds, (long) seconds));
                }

                mHandler.removeCallbacksAndMessages(null);

                // Once detached the chain ends, and only a later updateDetails or configuration
                // change starts it again.
                if (!isDetached()) {
                    mHandler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        }
    };
}
