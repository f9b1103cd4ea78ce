/*
 * BottomSheetBehavior subclass that adds no behavior of its own.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behavior of the player bottom sheet, named by the activity layout's layout_behavior.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    /**
     * CoordinatorLayout creates behaviors named in XML through this (Context, AttributeSet)
     * constructor, so it must stay.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
