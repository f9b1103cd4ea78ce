/*
 * Fetches and changes forum data over XML-RPC, with each public method naming one server method.
 * call sends that method to the account's serverUrl along with the shared session cookie, and
 * small converters turn the returned structs and arrays into the data classes. getAccountData
 * creates and caches one ForumAccountData per module and fills its address from the module
 * metadata. It also records the module as current, and every call passes through it. List methods
 * throw XmlRpcException, while the load and act wrappers log it and return its message instead.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumMember;
import app.core.data.forum.ForumMessage;
import app.core.data.forum.Topic;
import app.core.model.forum.ForumStats;
import app.core.util.ErrorLogger;

/**
 * Forum client. Talks XML-RPC to the server of each forum module and keeps one ForumAccountData
 * per module. There is one session (a cookie) for the module used last; call from a background
 * thread, except getAccountData, getForum, getSubscribedForums, resetSubscribed and getTopicUrl.
 * Calls returning lists throw on failure; LoadResult and ActionResult carry the server's message.
 */
public class ForumService {

    /**
     * data and success are set only when the fetch returned; message is set only when it threw.
     */
    public static class LoadResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * Outcome of a server action whose reply value is ignored; message holds the exception text
     * when the action failed.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Lets load wrap a fetch that throws the checked XmlRpcException, which a Supplier cannot do.
     */
    private interface Call<T> {
        T run() throws XmlRpcException;
    }

