/*
 * Edits the body fat, calories and weight recorded for one tracking date, which is passed in as an
 * argument. A CursorLoader reads that date's row into three fields, and updateDetails copies those
 * fields into the edit texts, the up-down controls and the seek bar. Each input handler first
 * parses its control into the fields and then calls updateDetails, so every control shows the same
 * values. On back press all three texts are validated again, and the values are sent to
 * WorkerService to be inserted or updated; if any text is invalid, a toast is shown instead.
 * Weight is always kept in kilograms and is converted to pounds only for display and input when
 * the weight system is 1.
 */
package com.quavotec.iFast.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotec.iFast.providers.tracking.TrackingContract;
import com.quavotec.iFast.services.WorkerService;
import com.quavotec.iFast.utils.Dlg;
import com.quavotec.iFast.utils.Loaders;
import com.quavotec.iFast.utils.Settings;
import com.quavotec.iFast.utils.UI;
import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFast.widgets.DecimalKeyListener;
import com.quavotec.iFast.widgets.UpDown;
import com.quavotec.iFastLite.R;

import java.text.NumberFormat;
import java.util.Calendar;

public class FragmentTrackingItem extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String CLASSNAME = FragmentTrackingItem.class.getName();
    public static final String EXTRA_TRACKING_DATE = CLASSNAME + ".tracking_date";
    /**
     * Passed to initLoader and checked in every loader callback, so callbacks for any other loader
     * id are ignored.
     */
    private static final int ID_LOADER_DATA = Loaders.genId();
    /**
     * Calories per seek bar step: progress 10 means 500 calories, and the largest value allowed in
     * the calories text is getMax() times 50.
     */
    private static final int SEEK_BAR_FACTOR = 50;

    private EditText mTextBodyFat;
    private EditText mTextCalories;
    private EditText mTextWeight;
    private Button mBtnCalcBodyFat;
    private SeekBar mSeekBarCalories;
    private View mViewGroupWeightMinorUnit;
    private TextView mTextWeightMajorUnit;
    private TextView mTextWeightMinorUnit;
    private TextView mTextWeightUnit;
    private UpDown mUpDownBodyFatMajor;
    private UpDown mUpDownBodyFatMinor;
    private UpDown mUpDownWeightMajor;
    private UpDown mUpDownWeightMinor;

    private Settings mSettings;
    /**
     * Owned by this fragment: it is closed when the loader delivers a different cursor or when the
     * loader is reset.
     */
    private Cursor mCursorData;
    private NumberFormat mNumberFormat;
    /**
     * The three values are what every control shows and what gets saved; weight stays in kilograms
     * even when the screen shows pounds.
     */
    private double mWeight = 0d;
    private double mBodyFat = 0d;
    private int mCalories = 0;

    /**
     * The date is stored in the arguments bundle so that the loader selection, the title and the
     * saved row can all read it with getInt.
     */
    public static FragmentTrackingItem newInstance(int trackingDate) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TRACKING_DATE, trackingDate);

        FragmentTrackingItem fragment = new FragmentTrackingItem();
        fragment.setArguments(args);

        return fragment;
    }

    public FragmentTrackingItem() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the default locale, so parsing accepts that locale's decimal separator.
        mNumberFormat = NumberFormat.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tracking_item, container, false);

        mTextBodyFat = (EditText) rootView.findViewById(R.id.textBodyFat);
        mTextCalories = (EditText) rootView.findViewById(R.id.textCalories);
        mTextWeight = (EditText) rootView.findViewById(R.id.textWeight);
        mViewGroupWeightMinorUnit = rootView.findViewById(R.id.viewGroupWeightMinorUnit);
        mTextWeightMajorUnit = (TextView) rootView.findViewById(R.id.textWeightMajorUnit);
        mTextWeightMinorUnit = (TextView) rootView.findViewById(R.id.textWeightMinorUnit);
        mTextWeightUnit = (TextView) rootView.findViewById(R.id.textWeightUnit);
        mUpDownBodyFatMajor = (UpDown) rootView.findViewById(R.id.updownBodyFatMajor);
        mUpDownBodyFatMinor = (UpDown) rootView.findViewById(R.id.updownBodyFatMinor);
        mUpDownWeightMajor = (UpDown) rootView.findViewById(R.id.updownWeightMajor);
        mUpDownWeightMinor = (UpDown) rootView.findViewById(R.id.updownWeightMinor);
        mBtnCalcBodyFat = (Button) rootView.findViewById(R.id.buttonCalculateBodyFat);
        mSeekBarCalories = (SeekBar) rootView.findViewById(R.id.seekBarCalories);

        // One listener is shared by the body fat and weight fields; the calories field does not
        // get it.
        DecimalKeyListener decimalKeyListener = new DecimalKeyListener();
        mTextBodyFat.setKeyListener(decimalKeyListener);
        mTextWeight.setKeyListener(decimalKeyListener);
        mUpDownBodyFatMajor.setOnValueChangeListener(mUpDownsOnValueChangeListener);
        mUpDownBodyFatMinor.setOnValueChangeListener(mUpDownsOnValueChangeListener);
        mUpDownWeightMajor.setOnValueChangeListener(mUpDownsOnValueChangeListener);
        mUpDownWeightMinor.setOnValueChangeListener(mUpDownsOnValueChangeListener);
        mBtnCalcBodyFat.setOnClickListener(mBtnCalcBodyFatOnClickListener);
        mSeekBarCalories.setOnSeekBarChangeListener(mSeekBarCaloriesOnSeekBarChangeListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mSettings must be set before updateDetails, which reads the weight system. Until the
        // loader delivers a row, the profile weight is shown.
        mSettings = Settings.getInstance(getActivity());
        mWeight = mSettings.getProfileWeight();
        updateDetails();

        if (getActivity() instanceof ActionBarActivity) {
            // The action bar title is the weekday name of the tracking date.
            String title = Utils.Dates.formatDayFull(Utils.Fasting.trackingDateToDate(getArguments().getInt(EXTRA_TRACKING_DATE)).get(Calendar.DAY_OF_WEEK));
            ActionBarActivity activity = (ActionBarActivity) getActivity();
            activity.getSupportActionBar().setTitle(title);
        }

        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == ID_LOADER_DATA) {
            // The selection is built from the int argument, so no selection arguments are needed.
            String selection = "date=" + getArguments().getInt(EXTRA_TRACKING_DATE);
            loader = new CursorLoader(getActivity(), TrackingContract.getContentUri(getActivity()), null, selection, null, null);
        }

        // Stays null for any id other than ID_LOADER_DATA.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOADER_DATA) {
            // Any earlier cursor is closed before it is replaced; the loader hands the same cursor
            // over again when the view is made again. If no row matches, the current field values
            // are kept.
            if (mCursorData != null && mCursorData != data) {
                mCursorData.close();
            }
            mCursorData = data;

            if (mCursorData != null) {
                if (mCursorData.moveToFirst()) {
                    // These column names must match the keys that insertOrUpdateValues puts into
                    // the ContentValues.
                    mBodyFat = mCursorData.getDouble(mCursorData.getColumnIndex("body_fat"));
                    mCalories = mCursorData.getInt(mCursorData.getColumnIndex("calories"));
                    mWeight = mCursorData.getDouble(mCursorData.getColumnIndex("weight"));
                }
            }

            updateDetails();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA) {
            if (mCursorData != null) {
                mCursorData.close();
                mCursorData = null;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when some text fails to parse, after showing the toast. The && chain
        // stops at the first failure, and each validator that succeeds overwrites its field from
        // the text.
        boolean handled = false;

        if (validateTextBodyFat() && validateTextCalories() && validateTextWeight()) {
            insertOrUpdateValues();
        } else {
            Dlg.toast(getActivity(), R.string.msg_invalid_input_values_try_again, Toast.LENGTH_SHORT);
            handled = true;
        }

        return handled;
    }

    /**
     * Writes the fields into every control. Weight system 0 shows kilograms with a tenths control;
     * 1 shows whole pounds with the minor control forced to 0. Any other value leaves the unit
     * views as they are.
     */
    private void updateDetails() {
        switch (mSettings.getSysWeightSystem()) {
            case 0:
                mViewGroupWeightMinorUnit.setVisibility(View.VISIBLE);
                mTextWeightMajorUnit.setText(R.string.kg);
                mTextWeightMinorUnit.setText(R.string.g);
                mTextWeightUnit.setText(R.string.kg);
                mTextWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // This is the tenths digit of the value rounded to tenths. For 72.4 kg, 724 % 10
                // gives 4; 72.96 rounds to 73.0 and gives 0.
                mUpDownWeightMinor.setValue((int) (Math.round(mWeight * 10) % 10));
                break;

            case 1:
                mViewGroupWeightMinorUnit.setVisibility(View.GONE);
                mTextWeightMajorUnit.setVisibility(View.GONE);
                mTextWeightUnit.setText(R.string.lb);
                mTextWeight.setInputType(InputType.TYPE_CLASS_NUMBER);
                mUpDownWeightMinor.setValue(0);
                break;
        }

        // Whole units and tenths of the value rounded to tenths, as the text shows it: 23.4 gives
        // 23 and 4, 23.96 gives 24 and 0.
        mUpDownBodyFatMajor.setValue((int) (Math.round(mBodyFat * 10) / 10));
        mUpDownBodyFatMinor.setValue((int) (Math.round(mBodyFat * 10) % 10));

        // The watcher is detached before setText so that these writes do not call afterTextChanged
        // and start validate-update cycles. The cursor position is restored afterwards so typing
        // can continue.
        int lastSelection = mTextBodyFat.getSelectionStart();
        mTextBodyFat.removeTextChangedListener(mEditsTextWatcher);
        mTextBodyFat.setText(String.format("%.1f", mBodyFat));
        UI.resetCursorPosition(lastSelection, mTextBodyFat);
        mTextBodyFat.addTextChangedListener(mEditsTextWatcher);

        mTextWeight.removeTextChangedListener(mEditsTextWatcher);
        lastSelection = mTextWeight.getSelectionStart();
        switch (mSettings.getSysWeightSystem()) {
            case 0:
                mUpDownWeightMajor.setValue((int) (Math.round(mWeight * 10) / 10));
                mTextWeight.setText(String.format("%.1f", mWeight));
                break;

            case 1:
                // The up-down control takes the floor of the pound value, while the text rounds
                // it: 165.7 lb gives 165 on the control and "166" in the text.
                double weightInPounds = Utils.Measurement.kilogramsToPounds(mWeight);
                mUpDownWeightMajor.setValue((int)Math.floor(weightInPounds));
                mTextWeight.setText(String.format("%.0f", weightInPounds));
                break;
        }
        UI.resetCursorPosition(lastSelection, mTextWeight);
        mTextWeight.addTextChangedListener(mEditsTextWatcher);

        // Integer division drops the remainder: 1230 calories sets progress 24.
        mSeekBarCalories.setProgress(mCalories / SEEK_BAR_FACTOR);

        lastSelection = mTextCalories.getSelectionStart();
        mTextCalories.removeTextChangedListener(mEditsTextWatcher);
        mTextCalories.setText(Integer.toString(mCalories));
        UI.resetCursorPosition(lastSelection, mTextCalories);
        mTextCalories.addTextChangedListener(mEditsTextWatcher);
    }

    /**
     * The row is written by WorkerService, which is started with the insert-or-update action and
     * these values; weight is in kilograms at this point.
     */
    private void insertOrUpdateValues() {
        ContentValues values = new ContentValues();
        values.put("date", getArguments().getInt(EXTRA_TRACKING_DATE));
        values.put("body_fat", mBodyFat);
        values.put("calories", mCalories);
        values.put("weight", mWeight);

        Intent service = new Intent(WorkerService.ACTION_INSERT_OR_UPDATE_TRACKING, null, getActivity(), WorkerService.class);
        service.putExtra(WorkerService.EXTRA_CONTENT_VALUES, values);
        getActivity().startService(service);
    }

    /**
     * True unless parsing throws, for example on empty text. NumberFormat.parse reads a leading
     * number, so "72.5x" gives 72.5. In pound mode the parsed value is converted back to
     * kilograms. A failed parse leaves mWeight unchanged.
     */
    private boolean validateTextWeight() {
        boolean result = true;

        try {
            mWeight = mNumberFormat.parse(mTextWeight.getText().toString()).doubleValue();

            if (mSettings.getSysWeightSystem() == 1) {
                mWeight = Utils.Measurement.poundsToKilograms(mWeight);
            }
        } catch (Exception exc) {
            result = false;
        }

        return result;
    }

    /**
     * On a parse failure this returns false and leaves mBodyFat as it was.
     */
    private boolean validateTextBodyFat() {
        boolean result = false;

        try {
            mBodyFat = mNumberFormat.parse(mTextBodyFat.getText().toString()).doubleValue();
            result = true;
        } catch (Exception exc) {
        }

        return result;
    }

    private boolean validateTextCalories() {
        boolean result = false;

        try {
            mCalories = mNumberFormat.parse(mTextCalories.getText().toString()).intValue();
            // Rounds to the nearest ten, with 5 rounding up: 1234 becomes 1230 and 1235 becomes
            // 1240. The result is then capped at the seek bar's top value.
            int tmp = mCalories % 10;
            if (tmp < 5) {
                mCalories -= tmp;
            } else {
                mCalories += 10 - tmp;
            }

            if (mCalories > mSeekBarCalories.getMax() * SEEK_BAR_FACTOR) {
                mCalories = mSeekBarCalories.getMax() * SEEK_BAR_FACTOR;
            }

            result = true;
        } catch (Exception exc) {
        }

        return result;
    }

    /**
     * Handles only user changes, so the setValue calls in updateDetails do not write back into the
     * fields. Major and minor combine as major + minor / 10: 72 and 4 give 72.4. In pound mode the
     * minor control is 0, so the major value is taken as whole pounds and converted to kilograms.
     */
    private final UpDown.OnValueChangeListener mUpDownsOnValueChangeListener = new UpDown.OnValueChangeListener() {
        @Override
        public void onValueChanged(UpDown sender, boolean userChange) {
            if (userChange) {
                switch (sender.getId()) {
                    case R.id.updownBodyFatMajor:
                    case R.id.updownBodyFatMinor:
                        mBodyFat = mUpDownBodyFatMajor.getValue() + (mUpDownBodyFatMinor.getValue() / 10f);
                        break;

                    case R.id.updownWeightMajor:
                    case R.id.updownWeightMinor:
                        mWeight = mUpDownWeightMajor.getValue() + (mUpDownWeightMinor.getValue() / 10f);

                        if (mSettings.getSysWeightSystem() == 1) {
                            mWeight = Utils.Measurement.poundsToKilograms(mWeight);
                        }
                        break;
                }

                // Resyncs the texts and the other controls with the new value.
                updateDetails();
            }
        }
    };

    /**
     * Acts only when the user moves the seek bar, so the setProgress call in updateDetails does
     * not feed back into mCalories. Each step is SEEK_BAR_FACTOR calories: progress 7 gives 350.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarCaloriesOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mCalories = progress * SEEK_BAR_FACTOR;
                updateDetails();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Parses the typed body fat and weight first, so the calculation uses the weight shown on
     * screen. The first updateDetails shows those parsed values; the second shows the computed
     * body fat, which replaces mBodyFat.
     */
    private final View.OnClickListener mBtnCalcBodyFatOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateTextBodyFat() && validateTextWeight()) {
                updateDetails();

                double bmi = Utils.Fasting.calcBmi(mWeight, mSettings.getProfileHeight(), 0);
                mBodyFat = Utils.Fasting.calcBodyFatPercentage(bmi, mSettings.getProfileAge(), mSettings.getProfileGender());

                updateDetails();
            } else {
                Dlg.toast(getActivity(), R.string.msg_invalid_input_values_try_again, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Shared by all three edit texts, so focus decides which one is parsed. Empty text is skipped,
     * so clearing a field to retype it does not fail. Text that does not parse leaves the field
     * unchanged.
     */
    private final TextWatcher mEditsTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                if (mTextBodyFat.isFocused()) {
                    if (validateTextBodyFat()) {
                        // updateDetails rewrites the focused text in its display format, restoring
                        // the cursor. For example, typed calories "123" become "120", and a weight
                        // of "72" becomes "72.0" in kilogram mode.
                        updateDetails();
                    }
                } else if (mTextCalories.isFocused()) {
                    if (validateTextCalories()) {
                        updateDetails();
                    }
                } else if (mTextWeight.isFocused()) {
                    if (validateTextWeight()) {
                        updateDetails();
                    }
                }
            }
        }
    };
}
