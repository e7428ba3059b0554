package com.quavotec.iFast.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Messages to the user.
 */
public final class Dlg {

    private Dlg() {
    }

    /**
     * Shows a toast, unless the context is gone (a fragment's activity after it was detached).
     *
     * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public static void toast(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context, resId, duration).show();
        }
    }
}
