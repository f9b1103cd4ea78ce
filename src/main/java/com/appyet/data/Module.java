/*
 * Database row of one configured module; the fields are package-private and only the layout has a
 * setter.
 */
package com.appyet.data;

/** A module of the configuration (Feed, Media, FeedGroup, FeedQuery or Forum), as stored in the database. */
public class Module {
    Long moduleId;
    String guid;
    String name;
    String type;
    String layout;
    String jsonData;
    /**
     * Read through isSubscribed; SyncManager.sync works on the feeds of subscribed modules.
     */
    boolean subscribed;

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /** FeedGroup modules: {"feedIds":[...]} (app.json.FeedGroupData). */
    public String getJsonData() {
        return jsonData;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
