/*
 * Gson target pairing a FeedQuery module's id with its clause.
 */
package com.appyet.metadata;

/** The WHERE clause over FeedItem columns that selects a FeedQuery module's articles. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
