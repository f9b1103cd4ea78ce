/*
 * Turns a possibly blank name into a screen title.
 */
package app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.rugby.league.news.R;

public final class NameUtils {
    private NameUtils() {
    }

    /** The name shown as a screen title: the trimmed name, or the app's name when it is empty. */
    public static String getDisplayName(Context context, String name) {
        // For example, "  News " becomes "News", while null, "" or "   " all become the app name.
        // isEmpty is checked before trim so a null name is never trimmed.
        return TextUtils.isEmpty(name) || name.trim().isEmpty() ? context.getString(R.string.app_name) : name.trim();
    }
}
