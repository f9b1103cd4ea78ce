/*
 * Turns feed fetches into stored items. sync and refresh ask the database for the feeds, start
 * queues one task per batch on a single daemon thread, and each feed is parsed by trying RSS, then
 * Atom, then RDF. Items of a successful parse get their feed, a thumbnail from the description, a
 * date and a flag before the database inserts them and then saves the feed.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.FeedParser;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;

/** Fetches subscribed feeds on a background thread and stores their new items. */
public class SyncManager {
    /**
     * Captures the src of an img tag, in double or single quotes, any letter case: for <IMG
     * class="x" src='a.jpg'> group 1 is a.jpg.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /**
     * Counts feeds queued or in progress across all batches.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * One thread runs batches one at a time in queue order; as a daemon it does not keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SyncManager");
        thread.setDaemon(true);
        return thread;
    });

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs every feed of the subscribed modules; force fetches feeds even when unchanged since the last fetch. */
    public void sync(boolean force) {
        start(appContext.database.getSyncFeeds(null), force);
    }

    /** Syncs the feeds of one module. */
    public void refresh(Long moduleId, boolean force) {
        start(appContext.database.getSyncFeeds(moduleId), force);
    }

    /** Feeds queued or syncing now. */
    public int getPendingSyncCount() {
        return pending.get();
    }

    /** Syncs the feeds on the background thread, then tells the lists (DOWNLOAD_ACTION) to reload. */
    private void start(List<Feed> feeds, boolean force) {
        // Counted before queuing, so getPendingSyncCount includes waiting feeds: queuing 5 then 2
        // gives 7, and each feed takes one off when done, failed or not.
        pending.addAndGet(feeds.size());
        executor.execute(() -> {
            for (Feed feed : feeds) {
                try {
                    if (force) {
                        // Cleared so the fetch is not sent with If-None-Match and
                        // If-Modified-Since from the last fetch.
                        feed.setETag(null);
                        feed.setLastModified(null);
                    }
                    syncFeed(feed);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    pending.decrementAndGet();
                }
            }
            // Sent once per batch after every feed has run, even when all of them failed.
            appContext.sendBroadcast(new Intent(appContext.DOWNLOAD_ACTION).setPackage(appContext.getPackageName()));
        });
    }

    private void syncFeed(Feed feed) {
        FeedParseResult result = new RssParser(appContext).parse(feed);
        // Each format is tried only when the previous one reported Failed; any other status that
        // is not Success ends this feed's sync without storing anything.
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new AtomParser(appContext).parse(feed);
        }
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new RdfParser(appContext).parse(feed);
        }
        if (result.getStatus() != FeedParseResult.Status.Success) {
            return;
        }
        // The parse leaves its items on the feed, so they are read from there.
        List<FeedItem> items = feed.getFeedItems();
        for (FeedItem item : items) {
            processItem(feed, item);
        }
        // processItem runs first so each item has its feed before dating and flagging; synced
        // items are all flagged New.
        processItems(items, true);
        appContext.database.insertItems(feed, items);
        // The feed row is saved after its items.
        appContext.database.updateFeed(feed);
    }

    /** Ties a parsed item to its feed and takes a thumbnail from the first image of its content when it has none. */
    public void processItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getThumbnail() == null && item.getDescription() != null) {
            Matcher matcher = IMG_SRC.matcher(item.getDescription());
            if (matcher.find()) {
                // The image address goes to FeedParser.resolve together with the feed link as
                // completed by settings.resolveUrl.
                item.setThumbnail(FeedParser.resolve(appContext.settings.resolveUrl(feed.getLink()), matcher.group(1)));
            }
        }
    }

    /** Dates items without one (now, later ones in the feed a millisecond older, so feed order holds) and flags them New or None. */
    public void processItems(List<FeedItem> items, boolean isNew) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = items.get(i);
            if (item.getPubDate() == null) {
                // Example: now 1000 and three undated items give 1000, 999 and 998; i counts every
                // item, so an item with its own date still uses up its index.
                item.setPubDate(new Date(now - i));
            }
            // Set on every item, dated or not.
            item.setFlag(isNew ? FeedItem.FlagEnum.New : FeedItem.FlagEnum.None);
        }
    }
}
