/*
 * Shows the guide menu in a list and forwards each tapped entry to a listener that the host sets.
 */
package com.quavotec.iFast.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavotec.iFast.adapters.GuideMenuAdapter;
import com.quavotec.iFastLite.R;

public class FragmentGuideCommands extends Fragment {
	private ListView mListView;
	private GuideMenuAdapter mAdapter;

	private OnEventListener mOnEventListener;

	private final AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Passes the adapter's item at the tapped position to the listener; with no listener
			// set, the tap does nothing.
			if (getOnEventListener() != null) getOnEventListener().onMenuItemClick(mAdapter.getItem(position));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_guide_commands, container, false);

		mListView = (ListView) rootView.findViewById(R.id.list);

		mListView.setOnItemClickListener(mListViewOnItemClickListener);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is attached here, after onCreateView has bound the list.
		mAdapter = new GuideMenuAdapter(getActivity());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Returns this so a new instance can be created and wired in one expression.
	 */
	public FragmentGuideCommands setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
		return this;
	}

	public OnEventListener getOnEventListener() {
		return mOnEventListener;
	}

	public interface OnEventListener {
		void onMenuItemClick(GuideMenuAdapter.MenuItem item);
	}
}
