/*
 * Calls come in order: onDownMotionEvent on touch down, onScrollChanged while scrolling,
 * onUpOrCancelMotionEvent with the direction when the touch ends.
 */
package com.appyet.view.observablescrollview;

/**
 * Receives the scroll events of an observable list.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
