/*
 * Three fixed values into which a finished scroll gesture is classed, with no state or behaviour
 * of their own.
 */
package com.appyet.view.observablescrollview;

/**
 * Direction of a finished scroll gesture: UP when the content moved up (the list scrolled
 * towards its end), DOWN when it moved back towards the top, STOP when it did not move.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
