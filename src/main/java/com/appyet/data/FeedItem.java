/*
 * Carries one article and its user state between the database, SyncManager and the lists. compare
 * and applyChange work as a pair: a holder of an older copy asks compare whether the stored state
 * matches a fresher copy and, when it does not, applyChange copies that state over and flags the
 * item Updated. Playback and download fields are public for direct writes.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed, with its read, star, deleted and playback state. */
public class FeedItem {
    public enum FlagEnum {
        None, New, Updated
    }

    /** Download state from ExoPlayer's Download.state; -1 none. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    Long feedItemId;
    Long feedId;
    Feed feed;
    String guid;
    String title;
    String link;
    String description;
    String thumbnail;
    Date pubDate;
    String enclosureLink;
    String enclosureType;
    Integer enclosureCurrentPosition;
    Integer enclosureDuration;
    boolean isRead;
    boolean isStar;
    boolean isDeleted;
    /**
     * Starts None; SyncManager.processItems sets New or None, and applyChange sets Updated.
     */
    FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    /**
     * Takes a primitive long, so the id can be set here but not cleared back to null.
     */
    public void setFeedItemId(long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Long getFeedId() {
        return feedId;
    }

    public Feed getFeed() {
        return feed;
    }

    /** Sets the feed and its id. */
    public void setFeed(Feed feed) {
        this.feed = feed;
        // After this call feedId matches the feed's id at this moment, and is null for a null
        // feed.
        this.feedId = feed == null ? null : feed.getFeedId();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    /** The enclosure's address; the download tracker's key. */
    public Uri getMediaUrl() {
        // Null when there is no enclosure; Uri.parse does not check the address, so any non-null
        // string gives a Uri, which DownloadTracker.getDownload looks up by equality with the
        // download's request uri.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** True when the stored state (read, star, deleted, playback position and duration) is the same. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Positions and durations are boxed, so Objects.equals makes two nulls equal: two items
        // both read, unstarred, not deleted, with null position and duration compare true. Title,
        // link and flag are not looked at; a null other gives false.
        return other != null && isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    /** Copies the state that compare looks at from a fresher copy of this item. */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
        // Sets Updated whatever the values copied, even when they were already equal.
        flag = FlagEnum.Updated;
    }
}
