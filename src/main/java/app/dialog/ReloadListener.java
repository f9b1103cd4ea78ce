/*
 * Declares the two calls an activity makes to its current screen.
 */
package app.dialog;

/**
 * A screen that the activity asks to reload its drawer, or to handle the back key first.
 */
public interface ReloadListener {
    void onReload();

    /** Returns true when the screen consumed the back key. */
    boolean onBackPressed();
}