    private final ApplicationContext appContext;
    /**
     * Guarded by the lock of getAccountData. Entries are never removed, so each module keeps a
     * single instance for the life of the service.
     */
    private final Map<Long, ForumAccountData> accounts = new HashMap<>();
    /**
     * Holds the name=value part of the most recent Set-Cookie and is sent to whichever module is
     * called. It is volatile because requests run on background threads while clearSession may run
     * on another.
     */
    private volatile String sessionCookie;
    /**
     * Set by a successful signIn and cleared by signOut and clearSession; loadUser asks the server
     * for the user only while it is true.
     */
    private volatile boolean signedIn;
    /**
     * Rewritten by every getAccountData, and so by every call; signIn sends its login to this
     * module.
     */
    private volatile long currentModuleId;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The account of a forum module; also makes it the module that signIn talks to. */
    public synchronized ForumAccountData getAccountData(long moduleId) {
        ForumAccountData account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccountData(moduleId);
            // An unknown module id leaves forumUrl null, and so serverUrl as whatever resolveUrl
            // makes of null.
            for (MetadataModule module : appContext.metadata.MetadataModules) {
                if (module.Id == moduleId) {
                    account.forumUrl = module.ForumUrl;
                }
            }
            accounts.put(moduleId, account);
        }
        // Resolved again on every lookup, not only at creation, so a changed server address
        // setting takes effect on the next call.
        account.serverUrl = appContext.settings.resolveUrl(account.forumUrl);
        currentModuleId = moduleId;
        return account;
    }

    /** Web address of a topic: beside the rpc endpoint, "/topic/" or "/announcement/" + id-slug. */
    public static String getTopicUrl(ForumAccountData account, String topicId, String title, String forumId,
                                     boolean isAnnouncement) {
        // Drops the last path segment, so a serverUrl ending in "/forum/rpc" gives a base ending
        // in "/forum"; serverUrl must contain a '/'.
        String base = account.serverUrl.substring(0, account.serverUrl.lastIndexOf('/'));
        // Lowercases the title, turns each run of other characters into one dash, then trims
        // dashes at the ends: "Hello, World!" becomes "hello-world-" and then "hello-world". A
        // null title gives an empty slug.
        String slug = title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // With topic id 42 and forum id 7 this yields base + "/topic/42-hello-world?f=7"; an
        // announcement puts "/announcement/" in place of "/topic/".
        return base + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + "-" + slug + "?f=" + forumId;
    }

    // Session

    public boolean hasSession() {
        // Reports the local flag only; the server is not asked, and the cookie can outlive the
        // flag.
        return signedIn;
    }

    /** Signs in on the module used last; fails on empty or wrong credentials. */
    public ActionResult signIn(String userName, String password) {
        ActionResult result = new ActionResult();
        try {
            // Goes to currentModuleId, so the caller must look up the intended module with
            // getAccountData just before.
            Map<?, ?> user = (Map<?, ?>) call(currentModuleId, "login", text(userName), text(password));
            signedIn = true;
            // The login reply struct itself becomes the account's user, without a separate
            // get_user_info request.
            getAccountData(currentModuleId).user = member(user);
            result.success = true;
        } catch (XmlRpcException e) {
            result.message = e.getMessage();
        }
        return result;
    }

    public void loadUser(long moduleId) throws XmlRpcException {
        ForumAccountData account = getAccountData(moduleId);
        // When signed out no request is made and the user is cleared; when signed in, the reply of
        // get_user_info replaces it.
        account.user = signedIn ? member((Map<?, ?>) call(moduleId, "get_user_info")) : null;
    }

    public boolean signOut(long moduleId) {
        // act logs and swallows a failure, so on an error the local state is left as it was and
        // false is returned.
        ActionResult result = act(moduleId, "logout");
        if (result.success) {
            signedIn = false;
            // The cookie is kept; only clearSession drops it.
            getAccountData(moduleId).user = null;
        }
        return result.success;
    }

    public void clearSession() {
        // Clears local state only: no logout request goes to the server, and the accounts keep
        // their users.
        sessionCookie = null;
        signedIn = false;
    }

    public ActionResult signUp(long moduleId, String userName, String password, String email) {
        // Reports only the server's answer and does not sign the user in.
        return act(moduleId, "register", text(userName), text(password), text(email));
    }

    // Account and forum tree

    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws XmlRpcException {
        // Replaces the whole map, so any flag missing from the new reply reads as false.
        getAccountData(moduleId).config = (Map<String, Object>) call(moduleId, "get_config");
    }

    /** Loads the config when missing and the board statistics into statsData. */
    public void loadAccount(long moduleId) throws XmlRpcException {
        // The config is fetched once per account and then kept, while the statistics are fetched
        // again on every call.
        if (getAccountData(moduleId).config == null) {
            loadConfig(moduleId);
        }
        getAccountData(moduleId).statsData = stats(moduleId);
    }

    public LoadResult<ForumStats> getStats(long moduleId) {
        // statsData is replaced only when get_stats succeeds; on failure the previous statistics
        // stay and the message comes back.
        return load(() -> getAccountData(moduleId).statsData = stats(moduleId));
    }

    public void loadForumData(long moduleId) throws XmlRpcException {
        // Fetches the whole tree in one call; the top-level forums are those with parent id "-1",
        // kept in server order.
        List<Forum> all = forums(call(moduleId, "get_forum"));
        List<Forum> top = new ArrayList<>();
        for (Forum forum : all) {
            if ("-1".equals(forum.parentId)) {
                top.add(forum);
            }
        }
        // Both lists are assigned only after the fetch and the conversion succeed, so a failure
        // leaves the previous tree in place.
        ForumAccountData account = getAccountData(moduleId);
        account.forums = all;
        account.forumData = top;
    }

    public Forum getForum(long moduleId, String forumId) {
        // Searches the flat list in order; returns null when the tree is not loaded yet or no
        // forum has the id.
        List<Forum> forums = getAccountData(moduleId).forums;
        if (forums != null) {
            for (Forum forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    public void syncSubscribedForums(long moduleId) throws XmlRpcException {
        // The field becomes non-null only after a successful sync.
        getAccountData(moduleId).subscribedForums = forums(call(moduleId, "get_subscribed_forums"));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null until syncSubscribedForums has run, and again after resetSubscribed.
        return getAccountData(moduleId).subscribedForums;
    }

    public void resetSubscribed(long moduleId) {
        getAccountData(moduleId).subscribedForums = null;
    }

    // Topic lists; page is 0-based

    /** mode "TOP" lists the pinned topics, "ANN" the announcements, "" the others. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode)
            throws XmlRpcException {
        // The 0-based page becomes a start offset: page 2 with pageSize 20 asks for 20 topics
        // starting at index 40.
        return topics(call(moduleId, "get_topics", text(forumId), page * pageSize, pageSize, text(mode)));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        // Uses the same offset rule as getTopics but sends no forum id.
        return topics(call(moduleId, "get_subscribed_topics", page * pageSize, pageSize));
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
            throws XmlRpcException {
        // userName and userId are both sent, each as empty text when null, ahead of the offset and
        // the count.
        return topics(call(moduleId, "get_participated_topics", text(userName), text(userId), page * pageSize, pageSize));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(moduleId, "get_unread_topics", page * pageSize, pageSize));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(moduleId, "get_latest_topics", page * pageSize, pageSize));
    }

    public LoadResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Unlike the paged lists, this sends no offset and returns a failure inside the LoadResult
        // instead of throwing it.
        return load(() -> topics(call(moduleId, "get_user_topics", text(userName), text(userId))));
    }

    public LoadResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return load(() -> topics(call(moduleId, "get_user_replies", text(userName), text(userId))));
    }

    /** Topics whose title holds every word of the query. */
    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        // The query goes to the server as one string, using the same offset rule as getTopics.
        return topics(call(moduleId, "search_topics", text(query), page * pageSize, pageSize));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        // Only the server's acceptance is reported; no cached list or topic is updated.
        return act(moduleId, "subscribe_topic", text(topicId));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return act(moduleId, "unsubscribe_topic", text(topicId));
    }

    public ActionResult newTopic(long moduleId, String forumId, String title, String body) {
        return act(moduleId, "new_topic", text(forumId), text(title), text(body));
    }

    // Conversations, messages, members

    public LoadResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        return load(() -> {
            ConversationPage result = new ConversationPage();
            // The reply is an array of structs, converted in order. Each participants struct
            // becomes authorDetails, keyed by participant name, with its values left raw.
            for (Object o : (Object[]) call(moduleId, "get_conversations", page * pageSize, pageSize)) {
                Map<?, ?> m = (Map<?, ?>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) m.get("id");
                conversation.title = (String) m.get("title");
                conversation.authorName = (String) m.get("author");
                conversation.date = (Date) m.get("date");
                conversation.authorDetails = new HashMap<>();
                // Copies the entries into a fresh HashMap so that authorDetails has String keys.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("participants")).entrySet()) {
                    conversation.authorDetails.put((String) e.getKey(), e.getValue());
                }
                result.conversations.add(conversation);
            }
            return result;
        });
    }

    public LoadResult<List<ForumMessage>> getConversationMessages(long moduleId, String conversationId) {
        return load(() -> messages(call(moduleId, "get_conversation", text(conversationId))));
    }

    public ActionResult newConversation(long moduleId, String recipients, String title, String body) {
        // recipients is sent as a single string in whatever form the caller built it.
        return act(moduleId, "new_conversation", text(recipients), text(title), text(body));
    }

    public LoadResult<List<ForumMessage>> getMessages(long moduleId) {
        return load(() -> messages(call(moduleId, "get_messages")));
    }

    public LoadResult<List<ForumMember>> getMembers(long moduleId) {
        return load(() -> {
            List<ForumMember> members = new ArrayList<>();
            for (Object o : (Object[]) call(moduleId, "get_members")) {
                members.add(member((Map<?, ?>) o));
            }
            return members;
        });
    }

    // XML-RPC

    private Object call(long moduleId, String method, Object... params) throws XmlRpcException {
        // A new client and config are built for every call, so the current serverUrl and session
        // cookie are always read afresh.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // getAccountData also makes this module current. A null or malformed serverUrl is
            // rethrown as XmlRpcException, so callers handle a single failure type.
            config.setServerURL(new URL(getAccountData(moduleId).serverUrl));
        } catch (Exception e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
        // Both are in milliseconds: 15 s to connect and 30 s to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // Each request gets a SessionTransport, so the cookie is attached and captured on every
        // call.
        client.setTransportFactory(() -> new SessionTransport(client));
        // Params go out in order; the reply comes back as the library's Java types, a Map for a
        // struct and Object[] for an array, which the converters cast.
        return client.execute(method, params);
    }

    /** Sends the session cookie and keeps the one the server sets. */
    private class SessionTransport extends XmlRpcSunHttpTransport {
        SessionTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            super.initHttpHeaders(request);
            // Read into a local once, because another thread may replace or clear the field.
            String cookie = sessionCookie;
            if (cookie != null) {
                setRequestHeader("Cookie", cookie);
            }
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            // The cookie of this reply is stored before its body is handed on for parsing.
            String cookie = getURLConnection().getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the name=value pair, so "sid=abc; Path=/" becomes "sid=abc". A reply
                // without Set-Cookie leaves the stored cookie unchanged.
                sessionCookie = cookie.split(";", 2)[0];
            }
            return super.getInputStream();
        }
    }

    private ActionResult act(long moduleId, String method, Object... params) {
        ActionResult result = new ActionResult();
        try {
            // The reply value is discarded, so any reply that is not a fault counts as success.
            call(moduleId, method, params);
            result.success = true;
        } catch (XmlRpcException e) {
            // Only XmlRpcException is caught here; it is logged and its message is returned.
            ErrorLogger.log(e);
            result.message = e.getMessage();
        }
        return result;
    }

    private static <T> LoadResult<T> load(Call<T> call) {
        LoadResult<T> result = new LoadResult<>();
        try {
            result.data = call.run();
            result.success = true;
        } catch (XmlRpcException e) {
            ErrorLogger.log(e);
            result.message = e.getMessage();
        }
        return result;
    }

    /** XML-RPC has no null: a missing text is sent empty. */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private ForumStats stats(long moduleId) throws XmlRpcException {
        // Every key is cast to Integer, and a key the server left out leaves its field null.
        Map<?, ?> m = (Map<?, ?>) call(moduleId, "get_stats");
        ForumStats stats = new ForumStats();
        stats.totalThreads = (Integer) m.get("total_threads");
        stats.totalPosts = (Integer) m.get("total_posts");
        stats.totalMembers = (Integer) m.get("total_members");
        stats.activeMembers = (Integer) m.get("active_members");
        stats.totalOnline = (Integer) m.get("total_online");
        stats.guestOnline = (Integer) m.get("guest_online");
        return stats;
    }

    private static ForumMember member(Map<?, ?> m) {
        ForumMember member = new ForumMember();
        member.userId = (String) m.get("user_id");
        member.userName = (String) m.get("user_name");
        member.avatarUrl = (String) m.get("avatar_url");
        member.postCount = (Integer) m.get("post_count");
        return member;
    }

    /**
     * Converts the reply array in order; the same converter serves both the whole tree and the
     * subscribed list.
     */
    private static List<Forum> forums(Object result) {
        List<Forum> forums = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<?, ?> m = (Map<?, ?>) o;
            Forum forum = new Forum();
            forum.id = (String) m.get("id");
            forum.name = (String) m.get("name");
            forum.description = (String) m.get("description");
            forum.parentId = (String) m.get("parent_id");
            forum.logoUrl = (String) m.get("logo_url");
            forum.isCategory = (Boolean) m.get("category");
            forum.hasNewPost = (Boolean) m.get("new_post");
            forums.add(forum);
        }
        return forums;
    }

    private static List<Topic> topics(Object result) {
        List<Topic> topics = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<?, ?> m = (Map<?, ?>) o;
            Topic topic = new Topic();
            topic.topicId = (String) m.get("topic_id");
            topic.forumId = (String) m.get("forum_id");
            topic.title = (String) m.get("title");
            topic.authorName = (String) m.get("author_name");
            // No separate user name is read, so the author name stands in for it.
            topic.authorUserName = topic.authorName;
            topic.avatarUrl = (String) m.get("avatar_url");
            topic.shortContent = (String) m.get("short_content");
            topic.postDate = (Date) m.get("post_date");
            topic.lastPostDate = (Date) m.get("last_post_date");
            topic.replyCount = (Integer) m.get("reply_count");
            topic.viewCount = (Integer) m.get("view_count");
            topic.likeCount = (Integer) m.get("like_count");
            // "TOP" marks a pinned topic and "ANN" an announcement; any other type, or none,
            // leaves both false.
            topic.isSticky = "TOP".equals(m.get("type"));
            topic.isAnnouncement = "ANN".equals(m.get("type"));
            topic.isClosed = (Boolean) m.get("closed");
            topic.isSubscribed = (Boolean) m.get("subscribed");
            topic.hasNewPost = (Boolean) m.get("new_post");
            topics.add(topic);
        }
        return topics;
    }

    private static List<ForumMessage> messages(Object result) {
        List<ForumMessage> messages = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<?, ?> m = (Map<?, ?>) o;
            ForumMessage message = new ForumMessage();
            message.authorName = (String) m.get("author_name");
            message.title = (String) m.get("title");
            message.content = (String) m.get("content");
            messages.add(message);
        }
        return messages;
    }
}
