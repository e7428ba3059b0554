/*
 * Pages through guide web pages, one per URL from the arguments, and offers two buttons that open
 * fixed social pages outside the app. Each page fragment reports its loaded title back to the
 * pager adapter. The adapter stores the title by position and refreshes so page titles appear once
 * they are known.
 */
package com.quavotec.iFast.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavotec.iFastLite.R;

public class FragmentGuideDetails extends Fragment {
	private static final String CLASSNAME = FragmentGuideDetails.class.getName();
	public static final String EXTRA_URLS = CLASSNAME + ".urls";

	private ViewPager mPager;
	private View mBtnFacebook;
	private View mBtnTwitter;

	private final View.OnClickListener mButtonsSocialLinksOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = null;
			// The clicked view's id picks the URL; any other id leaves it null and nothing opens.
			switch (v.getId()) {
				case R.id.imageFacebook: {
					url = "https://www.facebook.com/example-page";
					break;
				}
				case R.id.imageTwitter: {
					url = "https://twitter.com/example_user";
					break;
				}
			}
			if (!TextUtils.isEmpty(url)) {
				final Intent intent = FragmentGuideSection.createOpenUrlIntent(getActivity(), url);
				// If no app can open the link, the tap is silently ignored.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ignore) {}
			}
		}
	};

	/**
	 * Creation must go through here, because the adapter reads the URL array from the arguments
	 * and fails without it.
	 */
	public static FragmentGuideDetails newInstance(String[] urls) {
		final Bundle args = new Bundle();
		args.putStringArray(EXTRA_URLS, urls);
		final FragmentGuideDetails fragment = new FragmentGuideDetails();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_guide_details, container, false);

		mPager = (ViewPager) rootView.findViewById(R.id.pager);
		mBtnFacebook = rootView.findViewById(R.id.imageFacebook);
		mBtnTwitter = rootView.findViewById(R.id.imageTwitter);

		mPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
		mBtnFacebook.setOnClickListener(mButtonsSocialLinksOnClickListener);
		mBtnTwitter.setOnClickListener(mButtonsSocialLinksOnClickListener);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Titles by page position, filled only as pages finish loading.
		 */
		private final SparseArray<String> pageTitles = new SparseArray<String>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			// getArguments here is the outer fragment's, so page i loads the i-th URL.
			final FragmentGuideSection fragment = FragmentGuideSection.newInstance(getArguments().getStringArray(EXTRA_URLS)[position]);
			fragment.setOnEventListener(new FragmentGuideSection.OnEventListener() {
				@Override
				public void onWebPageLoaded(WebView webView) {
					pageTitles.put(position, webView.getTitle());
					// Refreshing the adapter makes the pager ask getPageTitle again for the newly
					// known title.
					notifyDataSetChanged();
				}
			});
			return fragment;
		}

		@Override
		public int getCount() {
			return getArguments().getStringArray(EXTRA_URLS).length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Null until that page has finished loading.
			return pageTitles.get(position);
		}
	}
}
