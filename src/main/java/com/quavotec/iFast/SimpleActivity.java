/*
 * Generic screen whose content comes from Intent extras: an optional layout id, action bar icon
 * and title, each applied only when present. Back presses go first to hosted BaseFragments, and
 * each creation asks the application whether to show an interstitial ad.
 */
package com.quavotec.iFast;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavotec.iFast.fragments.BaseFragment;

import java.util.List;

public class SimpleActivity extends BaseActionBarActivity {
	private static final String CLASSNAME = SimpleActivity.class.getName();

	public static final String EXTRA_LAYOUT_ID = CLASSNAME + ".layout_id";
	public static final String EXTRA_ICON_ID = CLASSNAME + ".icon_id";
	public static final String EXTRA_TITLE = CLASSNAME + ".title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hasExtra guards mean the 0 defaults are never actually used.
		if (getIntent().hasExtra(EXTRA_ICON_ID)) {
			getSupportActionBar().setIcon(getIntent().getIntExtra(EXTRA_ICON_ID, 0));
		}
		if (getIntent().hasExtra(EXTRA_LAYOUT_ID)) {
			setContentView(getIntent().getIntExtra(EXTRA_LAYOUT_ID, 0));
		}
		if (getIntent().hasExtra(EXTRA_TITLE)) {
			getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		}
		
		// Show ad  ///////////////////////
		iFastApplication.getInstance().showAd();
	}

	@Override
	public void onBackPressed() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// The first BaseFragment that returns true consumes the press; if none does, default back
		// handling runs.
		for (Fragment f : fragments) {
			if ((f instanceof BaseFragment) &&
					((BaseFragment) f).onBackPressed()) {

				return;
			}
		}

		super.onBackPressed();
	}

}
