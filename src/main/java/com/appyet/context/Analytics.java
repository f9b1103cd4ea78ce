// Stand-in for an analytics service: it records the last screen view locally and sends nothing.
package com.appyet.context;

public class Analytics {
    private String lastScreen;

    /**
     * Overwrites the stored name, so only the most recent screen is kept.
     */
    public void trackScreen(String screenName) {
        lastScreen = screenName;
    }
}
