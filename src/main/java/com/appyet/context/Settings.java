/*
 * Loads every setting into fields at construction, and getters answer from those fields. A value
 * written to the settings file by other code is therefore seen only after load runs again. Each
 * setter updates its field and then writes through with apply, keeping memory and file in step.
 * The same file also holds the DarkTheme flag, which ThemeManager reads directly. resolveUrl joins
 * relative paths to the stored server address.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences. load() reads them again; each setter stores its
 * value at once.
 */
public class Settings {
    private final SharedPreferences prefs;
    private int sortArticleBy;
    private String defaultLayout;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private int searchMode;
    private String serverAddress;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    public void load() {
        // Defaults apply when a key is absent: newest first, LIST layout, read items shown,
        // mark-all-read confirmed, search mode 1 and the local server address.
        sortArticleBy = prefs.getInt("SortArticleBy", 0);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        hideRead = prefs.getBoolean("HideRead", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        searchMode = prefs.getInt("SearchMode", 1);
        serverAddress = prefs.getString("ServerAddress", "localhost:8080");
    }

    /** 0 = newest first, 1 = oldest first, 2 = by title (R.array.sortarticleby_entries). */
    public int getSortArticleBy() {
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        // The field is set before the write, so getters see the new value at once, even before
        // apply finishes on disk.
        this.sortArticleBy = sortArticleBy;
        prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public void setConfirmMarkAllRead(boolean confirmMarkAllRead) {
        this.confirmMarkAllRead = confirmMarkAllRead;
        prefs.edit().putBoolean("ConfirmMarkAllRead", confirmMarkAllRead).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    /** 1 = search icon in the toolbar, 2 = search field in the app bar. */
    public int getSearchMode() {
        return searchMode;
    }

    /** Sets the host and port of the feed and forum server ("localhost:8080" until set). */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        prefs.edit().putString("ServerAddress", serverAddress).apply();
    }

    /** A path ("/feeds/news.rss") becomes a URL on the server address; any other link is kept. */
    public String resolveUrl(String link) {
        if (link != null && link.startsWith("/")) {
            return "http://" + serverAddress + link;
        }
        return link;
    }
}
