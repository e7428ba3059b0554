package com.quavotec.iFast.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

/**
 * Screen and view helpers.
 */
public final class UI {

    private UI() {
    }

    /** The screen size classes of {@link Configuration#screenLayout}. */
    public enum ScreenSize {
        UNDEFINED, SMALL, NORMAL, LARGE, XLARGE;

        /** @return the size class of the screen that the context is shown on */
        public static ScreenSize getCurrent(Context context) {
            switch (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return SMALL;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return NORMAL;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return LARGE;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return XLARGE;
                default:
                    return UNDEFINED;
            }
        }
    }

    /**
     * Makes a tiled bitmap background tile again: older Android versions lose the tile mode of a
     * {@code <bitmap android:tileMode="repeat">} background, stretching the bitmap instead. The
     * drawable is mutated (so the shared state of other users stays as it is) and its tile modes
     * are set again, REPEAT on an axis that has none. Anything but a BitmapDrawable is left alone.
     */
    public static void fixTileBitmapXY(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        final BitmapDrawable bitmap = (BitmapDrawable) drawable.mutate();
        final Shader.TileMode x = bitmap.getTileModeX();
        final Shader.TileMode y = bitmap.getTileModeY();
        bitmap.setTileModeXY(x != null ? x : Shader.TileMode.REPEAT,
                y != null ? y : Shader.TileMode.REPEAT);
    }

    /**
     * Puts the cursor of the edit text at the position, kept between 0 and the text's length (a
     * position from before its text was replaced may be past the new end).
     */
    public static void resetCursorPosition(int position, EditText editText) {
        final int length = editText.length();
        editText.setSelection(Math.max(0, Math.min(position, length)));
    }
}
