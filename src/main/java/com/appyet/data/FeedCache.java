/*
 * Keeps the loaded feeds in shared tables and passes FeedQuery paging calls straight to the
 * database by module id.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.Hashtable;
import java.util.List;

/** The feeds the list has loaded, shared app-wide, and the items of FeedQuery modules. */
public class FeedCache {
    public List<Feed> feedList;
    /**
     * Feed id to loaded feed; Hashtable synchronizes each single call.
     */
    public Hashtable<Long, Feed> feeds = new Hashtable<>();
    /** Feed id to the configuration entry of that feed (its delete permission). */
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds = new Hashtable<>();

    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Items that the configured MetadataModuleFeedSql query of a FeedQuery module selects. */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        return appContext.database.getModuleItems(module.getModuleId(), limit, offset);
    }

    /** Drops the loaded feeds; the list fills them again on its next load. */
    public void clear() {
        feedList = null;
        // A new table replaces the old one, so code still holding the old reference keeps its
        // entries; moduleFeeds is left as it is.
        feeds = new Hashtable<>();
    }
}
