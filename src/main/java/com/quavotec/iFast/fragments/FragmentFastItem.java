/*
 * Shows and edits one fast record, chosen by the id in its arguments and loaded through a
 * CursorLoader on the FastContract id URI. updateDetails copies the row into the UpDown, the
 * TimePicker and the text views and sets the action bar title to the day name. User edits on
 * either widget run commitChanges, which writes both values back through the ContentResolver. The
 * provider keeps duration and starting_time in minutes, while the widgets use hours and hour plus
 * minute, so each direction converts.
 */
package com.quavotec.iFast.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.UpDown;
import com.quavotec.iFastLite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentFastItem extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String CLASSNAME = FragmentFastItem.class.getName();
    private static final String DATE_FORMAT = "EEEE'\n'hh:mm a";

    public static final String EXTRA_FAST_ID = CLASSNAME + ".fast_id";
    /**
     * Generated once for the class, so every instance uses the same loader id within its own
     * LoaderManager.
     */
    private static final int ID_LOADER_DATA = Loaders.genId();

    private TextView mTextDuration;
    private TextView mTextEndingDay;
    private TextView mTextStartingDay;
    private TextView mTextTotalHours;

    private TimePicker mTimePickerStartingTime;

    private UpDown mUpDownDuration;

    private Cursor mCursorData;

    /**
     * Ignores changes not made by the user, so setValue in updateDetails does not write the loaded
     * value back.
     */
    private final UpDown.OnValueChangeListener mUpDownDurationOnValueChangeListener = new UpDown.OnValueChangeListener() {
        @Override
        public void onValueChanged(UpDown upDown, boolean byUser) {
            if (byUser) {
                commitChanges();
            }
        }
    };
    /**
     * Fires on programmatic changes too, so updateDetails detaches it while it sets the loaded
     * hour and minute.
     */
    private final TimePicker.OnTimeChangedListener mTimePickerStartingTimeOnTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            commitChanges();
        }
    };


    public static FragmentFastItem newInstance(long fastId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_FAST_ID, fastId);
        FragmentFastItem result = new FragmentFastItem();
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fast_item, container, false);

        mTextDuration = (TextView) rootView.findViewById(R.id.textDuration);
        mTextEndingDay = (TextView) rootView.findViewById(R.id.textEndingDay);
        mTextStartingDay = (TextView) rootView.findViewById(R.id.textStartingDay);
        mTextTotalHours = (TextView) rootView.findViewById(R.id.textTotalHours);
        mUpDownDuration = (UpDown) rootView.findViewById(R.id.updownDuration);
        mTimePickerStartingTime = (TimePicker) rootView.findViewById(R.id.timePickerStartingTime);

        mUpDownDuration.setOnValueChangeListener(mUpDownDurationOnValueChangeListener);
        mTimePickerStartingTime.setOnTimeChangedListener(mTimePickerStartingTimeOnTimeChangedListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts only after onCreateView has found the views that updateDetails writes to.
        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ID_LOADER_DATA) {
            // Loads the single row at the base id URI with the fast id appended; other loader ids
            // get null.
            return new CursorLoader(getActivity(), ContentUris.withAppendedId(FastContract.getContentIdUriBase(getActivity()), getArguments().getLong(EXTRA_FAST_ID)), null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOADER_DATA) {
            // The loader hands the same cursor over again when the view is made again.
            if (mCursorData != null && mCursorData != data) {
                mCursorData.close();
            }
            mCursorData = data;
            updateDetails();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes and forgets the cursor so it is not used after the loader gives it up.
        if (loader.getId() == ID_LOADER_DATA) {
            if (mCursorData != null) {
                mCursorData.close();
                mCursorData = null;
            }
        }
    }

    /**
     * Reads both widgets, not only the one that changed, so each write stores the full pair. An
     * UpDown value of 16 becomes duration 960, and a picker at 18:30 becomes starting_time 1110.
     */
    private void commitChanges() {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("duration", mUpDownDuration.getValue() * 60); // to minutes
        contentValues.put("starting_time", mTimePickerStartingTime.getCurrentHour() * 60 + mTimePickerStartingTime.getCurrentMinute()); // to minutes

        getActivity().getContentResolver().update(ContentUris.withAppendedId(FastContract.getContentIdUriBase(getActivity()), getArguments().getLong(EXTRA_FAST_ID)), contentValues, null, null);
    }

    private void updateDetails() {
        // Stays false when the cursor is null or empty or holds a duration of zero or less, and
        // then the text views are cleared below.
        boolean hasDuration = false;
        final Cursor c = mCursorData;

        if (c != null && c.moveToFirst()) {
            // Set Title Day
            if (getActivity() instanceof ActionBarActivity) {
                final String dayName = Utils.Dates.formatDayFull(c.getInt(c.getColumnIndex("day")));
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(dayName);
            }

            final int duration = c.getInt(c.getColumnIndex("duration")); // in minutes (1 hour = 60 minutes)
            hasDuration = duration > 0;

            if (hasDuration) {
                // Update duration
                mUpDownDuration.setValue(duration / 60);
                mTextDuration.setText(getResources().getQuantityString(R.plurals.pmsg_x_hours, duration / 60, duration / 60));
                mTextTotalHours.setText(mTextDuration.getText());

                // Update starting time
                final int startingTime = c.getInt(c.getColumnIndex("starting_time")); // in minutes (1 day = 1440 minutes)
                // Each part is set only when it differs from what the picker shows. For 1110 the
                // picker gets hour 18 and minute 30.
                mTimePickerStartingTime.setOnTimeChangedListener(null);
                if (mTimePickerStartingTime.getCurrentHour() != startingTime / 60) {
                    mTimePickerStartingTime.setCurrentHour(startingTime / 60);
                }
                if (mTimePickerStartingTime.getCurrentMinute() != startingTime % 60) {
                    mTimePickerStartingTime.setCurrentMinute(startingTime % 60);
                }
                mTimePickerStartingTime.setOnTimeChangedListener(mTimePickerStartingTimeOnTimeChangedListener);

                // Update ending and starting date
                final Calendar calendar = Utils.Dates.getDayOfThisWeek(c.getInt(c.getColumnIndex("day")));
                // The pattern prints the full weekday name, a line break, then a 12-hour time with
                // the AM/PM marker.
                final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

                // MINUTE_IN_MILLIS, a long, keeps the product in long arithmetic. Starting time 1110 adds
                // 66,600,000 ms to the day's calendar.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + startingTime * DateUtils.MINUTE_IN_MILLIS);
                mTextStartingDay.setText(sdf.format(calendar.getTime()));

                // The end is the start plus the full duration in minutes: starting at 18:30 with
                // 960 minutes ends at 10:30 the next day.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + duration * DateUtils.MINUTE_IN_MILLIS);
                mTextEndingDay.setText(sdf.format(calendar.getTime()));
            }
        }

        // If no duration is set - reset all other details
        if (!hasDuration) {
            // The UpDown and TimePicker keep whatever values they last had; only the text views
            // are cleared.
            mTextEndingDay.setText(null);
            mTextStartingDay.setText(null);
            mTextTotalHours.setText(null);
            mTextDuration.setText(null);
        }
    }
}
