/*
 * Holds a pair of colour strings that ThemeManager chooses between; Color.parseColor reads them,
 * so each must be in that form.
 */
package com.appyet.context;

/** Colours of a theme, as "#RRGGBB". */
public class ThemeConfig {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;

    public ThemeConfig(String actionBarBgColor, String floatActionButtonBgColor) {
        ActionBarBgColor = actionBarBgColor;
        FloatActionButtonBgColor = floatActionButtonBgColor;
    }
}
