/*
 * Binds fast-day rows from a cursor with _id, checked, day, duration and starting_time columns.
 * Each row shows the weekday name and day of month, plus a done box that reflects whether the fast
 * has already ended. A switch writes the checked flag back through the content resolver and
 * restarts notification setup in WorkerService. An edit button forwards the row id to an optional
 * EventListener, and setCheckedItemId highlights one row.
 */
package com.quavotec.iFast.adapters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.util.Calendar;

public class FastAdapter extends ResourceCursorAdapter {

	private EventListener mEventListener;

	/**
	 * Starts with no cursor and flags 0, so rows appear only after a cursor is swapped in, and no
	 * auto-requery is registered.
	 */
	public FastAdapter(Context context) {
		super(context, R.layout.fast_item, null, 0);
	}

	/**
	 * -1 means no highlighted row; bindView compares this value with each row's _id.
	 */
	private long mCheckedItemId = -1;

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final CheckBox checkDone = (CheckBox) view.findViewById(R.id.checkDone);
		final TextView textDayName = (TextView) view.findViewById(R.id.textDayName);
		final TextView textDayOfMonth = (TextView) view.findViewById(R.id.textDayOfMonth);
		final CompoundButton switchChecked = (CompoundButton) view.findViewById(R.id.switchChecked);
		final Button btnEdit = (Button) view.findViewById(R.id.buttonEdit);

		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final boolean checked = (cursor.getInt(cursor.getColumnIndex("checked")) == 1);
		final int day = cursor.getInt(cursor.getColumnIndex("day"));
		final int duration = cursor.getInt(cursor.getColumnIndex("duration"));
		final int startingTime = cursor.getInt(cursor
				.getColumnIndex("starting_time"));

		final Calendar calendar = Utils.Dates.getDayOfThisWeek(day);

		// starting_time and duration are added as minutes. For example, 1200 plus 960 moves the
		// calendar 2160 minutes (36 hours) forward, and the box is ticked only if that end point
		// has already passed. A zero duration is never shown as done.
		if (duration > 0) {
			calendar.add(Calendar.MINUTE, startingTime + duration);

			checkDone.setChecked(calendar.before(Utils.Dates.getCalendar()));
		}
		else {
			checkDone.setChecked(false);
		}

		// The calendar may have been shifted by the minutes added above, so it goes through
		// adjustDayOfThisWeek before the day of month is read.
		Utils.Dates.adjustDayOfThisWeek(calendar, day);

		textDayName.setText(Utils.Dates.formatDayFull(day));
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		textDayOfMonth.setText(String.format("%s%s", dayOfMonth,
				Utils.Dates.getDaySuffix(dayOfMonth)));

		// A recycled view still carries the previous row's listener. Clearing it first stops
		// setChecked from writing the old row's id to the database.
		switchChecked.setOnCheckedChangeListener(null);
		switchChecked.setChecked(checked);
		switchChecked.setFocusable(false);
		switchChecked.setFocusableInTouchMode(false);
		switchChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateChecked(context, id, isChecked);
			}
		});

		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getEventListener() != null) {
					getEventListener().onEditClick(id);
				}
			}
		});

		int textColor;

		if (getCheckedItemId() == id) {
			view.setBackgroundResource(R.drawable.background_listview_item_focused);
			textColor = context.getResources().getColor(
					R.color.list_item_selected_text_color);
		}
		else {
			view.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			textColor = context.getResources().getColor(R.color.list_item_text_color);
		}

		textDayName.setTextColor(textColor);
		textDayOfMonth.setTextColor(textColor);
	}

	public interface EventListener {
		public void onEditClick(long id);
	}

	public void setEventListener(EventListener l) {
		mEventListener = l;
	}

	public EventListener getEventListener() {
		return mEventListener;
	}

	/**
	 * Stores 1 or 0 in this row's checked column, then asks WorkerService to rebuild fast-day
	 * notifications from the updated data.
	 */
	private void updateChecked(Context context, long id, boolean checked) {
		ContentValues values = new ContentValues();
		values.put("checked", checked ? 1 : 0);
		context.getContentResolver().update(
				ContentUris.withAppendedId(FastContract.getContentIdUriBase(context), id),
				values, null, null);

		Intent intent = new Intent(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS,
				null, context, WorkerService.class);
		context.startService(intent);
	}

	public void setCheckedItemId(long id) {
		if (mCheckedItemId != id) {
			mCheckedItemId = id;
			notifyDataSetChanged();
		}
	}

	public long getCheckedItemId() {
		return mCheckedItemId;
	}
}
