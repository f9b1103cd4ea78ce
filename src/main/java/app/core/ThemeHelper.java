/*
 * Paints an activity's toolbar and home tab frame in the current theme's action bar colour. It
 * gives the toolbar title the contrast colour that ColorUtils picks for that same colour.
 */
package app.core;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import app.core.util.ColorUtils;

/**
 * Applies the theme's action bar colour to the activity's toolbar and tab frame, with a title
 * colour that stays readable on it.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static void update(FragmentActivity activity) {
        // The colour arrives as a string, and Color.parseColor throws IllegalArgumentException for
        // one it cannot parse, before any view is touched.
        String barColor = ((ApplicationContext) activity.getApplicationContext()).themeManager.getTheme().ActionBarBgColor;
        int background = Color.parseColor(barColor);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Either view may be missing from the layout, so each is painted only when found.
        if (toolbar != null) {
            toolbar.setBackgroundColor(background);
            toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        }
        View tabFrame = activity.findViewById(R.id.home_tab_frame);
        if (tabFrame != null) {
            tabFrame.setBackgroundColor(background);
        }
    }
}
