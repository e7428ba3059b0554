/*
 * Lists fast entries from a content provider in a ListView and shows details for the checked row:
 * total hours, plus start and end day and time. Views are bound in onCreateView. Then
 * onActivityCreated builds the adapter and starts a CursorLoader, whose cursor onLoadFinished
 * hands to the adapter before re-reading the checked row. Tapping a row checks it and fills the
 * detail fields. The adapter's edit callback opens ActivityFastItem for a result, and any return
 * from that request starts WorkerService to set up fast-day notifications again.
 */
package com.quavotec.iFast.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavotec.iFast.ActivityFastItem;
import com.quavotec.iFast.adapters.FastAdapter;
import com.quavotec.iFast.providers.DbUtils;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentFastManager extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String CLASSNAME = FragmentFastManager.class.getName();
	/**
	 * Full weekday name, a line break, then 12-hour time with AM/PM, so eight in the morning on a
	 * Monday shows as Monday above 08:00 AM.
	 */
	private static final String DATE_FORMAT = "EEEE'\n'hh:mm a";
	private static final int REQ_EDIT_ITEM = 0;
	/**
	 * Every loader callback checks this id, so only this fragment's loader touches the adapter.
	 */
	private static final int ID_LOADER_DATA = Loaders.genId();

	private ListView mListView;
	private TextView mTextWeekNumber;
	private TextView mTextStartingDay;
	private TextView mTextEndingDay;
	private TextView mTextTotalHours;

	private FastAdapter mFastAdapter;

	private final AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Marks the row checked in the list, tells the adapter which id is checked, then fills
			// the detail fields from the same position.
			mListView.setItemChecked(position, true);
			mFastAdapter.setCheckedItemId(id);
			updateDetails(position);
		}
	};
	private final FastAdapter.EventListener mFastAdapterEventListener = new FastAdapter.EventListener() {
		@Override
		public void onEditClick(long id) {
			final Intent intent = new Intent(getActivity(), ActivityFastItem.class);
			intent.putExtra(ActivityFastItem.EXTRA_ID, id);
			// The request code routes the return to onActivityResult, which restarts notification
			// setup.
			startActivityForResult(intent, REQ_EDIT_ITEM);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_fast_manager, container, false);

		mTextWeekNumber = (TextView) rootView.findViewById(R.id.textWeekNumber);
		mListView = (ListView) rootView.findViewById(R.id.list);
		mTextEndingDay = (TextView) rootView.findViewById(R.id.textEndingDay);
		mTextStartingDay = (TextView) rootView.findViewById(R.id.textStartingDay);
		mTextTotalHours = (TextView) rootView.findViewById(R.id.textTotalHours);

		mTextWeekNumber.setText(getString(R.string.pmsg_week_no, DbUtils.getWeekNo(getActivity())));
		mListView.setOnItemClickListener(mListViewOnItemClickListener);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFastAdapter = new FastAdapter(getActivity());
		mFastAdapter.setEventListener(mFastAdapterEventListener);
		mListView.setAdapter(mFastAdapter);

		getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is not checked, so a cancelled edit also restarts notification setup.
		switch (requestCode) {
			case REQ_EDIT_ITEM: {
				final Intent intent = new Intent(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, null, getActivity(), WorkerService.class);
				getActivity().startService(intent);
				break;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// Null projection, selection and sort ask the provider for every column and row in its
		// default order; any other id gets no loader.
		return id == ID_LOADER_DATA ? new CursorLoader(getActivity(), FastContract.getContentUri(getActivity()), null, null, null, null) : null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == ID_LOADER_DATA) {
			mFastAdapter.changeCursor(cursor);
			// After new data arrives, the checked row's details are recomputed to match the fresh
			// cursor; with no checked row, the fields keep whatever they show.
			if (mListView.getCheckedItemPosition() != ListView.INVALID_POSITION) updateDetails(mListView.getCheckedItemPosition());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so nothing reads the one the loader is releasing.
		if (loader.getId() == ID_LOADER_DATA) mFastAdapter.changeCursor(null);
	}

	/**
	 * Fills the detail fields from the cursor row at position, with durations and start times in
	 * minutes. A null cursor, a position past the end, or a duration of zero or less clears the
	 * three fields instead.
	 */
	private void updateDetails(int position) {
		boolean findData = false;

		final Cursor cursor = mFastAdapter.getCursor();
		if (cursor != null) {
			if (cursor.moveToPosition(position)) {
				final int duration = cursor.getInt(cursor.getColumnIndex("duration"));
				findData = duration > 0;
				if (findData) {
					// Integer division truncates, so a duration of 150 shows as 2 hours, and the
					// quantity picks the matching plural form.
					mTextTotalHours.setText(getResources().getQuantityString(R.plurals.pmsg_x_hours, duration / 60, duration / 60));

					final Calendar calendar = Utils.Dates.getDayOfThisWeek(cursor.getInt(cursor.getColumnIndex("day")));

					final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

					final int startingTime = cursor.getInt(cursor.getColumnIndex("starting_time"));
					// MINUTE_IN_MILLIS, a long, keeps the product in long math. A starting_time of 480 moves the
					// time 28,800,000 ms, eight hours, past the calendar from getDayOfThisWeek.
					calendar.setTimeInMillis(calendar.getTimeInMillis() + startingTime * DateUtils.MINUTE_IN_MILLIS);
					mTextStartingDay.setText(sdf.format(calendar.getTime()));

					// The end is the start plus the duration; a start of 480 with a duration of
					// 960 lands at midnight, so the end shows the next weekday.
					calendar.setTimeInMillis(calendar.getTimeInMillis() + duration * DateUtils.MINUTE_IN_MILLIS);
					mTextEndingDay.setText(sdf.format(calendar.getTime()));
				}
			}
		}

		if (!findData) {
			mTextEndingDay.setText(null);
			mTextStartingDay.setText(null);
			mTextTotalHours.setText(null);
		}
	}
}
