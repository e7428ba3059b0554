/*
 * Charts the fasting hours of each tracked day as bars, labelled with that day's calories or
 * weight and a short date. The loader queries a report URI built from the base class's starting
 * time, and the fragment keeps the resulting cursor. updateDetails reads the summary columns from
 * the first row and one bar per row, and the radio group picks which value the labels show. The
 * renderer is configured in onCreateView, and the chart view is created the first time
 * updateDetails runs. A new starting time restarts the loader, while a radio change only rebuilds
 * the chart from the cursor already held.
 */
package com.quavotec.iFast.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.LoadingView;
import com.quavotec.iFastLite.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

@SuppressLint("InlinedApi")
public class FragmentReportFastingTime extends BaseFragmentReports implements LoaderManager.LoaderCallbacks<Cursor> {
	private final static String CLASSNAME = FragmentReportFastingTime.class.getName();

	private TextView mTextAverageFastingHours;
	private TextView mTextOverallFastingHours;
	private GraphicalView mGraphicalView;
	/**
	 * Held so a radio change can redraw without reloading; it is closed when replaced, reset or
	 * destroyed.
	 */
	private Cursor mCursorData;
	private final XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private final XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private RelativeLayout mGraphViewContainer;
	private RadioGroup mRadioGroupCaloriesWeight;
	private LoadingView mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_report_fasting_time, container, false);

		mGraphViewContainer = (RelativeLayout) rootView.findViewById(R.id.graphViewContainer);
		// A new view gets its own chart view, added to this container by updateDetails.
		mGraphicalView = null;
		mLoadingView = (LoadingView) rootView.findViewById(R.id.loading);
		mTextAverageFastingHours = (TextView) rootView.findViewById(R.id.textAverageFastingTime);
		mTextOverallFastingHours = (TextView) rootView.findViewById(R.id.textOverallFastingTime);
		mRadioGroupCaloriesWeight = (RadioGroup) rootView.findViewById(R.id.radioGroupCaloriesWeight);
		// Each selection change rebuilds the chart from the held cursor.
		mRadioGroupCaloriesWeight.setOnCheckedChangeListener(mRadioGroupCaloriesWeightOnCheckedChangeListener);

		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(getResources().getColor(R.color.chart_series_gradient_start_color));
		renderer.setFillPoints(true);
		mRenderer.addSeriesRenderer(renderer);

		mRenderer.setBarSpacing(getResources().getDimensionPixelSize(R.dimen.chartBarSpacing));
		mRenderer.setAxisTitleTextSize(getResources()
				.getDimensionPixelSize(R.dimen.chartAxesTitleTextSize));
		mRenderer.setLabelsTextSize(getResources()
				.getDimensionPixelSize(R.dimen.chartLabelsTextSize));
		mRenderer.setLegendTextSize(getResources()
				.getDimensionPixelSize(R.dimen.chartLegendTextSize));
		mRenderer.setApplyBackgroundColor(true);
		// Alpha 0 makes the chart background and margins transparent.
		mRenderer.setBackgroundColor(Color.argb(0, 1, 0, 0));
		mRenderer.setMarginsColor(Color.argb(0, 1, 0, 0));
		mRenderer.setAxesColor(Color.BLACK);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		mRenderer.setYTitle(getString(R.string.fast_time));
		// The Y axis spans 0 to 25 hours. Automatic labels are turned off, so only the 0, 12 and
		// 24 text labels appear, and the X axis likewise gets only the per-bar text labels.
		mRenderer.setYAxisMax(25);
		mRenderer.setYAxisMin(0);
		// Together with the maximum of count + 0.5 set in updateDetails, this pads each side by
		// half a bar; 7 rows give an axis from 0.5 to 7.5 with bars at 1 to 7.
		mRenderer.setXAxisMin(0.5);
		mRenderer.setXLabels(0);
		mRenderer.setXLabelsPadding(getResources().getDimensionPixelSize(R.dimen.chartBottomTitleMargin));
		mRenderer.setYLabels(0);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYLabelsPadding(getResources()
				.getDimensionPixelSize(R.dimen.tableColumnGap));

		for (int h : new int[]{0, 12, 24}) {
			mRenderer.addYTextLabel(h, Integer.toString(h));
		}

		int marginBottom = getResources().getDimensionPixelSize(R.dimen.chartMarginBottom);
		int marginLeft = getResources().getDimensionPixelSize(R.dimen.chartMarginLeft);
		int marginRight = getResources().getDimensionPixelSize(R.dimen.chartMarginRight);
		int marginTop = getResources().getDimensionPixelSize(R.dimen.chartMarginTop);
		// AChartEngine expects the margins in the order top, left, bottom, right.
		mRenderer.setMargins(new int[]{marginTop, marginLeft, marginBottom, marginRight});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getLoaderManager().initLoader(getIdLoaderData(), null, this);
	}

	@Override
	public void onDestroy() {
		if (mCursorData != null) {
			mCursorData.close();
		}

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		CursorLoader ret = null;

		if (id == getIdLoaderData()) {
			// Hides the chart, shows the loading view and disables the radio buttons.
			showLoadingView(true);
			// The query depends on the starting time, which is why onStartingTimeChanged restarts
			// the loader.
			ret = new CursorLoader(getActivity(),
					TrackingContract.getUriForReportFastingTime(getActivity(), getStartingTime()),
					null, null, null, null);
		}

		return ret;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == getIdLoaderData()) {
			// The previous cursor is closed before it is replaced; the loader hands the same
			// cursor over again when the view is made again.
			if (mCursorData != null && mCursorData != data) {
				mCursorData.close();
			}
			mCursorData = data;
			// A null cursor shows a failure message and an empty one shows no data. In both cases
			// the loading view stays up and the radio buttons stay disabled.
			if (mCursorData == null) {
				mLoadingView.setMessage(R.string.msg_failed_try_again, false);
			} else if (!mCursorData.moveToFirst()) {
				mLoadingView.setMessage(R.string.msg_no_data, false);
			} else {
				updateDetails();
				showLoadingView(false);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == getIdLoaderData() && mCursorData != null) {
			mCursorData.close();
		}
	}

	@Override
	protected void onStartingTimeChanged() {
		// restartLoader drops the old loader and calls onCreateLoader again, so the new starting
		// time is used.
		getLoaderManager().restartLoader(getIdLoaderData(), null, this);
	}

	private void showLoadingView(boolean showed) {
		if (showed) {
			if (mGraphicalView != null) {
				mGraphicalView.setVisibility(View.GONE);
			}
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.GONE);
			if (mGraphicalView != null) {
				mGraphicalView.setVisibility(View.VISIBLE);
			}
			mRadioGroupCaloriesWeight.setEnabled(true);
		}

		// A RadioGroup does not pass its enabled state to its children, so each button is set on
		// its own.
		for (int i = 0; i < mRadioGroupCaloriesWeight.getChildCount(); i++) {
			mRadioGroupCaloriesWeight.getChildAt(i).setEnabled(!showed);
		}
	}

	/**
	 * Requires mCursorData to be non-null; every path that calls it reaches it only after a cursor
	 * has been shown.
	 */
	private void updateDetails() {
		XYSeries series = new XYSeries("");

		mRenderer.setXAxisMax(mCursorData.getCount() + 0.5);
		if (mCursorData.moveToFirst()) {
			int weightSystem = Settings.getInstance(getActivity()).getSysWeightSystem();

			String xTitle;

			// The X title names the unit of the value printed under each bar.
			if (mRadioGroupCaloriesWeight.getCheckedRadioButtonId() == R.id.radioButtonCalories) {
				xTitle = String.format("%s (%s)", getString(R.string.calories),
						getString(R.string.cal));
			} else {
				xTitle = getString(R.string.weight);
				if (weightSystem == 1) {
					xTitle = String.format("%s (%s)", xTitle, getString(R.string.lb));
				} else {
					xTitle = String.format("%s (%s)", xTitle, getString(R.string.kg));
				}
			}
			mRenderer.setXTitle(xTitle);

			mCursorData.moveToFirst();
			boolean vsCalories;
			if (mRadioGroupCaloriesWeight.getCheckedRadioButtonId() == R.id.radioButtonCalories) {
				vsCalories = true;
			} else {
				vsCalories = false;
			}

			// The summary columns are read from the first row. Minutes become whole hours by
			// integer division, so 90 becomes 1, and that count also picks the plural form.
			int averageFastingTime = (int)mCursorData.getDouble(mCursorData
					.getColumnIndex("extra_average_fasting_time"));
			int totalFastingTime = mCursorData.getInt(mCursorData
					.getColumnIndex("extra_total_fasting_time"));
			mTextAverageFastingHours.setText(getResources().getQuantityString(
					R.plurals.pmsg_x_hours, averageFastingTime / 60, averageFastingTime / 60));
			mTextOverallFastingHours.setText(getResources().getQuantityString(
					R.plurals.pmsg_x_hours, totalFastingTime / 60, totalFastingTime / 60));

			do {
				int fastingTime = mCursorData.getInt(mCursorData
						.getColumnIndex("fast_time"));
				// Bars sit at position + 1 to match the 0.5 axis offset. Their heights are
				// truncated hours, so 1050 minutes gives 17.
				series.add(mCursorData.getPosition() + 1, fastingTime / 60);

				String label;

				if (vsCalories) {
					int calories = mCursorData.getInt(mCursorData
							.getColumnIndex("calories"));
					label = String.format("%d", calories);
				} else {
					double weight = mCursorData.getDouble(mCursorData
							.getColumnIndex("weight"));
					// Stored weights are kg and are converted to pounds only for weight system 1.
					if (weightSystem == 1) {
						label = String.format("%.1f", Utils.Measurement.kilogramsToPounds(weight));
					} else {
						label = String.format("%.1f", weight);
					}
				}

				int trackingDate = mCursorData.getInt(mCursorData
						.getColumnIndex("date"));
				label += String.format("\n%s",
							Utils.Dates.formatDayShort(Utils.Fasting.trackingDateToDate(trackingDate)));

				// Each text label sits at the same X value as its bar, so every bar gets its own
				// label.
				mRenderer.addXTextLabel(mCursorData.getPosition() + 1, label);
			} while (mCursorData.moveToNext());

			// The chart view shares this dataset object, so clearing and refilling it, then
			// repainting, shows the new series.
			mDataset.clear();
			mDataset.addSeries(series);
		} else {
			// Reached when the cursor has no rows, for example after a radio change; the summaries
			// are then blanked.
			mTextAverageFastingHours.setText(null);
			mTextOverallFastingHours.setText(null);
		}

		// The chart view is created and added once per view. Later calls only repaint it with the
		// updated dataset and renderer.
		if (mGraphicalView == null) {
			mGraphicalView = ChartFactory.getBarChartView(getActivity(), mDataset, mRenderer, BarChart.Type.DEFAULT);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mGraphViewContainer.addView(mGraphicalView, lp);
		}
		mGraphicalView.repaint();
	}

	private final RadioGroup.OnCheckedChangeListener mRadioGroupCaloriesWeightOnCheckedChangeListener =
			new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Rebuilds the title and labels from the cursor already held, without a new query.
			updateDetails();
		}
	};
}
