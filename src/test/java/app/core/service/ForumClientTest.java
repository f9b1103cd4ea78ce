package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.Topic;
import app.core.model.forum.ForumStats;
import testsupport.StubServers;

/** ForumService against the forum stand-in (module 7 of metadata.json, seed stubs/forum/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class ForumClientTest {
    private static final long FORUM = 7;

    private ForumService forum;
    private ForumAccountData account;

    @Before
    public void setUp() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        StubServers.start(app);
        forum = app.forumManager;
        account = forum.getAccountData(FORUM);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private void signIn() {
        assertTrue(forum.signIn("alice", "pass-alice").success);
    }

    @Test
    public void signInNeedsRightCredentials() throws Exception {
        ForumService.ActionResult wrong = forum.signIn("alice", "wrong");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password.", wrong.message);
        assertFalse(forum.signIn(null, null).success);
        assertFalse(forum.hasSession());
        assertFalse(account.isSignedIn());

        signIn();
        assertTrue(forum.hasSession());
        forum.loadUser(FORUM);
        assertEquals("alice", account.user.userName);
        assertEquals("1", account.user.userId);
        forum.loadConfig(FORUM);
        assertTrue(account.isConversationsEnabled() && account.supportsReadState());
    }

    @Test
    public void signOutEndsSession() throws Exception {
        signIn();
        assertTrue(forum.signOut(FORUM));
        assertNull(account.user);
        assertEquals("Please sign in first.", forum.getConversations(FORUM, 0, 20).message);
        forum.clearSession();
        assertFalse(forum.hasSession());
        forum.loadUser(FORUM);
        assertNull(account.user);
    }

    @Test
    public void forumTopicsPageBy20WithPinnedAndAnnouncementsApart() throws Exception {
        forum.loadForumData(FORUM);
        assertEquals(3, account.forumData.size());
        assertEquals("f2", forum.getForum(FORUM, "f3").parentId);

        List<Topic> pinned = forum.getTopics(FORUM, "f1", 0, 20, "TOP");
        List<Topic> announcements = forum.getTopics(FORUM, "f1", 0, 20, "ANN");
        assertEquals(2, pinned.size());
        assertTrue(pinned.get(0).isSticky);
        assertEquals(2, announcements.size());
        assertTrue(announcements.get(0).isAnnouncement);

        Set<String> seen = new HashSet<>();
        int[] sizes = {20, 20, 2};
        for (int page = 0; page < sizes.length; page++) {
            List<Topic> topics = forum.getTopics(FORUM, "f1", page, 20, "");
            assertEquals(sizes[page], topics.size());
            for (int i = 0; i < topics.size(); i++) {
                Topic topic = topics.get(i);
                assertFalse(topic.isSticky || topic.isAnnouncement);
                assertTrue(seen.add(topic.topicId));
                if (i > 0) {
                    assertFalse(topic.lastPostDate.after(topics.get(i - 1).lastPostDate));
                }
            }
        }
        try {
            forum.getTopics(FORUM, "nope", 0, 20, "");
            fail();
        } catch (XmlRpcException e) {
            assertEquals("No such forum.", e.getMessage());
        }
    }

    @Test
    public void subscribeAndUnsubscribeShowInSubscribedList() throws Exception {
        assertFalse(forum.subscribeTopic(FORUM, "t30").success);
        signIn();
        assertEquals(2, forum.getSubscribedTopics(FORUM, 0, 20).size());
        assertTrue(forum.subscribeTopic(FORUM, "t30").success);
        List<Topic> subscribed = forum.getSubscribedTopics(FORUM, 0, 20);
        assertTrue(ids(subscribed).contains("t30"));
        assertTrue(subscribed.get(0).isSubscribed);
        assertTrue(forum.unsubscribeTopic(FORUM, "t30").success);
        assertFalse(ids(forum.getSubscribedTopics(FORUM, 0, 20)).contains("t30"));

        forum.syncSubscribedForums(FORUM);
        assertEquals("f3", forum.getSubscribedForums(FORUM).get(0).id);
        forum.resetSubscribed(FORUM);
        assertNull(forum.getSubscribedForums(FORUM));
    }

    @Test
    public void searchFindsTopicsByTitleWords() throws Exception {
        List<Topic> found = forum.searchTopics(FORUM, 0, 20, "Sharks eagles");
        assertFalse(found.isEmpty());
        for (Topic topic : found) {
            assertTrue(topic.title.contains("Harbour Sharks") && topic.title.contains("Coast Eagles"));
        }
        assertTrue(forum.searchTopics(FORUM, 0, 20, "shark").isEmpty());
        assertEquals(1, forum.searchTopics(FORUM, 0, 20, "dark THEME").size());
    }

    @Test
    public void statisticsCountServerData() throws Exception {
        forum.loadAccount(FORUM);
        ForumStats stats = account.statsData;
        assertEquals(51, (int) stats.totalThreads);
        assertEquals(59, (int) stats.totalPosts);
        assertEquals(6, (int) stats.totalMembers);
        assertEquals(1, (int) stats.guestOnline);

        signIn();
        assertTrue(forum.newTopic(FORUM, "f5", "Bigger fonts", "Please.").success);
        assertFalse(forum.newTopic(FORUM, "c1", "In a category", "No.").success);
        ForumService.LoadResult<ForumStats> after = forum.getStats(FORUM);
        assertEquals(52, (int) after.data.totalThreads);
        assertEquals(60, (int) after.data.totalPosts);
        assertEquals(0, (int) after.data.guestOnline);
        assertEquals(1, (int) after.data.totalOnline);
    }

    @Test
    public void conversationsPageBy20() {
        signIn();
        ForumService.LoadResult<ConversationPage> first = forum.getConversations(FORUM, 0, 20);
        ForumService.LoadResult<ConversationPage> second = forum.getConversations(FORUM, 1, 20);
        assertEquals(20, first.data.conversations.size());
        assertEquals(7, second.data.conversations.size());
        ForumConversation newest = first.data.conversations.get(0);
        assertFalse(newest.date.before(second.data.conversations.get(0).date));
        Map<?, ?> author = (Map<?, ?>) newest.authorDetails.get(newest.authorName);
        assertEquals(newest.authorName, new String((byte[]) author.get("username")));

        assertTrue(forum.newConversation(FORUM, "bob", "Kick-off", "See you there").success);
        assertEquals("Kick-off", forum.getConversations(FORUM, 0, 20).data.conversations.get(0).title);
        assertEquals(8, forum.getConversations(FORUM, 1, 20).data.conversations.size());
        assertEquals("Unknown member: nobody",
                forum.newConversation(FORUM, "nobody", "Hi", "Hello").message);
    }

    private static List<String> ids(List<Topic> topics) {
        List<String> ids = new ArrayList<>();
        for (Topic topic : topics) {
            ids.add(topic.topicId);
        }
        return ids;
    }
}
