/*
 * Hosts the main menu. The activity places one PlaceholderFragment in its container and runs
 * first-install and fast-day notification setup on every creation. The fragment lists
 * MainMenuAdapter commands plus guide and settings buttons. Picking a command runs a LoadingDialog
 * task: for TRACKER in the unpaid version after the trial window, the task cancels itself and
 * offers a purchase dialog; otherwise it opens SimpleActivity with the command's layout, icon and
 * optional title. A result arriving with request code 0 records full-version status in Settings.
 */
package com.quavotec.iFast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavotec.iFast.adapters.MainMenuAdapter;
import com.quavotec.iFast.fragments.DialogSimpleMessage;
import com.quavotec.iFast.services.SingleWorkerService;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.GooglePlayStore;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.widgets.LoadingDialog;
import com.quavotec.iFastLite.R;

public class MainActivity extends BaseFragmentActivity implements ActivityPurchasing.ActivityCommander {

	public static class PlaceholderFragment extends Fragment implements ActivityPurchasing.ActivityCommander {

		private static final String CLASSNAME = PlaceholderFragment.class.getName();

		private ListView mListView;
		private View mBtnGuide;
		private View mBtnSettings;

		private MainMenuAdapter mListAdapter;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			mListView = (ListView) rootView.findViewById(R.id.list);
			mBtnGuide = rootView.findViewById(R.id.buttonGuide);
			mBtnSettings = rootView.findViewById(R.id.buttonSettings);

			// The three listeners are field initialisers, so they already exist when onCreateView
			// attaches them here.
			mListView.setOnItemClickListener(mListViewOnItemClickListener);
			mBtnGuide.setOnClickListener(mBtnGuideOnClickListener);
			mBtnSettings.setOnClickListener(mBtnSettingsOnClickListener);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			mListAdapter = new MainMenuAdapter(getActivity());
			mListView.setAdapter(mListAdapter);

		}

		/**
		 * Same value as cmdPurchaseFullVersion, the request code handed to startPurchasingItem in
		 * the purchase dialog below.
		 */
		private static final int REQ_PURCHASE_FULL_VERSION = 0;

		@Override
		public void onActivityResult(final int requestCode, final int resultCode,
		    final Intent data) {
			switch (requestCode) {
				case REQ_PURCHASE_FULL_VERSION:
					// RESULT_OK marks the full version; any other result code stores false,
					// overwriting an earlier true.
					Settings.getInstance(getActivity()).setFullVersion(
					    resultCode == Activity.RESULT_OK);
					break;

				default:
					break;
			}
		}

		private final AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			    final int position, long id) {
				final MainMenuAdapter.Command command = mListAdapter.getItem(position);

				final LoadingDialog<Void, Integer, String> loadingDialog = new LoadingDialog<Void, Integer, String>(
				    getActivity(), false) {

					final int cmdPurchaseFullVersion = 0;

					@Override
					protected String doInBackground(Void... params) {
						if (command == MainMenuAdapter.Command.TRACKER) {
							final Settings settings = Settings
							    .getInstance(getActivity());
							// Only TRACKER in the unpaid version is gated. 259200000 ms is 3 × 24
							// × 60 × 60 × 1000, so an install time t blocks the command once the
							// clock passes t + 259200000. publishProgress shows the offer on the
							// UI thread, and cancel(false) keeps the command's screen from
							// opening.
							if (settings.isFullVersion() == false) {
								// trial period of three days
								if (settings.getFirstInstallTime()
								    + 259200000L < System
								    .currentTimeMillis()) {
									publishProgress(cmdPurchaseFullVersion);

									cancel(false);
								}
							}
						}

						// TextUtils.isEmpty treats null as empty, so a run that is not cancelled
						// opens the command's screen rather than the message dialog.
						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						// The first 3 picks the plural form and the second 3 is the format
						// argument, matching the three-day trial.
						if (values[0] == cmdPurchaseFullVersion) {
							DialogSimpleMessage
							    .newInstance()
							    .setIcon(android.R.drawable.ic_dialog_info)
							    .setTitle(R.string.info)
							    .setMessage(
							        getResources().getQuantityString(
							            R.plurals.pmsg_upgrade_to_full_version, 3, 3))
							    .setTitleButtonCancel(android.R.string.cancel)
							    .setButtonOkOnClickListener(new View.OnClickListener() {

								    @Override
								    public void onClick(View v) {
										ActivityPurchasing
										    .startPurchasingItem(
										        getActivity(),
										        PlaceholderFragment.this,
										        GooglePlayStore.SKU.FULL_VERSION,
										        cmdPurchaseFullVersion);
								    }
							    }).show(getFragmentManager());
						}
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);

						if (isCancelled() == false) {
							if (TextUtils.isEmpty(result)) {
								Intent intent = new Intent(getActivity(),
								    SimpleActivity.class);
								intent.putExtra(SimpleActivity.EXTRA_ICON_ID,
								    command.resIdActivityIcon);
								intent.putExtra(SimpleActivity.EXTRA_LAYOUT_ID,
								    command.resIdActivityLayout);
								// TODAY has a title id of 0, so its screen gets no EXTRA_TITLE and
								// SimpleActivity leaves the action bar title unchanged.
								if (command.resIdActivityTitle > 0) {
									intent.putExtra(SimpleActivity.EXTRA_TITLE,
									    getString(command.resIdActivityTitle));
								}
								startActivity(intent);
							}
							else {
								DialogSimpleMessage.newInstance()
								    .setIcon(android.R.drawable.ic_dialog_info)
								    .setTitle(R.string.info)
								    .setMessage(result).show(getFragmentManager());
							}
						}
					}
				};

				loadingDialog.execute();
			}
		};

		private final View.OnClickListener mBtnGuideOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ActivityGuide.class));
			}
		};

		private final View.OnClickListener mBtnSettingsOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Settings reuses SimpleActivity with a fixed layout, icon and title rather than
				// going through a menu command.
				Intent intent = new Intent(getActivity(), SimpleActivity.class);
				intent.putExtra(SimpleActivity.EXTRA_ICON_ID,
				    R.drawable.ic_action_settings_light);
				intent.putExtra(SimpleActivity.EXTRA_LAYOUT_ID,
				    R.layout.activity_settings);
				intent.putExtra(SimpleActivity.EXTRA_TITLE, getString(R.string.settings));
				startActivity(intent);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);

		// On recreation the fragment manager restores the existing fragment, so adding it only on
		// a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			    .add(R.id.container, new PlaceholderFragment()).commit();
		}

		// Both setup calls run on every creation, including recreations after a configuration
		// change.
		SingleWorkerService.setupFirstInstallTime(this);

		WorkerService.setupNotificationsForFastDays(this);
	}

}
