/*
 * Builds a simple message dialog whose icon, title, message, button texts and optional edit text
 * are set through chained setters. Each setter stores its value in the arguments Bundle and then
 * calls the matching update method, which writes to the views only if they exist. onCreateDialog
 * and onActivityCreated apply the stored values once the views are made, so setters work before
 * and after showing. Both buttons share one click listener that runs the caller's listener for
 * that button and then dismisses the dialog.
 */
package com.quavotec.iFast.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavotec.iFastLite.R;

public class DialogSimpleMessage extends DialogFragment {
    private static final String CLASSNAME = DialogSimpleMessage.class.getName();
    private static final String EXTRA_ICON_ID = CLASSNAME + ".icon_id";
    private static final String EXTRA_TITLE = CLASSNAME + ".title";
    private static final String EXTRA_MESSAGE = CLASSNAME + ".message";
    private static final String EXTRA_TITLE_BUTTON_CANCEL = CLASSNAME + ".title_button_cancel";
    private static final String EXTRA_TITLE_BUTTON_OK = CLASSNAME + ".title_button_ok";
    private static final String EXTRA_SHOW_EDIT_TEXT = CLASSNAME + ".show_edit_text";
    private static final String EXTRA_EDIT_TEXT_MULTILINES = CLASSNAME + ".edit_text_multilines";
    private static final String EXTRA_EDIT_TEXT_LINES = CLASSNAME + ".edit_text_lines";

    private View.OnClickListener mButtonCancelOnClickListener;
    private View.OnClickListener mButtonOkOnClickListener;
    private View mRootView;
    private TextView mTextMessage;
    private EditText mEditText;
    private TextView mBtnCancel;
    private TextView mBtnOk;

