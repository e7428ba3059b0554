/*
 * Shows a weekly report of average body fat, calories, fasting time and weight for last week, this
 * week and overall, with each weekly change shown as a percentage, an arrow and a colour.
 * onActivityCreated starts a cursor loader whose query URI is built from the starting time kept by
 * the base class, and onStartingTimeChanged restarts it whenever that time moves. onLoadFinished
 * keeps the cursor in mCursorData and either leaves the loading view up with a failure or no-data
 * message, or fills every text view through updateDetails and swaps the loading view for the
 * content. The fragment owns the held cursor and closes it when it is replaced, when the loader
 * resets and when the fragment is destroyed.
 */
package com.quavotec.iFast.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.LoadingView;
import com.quavotec.iFastLite.R;

/**
 * The lint warning about inlined constants from newer API levels is suppressed for the whole
 * class.
 */
@SuppressLint("InlinedApi")
public class FragmentReportWeekView extends BaseFragmentReports implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String CLASSNAME = FragmentReportWeekView.class.getName();

    /**
     * Content container that showLoadingView shows and hides opposite mLoadingView; the two are
     * never visible together.
     */
    private View mRootView;
    private LoadingView mLoadingView;

    /**
     * Overall averages, read from the third cursor row.
     */
    private TextView mTextAverageBodyFat;
    private TextView mTextAverageCalories;
    private TextView mTextAverageFastingTime;
    private TextView mTextAverageWeight;

    /**
     * This week's averages, read from the second cursor row.
     */
    private TextView mTextAverageBodyFatThisWeek;
    private TextView mTextAverageCaloriesThisWeek;
    private TextView mTextAverageFastingTimeThisWeek;
    private TextView mTextAverageWeightThisWeek;

    /**
     * This week's change against last week, drawn with an up or down arrow and the matching
     * colour.
     */
    private TextView mTextStatusBodyFatThisWeek;
    private TextView mTextStatusCaloriesThisWeek;
    private TextView mTextStatusFastingTimeThisWeek;
    private TextView mTextStatusWeightThisWeek;

    /**
     * Last week's averages, read from the first row, each prefixed with the "from" string.
     */
    private TextView mTextAverageBodyFatLastWeek;
    private TextView mTextAverageCaloriesLastWeek;
    private TextView mTextAverageFastingTimeLastWeek;
    private TextView mTextAverageWeightLastWeek;

    /**
     * Cursor from the latest finished load; updateDetails reads all of its values from here rather
     * than taking the cursor as a parameter.
     */
    private Cursor mCursorData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_report_week_view, container, false);
        mRootView = rootView.findViewById(R.id.root);
        mLoadingView = (LoadingView) rootView.findViewById(R.id.loading);

        mTextAverageBodyFat = (TextView) rootView.findViewById(R.id.textAverageBodyFat);
        mTextAverageCalories = (TextView) rootView.findViewById(R.id.textAverageCalories);
        mTextAverageFastingTime = (TextView) rootView.findViewById(R.id.textAverageFastingTime);
        mTextAverageWeight = (TextView) rootView.findViewById(R.id.textAverageWeight);

        mTextAverageBodyFatThisWeek = (TextView) rootView.findViewById(R.id.textAverageBodyFatThisWeek);
        mTextAverageCaloriesThisWeek = (TextView) rootView.findViewById(R.id.textAverageCaloriesThisWeek);
        mTextAverageFastingTimeThisWeek = (TextView) rootView.findViewById(R.id.textAverageFastingTimeThisWeek);
        mTextAverageWeightThisWeek = (TextView) rootView.findViewById(R.id.textAverageWeightThisWeek);

        mTextStatusBodyFatThisWeek = (TextView) rootView.findViewById(R.id.textStatusBodyFatThisWeek);
        mTextStatusCaloriesThisWeek = (TextView) rootView.findViewById(R.id.textStatusCaloriesThisWeek);
        mTextStatusFastingTimeThisWeek = (TextView) rootView.findViewById(R.id.textStatusFastingTimeThisWeek);
        mTextStatusWeightThisWeek = (TextView) rootView.findViewById(R.id.textStatusWeightThisWeek);

        mTextAverageBodyFatLastWeek = (TextView) rootView.findViewById(R.id.textAverageBodyFatLastWeek);
        mTextAverageCaloriesLastWeek = (TextView) rootView.findViewById(R.id.textAverageCaloriesLastWeek);
        mTextAverageFastingTimeLastWeek = (TextView) rootView.findViewById(R.id.textAverageFastingTimeLastWeek);
        mTextAverageWeightLastWeek = (TextView) rootView.findViewById(R.id.textAverageWeightLastWeek);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists for this id, so a recreated view is
        // handed the last cursor again instead of running a new query.
        getLoaderManager().initLoader(getIdLoaderData(), null, this);
    }

    @Override
    public void onDestroy() {
        // Closes whatever cursor is still held, since the fragment owns it.
        if (mCursorData != null) {
            mCursorData.close();
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> loader = null;
        if (id == getIdLoaderData()) {
            // The content is hidden while the query runs; ids other than the base class's data
            // loader id get a null loader.
            showLoadingView(true);
            // No projection, selection or sort order is given, so the provider decides both the
            // columns and the row order that updateDetails depends on.
            loader = new CursorLoader(
                    getActivity(),
                    TrackingContract.getUriForReportWeekView(getActivity(), getStartingTime()),
                    null,
                    null,
                    null,
                    null
            );
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        if (id == getIdLoaderData()) {
            // Closes the previous cursor before keeping the new one, so only one cursor is ever
            // held. The loader hands the same cursor over again when the view is made again.
            if (mCursorData != null && mCursorData != cursor) {
                mCursorData.close();
            }

            mCursorData = cursor;

            // A null cursor shows the retry message and an empty one shows no-data; in both cases
            // the loading view stays visible because only the last branch hides it.
            if (mCursorData == null) {
                mLoadingView.setMessage(R.string.msg_failed_try_again, false);
            } else if (!mCursorData.moveToFirst()) {
                mLoadingView.setMessage(R.string.msg_no_data, false);
            } else {
                updateDetails();
                showLoadingView(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // Closes the held cursor when the loader is reset, so no data is read from it afterwards.
        if (id == getIdLoaderData()) {
            if (mCursorData != null) {
                mCursorData.close();
            }
        }
    }

    @Override
    protected void onStartingTimeChanged() {
        // restartLoader drops the running query and builds a new one, so onCreateLoader runs again
        // with the new starting time and shows the loading view.
        getLoaderManager().restartLoader(getIdLoaderData(), null, this);
    }

    /**
     * Passing true shows the loading view over the content; passing false shows the content.
     */
    private void showLoadingView(boolean showed) {
        if (showed) {
            mRootView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    private void updateDetails() {
        // Column indexes are looked up by name once and reused for all three rows.
        final int colBodyFat = mCursorData.getColumnIndex("extra_average_body_fat");
        final int colCalories = mCursorData.getColumnIndex("extra_average_calories");
        final int colFastingTime = mCursorData.getColumnIndex("extra_average_fasting_time");
        final int colWeight = mCursorData.getColumnIndex("extra_average_weight");

        // Rows: last week, this week, overall
        mCursorData.moveToFirst();
        // The code expects at least three rows here, because neither moveToNext result below is
        // checked before reading.
        double averageBodyFatLastWeek = mCursorData.getDouble(colBodyFat);
        double averageCaloriesLastWeek = mCursorData.getDouble(colCalories);
        double averageFastingTimeLastWeek = mCursorData.getDouble(colFastingTime);
        double averageWeightLastWeek = mCursorData.getDouble(colWeight);

        mCursorData.moveToNext();
        double averageBodyFatThisWeek = mCursorData.getDouble(colBodyFat);
        double averageCaloriesThisWeek = mCursorData.getDouble(colCalories);
        double averageFastingTimeThisWeek = mCursorData.getDouble(colFastingTime);
        double averageWeightThisWeek = mCursorData.getDouble(colWeight);

        mCursorData.moveToNext();
        double averageBodyFat = mCursorData.getDouble(colBodyFat);
        double averageCalories = mCursorData.getDouble(colCalories);
        double averageFastingTime = mCursorData.getDouble(colFastingTime);
        double averageWeight = mCursorData.getDouble(colWeight);

        final String HRS = getString(R.string.hrs);
        // Each fasting-time value is divided by 60 and shown with two decimals, so 930 is
        // displayed as 15.50 followed by the hrs string.
        mTextAverageFastingTime.setText(String.format("%.2f %s", averageFastingTime / 60, HRS));
        mTextAverageFastingTimeLastWeek.setText(String.format("%s %.2f %s", getString(R.string.from), averageFastingTimeLastWeek / 60, HRS));
        mTextAverageFastingTimeThisWeek.setText(String.format("%.2f %s", averageFastingTimeThisWeek / 60, HRS));

        final Settings settings = Settings.getInstance(getActivity());
        final int weightSystem = settings.getSysWeightSystem();
        // Setting 0 shows the stored values with the kg string, and 1 passes them through
        // kilogramsToPounds with the lb string; any other value leaves the three weight views
        // unchanged.
        switch (weightSystem) {
            case 0:
                final String KG = getString(R.string.kg);
                mTextAverageWeight.setText(String.format("%.1f %s", averageWeight, KG));
                mTextAverageWeightThisWeek.setText(String.format("%.1f %s", averageWeightThisWeek, KG));
                mTextAverageWeightLastWeek.setText(String.format("%s %.1f %s", getString(R.string.from), averageWeightLastWeek, KG));
                break;
            case 1:
                final String LB = getString(R.string.lb);
                mTextAverageWeight.setText(String.format("%.1f %s", Utils.Measurement.kilogramsToPounds(averageWeight), LB));
                mTextAverageWeightThisWeek.setText(String.format("%.1f %s", Utils.Measurement.kilogramsToPounds(averageWeightThisWeek), LB));
                mTextAverageWeightLastWeek.setText(String.format("%s %.1f %s", getString(R.string.from), Utils.Measurement.kilogramsToPounds(averageWeightLastWeek), LB));
                break;
        }

        final String CAL = getString(R.string.cal);
        // Calories are rounded to whole numbers, so 1849.6 shows as 1850.
        mTextAverageCalories.setText(String.format("%.0f %s", averageCalories, CAL));
        mTextAverageCaloriesLastWeek.setText(String.format("%s %.0f %s", getString(R.string.from), averageCaloriesLastWeek, CAL));
        mTextAverageCaloriesThisWeek.setText(String.format("%.0f %s", averageCaloriesThisWeek, CAL));

        final String BF = getString(R.string.bf);
        // Body fat goes through formatPercentage, and its output is followed by the bf string.
        mTextAverageBodyFat.setText(String.format("%s %s", Utils.Formatter.formatPercentage(averageBodyFat), BF));
        mTextAverageBodyFatLastWeek.setText(String.format("%s %s %s", getString(R.string.from), Utils.Formatter.formatPercentage(averageBodyFatLastWeek), BF));
        mTextAverageBodyFatThisWeek.setText(String.format("%s %s", Utils.Formatter.formatPercentage(averageBodyFatThisWeek), BF));

        // Both colours are resolved once and shared by all four status views.
        final int colorUp = getResources().getColor(R.color.report_up);
        final int colorDown = getResources().getColor(R.color.report_down);

        // calcPercentage returns only the size of the change, and the comparison below picks the
        // direction, with no change counted as up. For example, last week 20.0 and this week 19.0
        // give 1/20*100 = 5.0, shown with the down arrow and colorDown.
        double percent = calcPercentage(averageBodyFatLastWeek, averageBodyFatThisWeek);
        mTextStatusBodyFatThisWeek.setText(Utils.Formatter.formatPercentage(percent));
        if (averageBodyFatThisWeek >= averageBodyFatLastWeek) {
            mTextStatusBodyFatThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
            mTextStatusBodyFatThisWeek.setTextColor(colorUp);
        } else {
            mTextStatusBodyFatThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
            mTextStatusBodyFatThisWeek.setTextColor(colorDown);
        }
        percent = calcPercentage(averageCaloriesLastWeek, averageCaloriesThisWeek);
        mTextStatusCaloriesThisWeek.setText(Utils.Formatter.formatPercentage(percent));
        if (averageCaloriesThisWeek >= averageCaloriesLastWeek) {
            mTextStatusCaloriesThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
            mTextStatusCaloriesThisWeek.setTextColor(colorUp);
        } else {
            mTextStatusCaloriesThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
            mTextStatusCaloriesThisWeek.setTextColor(colorDown);
        }
        percent = calcPercentage(averageFastingTimeLastWeek, averageFastingTimeThisWeek);
        mTextStatusFastingTimeThisWeek.setText(Utils.Formatter.formatPercentage(percent));
        if (averageFastingTimeThisWeek >= averageFastingTimeLastWeek) {
            mTextStatusFastingTimeThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
            mTextStatusFastingTimeThisWeek.setTextColor(colorUp);
        } else {
            mTextStatusFastingTimeThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
            mTextStatusFastingTimeThisWeek.setTextColor(colorDown);
        }
        percent = calcPercentage(averageWeightLastWeek, averageWeightThisWeek);
        mTextStatusWeightThisWeek.setText(Utils.Formatter.formatPercentage(percent));
        if (averageWeightThisWeek >= averageWeightLastWeek) {
            mTextStatusWeightThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
            mTextStatusWeightThisWeek.setTextColor(colorUp);
        } else {
            mTextStatusWeightThisWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
            mTextStatusWeightThisWeek.setTextColor(colorDown);
        }
    }

    /**
     * Returns the absolute change as a percentage of the old value, so 80 to 84 gives 4/80*100 =
     * 5.0. An old value of 0 returns 0 instead of dividing by zero.
     */
    private static double calcPercentage(double old, double current) {
        double result = 0;
        if (old != 0) {
            result = (Math.abs(old - current) / old) * 100;
        }
        return result;
    }
}
