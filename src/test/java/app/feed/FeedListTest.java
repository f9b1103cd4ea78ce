/*
 * Drives the article list fragment inside a Robolectric-built MainActivity and checks paging,
 * refresh, the long-press sheet, search, sorting, bulk deletes, layouts, toolbar hiding, rotation
 * and low-memory handling. Each test stores articles with insert, then opens a module with open.
 * open waits through loaded until the adapter exists and both loadTask and reloadTask are null,
 * and only then does the test act on rows or menus. Every action is followed by settle, because
 * layout, delayed posts and dialogs run only when the main looper is advanced. Work done in the
 * background is observed by polling stored copies of items with Wait.until.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.provider.SearchSuggestionProvider;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sheet.menu.BottomSheetMenu;
import testsupport.StubServers;
import testsupport.Wait;

/** What the article list does, each run in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    private ApplicationContext app;
    /**
     * Kept so tests can pause, resume or recreate the activity; after recreate the activity field
     * must be read again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it is on screen before
        // any test acts on it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started StubServers.
        StubServers.stop();
    }

    /** Stores count items in the feed; titles count down ("p 000" is the oldest) as dates go back. */
    private List<FeedItem> insert(long feedId, int count, String prefix) {
        // Scans all feeds for the id; feed stays null when no feed has it, and a later match
        // overwrites an earlier one.
        Feed feed = null;
        for (Feed f : app.database.getFeeds()) {
            if (f.getFeedId() == feedId) {
                feed = f;
            }
        }
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(prefix + i);
            // With count 3 and prefix News, i=0 gets guid News0 and title "News 002", while i=2
            // gets guid News2 and title "News 000", so the first returned item has the highest
            // number.
            item.setTitle(String.format("%s %03d", prefix, count - 1 - i));
            // Each step subtracts one minute from a fixed base, so item 0 is the newest; i *
            // 60_000L is computed as long, not int.
            item.setPubDate(new Date(1_700_000_000_000L - i * 60_000L));
            items.add(item);
        }
        // The returned list holds the objects passed to insertItems; positionOf and stored later
        // read their feed item ids.
        app.database.insertItems(feed, items);
        return items;
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item's current row back from the database, so flags changed by background
        // tasks are seen rather than the fields of the test's own object.
        return app.database.getLatestItems(Collections.singletonList(item)).get(0);
    }

    /** Opens the module as the drawer does; a null type opens the list of all articles. */
    private FeedArticleListFragment open(String moduleType, long moduleId) {
        // A null type bypasses openModule and places a bare fragment under the
        // ContentFrameFragment tag; commitNow puts it in place before settle runs.
        if (moduleType == null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, new FeedArticleListFragment(), "ContentFrameFragment").commitNow();
        } else {
            // Both flags are false here; eachLayoutShowsTheArticles passes true in the first one
            // before popping the back stack.
            activity.openModule(moduleType, moduleId, null, false, false);
        }
        // The transaction and first layout must run before the fragment is read and waited on.
        settle();
        FeedArticleListFragment f = content();
        loaded(f);
        return f;
    }

    private FeedArticleListFragment content() {
        // Always reads the current fragment by tag, so after a replace it returns the new
        // instance, not one a test still holds.
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private void loaded(FeedArticleListFragment f) {
        // Waits up to 10 seconds; the settle afterwards lets the loaded data reach the
        // RecyclerView, so rows can then be found.
        Wait.until(() -> f.feedAdapter != null && f.loadTask == null && f.reloadTask == null, 10000);
        settle();
    }

    /** Lets time pass on the main looper, so layout, delayed posts and dialogs run. */
    private void settle() {
        // idleFor advances the shadow clock by 600 ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private List<FeedItem> shown(FeedArticleListFragment f) {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : f.feedAdapter.getItems()) {
            // Null entries are skipped: adapter position 0 is a null spacer under the app bar, so
            // shown(f).get(0) is the first real article.
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private int positionOf(FeedArticleListFragment f, FeedItem item) {
        List<FeedItem> items = f.feedAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Matches on feed item id rather than reference; -1 means the item is not in the
            // adapter, as after a delete.
            if (items.get(i) != null && items.get(i).getFeedItemId().equals(item.getFeedItemId())) {
                return i;
            }
        }
        return -1;
    }

    private View row(FeedArticleListFragment f, FeedItem item) {
        // The row must be laid out: findViewHolderForAdapterPosition returns null for a position
        // with no holder, so this throws for absent or off-screen items.
        return f.recyclerView.findViewHolderForAdapterPosition(positionOf(f, item)).itemView;
    }

    /** Long-presses the item's row and taps the sheet entry titled titleRes; returns the sheet's titles. */
    private List<String> tapSheet(FeedArticleListFragment f, FeedItem item, int titleRes) {
        // The long click opens the sheet as a dialog, which getLatestDialog sees only after settle
        // has run.
        row(f, item).performLongClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup menu = sheet.findViewById(R.id.design_bottom_sheet);
        // Descends through first children from design_bottom_sheet until the BottomSheetMenu is
        // reached; its direct children are then read as one TextView per entry.
        while (!(menu instanceof BottomSheetMenu)) {
            menu = (ViewGroup) menu.getChildAt(0);
        }
        List<String> titles = new ArrayList<>();
        View tapped = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView entry = (TextView) menu.getChildAt(i);
            titles.add(entry.getText().toString());
            // Entries are matched by displayed text against the string resource; if none matches,
            // tapped stays null and performClick throws.
            if (entry.getText().toString().equals(activity.getString(titleRes))) {
                tapped = entry;
            }
        }
        tapped.performClick();
        settle();
        // All titles are returned, so callers can check which entries the sheet left out.
        return titles;
    }

    private void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private void clickSnackbarAction() {
        // The first settle lets the snackbar appear and lay out before its action view is looked
        // up.
        settle();
        activity.findViewById(R.id.snackbar_action).performClick();
        settle();
    }

    /** The options menu as the toolbar shows it. */
    private Menu optionsMenu() {
        // The toolbar's own Menu is read, so the visibility of its items can be checked after a
        // menu action.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private AlertDialog latestAlert() {
        // Callers use this only straight after an action that shows an AlertDialog, otherwise the
        // cast fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsModuleArticlesAndLoadsNextPageAtTheEnd() {
        // 120 items give the first page of 50 plus at least one full page behind it.
        insert(1, 120, "News");
        FeedArticleListFragment f = open("Feed", 1);
        // The first page holds 50 articles, with the newest, numbered 119, first.
        assertEquals(50, shown(f).size());
        assertNull("spacer under the app bar", f.feedAdapter.getItem(0));
        assertEquals(View.VISIBLE, f.recyclerView.getVisibility());
        TextView title = row(f, shown(f).get(0)).findViewById(R.id.feeditem_title);
        assertEquals("News 119", title.getText().toString());

        // The scroll to the end below runs under the three-column grid layout.
        chooseLayout("GRID");
        // Scrolling to the last adapter position triggers the next page, which appends another 50.
        f.recyclerView.scrollToPosition(f.feedAdapter.getItemCount() - 1);
        Wait.until(() -> shown(f).size() == 100, 10000);
        // Index 50 is the first item of page two: page one runs from 119 down to 070, so page two
        // starts at 069.
        assertEquals("next page follows on", "News 069", shown(f).get(50).getTitle());
    }

    @Test
    public void pullToRefreshSyncsTheStubFeedsAndReloads() {
        // The servers must be running before the sync starts.
        StubServers.start(app);
        FeedArticleListFragment f = open(null, 0);
        assertEquals("nothing stored yet", View.VISIBLE, f.emptyView.getVisibility());

        // onRefresh is called directly instead of swiping; the sync_started toast appears at once.
        f.onRefresh();
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // More than one adapter entry means at least one article beside the null spacer; the sync
        // has 20 seconds to finish.
        Wait.until(() -> f.feedAdapter.getItemCount() > 1 && f.loadTask == null, 20000);
        assertEquals(View.GONE, f.emptyView.getVisibility());
    }

    @Test
    public void tappingARowOpensTheArticle() {
        // The middle of three items, so the clicked row is neither the first nor the last.
        FeedItem item = insert(1, 3, "News").get(1);
        FeedArticleListFragment f = open("Feed", 1);
        row(f, item).performClick();
        settle();
        // The started article screen is read from the intents recorded for the application.
        android.content.Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.appyet.activity.ArticleActivity", started.getComponent().getClassName());
    }

    @Test
    public void sheetStarsReadsAndDeletesWithUndo() {
        List<FeedItem> items = insert(1, 3, "News");
        FeedArticleListFragment f = open("Feed", 1);
        // items.get(0) is the newest article, "News 002".
        FeedItem item = items.get(0);

        // Each action long-presses the same row again, so the sheet is reopened every time.
        List<String> titles = tapSheet(f, item, R.string.feed_toggle_star);
        assertFalse("no channel in a Feed module", titles.contains(activity.getString(R.string.feed_goto_channel)));
        assertFalse("no enclosure", titles.contains(activity.getString(R.string.feed_toggle_played)));
        // The star is written in the background, so the stored copy is polled.
        Wait.until(() -> stored(item).getIsStar(), 5000);

        tapSheet(f, item, R.string.feed_toggle_read);
        Wait.until(() -> stored(item).getIsRead(), 5000);

        tapSheet(f, item, R.string.feed_delete);
        // After the delete the stored flag is set and the row is gone from the adapter.
        Wait.until(() -> stored(item).getIsDeleted() && positionOf(f, item) == -1, 5000);
        clickSnackbarAction();
        // Undo clears the flag and the row returns at a position above 0, which is the spacer.
        Wait.until(() -> !stored(item).getIsDeleted() && positionOf(f, item) > 0, 5000);
    }

    @Test
    public void sheetMarksAPodcastPlayed() {
        FeedItem episode = new FeedItem();
        episode.setGuid("ep1");
        episode.setTitle("Episode 1");
        // The enclosure link is what brings feed_toggle_played into the sheet; the Feed-module
        // test checks that it is absent without one.
        episode.setEnclosureLink("http://localhost/feeds/media/episode1.mp3");
        episode.setPubDate(new Date());
        // getFeeds().get(3) is the fourth feed, and the test relies on Media module 4 listing it.
        app.database.insertItems(app.database.getFeeds().get(3), Collections.singletonList(episode));
        FeedArticleListFragment f = open("Media", 4);

        tapSheet(f, episode, R.string.feed_toggle_played);
        Wait.until(() -> stored(episode).getIsRead(), 5000);
        // Marking an episode played also stores an enclosure position of 1 along with the read
        // flag.
        assertEquals(Integer.valueOf(1), stored(episode).getEnclosureCurrentPosition());
    }

    @Test
    public void sheetGoesToTheChannelOfAGroupedArticle() {
        // Articles of feed 2 are listed inside FeedGroup 5, where the sheet offers
        // feed_goto_channel.
        FeedItem item = insert(2, 2, "League").get(0);
        FeedArticleListFragment f = open("FeedGroup", 5);

        tapSheet(f, item, R.string.feed_goto_channel);
        // Going to the channel replaces the content fragment, so the wait is for a different
        // instance.
        Wait.until(() -> content() != f, 5000);
        FeedArticleListFragment channel = content();
        loaded(channel);
        // The new list shows the module of feed 2.
        assertEquals(Long.valueOf(2), channel.moduleId);
    }

    @Test
    public void searchFromTheAllViewOpensResultsAndSavesTheQuery() {
        insert(1, 5, "News");
        insert(2, 5, "League");
        FeedArticleListFragment f = open(null, 0);

        // Submitting from the all-articles view opens a separate results fragment on the back
        // stack rather than filtering in place.
        f.onQueryTextSubmit("League");
        settle();
        FeedArticleListFragment results = content();
        assertNotSame(f, results);
        loaded(results);
        assertEquals(5, shown(results).size());
        // Only the five League items match, with the newest, "League 004", first.
        assertEquals("League 004", shown(results).get(0).getTitle());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The query is saved to the suggestions provider in the background; the first row's query
        // column must hold it.
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions");
        Wait.until(() -> {
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                return c != null && c.moveToFirst() && "League".equals(c.getString(c.getColumnIndexOrThrow("query")));
            }
        }, 5000);
    }

    @Test
    public void sortDialogReordersTheList() {
        insert(1, 10, "News");
        FeedArticleListFragment f = open("Feed", 1);
        // Default order is newest first.
        assertEquals("News 009", shown(f).get(0).getTitle());

        clickMenu(R.id.menu_sortby);
        // Picks the third sort option; it is stored as 2 in settings and, with these dates, puts
        // the oldest item first.
        latestAlert().getListView().performItemClick(null, 2, 2);
        loaded(f);
        assertEquals(2, app.settings.getSortArticleBy());
        assertEquals("News 000", shown(f).get(0).getTitle());
    }

    @Test
    public void deleteAllReadAndDeleteAllKeepStarredAndProtectedWithUndo() {
        List<FeedItem> news = insert(1, 4, "News");
        List<FeedItem> league = insert(2, 2, "League");
        // Read: News 0, News 1 (also starred) and League 0; News 2, News 3 and League 1 stay
        // unread.
        app.database.setIsRead(news.get(0), true);
        app.database.setIsRead(news.get(1), true);
        app.database.setIsStar(news.get(1).getFeedItemId(), true);
        app.database.setIsRead(league.get(0), true);
        FeedArticleListFragment f = open(null, 0);

        clickMenu(R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Of six items only News 0 goes, leaving five: the starred one, the two unread News, and
        // both League items, whose feed keeps them.
        Wait.until(() -> stored(news.get(0)).getIsDeleted() && shown(f).size() == 5, 5000);
        assertFalse("starred", stored(news.get(1)).getIsDeleted());
        assertFalse("unread", stored(news.get(2)).getIsDeleted());
        assertFalse("feed forbids deleting", stored(league.get(0)).getIsDeleted());
        clickSnackbarAction();
        Wait.until(() -> !stored(news.get(0)).getIsDeleted(), 5000);

        // Delete all also removes unread items of feed 1, but still spares the starred one and
        // feed 2.
        clickMenu(R.id.menu_delete_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // News 0 is expected deleted again because the undo restored it.
        Wait.until(() -> stored(news.get(3)).getIsDeleted() && stored(news.get(0)).getIsDeleted(), 5000);
        assertFalse(stored(news.get(1)).getIsDeleted());
        assertFalse(stored(league.get(1)).getIsDeleted());
    }

    private void chooseLayout(String layout) {
        clickMenu(R.id.menu_layout);
        // The layout chooser is found by the tag exoVideoPlayerSpeedFragment and cast to
        // SpeedDialogFragment.
        SpeedDialogFragment dialog = (SpeedDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("exoVideoPlayerSpeedFragment");
        // The clicked row is the value's index in feed_layout_values, so that array's order
        // decides which layout is picked; an unknown value gives -1.
        int index = Arrays.asList(activity.getResources().getStringArray(R.array.feed_layout_values)).indexOf(layout);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, index, index);
        settle();
    }

    @Test
    public void eachLayoutShowsTheArticles() {
        // Feed 3 has no stored items at this point.
        FeedArticleListFragment empty = open("Feed", 3);
        chooseLayout("TILE");
        assertEquals("an empty module still says so", View.VISIBLE, empty.emptyView.getVisibility());
        // A module opened on top and then popped checks that the empty view is still shown when
        // the fragment comes back from the back stack.
        activity.openModule("Feed", 1L, null, true, false);
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("and again on coming back to it", View.VISIBLE, empty.emptyView.getVisibility());

        insert(1, 10, "News");
        FeedArticleListFragment f = open("Feed", 1);
        String[] chosen = {"GRID", "TILE", "LIST", "CARD_MAGAZINE"};
        // Expected spans per layout: GRID 3, TILE 2, LIST and CARD_MAGAZINE 1.
        int[] spans = {3, 2, 1, 1};
        for (int i = 0; i < chosen.length; i++) {
            chooseLayout(chosen[i]);
            // The choice is stored on the module, not only applied to the view.
            assertEquals(chosen[i], f.module.getLayout());
            assertEquals(spans[i], ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
            TextView title = row(f, shown(f).get(0)).findViewById(R.id.feeditem_title);
            // Every layout still shows the newest article first in its first row.
            assertEquals("News 009", title.getText().toString());
        }
    }

    @Test
    public void aGridOpenedAfterAListAndItsSearchShowsOnlyGridCells() {
        // Feed 1 is listed and searched first, then feed 3 is opened; every LinearLayout child in
        // the new list must be vertical.
        insert(1, 10, "News");
        insert(3, 10, "Clubs");
        open("Feed", 1).onQueryTextSubmit("News");
        settle();
        loaded(content());
        // Pops the search results back to the list before the other module is opened.
        activity.getSupportFragmentManager().popBackStackImmediate();
        FeedArticleListFragment grid = open("Feed", 3);
        int cells = 0;
        for (int i = 0; i < grid.recyclerView.getChildCount(); i++) {
            if (grid.recyclerView.getChildAt(i) instanceof LinearLayout) {
                assertEquals(LinearLayout.VERTICAL, ((LinearLayout) grid.recyclerView.getChildAt(i)).getOrientation());
                cells++;
            }
        }
        assertTrue(cells > 0);
    }

    @Test
    public void markAllReadWithAndWithoutConfirmation() {
        insert(1, 5, "News");
        open("Feed", 1);
        clickMenu(R.id.menu_mark_all_read);
        // With the default setting a confirmation dialog comes first.
        AlertDialog confirm = latestAlert();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> app.database.getUnreadCount(1) == 0, 5000);

        insert(1, 3, "More");
        // With confirmation turned off, marking from the all view happens at once.
        app.settings.setConfirmMarkAllRead(false);
        open(null, 0);
        clickMenu(R.id.menu_mark_all_read);
        Wait.until(() -> app.database.getUnreadCount(1) == 0, 5000);
        // No new dialog was shown: the latest dialog is still the earlier confirmation.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void hideAndShowReadArticles() {
        List<FeedItem> items = insert(1, 5, "News");
        app.database.setIsRead(items.get(0), true);
        app.database.setIsRead(items.get(1), true);
        FeedArticleListFragment f = open("Feed", 1);
        // Read items are shown by default.
        assertEquals(5, shown(f).size());

        clickMenu(R.id.menu_hide_read);
        loaded(f);
        assertEquals(3, shown(f).size());
        // Hiding swaps the hide item for the show item in the menu.
        assertTrue(optionsMenu().findItem(R.id.menu_show_read).isVisible());
        assertFalse(optionsMenu().findItem(R.id.menu_hide_read).isVisible());
        // Pausing and resuming while read items are hidden shows the read_hidden_hint toast.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());

        clickMenu(R.id.menu_show_read);
        loaded(f);
        assertEquals(5, shown(f).size());
    }

    @Test
    public void theDownloadViewOffersNoLayoutWhileAModuleListDoes() {
        open("Feed", 1);
        assertTrue(optionsMenu().findItem(R.id.menu_layout).isVisible());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The last drawer entry is expected to be the downloads view.
        int last = drawer.getAdapter().getCount() - 1;
        assertEquals(activity.getString(R.string.drawer_downloads), drawer.getAdapter().getItem(last).toString());
        drawer.performItemClick(null, last, last);
        settle();
        loaded(content());
        // The downloads view hides the layout item that a module list shows.
        assertFalse(optionsMenu().findItem(R.id.menu_layout).isVisible());
    }

    private void drag(FeedArticleListFragment f, int dy) {
        long t = SystemClock.uptimeMillis();
        // A down event before scrollBy and a cancel after it frame the movement as one finished
        // gesture; both share down time t and the point 100, 200.
        f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        f.recyclerView.scrollBy(0, dy);
        f.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 100, 200, 0));
        settle();
    }

    @Test
    public void scrollingUpHidesTheToolbarAndDownShowsIt() {
        insert(1, 50, "News");
        FeedArticleListFragment f = open("Feed", 1);
        assertTrue(activity.isToolbarShown());
        // 600 px towards the end hides the toolbar; 300 px back shows it again.
        drag(f, 600);
        assertFalse(activity.isToolbarShown());
        drag(f, -300);
        assertTrue(activity.isToolbarShown());
    }

    @Test
    public void rotationKeepsTheScrollPosition() {
        insert(1, 50, "News");
        FeedArticleListFragment f = open("Feed", 1);
        // Scrolls deep enough that the first visible position is well past 10, so a reset to the
        // top would fail the final check.
        f.recyclerView.scrollToPosition(30);
        settle();
        int first = ((GridLayoutManager) f.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(first > 10);

        // recreate builds a new activity and fragment, so both are read again before checking.
        controller.recreate();
        activity = controller.get();
        FeedArticleListFragment again = content();
        loaded(again);
        assertEquals(first, ((GridLayoutManager) again.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void reloadsTheDrawerAndClearsCachesOnLowMemory() {
        FeedArticleListFragment f = open("Feed", 1);
        Wait.until(() -> activity.drawerAdapter.getCount() > 1, 5000);
        // Drawer entry 1 is the League module while module 2 is subscribed.
        assertEquals("League", activity.drawerAdapter.getItem(1).title);
        app.database.setModuleSubscribed(2L, false);
        // onReload reloads the drawer, which drops League once module 2 is unsubscribed.
        f.onReload();
        Wait.until(() -> !activity.drawerAdapter.getItem(1).title.equals("League"), 5000);

        // The feed cache was filled by the earlier load; onLowMemory empties it or leaves it null.
        assertFalse(app.feedCache.feedList.isEmpty());
        activity.onLowMemory();
        assertTrue(app.feedCache.feedList == null || app.feedCache.feedList.isEmpty());
    }
}
