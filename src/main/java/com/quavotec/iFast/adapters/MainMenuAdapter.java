/*
 * Lists the main menu straight from the Command enum. Declaration order is the row order, and each
 * constant carries the resources for its row and for the SimpleActivity screen it opens. getItem
 * returns the Command itself, so the click handler can read those ids directly.
 */
package com.quavotec.iFast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavotec.iFastLite.R;

public class MainMenuAdapter extends BaseAdapter {

	/**
	 * resIdName and resIdIcon draw the menu row. The three resIdActivity ids set the opened
	 * screen's layout, title and action bar icon. A title id of 0, as for TODAY, means no title is
	 * passed.
	 */
	public enum Command {
		TODAY(R.string.today, R.drawable.ic_action_time_light,
		    R.layout.activity_today, 0, R.drawable.ic_action_time_light),

		FAST_MANAGER(R.string.fast_manager, R.drawable.ic_action_calendar_light,
		    R.layout.activity_fast_manager, R.string.weekly_planner,
		    R.drawable.ic_action_calendar_light),
		
		TRACKER(R.string.tracker, R.drawable.ic_action_instructions_light,
		    R.layout.activity_tracker, R.string.weekly_planner,
		    R.drawable.ic_action_instructions_light),

		PROFILE(R.string.profile, R.drawable.ic_action_profile_light,
		    R.layout.activity_profile, R.string.profile,
		    R.drawable.ic_action_profile_light),

		PROGRESS(R.string.progress, R.drawable.ic_action_results_light,
		    R.layout.activity_reports, R.string.progress,
		    R.drawable.ic_action_results_light);

		Command(int resIdName, int resIdIcon, int resIdActivityLayout,
		    int resIdActivityTitle, int resIdActivityIcon) {
			this.resIdName = resIdName;
			this.resIdIcon = resIdIcon;
			this.resIdActivityLayout = resIdActivityLayout;
			this.resIdActivityTitle = resIdActivityTitle;
			this.resIdActivityIcon = resIdActivityIcon;
		}

		public final int resIdName;
		public final int resIdIcon;
		public final int resIdActivityLayout;
		public final int resIdActivityTitle;
		public final int resIdActivityIcon;
	}

	private final Context mContext;

	public MainMenuAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return Command.values().length;
	}

	@Override
	public Command getItem(int position) {
		return Command.values()[position];
	}

	@Override
	public long getItemId(int position) {
		// The ordinal equals the position, because getItem indexes values() by position.
		return getItem(position).ordinal();
	}

	private static class ViewHolder {
		TextView textTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is tagged on first inflation, so reused rows skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.main_menu_item, null);

			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Command command = getItem(position);

		holder.textTitle.setText(mContext.getString(command.resIdName));
		holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(command.resIdIcon, 0, 0, 0);

		return convertView;
	}

}
