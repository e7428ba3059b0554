package com.quavotec.iFast.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavotec.iFastLite.R;

/**
 * Integer spinner with up and down buttons, optionally mirrored into a sibling TextView or
 * EditText.
 */
public class UpDown extends LinearLayout {

	// options
	private int mValue;
	private int mIncreasement;
	private int mMin;
	private int mMax;
	private TextView mTextView;
	private int mTextViewId;
	private boolean mWrongValue;

	// listeners
	private OnValueChangeListener mOnValueChangeListener;
	private TextWatcher mTextWatcher;

	public UpDown(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The defaults allow the full int range, so setters called later accept any bound.
		mValue = 0;
		mIncreasement = 1;
		mMin = Integer.MIN_VALUE;
		mMax = Integer.MAX_VALUE;
		mTextViewId = 0;
		mWrongValue = false;

		// initialize all view components
		// attach layout to the control
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_updown, this, true);

		// do not read custom values in edit mode
		if (isInEditMode()) {
			// Layout previews show the inflated layout only; buttons and attributes are skipped.
			return;
		}

		// add listeners to the buttons
		int[] buttons = new int[] { R.id.widgetUpdownButtonDown, R.id.widgetUpdownButtonUp };

		for (int button : buttons) {
			findViewById(button).setOnClickListener(mButtonsOnClickListener);
		}

