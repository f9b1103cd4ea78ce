/*
 * Builds MainActivity against fresh stub servers before every test and checks the drawer, the
 * content fragment each drawer row opens, back handling, unread counts, the ad view and topic
 * links. The helpers find drawer rows by their text and read the content fragment under
 * MainActivity.CONTENT_TAG after idling the main looper. Feed loads run in the background, so
 * filledList polls for up to 60 seconds before a test relies on the list.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.appyet.context.ApplicationContext;
import com.rugby.league.news.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.feed.FeedArticleListFragment;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import testsupport.StubServers;
import testsupport.Wait;

/** What the start screen does, run against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class CoreMainActivityTest {
    private ApplicationContext app;
    private MainActivity activity;
    private ListView drawerList;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        StubServers.start(app);
        // Built after the servers start, so the first module's load can reach them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawerList = activity.findViewById(R.id.drawer_list);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTENT_TAG);
    }

    private FeedArticleListFragment filledList() {
        // The list counts as filled only once it holds more than one item.
        Wait.until(() -> content() instanceof FeedArticleListFragment && ((FeedArticleListFragment) content()).feedAdapter != null
                && ((FeedArticleListFragment) content()).feedAdapter.getItemCount() > 1, 60000);
        return (FeedArticleListFragment) content();
    }

    private int row(String title) {
        // Rows are matched by the toString of the adapter item; a missing title fails the test
        // with an AssertionError.
        for (int i = 0; i < drawerList.getCount(); i++) {
            if (drawerList.getItemAtPosition(i).toString().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private View rowView(String title) {
        // A fresh view is built from the adapter, so a row's current text can be read even while
        // it is off screen.
        return drawerList.getAdapter().getView(row(title), null, drawerList);
    }

    private Fragment choose(String title) {
        int position = row(title);
        // The position also serves as the id; idling afterwards commits the fragment swap before
        // content() reads it.
        drawerList.performItemClick(rowView(title), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }

    @Test
    public void startsWithTheFirstModulesArticles() {
        FeedArticleListFragment list = filledList();
        // The first module has ModuleId 1 and is shown as a Module list titled News.
        assertEquals(1L, list.getArguments().getLong("ModuleId"));
        assertEquals("Module", list.getArguments().getString("DisplayType"));
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
    }

    @Test
    public void drawerOpensEachModulesScreen() {
        filledList();
        String[][] feeds = {{"League", "Module"}, {"Podcasts", "Media"}};
        for (String[] feed : feeds) {
            Fragment f = choose(feed[0]);
            assertTrue(feed[0], f instanceof FeedArticleListFragment);
            assertEquals(feed[1], f.getArguments().getString("DisplayType"));
            // Drawer rows map to module ids one above their position: a row at position 1 opens
            // ModuleId 2.
            assertEquals(row(feed[0]) + 1, f.getArguments().getLong("ModuleId"));
        }
        Fragment forum = choose("Forum");
        assertTrue(forum instanceof ForumBrowseHostFragment);
        assertEquals(7L, forum.getArguments().getLong("ModuleId"));
        Fragment account = choose("Forum account");
        assertTrue(account instanceof ForumAccountFragment);
        assertEquals(7L, account.getArguments().getLong("ARG_MODULE_ID"));

        // A successful sign-in result while the account screen is shown replaces it with a new
        // account fragment.
        activity.onActivityResult(MainActivity.REQUEST_SIGN_IN, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof ForumAccountFragment);
        assertNotSame("the account screen is loaded again after sign-in", account, content());
    }

    @Test
    public void backStepsInsideTheForumBrowserFirst() {
        filledList();
        ForumBrowseHostFragment host = (ForumBrowseHostFragment) choose("Forum");
        shadowOf(Looper.getMainLooper()).idle();
        // A blank fragment pushed onto the forum host's own back stack gives the first back press
        // something to pop.
        host.getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, new Fragment())
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press pops the forum's own stack and leaves the activity open; only the
        // second one finishes it.
        assertEquals(0, host.getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void articleOpensFromTheListAndCountsAsRead() {
        FeedArticleListFragment list = filledList();
        // Waits until the News row shows a count, so the database number read next matches what
        // the drawer shows.
        Wait.until(() -> ((TextView) rowView("News").findViewById(R.id.drawer_item_count)).getText().length() > 0, 20000);
        int unread = app.database.getUnreadCount(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView recycler = list.recyclerView;
        View item = null;
        // Takes the first visible row that has an adapter item, as some visible rows have none.
        for (int i = 0; item == null && i < recycler.getChildCount(); i++) {
            if (list.feedAdapter.getItem(recycler.getChildAdapterPosition(recycler.getChildAt(i))) != null) {
                item = recycler.getChildAt(i);
            }
        }
        String title = list.feedAdapter.getItem(recycler.getChildAdapterPosition(item)).getTitle();
        item.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
        // Building the article screen is what marks the article read, so the News count must drop
        // by exactly one.
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, started).setup().get();
        assertEquals(title, ((TextView) article.findViewById(R.id.article_title)).getText().toString());
        Wait.until(() -> ((TextView) rowView("News").findViewById(R.id.drawer_item_count)).getText().toString()
                .equals(String.valueOf(unread - 1)), 20000);
    }

    @Test
    public void drawerShowsUnreadCounts() {
        filledList();
        // League is module 2, so its row must show that module's database unread count.
        Wait.until(() -> ((TextView) rowView("League").findViewById(R.id.drawer_item_count)).getText().length() > 0, 20000);
        int count = app.database.getUnreadCount(2);
        assertTrue(count > 0);
        assertEquals(String.valueOf(count), ((TextView) rowView("League").findViewById(R.id.drawer_item_count)).getText().toString());
    }

    @Test
    public void adPlaceholderShowsUnlessPro() {
        filledList();
        View ad = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Setting isPro alone changes nothing on screen; updateAdView applies it and hides the ad.
        app.isPro = true;
        activity.updateAdView();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void topicOpensItsWebAddress() {
        // The web address is built from the server address via resolveUrl, with "12" as the topic
        // path segment.
        activity.onTopicSelected(7L, "3", "12");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith(app.settings.resolveUrl("/forum/topic/12")));
    }
}
