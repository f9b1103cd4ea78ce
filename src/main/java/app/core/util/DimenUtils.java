/*
 * Converts layout sizes from dp to device pixels.
 */
package app.core.util;

import android.content.Context;

public final class DimenUtils {
    private DimenUtils() {
    }

    /** Converts density-independent pixels to whole pixels of the context's display. */
    public static int dpToPx(Context context, float dp) {
        // 16 dp at density 2.75 gives 44 px; 1.5 dp at density 1.5 gives 2.25, which rounds to 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
