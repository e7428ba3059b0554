/*
 * Shows this week's tracking entries in a list and the body fat, calories and weight for a chosen
 * day. onActivityCreated sets the action bar title, attaches a TrackingAdapter and starts a loader
 * for rows dated from this week's Monday on, in ascending date order. A click checks the list item
 * and calls updateDetails with its position. updateDetails maps the position to a weekday through
 * the adapter and scans the cursor for the first row on that weekday. Each newly delivered cursor
 * reruns updateDetails for the checked item, so the details follow data changes.
 */
package com.quavotec.iFast.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavotec.iFast.adapters.TrackingAdapter;
import com.quavotec.iFast.providers.DbUtils;
import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.util.Calendar;

public class FragmentTracker extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // data
    private static final int ID_LOADER_DATA = Loaders.genId();
    /**
     * Delivered by the loader. It is closed here when replaced by a different cursor or when the
     * loader resets.
     */
    private Cursor mCursorData;

    // UI
    private ListView mListView;
    private TextView mTextBodyFat;
    private TextView mTextCalories;
    private TextView mTextWeekNumber;
    private TextView mTextWeight;
    private TrackingAdapter mTrackingAdapter;

    /*
     *
     * Methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tracker, container, false);

        //
        // UI
        //

        mListView = (ListView) rootView.findViewById(R.id.list);
        mTextBodyFat = (TextView) rootView.findViewById(R.id.textBodyFat);
        mTextCalories = (TextView) rootView.findViewById(R.id.textCalories);
        mTextWeekNumber = (TextView) rootView.findViewById(R.id.textWeekNumber);
        mTextWeight = (TextView) rootView.findViewById(R.id.textWeight);

        //
        // Init UI
        //

        mTextWeekNumber.setText(getString(R.string.pmsg_week_no, DbUtils.getWeekNo(getActivity())));

        //
        // Setup listeners
        //

        mListView.setOnItemClickListener(mListViewOnItemClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ActionBarActivity) {
            final String dayName = Utils.Dates.formatDayFull(Utils.Dates.getCalendar().get(Calendar.DAY_OF_WEEK));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(dayName);
        }

        mTrackingAdapter = new TrackingAdapter(getActivity());

        mListView.setAdapter(mTrackingAdapter);
        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    private final AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long itemId) {
            // Marking the item checked lets onLoadFinished find the same position and refresh its
            // details after a reload.
            mListView.setItemChecked(position, true);
            mTrackingAdapter.setCheckedItemId(itemId);
            updateDetails(position);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> cl = null;

        if (id == ID_LOADER_DATA) {
            final Calendar monday = Utils.Dates.getDayOfThisWeek(Calendar.MONDAY);
            // Monday is turned into the same integer form stored in the date column, so the filter
            // is a numeric comparison.
            final String selection = "date >= " + Utils.Fasting.dateToTrackingDate(monday);

            cl = new CursorLoader(getActivity(), TrackingContract.getContentUri(getActivity()), null, selection,
                    null, "date ASC");
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOADER_DATA) {
            if (mCursorData != null && mCursorData != data) {
                // Closed here because only mCursorData holds the previous cursor. The loader hands
                // the same cursor over again when the view is made again.
                mCursorData.close();
            }

            mCursorData = data;

            // With nothing checked, the detail texts keep what they showed.
            if (mListView.getCheckedItemPosition() != AbsListView.INVALID_POSITION) {
                updateDetails(mListView.getCheckedItemPosition());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA && mCursorData != null) {
            mCursorData.close();
            mCursorData = null;
        }
    }

    /**
     * The adapter item is a Calendar.DAY_OF_WEEK value that each row's date is compared with. The
     * first match fills the texts and returns. Without a cursor or a match, all three texts are
     * cleared.
     */
    private void updateDetails(int position) {
        final int day = mTrackingAdapter.getItem(position);

        if (mCursorData != null && mCursorData.moveToFirst()) {
            do {
                final int dateTracking = mCursorData.getInt(mCursorData.getColumnIndex("date"));
                final Calendar date = Utils.Fasting.trackingDateToDate(dateTracking);

                if (date.get(Calendar.DAY_OF_WEEK) == day) {
                    final double bodyFat = mCursorData.getDouble(mCursorData.getColumnIndex("body_fat"));
                    final int calories = mCursorData.getInt(mCursorData.getColumnIndex("calories"));
                    final double weight = mCursorData.getDouble(mCursorData.getColumnIndex("weight"));

                    // Default-locale grouping and one decimal followed by a percent sign. For
                    // example, 18.5 shows as "18.5%".
                    mTextBodyFat.setText(String.format("%,.1f%%", bodyFat));

                    final Settings settings = Settings.getInstance(getActivity());

                    // Weight is read as kilograms: 0 shows it as stored, and 1 converts it to
                    // pounds. Any other setting leaves the weight text as it was.
                    switch (settings.getSysWeightSystem()) {
                    case 0:
                        mTextWeight.setText(String.format("%,.1f %s", weight, getString(R.string.kg)));
                        break;
                    case 1:
                        mTextWeight.setText(String.format("%,.1f %s", Utils.Measurement.kilogramsToPounds(weight), getString(R.string.lb)));
                        break;
                    }

                    mTextCalories.setText(Integer.toString(calories));

                    return;
                }
            } while (mCursorData.moveToNext());
        }

        // Reached when no row matches the weekday, so stale values from an earlier selection are
        // not left showing.
        mTextBodyFat.setText(null);
        mTextCalories.setText(null);
        mTextWeight.setText(null);
    }
}
