/*
 * Recolours a menu item's icon from a colour resource.
 */
package app.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    /** Tints the item's icon with the colour resource; an item without an icon is left alone. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        Drawable icon = item.getIcon().mutate();
        // The resource id is resolved to a colour value through the context.
        icon.setTint(ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
