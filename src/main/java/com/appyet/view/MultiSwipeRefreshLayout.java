/*
 * Lets one refresh layout wrap several scrolling children, of which setSwipeableChildren names the
 * ones to check.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull gesture is checked against several children: the pull starts
 * only when none of the shown ones can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * With no ids set, canChildScrollUp returns false and the pull is always allowed.
     */
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        // Keeps the given array itself; ids not found at check time are skipped.
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            // -1 asks whether the view can still scroll toward its top; a hidden or absent child
            // never blocks the pull.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
