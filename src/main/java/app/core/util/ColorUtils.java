/*
 * Picks a text colour that stays readable on a background, judged by its perceived brightness.
 */
package app.core.util;

import android.graphics.Color;

/**
 * Colour rules shared by the screens.
 */
public final class ColorUtils {
    /** The value of R.color.grey600. */
    private static final int GREY_600 = 0xFF757575;

    private ColorUtils() {
    }

    /**
     * The colour for icons and text on a bar of the given "#RRGGBB" colour: white on a dark bar,
     * grey600 on a light one.
     */
    public static int getContrastColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        // Gives a weighted brightness from 0 to 1: "#FFC107" scores about 0.75 and gets grey600,
        // while "#1976D2" scores about 0.39 and gets white. Alpha plays no part.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : GREY_600;
    }
}
