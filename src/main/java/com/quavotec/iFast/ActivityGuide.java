/*
 * Shows a guide as a commands list plus a details pane. Each menu click replaces any details
 * fragment with a new one for that item's urls and puts it on the back stack. When the
 * screen_size_sw600dp flag is false, a back-stack listener hides the commands container while
 * details are shown and shows it again once the stack is empty, so only one pane is visible at a
 * time. The activity wires the commands fragment's click listener both when it creates that
 * fragment and after a restore.
 */
package com.quavotec.iFast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.quavotec.iFast.adapters.GuideMenuAdapter;
import com.quavotec.iFast.fragments.FragmentGuideCommands;
import com.quavotec.iFast.fragments.FragmentGuideDetails;
import com.quavotec.iFastLite.R;

public class ActivityGuide extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        if (!getResources().getBoolean(R.bool.screen_size_sw600dp)) {
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                // This is looked up once, when the listener is created after setContentView, so
                // the container view already exists.
                final View fragmentCommandsContainer = findViewById(R.id.fragmentGuideCommands);
                @Override
                public void onBackStackChanged() {

                    // An empty stack means no details fragment is showing, so the commands must be
                    // visible again.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        fragmentCommandsContainer.setVisibility(View.VISIBLE);
                    } else {
                        fragmentCommandsContainer.setVisibility(View.GONE);
                    }
                }
            });
        }


        if (savedInstanceState == null) {
            commitNewFragmentGuideCommands();
        } else {
            // The restored commands fragment comes back without its listener.
            ((FragmentGuideCommands) getSupportFragmentManager().findFragmentById(R.id.fragmentGuideCommands))
                    .setOnEventListener(mFragmentGuideCommandsOnEventListener);
        }
    }

    private void commitNewFragmentGuideCommands() {
        FragmentGuideCommands fragment = new FragmentGuideCommands();
        fragment.setOnEventListener(mFragmentGuideCommandsOnEventListener);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentGuideCommands, fragment)
                .commit();
    }

    private final FragmentGuideCommands.OnEventListener mFragmentGuideCommandsOnEventListener = new FragmentGuideCommands.OnEventListener() {
        @Override
        public void onMenuItemClick(GuideMenuAdapter.MenuItem menuItem) {
            // Any earlier details fragment is removed and its back-stack entry popped first, so
            // repeated clicks do not pile up entries and one Back press returns to the commands.
            Fragment fragmentGuideDetails = getSupportFragmentManager().findFragmentById(R.id.fragmentGuideDetails);
            if (fragmentGuideDetails != null) {
                getSupportFragmentManager().beginTransaction().remove(fragmentGuideDetails).commit();
                getSupportFragmentManager().popBackStack();
            }

            // addToBackStack lets Back remove the details, which on the smaller layout triggers
            // the listener to show the commands again.
            fragmentGuideDetails = FragmentGuideDetails.newInstance(menuItem.urls);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentGuideDetails, fragmentGuideDetails)
                    .addToBackStack(null)
                    .commit();
        }
    };
}
