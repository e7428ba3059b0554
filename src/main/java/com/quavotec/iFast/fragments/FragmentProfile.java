/*
 * Shows a profile summary built from every tracking row plus the stored profile settings. A
 * CursorLoader reads all rows sorted by date, and onLoadFinished hands the cursor to a
 * DataAnalyzer task, which computes the starting weight, the latest weight and the average calorie
 * intake off the main thread. When the task finishes, its results and the settings values are
 * written into the text views. While the loader or the task runs, the loading view covers the
 * content, and a failed load shows a retry message instead.
 */
package com.quavotec.iFast.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.LoadingView;
import com.quavotec.iFastLite.R;

import java.util.Calendar;

public class FragmentProfile extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Identifies this fragment's single loader in the callbacks below.
	 */
	private static final int ID_LOADER_DATA = Loaders.genId();

	private TextView mTextAge;
	private TextView mTextAverageCaloriesIntake;
	private TextView mTextBodyFat;
	private TextView mTextCurrentWeight;
	private TextView mTextHeight;
	private TextView mTextMaintenanceCalories;
	private TextView mTextStartingWeight;
	private TextView mTextWeight;
	private Settings mSettings;
	private View mViewRoot;
	private LoadingView mViewLoading;
	/**
	 * Holds the task that is running, so it can be cancelled when a newer cursor arrives or the
	 * fragment is destroyed.
	 */
	private DataAnalyzer mDataAnalyzer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read later for the action bar name and by updateControls, so it must be set before
		// either runs.
		mSettings = Settings.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		mViewRoot = rootView.findViewById(R.id.root);
		mViewLoading = (LoadingView)rootView.findViewById(R.id.loading);

		mTextAge = (TextView)rootView.findViewById(R.id.textAge);
		mTextAverageCaloriesIntake = (TextView)rootView.findViewById(R.id.textAverageCalorieIntake);
		mTextBodyFat = (TextView)rootView.findViewById(R.id.textBodyFat);
		mTextCurrentWeight = (TextView)rootView.findViewById(R.id.textCurrentWeight);
		mTextHeight = (TextView)rootView.findViewById(R.id.textHeight);
		mTextMaintenanceCalories = (TextView)rootView.findViewById(R.id.textMaintenanceCalories);
		mTextStartingWeight = (TextView)rootView.findViewById(R.id.textStartingWeight);
		mTextWeight = (TextView)rootView.findViewById(R.id.textWeight);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only an ActionBarActivity host gets the profile name in its action bar; any other host
		// skips this step.
		if (getActivity() instanceof ActionBarActivity) {
			ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
			TextView textName = (TextView)LayoutInflater
					.from(actionBar.getThemedContext()).inflate(R.layout.text_profile_name, null);
			textName.setText(mSettings.getProfileName());

			// The OR keeps the existing display options and only turns on the custom view.
			actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(textName, new ActionBar.LayoutParams(Gravity.RIGHT));
		}

		// initLoader reuses a loader that already exists, so onCreateLoader runs only when there
		// is none yet.
		getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
	}

	@Override
	public void onDestroy() {
		// cancel(true) makes the row loop stop at its next isCancelled check, and AsyncTask then
		// skips onPostExecute, so no view is updated after destruction.
		if (mDataAnalyzer != null) {
			mDataAnalyzer.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader ret = null;

		if (id == ID_LOADER_DATA) {
			mViewRoot.setVisibility(View.GONE);
			mViewLoading.resetViews();
			mViewLoading.setVisibility(View.VISIBLE);

			// Ascending date order matters: the first row defines the first week, and the last row
			// supplies the latest weight.
			ret = new CursorLoader(getActivity(), TrackingContract.getContentUri(getActivity()),
					null, null, null, "date ASC");
		}

		return ret;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == ID_LOADER_DATA) {
			if (data != null) {
				// An older task may still be reading a previous cursor, so it is cancelled before
				// the new one starts.
				if (mDataAnalyzer != null) {
					mDataAnalyzer.cancel(true);
				}
				mDataAnalyzer = new DataAnalyzer();
				// The loader owns this cursor and hands it over again when the view is made
				// again, so the task only reads it.
				mDataAnalyzer.execute(data);
			} else {
				mViewRoot.setVisibility(View.GONE);
				mViewLoading.setMessage(R.string.msg_failed_try_again, false);
				mViewLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The fragment keeps no field pointing at the cursor, so there is nothing to clear here.
		if (loader.getId() == ID_LOADER_DATA) {
		}
	}

	/**
	 * Reads a date-sorted cursor and returns true on success, including an empty cursor. It
	 * returns false for a null cursor or cancellation. Its fields start at zero, so an empty
	 * cursor leaves the weights blank and shows 0 cal.
	 */
	private class DataAnalyzer extends AsyncTask<Cursor, Void, Boolean> {
		private int mAverageCaloriesIntake = 0;
		private double mStartingWeight = 0.0f;
		private double mLatestWeight = 0.0f;

		@Override
		protected void onPreExecute() {
			mViewRoot.setVisibility(View.GONE);
			mViewLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(final Cursor... params) {
			boolean ret;
			// Only the first parameter is read.
			Cursor cursor = params[0];

			if (cursor == null) {
				ret = false;
			} else if (!cursor.moveToFirst()) {
				ret = true;
			} else {
				// The first week ends on the Sunday of the earliest date's calendar week, and
				// which Sunday that is follows the Calendar's first-day-of-week rule.
				int startingDate = cursor.getInt(cursor
						.getColumnIndex("date"));
				Calendar tmp = Utils.Fasting.trackingDateToDate(startingDate);
				tmp.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				// forces the calendar to recompute its fields
				tmp.getTimeInMillis();
				int endingDayFirstWeek = Utils.Fasting.dateToTrackingDate(tmp);

				double totalWeightFirstWeek = 0;
				int totalDaysFirstWeek = 0;
				int totalCalories = 0;
				int totalFastDays = 0;

				do {
					// The check runs once per row so that a cancelled task stops early with false.
					if (isCancelled()) {
						return false;
					}

					int date = cursor.getInt(cursor
							.getColumnIndex("date"));
					// Overwritten on every row, so after the loop it holds the weight of the last,
					// newest row.
					mLatestWeight = cursor.getDouble(cursor
							.getColumnIndex("weight"));
					int calories = cursor.getInt(cursor
							.getColumnIndex("calories"));

					// Only rows dated up to and including that Sunday count toward the starting
					// weight. For example, 80.0, 79.0 and 78.0 give 79.0.
					if (date <= endingDayFirstWeek) {
						totalWeightFirstWeek += mLatestWeight;
						totalDaysFirstWeek++;
					}

					totalCalories += calories;
					totalFastDays++;
				} while (cursor.moveToNext());

				// Guards against dividing by zero; a zero starting weight is later shown as blank.
				if (totalDaysFirstWeek > 0) {
					mStartingWeight = totalWeightFirstWeek / totalDaysFirstWeek;
				}
				if (totalFastDays > 0) {
					// Integer division truncates, so 5000 calories over 3 rows gives 1666.
					mAverageCaloriesIntake = totalCalories / totalFastDays;
				}

				ret = true;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On false the loading view stays visible and only its message changes.
			if (result) {
				updateControls();
				mViewLoading.setVisibility(View.GONE);
				mViewRoot.setVisibility(View.VISIBLE);
			} else {
				mViewLoading.setMessage(R.string.msg_failed_try_again, false);
			}
		}

		/**
		 * Blanks any value that is zero or less. Positive values are formatted for the chosen
		 * weight system.
		 */
		private void updateControls() {
			if (mSettings.getProfileAge() > 0) {
				mTextAge.setText(Integer.toString(mSettings.getProfileAge()));
			} else {
				mTextAge.setText(null);
			}
			mTextAverageCaloriesIntake.setText(String.format("%s %s",
					mAverageCaloriesIntake, getString(R.string.cal)));

			// Body fat comes from the BMI of the profile weight and height; a negative BMI leaves
			// it blank.
			double bmi = Utils.Fasting.calcBmi(mSettings.getProfileWeight(), mSettings.getProfileHeight(), 0);
			if (bmi >= 0) {
				double bodyFat = Utils.Fasting.calcBodyFatPercentage(bmi,
						mSettings.getProfileAge(), mSettings.getProfileGender());
				mTextBodyFat.setText(Utils.Formatter.formatPercentage(bodyFat));
			} else {
				mTextBodyFat.setText(null);
			}

			// These fields are blanked first, so the switch below only has to set positive values.
			// A weight system other than 0 or 1 matches no case and leaves positive values
			// untouched.
			if (mStartingWeight <= 0) {
				mTextStartingWeight.setText(null);
			}
			if (mLatestWeight <= 0) {
				mTextCurrentWeight.setText(null);
			}
			if (mSettings.getProfileHeight() <= 0) {
				mTextHeight.setText(null);
			}
			if (mSettings.getProfileWeight() <= 0) {
				mTextWeight.setText(null);
			}

			switch (mSettings.getSysWeightSystem()) {
				// Metric: weights in kg with one decimal, height in whole centimetres.
				case 0:
					String weightUnit = getString(R.string.kg);
					if (mStartingWeight > 0) {
						mTextStartingWeight.setText(String.format("%.1f %s", mStartingWeight, weightUnit));
					}
					if (mLatestWeight > 0) {
						mTextCurrentWeight.setText(String.format("%.1f %s", mLatestWeight, weightUnit));
					}
					if (mSettings.getProfileWeight() > 0) {
						mTextWeight.setText(String.format("%.1f %s", mSettings.getProfileWeight(), weightUnit));
					}
					if (mSettings.getProfileHeight() > 0) {
						mTextHeight.setText(String.format("%.0f %s",
								mSettings.getProfileHeight(), getString(R.string.cm)));
					}
					break;
				// Imperial: stored values are treated as kg and cm and converted, giving whole
				// pounds and feet with one decimal.
				case 1:
					weightUnit = getString(R.string.lb);
					if (mStartingWeight > 0) {
						mTextStartingWeight.setText(String.format("%.0f %s",
								Utils.Measurement.kilogramsToPounds(mStartingWeight), weightUnit));
					}
					if (mLatestWeight > 0) {
						mTextCurrentWeight.setText(String.format("%.0f %s",
								Utils.Measurement.kilogramsToPounds(mLatestWeight), weightUnit));
					}
					if (mSettings.getProfileWeight() > 0) {
						mTextWeight.setText(String.format("%.0f %s",
								Utils.Measurement.kilogramsToPounds(mSettings.getProfileWeight()), weightUnit));
					}
					if (mSettings.getProfileHeight() > 0) {
						mTextHeight.setText(String.format("%.1f %s",
								Utils.Measurement.centimetersToFeet(mSettings.getProfileHeight()),
								getString(R.string.feet)));
					}
					break;
			}

			// The maintenance calories are shown as stored, without any check that the value is
			// positive.
			mTextMaintenanceCalories.setText(String.format("%d %s",
					mSettings.getProfileMaintenanceCalories(), getString(R.string.cal)));
		}
	}
}
