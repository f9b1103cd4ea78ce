// Stand-in for screen tracking: it records the screen in front locally and sends nothing.
package com.appyet.context;

import app.model.ArticleTypes;

/**
 * Holds only the view type most recently passed to setCurrentView; each call replaces the previous
 * value.
 */
public class ScreenTracker {
    private ArticleTypes.ViewType currentView;

    public void setCurrentView(ArticleTypes.ViewType viewType) {
        currentView = viewType;
    }
}
