/*
 * Reads the DarkTheme flag from the settings preferences file on every call instead of caching it,
 * so a change shows up the next time getTheme or styleSnackbar runs.
 */
package com.appyet.context;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/**
 * The app's theme: light unless the "DarkTheme" setting is on, with the bar and button colours of
 * the light or the dark variant.
 */
public class ThemeManager {
    /**
     * Both variants share the floating button colour; only the bar colour differs.
     */
    private static final ThemeConfig LIGHT = new ThemeConfig("#1B5E20", "#F57C00");
    private static final ThemeConfig DARK = new ThemeConfig("#212121", "#F57C00");
    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("DarkTheme", false);
    }

    public ThemeConfig getTheme() {
        return isDarkTheme() ? DARK : LIGHT;
    }

    /** Gives the snackbar the theme's colours: a bar-coloured action on a dark grey strip. */
    public void styleSnackbar(Snackbar snackbar) {
        // The action text takes the theme's floating button colour; parseColor throws
        // IllegalArgumentException for a string that is not a valid colour.
        snackbar.getView().setBackgroundColor(isDarkTheme() ? 0xFF424242 : 0xFF323232);
        snackbar.setActionTextColor(Color.parseColor(getTheme().FloatActionButtonBgColor));
    }
}
