/*
 * Turns touch events into scroll callbacks. On down it records the offset and resets firstScroll,
 * each move reports the offset with dragging true, and up or cancel compares the offset with the
 * one at down. The offset is worked out from the first visible row, since ListView keeps no total
 * offset.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports its scroll offset while dragged and, when a touch ends, the direction
 * the content moved while the finger was down. Its OnScrollListener stays free for the caller.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Offset at the last ACTION_DOWN, the baseline for the direction reported on up.
     */
    private int downScrollY;
    /**
     * True from ACTION_DOWN until the first move has been reported.
     */
    private boolean firstScroll;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** The offset of the content, taking every row above the first shown one as tall as it. */
    private int currentScrollY() {
        View first = getChildAt(0);
        // Exact only when rows share a height: first position 3, rows 100 px high, first row top
        // at -40 gives 3*100+40 = 340. An empty list gives 0.
        return first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list handles the event first, so the offset read next already includes this event's
        // scroll.
        boolean handled = super.dispatchTouchEvent(ev);
        if (callbacks != null) {
            int scrollY = currentScrollY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = true;
                    downScrollY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    callbacks.onScrollChanged(scrollY, firstScroll, true);
                    firstScroll = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A larger offset than at down, with the content moved toward its end, is UP;
                    // a smaller one DOWN; the same STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        return handled;
    }
}
