/*
 * Darkens ARGB colours by scaling their colour channels.
 */
package app.core.ui;

import android.graphics.Color;

public final class ColorAdjuster {
    private ColorAdjuster() {
    }

    /** Darkens a colour: each channel is scaled by (1 - factor); alpha is kept. */
    public static int shade(int color, double factor) {
        double keep = 1 - factor;
        // Each channel is truncated: red 255 with factor 0.3 becomes 178. Factor 0 keeps the
        // colour and factor 1 gives black.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
