// Stand-in for the sheet-menu library (not served by any registry): a plain list of a menu's items.
package sheet.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the items of a menu resource, less the removed ids, one row each, and reports the tapped
 * item to its listener.
 */
public class BottomSheetMenu extends LinearLayout {
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final CharSequence title;
    private final OnMenuItemClickListener listener;
    private final boolean isDark;

    public BottomSheetMenu(Context context, MenuType type, CharSequence title, OnMenuItemClickListener listener, boolean isDark) {
        super(context);
        setOrientation(VERTICAL);
        this.title = title;
        this.listener = listener;
        this.isDark = isDark;
    }

    public void setMenu(int menuRes, List<Integer> removedIds) {
        removeAllViews();
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (Integer id : removedIds) {
            menu.removeItem(id);
        }
        if (title != null) {
            addView(row(title));
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                TextView row = row(item.getTitle());
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(isDark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
