/*
 * Edits the user's profile and app options on one screen, and sends a diagnostic report on
 * request. When the fragment is created it opens a transaction on the shared Settings instance.
 * onCreateView binds the views, initControls wires the adapters and listeners, and updateControls
 * fills the fields from stored values in the current unit system. Changing the spinner writes the
 * unit system at once and reloads the fields in the new units. Pressing back validates the fields,
 * converts imperial height and weight to metric, saves them, ends the transaction and starts the
 * notification setup service; an invalid field instead shows a dialog and keeps the screen open.
 */
package com.quavotec.iFast.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bratania.android.logs.Al;
import com.quavotec.iFast.ActivityNoAdsPurchasing;
import com.quavotec.iFast.WebViewActivity;
import com.quavotec.iFast.providers.fast.FastContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Dlg;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.DecimalKeyListener;
import com.quavotec.iFast.widgets.LoadingDialog;
import com.quavotec.iFast.widgets.UpDown;
import com.quavotec.iFastLite.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentSettings extends BaseFragment {
    /**
     * Spinner positions, fixed by the order in which initControls adds the items. They match the
     * Settings weight-system codes 0 (metric) and 1 (imperial), but the code maps between them
     * with explicit switches.
     */
    private static final int ITEM_WEIGHT_SYSTEM_METRIC = 0;
    private static final int ITEM_WEIGHT_SYSTEM_IMPERIAL = 1;
    /**
     * Number of visible lines in the feedback box of the debug-log confirmation dialog.
     */
    private static final int USER_FEEDBACKS_EDIT_TEXT_LINES = 10;
    /**
     * Request code for the no-ads purchase screen, matched in onActivityResult.
     */
    private static final int REQ_PURCHASE_NO_ADS=2;

    private static final String CLASSNAME = FragmentSettings.class.getName();

    private TextView mTextLiteVersionShortDesc;
    private EditText mTextAge;
    private EditText mTextHeight;
    private TextView mTextHeightUnit;
    private EditText mTextMaintenanceCalories;
    private EditText mTextName;
    private EditText mTextWeight;
    private TextView mTextWeightUnit;

    private RadioGroup mRadioGroupGender;
    private UpDown mUpDownActivityLevel;
    private Spinner mSpinnerWeightSystem;
    private CompoundButton mBtnNotifications;
    private Button btn_privacy_policy,btn_remove_ads;

    /**
     * Shared Settings instance. onCreate begins a transaction on it and only a successful save in
     * onBackPressed ends it; the spinner listener writes the unit system into it in between.
     */
    private Settings mSettings;

    /**
     * Uses the default locale, so numbers are parsed with the local decimal separator, matching
     * the default-locale String.format output in updateControls. parse reads the leading number
     * and ignores trailing text; it throws ParseException when the text does not start with a
     * number.
     */
    private NumberFormat mNumberFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the send-debug-logs action never
        // appears.
        setHasOptionsMenu(true);

        mSettings = Settings.getInstance(getActivity());
        // Paired with endTransaction in onBackPressed; a back press that fails validation returns
        // before reaching it.
        mSettings.beginTransaction();

        mNumberFormat = NumberFormat.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mTextLiteVersionShortDesc = (TextView) rootView.findViewById(R.id.text_lite_version_short_desc);

        mTextAge = (EditText) rootView.findViewById(R.id.textAge);
        mTextHeight = (EditText) rootView.findViewById(R.id.textHeight);
        mTextHeightUnit = (TextView) rootView.findViewById(R.id.textHeightUnit);
        mTextMaintenanceCalories = (EditText) rootView.findViewById(R.id.textMaintenanceCalories);
        mTextName = (EditText) rootView.findViewById(R.id.textName);
        mTextWeight = (EditText) rootView.findViewById(R.id.textWeight);
        mTextWeightUnit = (TextView) rootView.findViewById(R.id.textWeightUnit);

        mRadioGroupGender = (RadioGroup) rootView.findViewById(R.id.radiogroupGender);

        mUpDownActivityLevel = (UpDown) rootView.findViewById(R.id.updownActivityLevel);
        mSpinnerWeightSystem = (Spinner) rootView.findViewById(R.id.spinnerWeightSystem);
        mBtnNotifications = (CompoundButton) rootView.findViewById(R.id.toggleNotifications);
        btn_privacy_policy = (Button) rootView.findViewById(R.id.btn_privacy_policy);
        btn_remove_ads=(Button)rootView.findViewById(R.id.btn_remove_ads);

        // initControls must run first, because updateControls selects a spinner position and the
        // spinner needs its adapter before that.
        initControls();
        updateControls();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the debug-log action is handled here. Every item still falls through to super,
        // whose result is returned.
        switch (id) {
            case R.id.action_send_debug_logs: confirmToSendDebugLogsViaEmail(); break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        /**
         * Try to collect control's data and save them to settings.
         */
        try {
            /** VALIDATE ***********************************************************************/

            /**
             * Validate the gender.
             */
            if (mRadioGroupGender.getCheckedRadioButtonId() == View.NO_ID) {
                throw new Exception(getString(R.string.msg_invalid_gender));
            }

            int age = 0;
            /**
             * Validate the age.
             */
            if (TextUtils.isEmpty(mTextAge.getText())) {
                throw new Exception(getString(R.string.msg_invalid_age));
            } else {
                // intValue truncates, so "30.9" becomes 30. A ParseException from text such as
                // "abc" is caught below, and its message is shown in the same dialog as the
                // validation errors.
                age = mNumberFormat.parse(mTextAge.getText().toString()).intValue();
                if (age <= 0) throw new Exception(getString(R.string.msg_invalid_age));
            }

            /**
             * Validate the height.
             */
            float height = 0;
            if (TextUtils.isEmpty(mTextHeight.getText())) {
                throw new Exception(getString(R.string.msg_invalid_height));
            } else {
                height = mNumberFormat.parse(mTextHeight.getText().toString()).floatValue();
                if (height <= 0) throw new Exception(getString(R.string.msg_invalid_height));

                /**
                 * Convert to cm if system is in imperial.
                 */
                if (mSettings.getSysWeightSystem() == 1) {
                    // Checks the stored unit system rather than the spinner. The spinner listener
                    // has already written the choice to settings, so this matches the unit label
                    // shown beside the field.
                    height = (float) Utils.Measurement.feetToCentimeters(height);
                }
            }

            /**
             * Validate the weight.
             */
            float weight = 0;
            if (TextUtils.isEmpty(mTextWeight.getText())) {
                throw new Exception(getString(R.string.msg_invalid_weight));
            } else {
                weight = mNumberFormat.parse(mTextWeight.getText().toString()).floatValue();
                if (weight <= 0) throw new Exception(getString(R.string.msg_invalid_weight));

                /**
                 * Convert to kg if system is in imperial.
                 */
                if (mSettings.getSysWeightSystem() == 1) {
                    // Weight is saved in kilograms. updateControls converts it back to pounds for
                    // display, so the two directions must stay in step.
                    weight = (float) Utils.Measurement.poundsToKilograms(weight);
                }
            }

            /**
             * Validate the maintenance calories.
             */
            int maintenanceCalories = 0;
            if (TextUtils.isEmpty(mTextMaintenanceCalories.getText())) {
                throw new Exception(getString(R.string.msg_invalid_maintenance_calories));
            } else {
                maintenanceCalories = mNumberFormat.parse(mTextMaintenanceCalories.getText().toString()).intValue();
                if (maintenanceCalories <= 0) {
                    throw new Exception(getString(R.string.msg_invalid_maintenance_calories));
                }
            }

            /** SAVE ***************************************************************************/

            mSettings.setProfileActivityLevel(mUpDownActivityLevel.getValue());
            // Nothing is written until every check above passes, so a rejected back press leaves
            // the stored profile values as they were.
            mSettings.setProfileAge(age);

            // Only the two known radio ids map to gender codes 0 and 1. Any other checked id
            // leaves the stored gender unchanged.
            switch (mRadioGroupGender.getCheckedRadioButtonId()) {
                case R.id.radioMale: mSettings.setProfileGender(0); break;
                case R.id.radioFemale: mSettings.setProfileGender(1); break;
            }

            mSettings.setProfileHeight(height);
            mSettings.setProfileMaintenanceCalories(maintenanceCalories);
            // The name is optional and is not validated. It is trimmed, and an empty name is saved
            // as an empty string.
            mSettings.setProfileName(mTextName.getText().toString().trim());
            mSettings.setProfileWeight(weight);

            mSettings.setSysNotifications(mBtnNotifications.isChecked());

            // Repeats what the spinner listener already wrote, so the saved system always follows
            // the visible selection.
            switch (mSpinnerWeightSystem.getSelectedItemPosition()) {
                case ITEM_WEIGHT_SYSTEM_METRIC:
                    mSettings.setSysWeightSystem(0);
                    break;
                case ITEM_WEIGHT_SYSTEM_IMPERIAL:
                    mSettings.setSysWeightSystem(1);
                    break;
            }
        } catch (Exception e) {
            // Shows the message of the first check that failed. Validation stops there, so later
            // fields are only checked once that one is fixed.
            DialogSimpleMessage.newInstance().setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info)
                    .setMessage(e.getMessage()).show(getFragmentManager());
            return true;/* The event has been handled. */
        }

        // Reached only when every field is valid and saved.
        mSettings.endTransaction();

        /**
         * Set up notifications in background.
         */
        getActivity().startService(
                new Intent(WorkerService.ACTION_SETUP_NOTIFICATIONS_FOR_FAST_DAYS, null, getActivity(),
                        WorkerService.class));

        // Returning false lets the host carry on with the normal back action and leave the screen.
        return false;
    }

    private void initControls() {
        // Hides the purchase button when the no-ads state is already set. onActivityResult repeats
        // this check after a purchase.
        if (mSettings.isNoAdVersion())
            btn_remove_ads.setVisibility(View.GONE);

        if (!mSettings.isFullVersion()) {
            // The count both picks the plural form and fills the format argument; here 3 selects
            // the plural text and inserts 3.
            final int days = 3;
            mTextLiteVersionShortDesc.setText(
                    getResources().getQuantityString(R.plurals.pmsg_lite_version_short_desc, days,
                            days));
            // Shown only when the app is not the full version; otherwise the view keeps the
            // visibility declared in the layout.
            mTextLiteVersionShortDesc.setVisibility(View.VISIBLE);
        }

        // One listener instance is shared by height and weight, the two fields that take decimals.
        // Age and calories do not get it.
        final DecimalKeyListener decimalKeyListener = new DecimalKeyListener();
        mTextHeight.setKeyListener(decimalKeyListener);
        mTextWeight.setKeyListener(decimalKeyListener);

        // The order of these items defines the spinner positions that ITEM_WEIGHT_SYSTEM_METRIC
        // and ITEM_WEIGHT_SYSTEM_IMPERIAL refer to.
        final List<String> items = new ArrayList<String>();
        items.add(getString(R.string.metric));
        items.add(getString(R.string.imperial));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerWeightSystem.setAdapter(adapter);
        mSpinnerWeightSystem.setOnItemSelectedListener(mSpinnerWeightSystemOnItemSelectedListener);

        btn_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                startActivity(intent);
            }
        });
        btn_remove_ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can hide this button once the
                // purchase succeeds.
                startActivityForResult(new Intent(getActivity(),
                        ActivityNoAdsPurchasing.class),REQ_PURCHASE_NO_ADS);
            }
        });
    }

    /**
     * Writes the chosen unit system straight into settings, inside the open transaction. It then
     * redisplays height and weight from the stored metric values in the new units.
     */
    private final AdapterView.OnItemSelectedListener mSpinnerWeightSystemOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    switch (position) {
                        case ITEM_WEIGHT_SYSTEM_METRIC:
                            mSettings.setSysWeightSystem(0);
                            break;
                        case ITEM_WEIGHT_SYSTEM_IMPERIAL:
                            mSettings.setSysWeightSystem(1);
                            break;
                    }
                    // The units change; what the user typed in the other fields stays.
                    final String name = mTextName.getText().toString();
                    final String age = mTextAge.getText().toString();
                    final String calories = mTextMaintenanceCalories.getText().toString();
                    // updateControls also overwrites name, age and calories from settings, so the
                    // typed text is kept and put back afterwards. Unsaved edits to height and
                    // weight are replaced by the stored values. Its setSelection call picks the
                    // position that was just chosen, so it does not report a new selection.
                    updateControls();
                    mTextName.setText(name);
                    mTextAge.setText(age);
                    mTextMaintenanceCalories.setText(calories);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };

    /**
     * Copies settings into the views. Stored height and weight are metric and are converted only
     * for display. A zero or negative age, height or weight leaves its field empty, while
     * maintenance calories are shown even when they are zero.
     */
    private void updateControls() {
        /**
         * Update views from settings.
         */
        if (mSettings.getProfileAge() > 0) mTextAge.setText(Integer.toString(mSettings.getProfileAge()));
        else mTextAge.setText(null);

        if (mSettings.getProfileHeight() <= 0) mTextHeight.setText(null);
        if (mSettings.getProfileWeight() <= 0) mTextWeight.setText(null);

        mTextMaintenanceCalories.setText(Integer.toString(mSettings.getProfileMaintenanceCalories()));
        mTextName.setText(mSettings.getProfileName());

        // Only codes 0 and 1 are handled. Any other code leaves the unit labels, the spinner and
        // the text of positive height and weight as they were.
        switch (mSettings.getSysWeightSystem()) {
            case 0:
                mTextHeightUnit.setText(R.string.cm);
                mTextWeightUnit.setText(R.string.kg);
                mSpinnerWeightSystem.setSelection(ITEM_WEIGHT_SYSTEM_METRIC);
                if (mSettings.getProfileHeight() > 0) {
                    // Metric height is shown with no decimals and weight with one, so 172.6 cm
                    // shows as "173" and 70.24 kg as "70.2". String.format uses the default
                    // locale, so the separator matches what mNumberFormat parses back.
                    mTextHeight.setText(String.format("%.0f",
                            mSettings.getProfileHeight()));
                }
                if (mSettings.getProfileWeight() > 0) {
                    mTextWeight.setText(String.format("%.1f",
                            mSettings.getProfileWeight()));
                }
                break;
            case 1:
                mTextHeightUnit.setText(R.string.feet);
                mTextWeightUnit.setText(R.string.lb);
                mSpinnerWeightSystem.setSelection(ITEM_WEIGHT_SYSTEM_IMPERIAL);
                if (mSettings.getProfileHeight() > 0) {
                    // Imperial height is shown with one decimal place. On save, onBackPressed
                    // passes the typed value to feetToCentimeters.
                    mTextHeight.setText(String.format("%.1f",
                            Utils.Measurement.centimetersToFeet(mSettings.getProfileHeight())));
                }
                if (mSettings.getProfileWeight() > 0) {
                    mTextWeight.setText(String.format("%.1f",
                            Utils.Measurement.kilogramsToPounds(mSettings.getProfileWeight())));
                }
                break;
        }

        // Gender codes other than 0 and 1 leave the radio group as it is. onBackPressed rejects a
        // group with nothing checked.
        switch (mSettings.getProfileGender()) {
            case 0: mRadioGroupGender.check(R.id.radioMale); break;
            case 1: mRadioGroupGender.check(R.id.radioFemale); break;
        }

        mUpDownActivityLevel.setValue(mSettings.getProfileActivityLevel());
        mBtnNotifications.setChecked(mSettings.getSysNotifications());
    }

    /**
     * Show a confirm dialog to get user's feedback before sending debug logs.
     */
    private void confirmToSendDebugLogsViaEmail() {
        // Kept final so the OK listener can read the typed feedback from this same dialog
        // instance.
        final DialogSimpleMessage dialog = DialogSimpleMessage.newInstance();
        dialog.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.info)
                .setMessage(R.string.msg_confirm_send_debug_logs)
                .setShowEditText(true).setEditTextMultilines(true).setEditTextLines(USER_FEEDBACKS_EDIT_TEXT_LINES)
                .setTitleButtonCancel(android.R.string.cancel)
                .setButtonOkOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs with whatever the box holds, even if it is empty; the report is
                        // still built and sent.
                        sendDebugLogsViaEmail(dialog.getEditTextValue());
                    }
                }).show(getFragmentManager());
    }

    /**
     * Obtain settings, debug logs as well as user's feedback then send them via email.
     * 
     * @param userMsg user message (optional)
     */
    private void sendDebugLogsViaEmail(final CharSequence userMsg) {
        new LoadingDialog<Void, Void, Void>(getActivity(), true) {
            // A field of this anonymous task. doInBackground fills it and onPostExecute reads it,
            // so the sections appear in the order the obtain methods are called.
            final StringBuilder message = new StringBuilder();
            {
                // The instance initializer runs when the task is constructed, before execute, so
                // the zero delay is already set when the task starts.
                setDelayTime(0);
            }

            @Override
            protected Void doInBackground(Void... params) {
                /**
                 * Place user message at first.
                 */
                appendUserMessage();

                /**
                 * Obtain app info.
                 */
                obtainAppInfo();

                /**
                 * Obtain device info.
                 */
                obtainDeviceInfo();

                /**
                 * Obtain settings.
                 */
                obtainSettings();

                /**
                 * Obtain Fast database.
                 */
                obtainFastDb();

                /**
                 * Obtain debug logs.
                 */
                obtainLogs();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A cancelled task does not open the email app, even though the report may already
                // be built.
                if (isCancelled()) return;
                // The report becomes the body of an email with a fixed recipient, built by
                // FragmentGuideSection.createSendEmailIntent, with the app name in the subject.
                Intent intent = FragmentGuideSection.createSendEmailIntent(getActivity(),
                        new String[]{"debug-logs@mail.example"},
                        "[" + getString(R.string.app_name) + "] " + getString(R.string.text_debug_logs), message);
                // With no app to handle the intent, startActivity throws
                // ActivityNotFoundException, which is turned into a long toast.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    /**
                     * If there is no email activity.
                     */
                    Dlg.toast(getActivity(), R.string.msg_no_email_apps, Toast.LENGTH_LONG);
                }
            }

            // Empty feedback is appended unchanged, which adds nothing before the newline. A null
            // message is written by StringBuilder as the text "null".
            private void appendUserMessage() {
                CharSequence msg = userMsg;
                if (!TextUtils.isEmpty(msg)) {
                    msg = userMsg.toString().trim();
                }
                message.append("*** USER MESSAGE ***\n");
                message.append(msg).append('\n');
                message.append("\n");
            }

            // On NameNotFoundException the error is logged and both values stay null, so the
            // report prints them as "null".
            private void obtainAppInfo() {
                String versionCode = null;
                String versionName = null;

                PackageInfo packageInfo = null;
                try {
                    packageInfo = getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                }

                versionCode = packageInfo == null ? null : Integer.toString(packageInfo.versionCode);
                versionName = packageInfo == null ? null : packageInfo.versionName;

                message.append("*** APP INFO ***\n");
                message.append(" - Version code: " + versionCode).append("\n");
                message.append(" - Version name: " + versionName).append("\n");
                message.append("\n");
            }

            // Writes only the version fields from Build.VERSION, with SDK_INT appended as a plain
            // number.
            private void obtainDeviceInfo() {
                message.append("*** DEVICE INFO ***\n");
                message.append(" - Codename    : ").append(Build.VERSION.CODENAME).append("\n");
                message.append(" - Incremental : ").append(Build.VERSION.INCREMENTAL).append("\n");
                message.append(" - Release     : ").append(Build.VERSION.RELEASE).append("\n");
                message.append(" - SDK         : ").append(Build.VERSION.SDK_INT).append("\n");
                message.append("\n");
            }

            // Writes the raw stored values: height and weight in the metric units they are saved
            // in, and gender and weight system as numeric codes rather than as displayed.
            private void obtainSettings() {
                message.append("*** SETTINGS ***\n");
                message.append(" - Name: " + mSettings.getProfileName()).append('\n');
                message.append(" - Gender: " + mSettings.getProfileGender()).append('\n');
                message.append(" - Age: " + mSettings.getProfileAge()).append('\n');
                message.append(" - Height: " + mSettings.getProfileHeight()).append('\n');
                message.append(" - Weight: " + mSettings.getProfileWeight()).append('\n');
                message.append(" - Activity level: " + mSettings.getProfileActivityLevel()).append('\n');
                message.append(" - Maintenance calories: " + mSettings.getProfileMaintenanceCalories()).append('\n');
                message.append(" - [Sys] Weight system: " + mSettings.getSysWeightSystem()).append('\n');
                message.append(" - [Sys] Notifications: " + mSettings.getSysNotifications()).append('\n');
                message.append("\n");
            }

            // Queries every row and column at the FastContract content URI and writes one line per
            // row. For example, day 2, checked 1, start 3600000 and duration 57600000 give "- Day
            // 2 (checked: 1): starting-time: 3,600,000, duration: 57,600,000"; %,d adds grouping
            // separators for the locale.
            private void obtainFastDb() {
                message.append("*** FAST DATABASE ***\n");
                final Cursor cur = getActivity().getContentResolver().query(
                        FastContract.getContentUri(getActivity()),
                        null, null, null, null);
                // A null cursor and an empty result each write one line, so the section always has
                // content.
                if (cur == null) {
                    message.append(" - null\n");
                } else if (!cur.moveToFirst()) {
                    message.append(" - empty\n");
                } else do {
                    final int day = cur.getInt(cur.getColumnIndex("day"));
                    final int checked = cur.getInt(cur.getColumnIndex("checked"));
                    final int startingTime = cur.getInt(
                            cur.getColumnIndex("starting_time"));
                    final int duration = cur.getInt(
                            cur.getColumnIndex("duration"));
                    message.append(String.format(
                            "- Day %d (checked: %d): starting-time: %,d, duration: %,d\n", day, checked,
                            startingTime, duration));
                } while (cur.moveToNext());
                // The null test matters only for the first branch; a non-null cursor is closed
                // here after the loop ends.
                if (cur != null) cur.close();
                message.append("\n");
            }

            private void obtainLogs() {
                message.append("*** LOGS ***\n");
                // Passes the same builder to Al.printLogs, between the logs header and a closing
                // blank line.
                Al.printLogs(getActivity(), message);
                message.append("\n");
            }
        }
                .execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request is handled here; other request codes go to the superclass.
        switch (requestCode) {

            case REQ_PURCHASE_NO_ADS:
                if (resultCode == Activity.RESULT_OK) {
                    // The button is hidden only if settings also report the no-ads state, so
                    // RESULT_OK on its own is not enough.
                    if (mSettings.isNoAdVersion())
                        btn_remove_ads.setVisibility(View.GONE);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
