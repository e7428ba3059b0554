package com.quavotec.iFast.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

/**
 * The loading view, a progress bar with a message below it.
 *
 */
public class LoadingView extends RelativeLayout {

	// margins
	private static final int DIP_MARGIN = 5;

	// view components
	private final ProgressBar mProgressBar;
	private final TextView mTextView;

	/**
	 * Instantiates a new loading view.
	 *
	 * @param context
	 *            the context
	 */
	public LoadingView(Context context) {
		// With null attrs, the view uses only the layout built in code.
		this(context, null);
	}

	/**
	 * Instantiates a new loading view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public LoadingView(
			Context context,
			AttributeSet attrs) {
		super(context, attrs);

		// initialize the layout
		LinearLayout layout = new LinearLayout(context);
		// A vertical column places the message below the progress bar.
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The column is centred in the whole view, both horizontally and vertically.
		params.addRule(CENTER_IN_PARENT);

		addView(layout, params);

		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Each child is centred horizontally within the column.
		progressBarParams.gravity = Gravity.CENTER_HORIZONTAL;

		// create progress bar
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);

		layout.addView(mProgressBar, progressBarParams);

		// create text view
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textViewParams.gravity = Gravity.CENTER_HORIZONTAL;

		// The 5 dp margin is converted to pixels, e.g. 10 px at density 2.0.
		int margin = (int) Utils.Measurement.dipToPixels(context, DIP_MARGIN);
		textViewParams.setMargins(margin, margin, margin, margin);

		mTextView = new TextView(context);
		mTextView.setText(R.string.msg_loading);
		// The current typeface is kept, with italic added.
		mTextView.setTypeface(mTextView.getTypeface(), Typeface.ITALIC);

		layout.addView(mTextView, textViewParams);
	}

	/** Show progress bar. */
	public void showProgressBar() {
		mProgressBar.setVisibility(VISIBLE);
	}

	/** Hide progress bar. */
	public void hideProgressBar() {
		// GONE frees the bar's space, so the message moves up to the centre.
		mProgressBar.setVisibility(GONE);
	}

	/**
	 * Sets the message, visibility state of progress bar doesn't change.
	 *
	 * @param messageResourceId
	 *            the message resource id
	 */
	public void setMessage(int messageResourceId) {
		mTextView.setText(messageResourceId);
	}

	/**
	 * Sets the message, visibility state of progress bar doesn't change.
	 *
	 * @param message
	 *            the message
	 */
	public void setMessage(String message) {
		mTextView.setText(message);
	}

	/**
	 * Sets the message and visibility state of progress bar.
	 *
	 * @param messageResourceId
	 *            the message resource id
	 * @param showProgressBar
	 *            the show progress bar flag
	 */
	public void setMessage(int messageResourceId, boolean showProgressBar) {
		setMessage(getContext().getString(messageResourceId), showProgressBar);
	}

	/**
	 * Sets the message and visibility state of progress bar.
	 *
	 * @param message
	 *            the message
	 * @param showProgressBar
	 *            the show progress bar flag
	 */
	public void setMessage(String message, boolean showProgressBar) {
		mTextView.setText(message);

		if (showProgressBar) {
			showProgressBar();
		} else {
			hideProgressBar();
		}
	}

	/** Resets all views to its default states. */
	public void resetViews() {
		// This restores the same state the constructor creates.
		mTextView.setText(R.string.msg_loading);
		showProgressBar();
	}

}
