/*
 * Drives MainActivity's forum module under Robolectric: each test opens module 7, walks the browse
 * fragments down to the Match Talk topic list, then checks paging, refresh, row taps, context-menu
 * actions, the new-topic flow and search. StubServers is started before and stopped after every
 * test, so one test can stop it in the middle to make a page load fail. openMatchTalk sets the
 * shared activity and host fields, and browse, topics, longPress and pick read them, so a test
 * must open the forum before using those helpers. Loads run as background tasks, so the helpers
 * poll with Wait.until and then idle the main looper to let the posted results reach the list.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFragmentActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.Constants.DisplayMode;
import app.core.data.forum.Topic;
import app.core.util.BackgroundTask.TaskStatus;
import testsupport.StubServers;
import testsupport.Wait;

/** The forum tree and the topic list, run in MainActivity against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTopicTest {
    /**
     * Application from Robolectric; its forumManager is also called directly to sign in, post and
     * read subscriptions against the same server the screens use.
     */
    private ApplicationContext app;
    /**
     * Set by each test when it builds MainActivity, not in setUp, so a test can sign in before the
     * screen exists.
     */
    private MainActivity activity;
    /**
     * Content fragment whose child fragment manager holds the browse and topic fragments; null
     * until a test opens the forum module.
     */
    private ForumBrowseHostFragment host;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A fresh server per test; aFailedPageKeepsTheRowsAndScrollingLoadsItLater stops it and
        // starts it again in the middle.
        StubServers.start(app);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /**
     * Runs the main-looper work due within 500 ms of virtual time, such as fragment transactions
     * and adapter updates posted from finished tasks; it does not wait for background threads.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Signs alice in on the test thread, as a finished sign-in leaves the client. */
    private void signIn() {
        // Module 7 is the forum module the screens open; the returned account data is not used.
        app.forumManager.getAccountData(7);
        // The call returns on the test thread, so every later step sees a signed-in client.
        assertTrue(app.forumManager.signIn("alice", "pass-alice").success);
    }

    private ForumBrowseFragment browse() {
        // The fragment is read again after the wait; this relies on tap's settle having committed
        // the replace, since otherwise the previous, already filled fragment would satisfy the
        // check.
        Wait.until(() -> {
            ForumBrowseFragment f = (ForumBrowseFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
            return f != null && f.adapter != null && !f.adapter.isEmpty();
        }, 20000);
        return (ForumBrowseFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    private static List<String> names(ForumBrowseFragment f) {
        // Names come in adapter order, so an index here is also the adapter position tap clicks.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            names.add(f.adapter.getItem(i).name);
        }
        return names;
    }

    private static void tap(ForumBrowseFragment f, String name) {
        // A fresh row view is built for the position because performItemClick needs a view and the
        // row may be off screen; the position doubles as the id, and settle then commits the
        // fragment change the click starts.
        int position = names(f).indexOf(name);
        f.listView.performItemClick(f.adapter.getView(position, null, f.listView), position, position);
        settle();
    }

    private static ForumTopicFragment loaded(ForumTopicFragment f) {
        // A finished task alone is not enough: the adapter must exist too, and the following
        // settle lets the results posted to the main thread reach the list.
        Wait.until(() -> f.loadTask != null && f.loadTask.getStatus() == TaskStatus.FINISHED && f.adapter != null, 20000);
        settle();
        return f;
    }

    private ForumTopicFragment topics() {
        // Settling first commits the transaction the last tap started, so the topic fragment is in
        // forum_topic_root_frame before it is looked up.
        settle();
        return loaded((ForumTopicFragment) host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame));
    }

    /** Opens the forum module in MainActivity and browses General > Match Talk. */
    private ForumTopicFragment openMatchTalk() {
        // setup() takes the activity through create, start, resume and visible, so the content
        // fragment can be shown.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", 7L, null, false, false);
        settle();
        // The module's content sits under MainActivity.CONTENT_TAG in the activity's own fragment
        // manager.
        host = (ForumBrowseHostFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
        tap(browse(), "General");
        tap(browse(), "Match Talk");
        return topics();
    }

    private static void scrollToEnd(ForumTopicFragment f) {
        // Selecting the last list position brings the footer into view; the settle lets the list
        // start the next page load, so the following loaded() waits on that new task and not on
        // the one already finished.
        f.listView.setSelection(f.listView.getCount() - 1);
        settle();
    }

    /** Long-presses the row at a list position and returns its context menu, as the list builds it. */
    private ContextMenuBuilder longPress(ForumTopicFragment f, int position) {
        // getChildAt counts only the visible children, hence the offset by the first visible
        // position; in these tests list position 1 is adapter item 0, as one row sits ahead of the
        // adapter's rows.
        View row = f.listView.getChildAt(position - f.listView.getFirstVisiblePosition());
        // Lets the list record which row was pressed before the menu is built for it.
        f.listView.showContextMenuForChild(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu walks from the row up through the list, so the menu code registered
        // for the list fills this builder for the pressed row.
        row.createContextMenu(menu);
        return menu;
    }

    private void pick(ContextMenuBuilder menu, int itemId) {
        // Sent as a context-menu selection, so the activity hands the item on to the fragment's
        // context-item handling, as a real tap on the menu would.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
    }

    private List<String> subscribedIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads subscriptions from the server, independently of what the screen shows, so the
        // tests can confirm a toggle actually reached the server.
        for (Topic t : app.forumManager.getSubscribedTopics(7, 0, 50)) {
            ids.add(t.topicId);
        }
        return ids;
    }

    @Test
    public void browsesTheForumTreeDownToAForumsTopics() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule("Forum", 7L, null, false, false);
        settle();
        host = (ForumBrowseHostFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
        ForumBrowseFragment root = browse();
        // Root forums come back in server order.
        assertEquals(Arrays.asList("General", "Clubs", "Site Feedback"), names(root));
        tap(root, "General");
        ForumBrowseFragment general = browse();
        // A different instance proves each level is a new fragment replacing the one before it.
        assertNotSame(root, general);
        assertEquals(Arrays.asList("Match Talk", "Transfers"), names(general));
        tap(general, "Transfers");
        assertEquals(Arrays.asList("Rumours"), names(browse()));
        // Undoes the Transfers step at once, so browse() returns the General list again.
        host.getChildFragmentManager().popBackStackImmediate();
        tap(browse(), "Match Talk");

        ForumTopicFragment topics = topics();
        assertEquals("f1", topics.forumId);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        // Page 0: two announcements and two pinned topics above the first 20 others.
        assertEquals(24, topics.adapter.getCount());
        // Announcements come first and pinned topics follow: with two of each, item 0 is an
        // announcement and item 3 the last pinned topic.
        assertTrue(topics.adapter.getItem(0).isAnnouncement);
        assertTrue(topics.adapter.getItem(3).isSticky);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
    }

    @Test
    public void loadsMoreTopicsOnScrollingToTheEnd() {
        ForumTopicFragment topics = openMatchTalk();
        // After page 0 with 24 rows the server reports more topics.
        assertTrue(topics.hasMore);
        scrollToEnd(topics);
        loaded(topics);
        assertTrue(topics.adapter.getCount() > 24);
        // At most three more pages are loaded, stopping early once hasMore turns false.
        for (int i = 0; i < 3 && topics.hasMore; i++) {
            scrollToEnd(topics);
            loaded(topics);
        }
        // Every page has been loaded once the list holds 46 rows; with nothing left to load the
        // footer is removed.
        assertEquals(46, topics.adapter.getCount());
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void aFailedPageKeepsTheRowsAndScrollingLoadsItLater() {
        ForumTopicFragment topics = openMatchTalk();
        // With the server down the next page request fails, but its task still finishes, so
        // loaded() returns.
        StubServers.stop();
        scrollToEnd(topics);
        loaded(topics);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        // The failed load neither clears nor hides the 24 rows already shown.
        assertEquals(24, topics.adapter.getCount());

        StubServers.start(app);
        // hasMore stays set after the failure, so scrolling to the end again tries the same page
        // once the server is back.
        scrollToEnd(topics);
        loaded(topics);
        assertTrue(topics.adapter.getCount() > 24);
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        ForumTopicFragment topics = openMatchTalk();
        // Loading a second page first shows that the refresh goes back to page 0 and does not
        // append.
        scrollToEnd(topics);
        loaded(topics);
        signIn();
        // The topic is posted on the server directly, so only a reload can bring it onto the
        // screen.
        assertTrue(app.forumManager.newTopic(7, "f1", "Fresh from the server", "Posted elsewhere").success);

        // setRefreshing only shows the spinner and does not notify the listener, so onRefresh is
        // called by hand as a swipe would.
        topics.swipeRefresh.setRefreshing(true);
        topics.onRefresh();
        loaded(topics);
        assertEquals(0, topics.page);
        assertEquals(24, topics.adapter.getCount());
        // The new topic lands at index 4, the first row after the two announcements and two pinned
        // topics.
        assertEquals("Fresh from the server", topics.adapter.getItem(4).title);
        // The spinner is cleared through the main looper, so a further second is idled before
        // checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(topics.swipeRefresh.isRefreshing());
    }

    @Test
    public void tappingATopicOpensItAndTheFooterIsIgnored() {
        ForumTopicFragment topics = openMatchTalk();
        ListView list = topics.listView;
        // The footer holds no topic: a tap on it does nothing.
        list.performItemClick(topics.footerView, list.getCount() - 1, -1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // List position 1 is adapter item 0, an announcement.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The pressed topic is also stored in the shared app state before the view intent is
        // started.
        assertEquals(topics.adapter.getItem(0), app.appState.selectedItem);
        assertTrue(view.getDataString(), view.getDataString().contains("/forum/announcement/" + topics.adapter.getItem(0).topicId + "-"));
    }

    @Test
    public void longPressSubscribesAndUnsubscribesThePressedTopic() throws Exception {
        // Signing in before the screen is built makes the subscribe toggle visible in the menu.
        signIn();
        ForumTopicFragment topics = openMatchTalk();
        String first = topics.adapter.getItem(0).topicId;
        assertFalse(subscribedIds().contains(first));

        ContextMenuBuilder menu = longPress(topics, 1);
        assertEquals(topics.adapter.getItem(0).title, menu.getHeaderTitle().toString());
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        pick(menu, R.id.menu_toggle_subscribe);
        // The row's icon shows right after the pick, before the server has confirmed anything.
        assertEquals(View.VISIBLE, topics.listView.getChildAt(1 - topics.listView.getFirstVisiblePosition())
                .findViewById(R.id.subscribe_icon).getVisibility());
        Wait.until(() -> {
            try {
                return subscribedIds().contains(first);
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        assertTrue(topics.adapter.getItem(0).isSubscribed);

        // A second press on the same row toggles the subscription off again.
        pick(longPress(topics, 1), R.id.menu_toggle_subscribe);
        Wait.until(() -> {
            try {
                return !subscribedIds().contains(first);
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        assertFalse(topics.adapter.getItem(0).isSubscribed);
    }

    @Test
    public void longPressSharesThePressedTopic() {
        ForumTopicFragment topics = openMatchTalk();
        // List position 2 is adapter item 1.
        ContextMenuBuilder menu = longPress(topics, 2);
        // Signed out, so the toggle is hidden while share remains.
        assertFalse("signed out: no subscribe toggle", menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        pick(menu, R.id.menu_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String title = topics.adapter.getItem(1).title;
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the topic title, a blank line, then the topic's http address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n\nhttp://"));
    }

    @Test
    public void newTopicAsksSignedOutUsersToSignInAndReloadsAfterPosting() {
        ForumTopicFragment topics = openMatchTalk();
        // Signed out, the button starts the sign-in screen through the application context, hence
        // shadowOf(app) rather than the activity.
        topics.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        topics.fab.performClick();
        // Signed in, the form is started for a result, carrying the forum id under ARG_FORUM_ID.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("f1", started.intent.getStringExtra("ARG_FORUM_ID"));
        // The form is built from the very intent the button sent, so it posts to forum f1.
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        form.fields.get(0).setText("Who wins round 9?");
        form.fields.get(1).setText("Place your tips here.");
        form.findViewById(R.id.form_submit).performClick();
        // Submitting posts in the background; the form finishes only once the post is done.
        Wait.until(form::isFinishing, 20000);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        // Hands the form's result back to MainActivity as if the form had returned, which makes
        // the topic list reload page 0.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        loaded(topics);
        assertEquals(24, topics.adapter.getCount());
        // As after a refresh, the new topic is the first row after the four announcement and
        // pinned rows.
        assertEquals("Who wins round 9?", topics.adapter.getItem(4).title);
    }

    @Test
    public void searchFromTheMenuListsMatchingTopics() {
        ForumTopicFragment topics = openMatchTalk();
        assertTrue(topics.searchMenuItem.isVisible());
        // Submitting the query starts the search screen through the application context.
        topics.searchView.setQuery("sharks", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("sharks", search.getStringExtra("ARG_SEARCH_QUERY"));

        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The search screen hosts its own ForumTopicFragment under
        // ForumFragmentActivity.FRAGMENT_TAG.
        ForumTopicFragment results = loaded((ForumTopicFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(ForumFragmentActivity.FRAGMENT_TAG));
        assertEquals(DisplayMode.Search, results.displayMode);
        assertTrue(results.adapter.getCount() > 0);
        // Every result title holds the query, compared in lower case.
        for (int i = 0; i < results.adapter.getCount(); i++) {
            assertTrue(results.adapter.getItem(i).title.toLowerCase().contains("sharks"));
        }
    }
}
