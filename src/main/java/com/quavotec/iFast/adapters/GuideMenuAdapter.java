package com.quavotec.iFast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavotec.iFastLite.R;

import java.util.ArrayList;
import java.util.List;

public class GuideMenuAdapter extends BaseAdapter {

	/**
	 * An iconId of 0 leaves the row without a left drawable. urls is public so callers can page
	 * through a section; name and iconId are read only inside this adapter.
	 */
	public static class MenuItem {
		private MenuItem(int iconId, String name, String[] urls) {
			this.iconId = iconId;
			this.name = name;
			this.urls = urls;
		}

		private final int iconId;
		private final String name;
		public final String[] urls;
	}

	/**
	 * Filled only in the constructor, in display order, and never changed afterwards.
	 */
	private final List<MenuItem> mMenuItems = new ArrayList<MenuItem>();

	private final Context mContext;

	public GuideMenuAdapter(Context context) {
		// Must be assigned before the URL helper calls below, which read mContext.
		mContext = context;

		MenuItem item = new MenuItem(0, context
				.getString(R.string.about_intermittent_fasting),
				new String[]{getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_00),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_01),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_02),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_03),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_04),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_05),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_06),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_07),
						getHtmlResourcePathForWebView(R.raw.guide_about_intermittent_fasting_08)	});
		mMenuItems.add(item);

		item = new MenuItem(0, context.getString(R.string.beginning),
				new String[]{getHtmlResourcePathForWebView(R.raw.guide_beginning_00),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_01),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_02),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_03),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_04),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_05),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_06),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_07),
						getHtmlResourcePathForWebView(R.raw.guide_beginning_08)
				});
		mMenuItems.add(item);

		item = new MenuItem(0, context.getString(R.string.intermediate),
				new String[]{getHtmlResourcePathForWebView(R.raw.guide_intermediate_00),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_01),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_02),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_03),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_04),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_05),
						getHtmlResourcePathForWebView(R.raw.guide_intermediate_06)
				});
		mMenuItems.add(item);

		item = new MenuItem(0, context.getString(R.string.notes),
				new String[]{	getHtmlResourcePathForWebView(R.raw.guide_disclaimer)
				});
		mMenuItems.add(item);
	}

	@Override
	public int getCount() {
		return mMenuItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, which stay stable because the list is fixed after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated once and then reused; the title view is looked up again on each bind.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.main_menu_item, null);
		}

		MenuItem menuItem = getItem(position);

		TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
		textTitle.setText(menuItem.name);
		textTitle.setCompoundDrawablesWithIntrinsicBounds(menuItem.iconId, 0, 0, 0);

		return convertView;
	}
	
	private String getHtmlResourcePathForWebView(int resourceId) {
		int packageNameLength = mContext.getPackageName().length() + 1;
		return HTML_RESOURCE_PATH_PREFIX
				+ mContext.getResources().getResourceName(resourceId).substring(
						packageNameLength) + HTML_EXTENSION;
	}

	private static final String HTML_RESOURCE_PATH_PREFIX = "file:///android_res/";
	private static final String HTML_EXTENSION = ".html";
	
}
