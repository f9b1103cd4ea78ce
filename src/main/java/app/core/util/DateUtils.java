/*
 * Tests two dates for the same day and formats times and dates in the device's styles for a given
 * zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date tests and the device's short time and medium date formats.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /** True when both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Compares year and day of year, so 23:59 on 31 December and 00:01 on 1 January are
        // different days. This test uses the default zone, not the zone given to the formatters.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static CharSequence formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    public static CharSequence formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        // The zone is set on the format before use, so the text shows the moment as seen in
        // timeZone.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
