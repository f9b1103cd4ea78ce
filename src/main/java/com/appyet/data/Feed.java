/*
 * Holds one feed row: its ids, link, image and type, the ETag and Last-Modified pair that
 * SyncManager clears on a forced sync, and the items a parse leaves in feedItems for SyncManager
 * to store.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/** A feed of a module; its link may be a server path that settings.resolveUrl completes. */
public class Feed {
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    /**
     * A Long, so it stays null until setFeedId is called; FeedItem.setFeed copies whatever it
     * holds at that moment into the item's feedId.
     */
    Long feedId;
    Long moduleId;
    String guid;
    String title;
    String link;
    String imageLink;
    FeedTypeEnum feedType;
    String eTag;
    String lastModified;
    /**
     * Starts as an empty list, so a feed that was never parsed gives no items; setFeedItems
     * replaces the list object itself.
     */
    List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    /** ETag of the last successful fetch, sent back as If-None-Match. */
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    /** Last-Modified of the last successful fetch, sent back as If-Modified-Since. */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