		// read the attributes: value, increment, min, max, related text view
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget_UpDown);

		// Max is set before min, so neither bound is rejected against a stale default. Value is set
		// last, so it is checked against the final range.
		setIncreasement(a.getInt(R.styleable.Widget_UpDown_updownValueIncrement, 1));
		setMax(a.getInt(R.styleable.Widget_UpDown_updownValueLimitUpper, Integer.MAX_VALUE));
		setMin(a.getInt(R.styleable.Widget_UpDown_updownValueLimitLower, Integer.MIN_VALUE));
		setValue(a.getInt(R.styleable.Widget_UpDown_updownValue, 0));
		setTextView(a.getResourceId(R.styleable.Widget_UpDown_updownValueTextView, 0));

		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// update state of children
		updateControlsState();
	}

	/**
	 * Update controls state, i.e. enable/disable buttons and assign to related
	 * text view current value.
	 */
	private void updateControlsState() {

		// set proper value back to text view
		TextView textView = getTextView();

		if (textView != null) {
			// -1 means there is no selection to restore, because the view is not an EditText.
			int selectionIndex = -1;

			// remember selection
			if (textView instanceof EditText) {
				selectionIndex = ((EditText) textView).getSelectionStart();
			}

			// reset text listener
			textView.removeTextChangedListener(mTextWatcher);

			// The watcher is detached while writing, so this text is not parsed back into setValue
			// and does not re-enter this method.
			textView.setText(Integer.toString(mValue));
			// set the selection
			if (selectionIndex >= 0) {
				try {
					// The old cursor position is clamped to the new text's length.
					selectionIndex = Math.min(selectionIndex, TextUtils.getTrimmedLength(textView.getText()));
					((EditText) textView).setSelection(selectionIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// restore the listener
			textView.addTextChangedListener(mTextWatcher);
		}

		// set buttons states
		findViewById(R.id.widgetUpdownButtonDown).setEnabled(mIncreasement != 0 && mValue > mMin);
		// Both buttons are disabled when the step is 0; each is also disabled at its bound.
		findViewById(R.id.widgetUpdownButtonUp).setEnabled(mIncreasement != 0 && mValue < mMax);
		// reset value state flag
		mWrongValue = false;
	}

	/* public methods */

	/**
	 * Sets the numeric value that is represented by this widget.
	 *
	 * @param value
	 *            the numeric value that is represented by this widget
	 * @return the control in sake of chaining calls
	 */
	public UpDown setValue(int value) {
		// check if value in range
		if (value < mMin || value > mMax) {
			// Out-of-range values are ignored silently, and no listener is called.
			return this;
		}

		mValue = value;
		updateControlsState();

		// The listener fires for every accepted value, even an unchanged one, with manually false,
		// including values typed into the EditText.
		if (getOnValueChangeListener() != null) {
			getOnValueChangeListener().onValueChanged(this, false);
		}

		return this;
	}

	/**
	 * Gets the numeric value that is represented by this widget.
	 *
	 * @return the numeric value
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * Sets the minimum value for this widget.
	 *
	 * @param min
	 *            lowest value.
	 * @return the control in sake of chaining calls
	 */
	public UpDown setMin(int min) {
		// A min above max is refused. Otherwise the value is clamped up to the new min and
		// listeners are told.
		if (min > mMax) {
			return this;
		}

		mMin = min;

		boolean changed = mValue < mMin;

		if (changed) {
			// assign new value if it's out of range
			mValue = mMin;
		}

		updateControlsState();

		// throw event if it was changed
		if (changed && getOnValueChangeListener() != null) {
			getOnValueChangeListener().onValueChanged(this, false);
		}

		return this;
	}

	/**
	 * Gets the minimal value that can be represented by this widget.
	 *
	 * @return the minimal value
	 */
	public int getMin() {
		return mMin;
	}

	/**
	 * Sets the increasement/decreasement step for this widget
	 *
	 * @param increasement
	 *            - increasement/decreasement step
	 * @return the control in sake of chaining calls
	 */
	public UpDown setIncreasement(int increasement) {
		// The step is not checked; 0 disables both buttons.
		mIncreasement = increasement;
		updateControlsState();
		return this;
	}

	/**
	 * Gets the increasement/decrease step that used by this widget.
	 *
	 * @return the increasement
	 */
	public int getIncreasement() {
		return mIncreasement;
	}

	/**
	 * Sets highest value for this widget.
	 *
	 * @param max
	 *            - the highest value
	 * @return the control in sake of chaining calls
	 */
	public UpDown setMax(int max) {
		// A max below min is refused. Otherwise the value is clamped down to the new max.
		if (max < mMin) {
			return this;
		}

		mMax = max;

		boolean changed = mValue > mMax;

		// assign new value if it's out of range
		if (changed) {
			mValue = mMax;
		}

		updateControlsState();

		// throw event if it was changed
		if (changed && getOnValueChangeListener() != null) {
			getOnValueChangeListener().onValueChanged(this, false);
		}

		return this;
	}

	/**
	 * Gets the maximal value supported by this widget.
	 *
	 * @return the maximum value
	 */
	public int getMax() {
		return mMax;
	}

	/**
	 * Sets the text view id associated with this control.
	 *
	 * @param textViewId
	 *            the id of text view associated with this control. Value is
	 *            updated each time when value is changed and increased/decrease
	 *            by up/down button.
	 * @return the control in sake of chaining calls
	 */
	public UpDown setTextView(int textViewId) {
		// The field's old watcher goes; initTextView gives the field a new one.
		if (mTextView != null) mTextView.removeTextChangedListener(mTextWatcher);
		mTextViewId = textViewId;

		// The cached view is dropped, so getTextView looks up the new id.
		if (mTextViewId == 0 || (mTextView != null && mTextView.getId() != mTextViewId)) {
			mTextView = null;
		}

		initTextView();
		updateControlsState();

		return this;
	}

	/**
	 * Sets the text view associated with this control.
	 *
	 * @param textView
	 *            the text view associated with this control. Value is updated
	 *            each time when value is changed and increased/decrease by
	 *            up/down button.
	 * @return the control in sake of chaining calls
	 */
	public UpDown setTextView(TextView textView) {
		// The field's old watcher goes; initTextView gives the field a new one.
		if (mTextView != null) mTextView.removeTextChangedListener(mTextWatcher);
		mTextView = textView;

		if (mTextView != null) {
			// The id is kept so a later lookup finds the same view.
			mTextViewId = mTextView.getId();
		} else {
			mTextViewId = 0;
		}

		initTextView();
		updateControlsState();

		return this;
	}

	private void initTextView() {
		// Only an EditText gets a watcher; a plain TextView just displays the value.
		if (mTextView instanceof EditText) {
			// we know that text view is numeric
			((EditText) mTextView).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

			// initialize text watcher for the text view
			mTextWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(
						CharSequence s,
						int start,
						int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(
						CharSequence s,
						int start,
						int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					int value;

					// Empty or unparsable text sets the wrong-value flag and keeps the last valid
					// value.
					if (TextUtils.isEmpty(s)) {
						mWrongValue = true;
						return;
					}

					try {
						value = Integer.parseInt(s.toString());
					} catch (Exception e) {
						mWrongValue = true;
						return;
					}

					// Out-of-range numbers are ignored by setValue, and the typed text stays as
					// entered.
					setValue(value);
				}
			};

			((EditText) mTextView).addTextChangedListener(mTextWatcher);
		} else {
			mTextWatcher = null;
		}
	}

	/**
	 * Gets the text view associated with this control.
	 *
	 * @return the text view object
	 */
	public TextView getTextView() {
		// if text view is null then try to find it using its id
		if (mTextView == null && mTextViewId > 0) {
			if (getParent() instanceof ViewGroup) {
				// The lookup searches the parent's tree; if the id belongs to a view that is not a
				// TextView, the cast throws ClassCastException.
				mTextView = (TextView) ((ViewGroup) getParent()).findViewById(mTextViewId);
				initTextView();
			}
		}

		return mTextView;
	}

	/**
	 * Checks if user put wrong value in text view, can be invoked only from
	 * {@link OnValueChangeListener#onValueChanged(UpDown, boolean)}
	 *
	 * @return the wrong value flag;
	 */
	public boolean isWrongValue() {
		return mWrongValue;
	}

	/**
	 * Sets the listener that fires each time when value is changed by any way
	 * (i.e. earlier assigned value differs from a new one).
	 *
	 * @param listener
	 *            the listener
	 */
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	/**
	 * Gets the on value change listener.
	 *
	 * @return the on value change listener
	 */
	public OnValueChangeListener getOnValueChangeListener() {
		return mOnValueChangeListener;
	}

	/* Listeners */

	/**
	 * Listener that raise events when value is changed.
	 */
	public interface OnValueChangeListener {

		/**
		 * Fires when value is changed
		 *
		 * @param numberUpDown
		 *            the picker that has raised the event
		 * @param manually
		 *            indicates if value was set manually, for instance by
		 *            pressing keys of keyboard while current focus is on text
		 *            view associated with this control, or by pressing up/down
		 *            buttons
		 */
		public void onValueChanged(
				UpDown numberUpDown,
				boolean manually);
	}

	/* Views listeners */
	// listener on up or down button click
	private final View.OnClickListener mButtonsOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean changed = false;

			switch (v.getId()) {
				case R.id.widgetUpdownButtonDown:
					// decrease value
					if (mValue - mIncreasement >= mMin) {
						mValue -= mIncreasement;
						changed = true;
					}
					break;

				case R.id.widgetUpdownButtonUp:
					if (mValue + mIncreasement <= mMax) {
						mValue += mIncreasement;
						changed = true;
					}
					break;
			}

			if (changed) {
				updateControlsState();

				if (getOnValueChangeListener() != null) {
					// Button changes report manually true.
					getOnValueChangeListener().onValueChanged(UpDown.this, true);
				}
			}
		}
	};

}
