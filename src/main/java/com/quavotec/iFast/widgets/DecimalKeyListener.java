package com.quavotec.iFast.widgets;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * A key listener for decimal numbers: digits and the default locale's decimal separator (the one
 * that NumberFormat.getInstance() parses), at most one separator in the field.
 */
public class DecimalKeyListener extends NumberKeyListener {

    private final char mSeparator;
    private final char[] mAccepted;

    public DecimalKeyListener() {
        mSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        mAccepted = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', mSeparator };
    }

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        final CharSequence accepted = super.filter(source, start, end, dest, dstart, dend);
        if (accepted != null) {
            source = accepted;
            start = 0;
            end = accepted.length();
        }

        // A separator is kept only if the rest of the field has none, and only the first one.
        boolean hasSeparator = false;
        for (int i = 0; i < dest.length(); i++) {
            if ((i < dstart || i >= dend) && dest.charAt(i) == mSeparator) {
                hasSeparator = true;
                break;
            }
        }
        StringBuilder stripped = null;
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            if (c == mSeparator) {
                if (hasSeparator) {
                    if (stripped == null) {
                        stripped = new StringBuilder(source.subSequence(start, i));
                    }
                    continue;
                }
                hasSeparator = true;
            }
            if (stripped != null) {
                stripped.append(c);
            }
        }
        return stripped != null ? stripped.toString() : accepted;
    }
}
