/*
 * Holds a report's starting time, set in onCreate to the start of the calendar's first weekday of
 * the current week, plus a loader id for subclasses. setStartingTime calls the subclass back
 * through onStartingTimeChanged only when the value differs.
 */
package com.quavotec.iFast.fragments;

import android.os.Bundle;

import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Utils;

import java.util.Calendar;

public abstract class BaseFragmentReports extends BaseFragment {
    /**
     * An instance field, so each fragment instance calls Loaders.genId once when it is
     * constructed.
     */
    private final int mIdLoaderData = Loaders.genId();

    private long mStartingTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start from the first day of the current week
        Calendar cal = Utils.Dates.getCalendar();
        Utils.Dates.adjustDayOfThisWeek(cal,cal.getFirstDayOfWeek());
        mStartingTime = cal.getTimeInMillis();
    }

    protected int getIdLoaderData() {
        return mIdLoaderData;
    }

    public long getStartingTime() {
        return mStartingTime;
    }

    public void setStartingTime(long startingTime) {
        if (mStartingTime != startingTime) {
            mStartingTime = startingTime;
            onStartingTimeChanged();
        }
    }

    protected abstract void onStartingTimeChanged();
}
