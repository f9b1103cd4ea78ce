/*
 * Checks feed sync, the RSS, Atom and RDF parsers and the item database against feeds from the
 * stub server, mostly through the titles a FeedArticleListFragment shows. setUp starts the server,
 * builds MainActivity and waits until no sync is pending, so every test begins with the items of
 * that first sync stored. open swaps a configured fragment into the content frame and waits for
 * its load, and shown reads its adapter. The tests compare the result with the title lists below
 * or with rows read straight from app.database.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.util.BackgroundTask;
import app.feed.FeedArticleListFragment;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import testsupport.StubServers;
import testsupport.Wait;

/** Feed sync, parsers and the database, seen through the article list in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    /**
     * Titles in the order modules 1, 2 and 3 list them by default, so NEWS.get(0) is also the
     * first item getModuleItems returns for module 1.
     */
    private static final List<String> NEWS = Arrays.asList("Storm edge Broncos in golden point thriller",
            "Panthers sign halfback on three year deal", "Rabbitohs unveil heritage jersey");
    private static final List<String> LEAGUE = Arrays.asList("League confirms expanded draw for next season",
            "Referees briefed on new six again rules", "Judiciary clears winger of dangerous throw");
    private static final List<String> CLUBS = Arrays.asList("Sharks name captain for season opener",
            "Eels open new training centre", "Knights welcome back fullback from injury");

    private ApplicationContext app;
    private MainActivity activity;
    private String server;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // StubServers.start also points app.settings at the new port, so it runs before the
        // activity is built.
        server = "http://localhost:" + StubServers.start(app).getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> app.getPendingSyncCount() == 0, 60000);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private void forcedSync() {
        app.syncManager.sync(true);
        Wait.until(() -> app.getPendingSyncCount() == 0, 30000);
    }

    private long storedRows() {
        return DatabaseUtils.queryNumEntries(app.database.getReadableDatabase(), "FeedItem");
    }

    /**
     * With a displayType the bundle carries DisplayType, ModuleId and one extra pair such as
     * PreviewLink or SearchTerm. With null it stays empty, key and value are ignored, and the
     * fragment shows its default list, which secondSyncAddsNoDuplicates expects to hold all 11
     * stored items.
     */
    private FeedArticleListFragment open(String displayType, long moduleId, String key, String value) {
        Bundle args = new Bundle();
        if (displayType != null) {
            args.putString("DisplayType", displayType);
            args.putLong("ModuleId", moduleId);
            args.putString(key, value);
        }
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commitNow();
        Wait.until(() -> fragment.loadTask == null, 30000);
        return fragment;
    }

    private static List<String> shown(FeedArticleListFragment fragment) {
        List<String> titles = new ArrayList<>();
        if (fragment.feedAdapter != null && fragment.feedAdapter.getItems() != null) {
            for (FeedItem item : fragment.feedAdapter.getItems()) {
                if (item != null) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static Feed feed(String link) {
        Feed feed = new Feed();
        feed.setLink(link);
        return feed;
    }

    @Test
    public void syncStoresRssAtomAndRdfItemsAndTheListShowsThem() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Wait.until(() -> fm.findFragmentByTag("ContentFrameFragment") != null
                && shown((FeedArticleListFragment) fm.findFragmentByTag("ContentFrameFragment")).size() == 3, 30000);
        assertEquals(NEWS, shown((FeedArticleListFragment) fm.findFragmentByTag("ContentFrameFragment")));
        // getModuleItems takes a module id, a limit and an offset, as the paging checks in
        // itemListsFollowSortOrderHideReadAndPaging show, so this is module 1's first item.
        FeedItem storm = app.database.getModuleItems(1L, 1, 0).get(0);
        assertEquals(server + "/feeds/news/storm-broncos", storm.getLink());
        assertEquals(server + "/feeds/img/storm.png", storm.getThumbnail());
        assertEquals("Rugby League News", storm.getFeed().getTitle());
        assertEquals(LEAGUE, shown(open("Module", 2, null, null)));
        assertEquals(CLUBS, shown(open("Module", 3, null, null)));
        List<FeedItem> podcast = app.database.getModuleItems(4L, 50, 0);
        assertEquals(server + "/feeds/media/episode2.mp3", podcast.get(0).getEnclosureLink());
        assertEquals("audio/mpeg", podcast.get(0).getEnclosureType());
        assertEquals(server + "/feeds/img/clubs.png", app.database.getFeeds().get(2).getImageLink());
    }

    @Test
    public void secondSyncAddsNoDuplicates() {
        // setUp already synced once, so this second sync must add nothing: 11 is 3 items each for
        // modules 1 to 3 plus the 2 podcast items whose unread count
        // markingFeedGroupReadMarksItsFeedsOnly reads.
        forcedSync();
        assertEquals(11, storedRows());
        assertEquals(11, shown(open(null, 0, null, null)).size());
    }

    @Test
    public void previewListsItemsWithoutStoringThem() {
        long rows = storedRows();
        // A preview fetches and parses the link itself; the row count before and after shows it
        // stored nothing.
        FeedArticleListFragment preview = open("Preview", 0, "PreviewLink", "/feeds/league.atom");
        assertEquals(LEAGUE, shown(preview));
        assertEquals(rows, storedRows());

        // Opening a preview item (its id is only its position) leaves the stored item of that id alone.
        int unread = app.database.getUnreadCount(1);
        preview.openFeedItems(preview.feedAdapter.getItems().indexOf(preview.feedAdapter.getItems().stream()
                .filter(item -> item != null && item.getFeedItemId() == 1).findFirst().get()));
        // An empty task queued after whatever opening the item queued. The test relies on
        // BackgroundTask running tasks in order, so once this one is FINISHED that work has run
        // and the unread count can be read.
        BackgroundTask<Void, Void, Void> queuedAfter = new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        Wait.until(() -> queuedAfter.getStatus() == BackgroundTask.TaskStatus.FINISHED, 20000);
        assertEquals(unread, app.database.getUnreadCount(1));
    }

    @Test
    public void addressWithoutFeedFailsAndListsNothing() {
        String page = "/feeds/notafeed.html";
        // An HTML page gives Failed from every parser, not an empty Success; so does the RSS path
        // /feeds/missing.rss.
        assertEquals(FeedParseResult.Status.Failed, new RssParser(app).parse(feed(page)).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new AtomParser(app).parse(feed(page)).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RdfParser(app).parse(feed(page)).getStatus());
        assertEquals(FeedParseResult.Status.Failed, new RssParser(app).parse(feed("/feeds/missing.rss")).getStatus());
        FeedArticleListFragment preview = open("Preview", 0, "PreviewLink", "/feeds/notafeed.html");
        assertTrue(shown(preview).isEmpty());
        assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void searchFindsItemsByTitleWords() {
        // Both words occur in the first NEWS title, in the other order, and in no other title, so
        // search matches words rather than the phrase.
        assertEquals(NEWS.subList(0, 1), shown(open("Search", 1, "SearchTerm", "thriller golden")));
        assertEquals(Arrays.asList(LEAGUE.get(0), CLUBS.get(0)), shown(open("Search", 1, "SearchTerm", "season")));
    }

    @Test
    public void feedGroupListsTheItemsOfItsFeeds() {
        // Module 5 groups the news, league and clubs feeds; its list runs feed by feed in that
        // order without the podcast items.
        List<String> all = new ArrayList<>(NEWS);
        all.addAll(LEAGUE);
        all.addAll(CLUBS);
        assertEquals(all, shown(open("FeedGroup", 5, null, null)));
    }

    @Test
    public void feedQueryListsWhatItsQuerySelects() {
        List<FeedItem> clubs = app.database.getModuleItems(3L, 50, 0);
        app.database.setIsStar(clubs.get(2).getFeedItemId(), true);
        app.database.setIsStar(app.database.getModuleItems(1L, 50, 0).get(0).getFeedItemId(), true);
        assertEquals(Arrays.asList(NEWS.get(0), CLUBS.get(2)), shown(open("FeedQuery", 6, null, null)));
    }

    @Test
    public void unchangedFeedEndsNoChangeByETagOrLastModified() {
        // The first parse fills the Feed with its 3 items and, as the next checks show, keeps the
        // server's ETag and Last-Modified on it for the next request.
        Feed feed = feed("/feeds/news.rss");
        assertEquals(FeedParseResult.Status.Success, new RssParser(app).parse(feed).getStatus());
        assertEquals(3, feed.getFeedItems().size());
        assertEquals(FeedParseResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());
        // Without the ETag, Last-Modified alone still gives NoChange; an older date makes the
        // server send the feed again.
        feed.setETag(null);
        assertEquals(FeedParseResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());
        feed.setLastModified("Mon, 01 Jan 2001 00:00:00 GMT");
        assertEquals(FeedParseResult.Status.Success, new RssParser(app).parse(feed).getStatus());
    }

    @Test
    public void itemListsFollowSortOrderHideReadAndPaging() {
        // Sort 1 gives NEWS 2, 1, 0 and sort 2 gives 1, 2, 0, which is read here in pages of two:
        // offset 0 yields items 1 and 2, and offset 2 yields the remaining item 0.
        app.settings.setSortArticleBy(1);
        assertEquals(Arrays.asList(NEWS.get(2), NEWS.get(1), NEWS.get(0)), titles(app.database.getModuleItems(1L, 50, 0)));
        app.settings.setSortArticleBy(2);
        assertEquals(Arrays.asList(NEWS.get(1), NEWS.get(2)), titles(app.database.getModuleItems(1L, 2, 0)));
        assertEquals(NEWS.subList(0, 1), titles(app.database.getModuleItems(1L, 2, 2)));
        // Sort 0 restores NEWS order, so the item marked read is NEWS 0; with hide-read on, the
        // list and module 1's unread count keep the other two.
        app.settings.setSortArticleBy(0);
        app.database.setIsRead(app.database.getModuleItems(1L, 1, 0).get(0), true);
        app.settings.setHideRead(true);
        assertEquals(NEWS.subList(1, 3), titles(app.database.getModuleItems(1L, 50, 0)));
        assertEquals(2, app.database.getUnreadCount(1));
    }

    @Test
    public void deletedItemStaysDeletedThroughSyncUntilRestored() {
        FeedItem storm = app.database.getModuleItems(1L, 50, 0).get(0);
        app.database.deleteItem(storm, true);
        forcedSync();
        assertEquals(NEWS.subList(1, 3), titles(app.database.getModuleItems(1L, 50, 0)));
        // The test takes index 0 as storm's reloaded row, so the null entry is expected to yield
        // nothing; that row keeps its deleted flag through the sync.
        assertTrue(app.database.getLatestItems(Arrays.asList(null, storm)).get(0).getIsDeleted());
        app.database.deleteItem(storm, false);
        assertEquals(NEWS, titles(app.database.getModuleItems(1L, 50, 0)));
    }

    @Test
    public void markingFeedGroupReadMarksItsFeedsOnly() {
        // Group 5 covers the news, league and clubs feeds only, so module 4's podcast items stay
        // unread: 2 of them, the first included.
        app.database.markModuleRead(5L);
        assertEquals(0, app.database.getUnreadCount(5));
        assertEquals(2, app.database.getUnreadCount(4));
        assertFalse(app.database.getModuleItems(4L, 50, 0).get(0).getIsRead());
    }
}
