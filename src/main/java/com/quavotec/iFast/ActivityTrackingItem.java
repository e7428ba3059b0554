/*
 * Shows the fragment for one tracking date, read from the intent, in the container layout, and
 * calls the application's showAd on every creation, recreations included.
 */
package com.quavotec.iFast;

import android.os.Bundle;

import com.quavotec.iFast.fragments.FragmentTrackingItem;
import com.quavotec.iFastLite.R;

/**
 * Hosts FragmentTrackingItem for the tracking date (an int, the "date" column value) given in
 * EXTRA_TRACKING_DATE.
 */
public class ActivityTrackingItem extends BaseActionBarActivity {

    public static final String EXTRA_TRACKING_DATE = FragmentTrackingItem.EXTRA_TRACKING_DATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        iFastApplication.getInstance().showAd();

        // Added only on first creation, since after recreation the fragment manager restores the
        // fragment and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // Without the extra the date is 0.
            FragmentTrackingItem fragment = FragmentTrackingItem.newInstance(
                    getIntent().getIntExtra(EXTRA_TRACKING_DATE, 0));

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }
}
