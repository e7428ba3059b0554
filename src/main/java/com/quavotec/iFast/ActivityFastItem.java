/*
 * Shows one fast item by adding a FragmentFastItem, built from the intent's id extra, to the
 * container layout, and asks the application to show an ad on each creation.
 */
package com.quavotec.iFast;

import android.os.Bundle;

import com.quavotec.iFast.fragments.FragmentFastItem;
import com.quavotec.iFastLite.R;

public class ActivityFastItem extends BaseActionBarActivity{

    public static final String EXTRA_ID = FragmentFastItem.EXTRA_FAST_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        iFastApplication.getInstance().showAd();

        // The fragment is added only on first creation, because after a restore the fragment
        // manager re-creates the existing fragment. A missing id extra gives id 0.
        if (savedInstanceState == null) {
            FragmentFastItem fragment = FragmentFastItem.newInstance(
                    getIntent().getLongExtra(EXTRA_ID, 0));

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }
}
