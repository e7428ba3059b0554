/*
 * Lists the seven days of the current week, Monday first, as rows showing the weekday name, the
 * day of month with its suffix and a done checkbox. Each row's edit button opens
 * ActivityTrackingItem for that date. Item ids are Calendar day constants, and the one highlighted
 * row is the one whose id equals the checked id the adapter keeps.
 */
package com.quavotec.iFast.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavotec.iFast.ActivityTrackingItem;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

import java.util.Calendar;

public class TrackingAdapter extends BaseAdapter {
    /**
     * Position 0 is Monday and 6 is Sunday whatever the calendar's first weekday is; getItem and
     * getItemId return these Calendar constants (1 to 7), not positions.
     */
    private static final int[] DAYS_OF_WEEK = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    private final Context mContext;
    /**
     * -1 means no row is highlighted, since it matches no Calendar day constant.
     */
    private long mCheckedItemId = -1;

    public TrackingAdapter(Context context) {
        super();
        mContext = context;
    }

    private void startTrackingItemManager(int date) {
        Intent intent = new Intent(mContext, ActivityTrackingItem.class);
        intent.putExtra(ActivityTrackingItem.EXTRA_TRACKING_DATE, date);
        mContext.startActivity(intent);
    }

    public void setCheckedItemId(long id) {
        // Redraws only when the id really changes; getView compares each row's day against it.
        if (mCheckedItemId != id) {
            mCheckedItemId = id;
            notifyDataSetChanged();
        }
    }


    public long getCheckedItemId() {
        return mCheckedItemId;
    }



    public int getCount() {
        return DAYS_OF_WEEK.length;
    }

    public Integer getItem(int position) {
        return DAYS_OF_WEEK[position];
    }

    public long getItemId(int position) {
        // The id equals the day constant that getView compares with mCheckedItemId, so the id of a
        // clicked row can be passed to setCheckedItemId as is.
        return DAYS_OF_WEEK[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.tracking_item, null);

        }

        CheckBox itemDone = (CheckBox) convertView.findViewById(R.id.checkDone);
        TextView itemDay = (TextView) convertView.findViewById(R.id.textDayName);
        TextView dayOfMonth = (TextView) convertView.findViewById(R.id.textDayOfMonth);
        Button editButton = (Button) convertView.findViewById(R.id.buttonEdit);

        final int day = getItem(position);
        final Calendar calendar = Utils.Dates.getDayOfThisWeek(day);

        Log.d("XXX", String.format("day = %s | date: %s | today: %s)", day, calendar.getTime(), Utils.Dates.getCalendar().getTime()));

        // a day counts as done once it has fully passed
        itemDone.setChecked(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS <= Utils.Dates.getCalendar().getTimeInMillis());
        itemDay.setText(Utils.Dates.formatDayFull(calendar.get(Calendar.DAY_OF_WEEK)));

        final int dayOfMonthInt = calendar.get(Calendar.DAY_OF_MONTH);
        dayOfMonth.setText(String.format("%s%s", dayOfMonthInt, Utils.Dates.getDaySuffix(dayOfMonthInt)));

        // A new listener is set on every bind, so a recycled row opens the date of the day it
        // shows now, not the day it showed before.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrackingItemManager(Utils.Fasting.dateToTrackingDate(calendar));
            }
        });


        int textColor;
        // Both branches set the background and text colour because a recycled row may still carry
        // the highlight from another position.
        if (getCheckedItemId() == day) {
            convertView.setBackgroundResource(R.drawable.background_listview_item_focused);

            textColor = mContext.getResources().getColor(R.color.list_item_selected_text_color);
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));

            textColor = mContext.getResources().getColor(R.color.list_item_text_color);
        }
        itemDay.setTextColor(textColor);
        dayOfMonth.setTextColor(textColor);

        return convertView;
    }
}
