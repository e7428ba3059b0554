/*
 * Base for plain fragment activities, with the same three shared behaviours as the action-bar
 * base. On normal and small screens it requests portrait whenever the configuration is not
 * portrait, at creation and on each configuration change. Back is offered first to every attached
 * BaseFragment. A Flurry session runs from onStart to onStop when an API key is set and the device
 * runs API 10 or later.
 */
package com.quavotec.iFast;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.quavotec.iFast.fragments.BaseFragment;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.UI;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleOrientation(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientation(newConfig);
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Null entries fail the instanceof test and are skipped. The first BaseFragment returning
        // true consumes Back; otherwise the default pops the back stack or finishes.
        for (Fragment f : fragments) {
            if ((f instanceof BaseFragment) && ((BaseFragment)f).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start and end use the same condition, so each session opened here is closed in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && ! TextUtils.isEmpty(Settings.ThirdPartiesSDKs.FLURRY_API_KEY)) {
            FlurryAgent.onStartSession(this, Settings.ThirdPartiesSDKs.FLURRY_API_KEY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !TextUtils.isEmpty(Settings.ThirdPartiesSDKs.FLURRY_API_KEY)) {
            FlurryAgent.onEndSession(this);
        }
    }

    private void handleOrientation(final Configuration config) {
        // A landscape configuration on a normal or small screen switches the request to portrait;
        // larger sizes keep their current orientation.
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            switch (UI.ScreenSize.getCurrent(this)) {
                case NORMAL:
                case SMALL:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }
}