    /**
     * Tells the buttons apart by view id and calls dismiss after the caller's listener, so that
     * listener can still read getEditTextValue. A click with no listener set still dismisses.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_ok:
                    if (getButtonOkOnClickListener() != null) {
                        getButtonOkOnClickListener().onClick(v);
                    }
                    break;
                case R.id.button_cancel:
                    if (getButtonCancelOnClickListener() != null) {
                        getButtonCancelOnClickListener().onClick(v);
                    }
                    break;
            }
            dismiss();
        }
    };

    /**
     * Create the dialog through this method: every setter writes into getArguments(), which is
     * null on a fragment built without an arguments Bundle.
     */
    public static DialogSimpleMessage newInstance() {
        Bundle args = new Bundle();
        DialogSimpleMessage fragment = new DialogSimpleMessage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-positive ids are ignored and leave any earlier icon in place; the icon is only read in
     * onCreateDialog, so this does not change a dialog that already exists.
     */
    public DialogSimpleMessage setIcon(int icon) {
        if (icon > 0) {
            getArguments().putInt(EXTRA_ICON_ID, icon);
        }
        return this;
    }

    /**
     * A resource id above zero is stored as an Integer; zero or less removes the title, so
     * updateTitle then sets it to null.
     */
    public DialogSimpleMessage setTitle(int title) {
        if (title > 0) {
            getArguments().putInt(EXTRA_TITLE, title);
        } else {
            getArguments().remove(EXTRA_TITLE);
        }
        updateTitle();
        return this;
    }

    /**
     * Null or empty text removes the title; the same key holds either this String or an Integer
     * resource id, whichever was set last.
     */
    public DialogSimpleMessage setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            getArguments().remove(EXTRA_TITLE);
        } else {
            getArguments().putString(EXTRA_TITLE, title);
        }
        updateTitle();
        return this;
    }

    public DialogSimpleMessage updateTitle() {
        return updateTitle(getDialog());
    }

    /**
     * An Integer entry is resolved through getString and a String is passed as is. Before the
     * dialog exists nothing happens; onCreateDialog applies the title later.
     */
    private DialogSimpleMessage updateTitle(Dialog dialog) {
        if (dialog != null) {
            Object o = getArguments().get(EXTRA_TITLE);

            if (o == null) {
                dialog.setTitle(null);
            } else {
                if (o instanceof Integer) {
                    o = getString((Integer) o);
                }
                dialog.setTitle((CharSequence) o);
            }
        }
        return this;
    }

    public DialogSimpleMessage setMessage(int message) {
        if (message > 0) {
            getArguments().putInt(EXTRA_MESSAGE, message);
        } else {
            getArguments().remove(EXTRA_MESSAGE);
        }
        updateMessage();
        return this;
    }

    public DialogSimpleMessage setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            getArguments().remove(EXTRA_MESSAGE);
        } else {
            getArguments().putString(EXTRA_MESSAGE, message);
        }
        updateMessage();
        return this;
    }

    /**
     * Before initContentView runs mTextMessage is null and the call only returns, leaving
     * onActivityCreated to apply the stored message.
     */
    public DialogSimpleMessage updateMessage() {
        if (mTextMessage != null) {
            Object o = getArguments().get(EXTRA_MESSAGE);

            if (o == null) {
                mTextMessage.setText(null);
            } else {
                if (o instanceof Integer) {
                    o = getString((Integer) o);
                }
                mTextMessage.setText((CharSequence) o);
            }
        }
        return this;
    }

    public DialogSimpleMessage setTitleButtonOk(int titleButtonOk) {
        if (titleButtonOk > 0) {
            getArguments().putInt(EXTRA_TITLE_BUTTON_OK, titleButtonOk);
        } else {
            getArguments().remove(EXTRA_TITLE_BUTTON_OK);
        }
        updateTitleButtonOk();
        return this;
    }

    public DialogSimpleMessage setTitleButtonOk(String titleButtonOk) {
        if (TextUtils.isEmpty(titleButtonOk)) {
            getArguments().remove(EXTRA_TITLE_BUTTON_OK);
        } else {
            getArguments().putString(EXTRA_TITLE_BUTTON_OK, titleButtonOk);
        }
        updateTitleButtonOk();
        return this;
    }

    /**
     * Unlike the other updates, a missing entry leaves the button's text untouched, so it keeps
     * whatever it already shows, such as text from an earlier call.
     */
    public DialogSimpleMessage updateTitleButtonOk() {
        if (mBtnOk != null) {
            Object o = getArguments().get(EXTRA_TITLE_BUTTON_OK);
            if (o != null) {
                if (o instanceof Integer) {
                    o = getString((Integer) o);
                }
                mBtnOk.setText((CharSequence) o);
            }
        }
        return this;
    }

    public DialogSimpleMessage setTitleButtonCancel(int titleButtonCancel) {
        if (titleButtonCancel > 0) {
            getArguments().putInt(EXTRA_TITLE_BUTTON_CANCEL, titleButtonCancel);
        } else {
            getArguments().remove(EXTRA_TITLE_BUTTON_CANCEL);
        }
        updateTitleButtonCancel();
        return this;
    }

    public DialogSimpleMessage setTitleButtonCancel(String titleButtonCancel) {
        if (TextUtils.isEmpty(titleButtonCancel)) {
            getArguments().remove(EXTRA_TITLE_BUTTON_CANCEL);
        } else {
            getArguments().putString(EXTRA_TITLE_BUTTON_CANCEL, titleButtonCancel);
        }
        updateTitleButtonCancel();
        return this;
    }

    /**
     * Switches the footer between one and two buttons. Without a cancel title the footer wraps its
     * content, OK gets the fixed single_button_min_width with no weight and cancel is hidden; with
     * one the footer fills the width and OK takes weight 1 at width 0 so it shares the row.
     */
    public DialogSimpleMessage updateTitleButtonCancel() {
        if (mRootView != null) {
            Object o = getArguments().get(EXTRA_TITLE_BUTTON_CANCEL);
            View footer = mRootView.findViewById(R.id.footer);
            LinearLayout.LayoutParams lp; // layout params

            if (o == null) {
                ((LinearLayout.LayoutParams) footer.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;

                lp = (LinearLayout.LayoutParams) mBtnOk.getLayoutParams();
                lp.weight = 0;
                lp.width = getResources().getDimensionPixelSize(R.dimen.single_button_min_width);

                mBtnCancel.setVisibility(View.GONE);
                mBtnCancel.setText(null);
            } else {
                ((LinearLayout.LayoutParams) footer.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;

                lp = (LinearLayout.LayoutParams) mBtnOk.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;

                if (o instanceof Integer) {
                    o = getString((Integer) o);
                }
                mBtnCancel.setText((CharSequence) o);
                mBtnCancel.setVisibility(View.VISIBLE);
            }

            // The layout params were changed in place, so both views must lay out again for the
            // change to show.
            footer.requestLayout();
            mBtnOk.requestLayout();
        }
        return this;
    }

    public DialogSimpleMessage setShowEditText(boolean show) {
        getArguments().putBoolean(EXTRA_SHOW_EDIT_TEXT, show);
        updateEditTextVisibility();
        return this;
    }

    /**
     * When the edit text shows, the message container stops taking the leftover height so the edit
     * text has room; when hidden, the container takes it.
     */
    public DialogSimpleMessage updateEditTextVisibility() {
        if (mRootView != null) {
            View textMessageContainer = mRootView.findViewById(R.id.text_message_container);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textMessageContainer.getLayoutParams();

            if (getArguments().getBoolean(EXTRA_SHOW_EDIT_TEXT)) {
                mEditText.setVisibility(View.VISIBLE);
                lp.weight = 0; // Wrap content
            } else {
                mEditText.setVisibility(View.GONE);
                lp.weight = 1; // Fill available space (match parent)
            }

            textMessageContainer.requestLayout();
        }

        return this;
    }

    public DialogSimpleMessage setEditTextMultilines(boolean multilines) {
        getArguments().putBoolean(EXTRA_EDIT_TEXT_MULTILINES, multilines);
        updateEditTextMultilines();
        return this;
    }

    /**
     * Multi-line mode adds the long-message variation and multi-line flag and aligns text
     * top-left; otherwise input is single-line text centred vertically.
     */
    public DialogSimpleMessage updateEditTextMultilines() {
        if (mEditText != null) {
            if (getArguments().getBoolean(EXTRA_EDIT_TEXT_MULTILINES)) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
            } else {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mEditText.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        return this;
    }

    public DialogSimpleMessage setEditTextLines(int lines) {
        getArguments().putInt(EXTRA_EDIT_TEXT_LINES, lines);
        updateEditTextLines();
        return this;
    }

    /**
     * Without a stored value the edit text gets one line; a stored count is passed to setLines as
     * given.
     */
    public DialogSimpleMessage updateEditTextLines() {
        if (mEditText != null) {
            if (getArguments().containsKey(EXTRA_EDIT_TEXT_LINES)) {
                mEditText.setLines(getArguments().getInt(EXTRA_EDIT_TEXT_LINES));
            } else {
                mEditText.setLines(1);
            }
        }

        return this;
    }

    /**
     * Null until initContentView has run; after that the edit field's live Editable.
     */
    public CharSequence getEditTextValue() {
        return mEditText != null ? mEditText.getText() : null;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so the icon and no-title
        // choices come from the arguments present at this point.
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog_Light);

        if (getArguments().containsKey(EXTRA_ICON_ID)) {
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        // Without a stored title the title bar is removed; a title set later only reaches setTitle
        // on this dialog.
        if (!getArguments().containsKey(EXTRA_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.setContentView(initContentView(dialog.getLayoutInflater(), null));

        if (getArguments().containsKey(EXTRA_ICON_ID)) {
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, getArguments().getInt(EXTRA_ICON_ID));
        }

        updateTitle(dialog);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode onCreateDialog has already put the content into the dialog, so no second
        // view is returned; only without a dialog is the layout inflated here.
        return getDialog() != null ? null : initContentView(inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views exist by now in either mode, so each stored setting is pushed to them; the
        // title is applied in onCreateDialog instead.
        super.onActivityCreated(savedInstanceState);

        updateMessage();

        updateEditTextVisibility();
        updateEditTextMultilines();
        updateEditTextLines();

        updateTitleButtonCancel();
        updateTitleButtonOk();
    }

    private View initContentView(LayoutInflater inflater, ViewGroup container) {
        mRootView = inflater.inflate(R.layout.fragment_simple_dialog_message, container, false);
        mTextMessage = (TextView) mRootView.findViewById(R.id.text_message);
        mEditText = (EditText) mRootView.findViewById(R.id.edit);
        mBtnCancel = (TextView) mRootView.findViewById(R.id.button_cancel);
        mBtnOk = (TextView) mRootView.findViewById(R.id.button_ok);

        mBtnCancel.setOnClickListener(mButtonsOnClickListener);
        mBtnOk.setOnClickListener(mButtonsOnClickListener);

        return mRootView;
    }

    public DialogSimpleMessage show(FragmentManager fm) {
        // Uses the current uptime in milliseconds as the tag, so calls made in different
        // milliseconds get different tags.
        show(fm, Long.toString(SystemClock.uptimeMillis()));
        return this;
    }

    /**
     * Listeners are plain fields, not arguments, so a fragment recreated from saved state starts
     * without them.
     */
    public DialogSimpleMessage setButtonCancelOnClickListener(View.OnClickListener listener) {
        mButtonCancelOnClickListener = listener;
        return this;
    }

    protected View.OnClickListener getButtonCancelOnClickListener() {
        return mButtonCancelOnClickListener;
    }

    public DialogSimpleMessage setButtonOkOnClickListener(View.OnClickListener listener) {
        mButtonOkOnClickListener = listener;
        return this;
    }

    protected View.OnClickListener getButtonOkOnClickListener() {
        return mButtonOkOnClickListener;
    }
}
