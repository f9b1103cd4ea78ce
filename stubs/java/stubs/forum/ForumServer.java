// Stand-in for the forum server of the app's forum module: XML-RPC at /forum/rpc (and topic web pages) on in-memory data seeded from stubs/forum/seed.json.
package stubs.forum;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Forum server on in-memory data: users, guest and signed-in sessions (cookie "fsid"), a forum tree,
 * topics (type "TOP" pinned, "ANN" announcement, "" normal) with replies, subscriptions, read
 * state, conversations, private messages, members and statistics. Errors are XML-RPC faults.
 */
public class ForumServer implements HttpHandler {
    private static final long ONLINE_MS = 15 * 60 * 1000L;

    static class Data {
        Map<String, Object> config = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    static class User {
        String id, name, password, email = "", avatar = "";
        List<String> subscribedTopics = new ArrayList<>(), subscribedForums = new ArrayList<>(), read = new ArrayList<>();
    }

    static class Forum {
        String id, name, description = "", parent = "-1", logo = "";
        boolean category;
    }

    /** A topic; author, date and text are those of its first post. */
    static class Topic {
        String id, forum, title, author, type = "", text;
        Date date;
        boolean closed;
        int views, likes;
    }

    /** A reply to a topic, or a message of a conversation. */
    static class Post {
        String topic, author, text;
        Date date;
    }

    static class Conversation {
        String id, title;
        List<String> users = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Message {
        String from, to, title, text;
        Date date;
    }

    static class Session {
        User user;
        long lastSeen;
    }

    /** Request config that carries the caller's session to the handler. */
    static class Call extends XmlRpcHttpRequestConfigImpl {
        Session session;
    }

    private final Data data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };

    public ForumServer(File seedFile) {
        try (Reader reader = Files.newBufferedReader(seedFile.toPath(), StandardCharsets.UTF_8)) {
            data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        rpc.setHandlerMapping(method -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            synchronized (this) {
                return dispatch(method, ((Call) request.getConfig()).session, params);
            }
        });
        // Apache XML-RPC's own XmlRpcErrorLogger writes each message and exception to its log;
        // this empty override drops them, so a request that ends in a fault leaves no log entry
        // and only the fault returned to the caller shows the error.
        rpc.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
            }
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/forum/rpc") && exchange.getRequestMethod().equals("POST")) {
                rpc(exchange);
            } else if (path.matches("/forum/(topic|announcement)/[^/]+")) {
                topicPage(exchange, path.substring(path.lastIndexOf('/') + 1).split("-")[0]);
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void rpc(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.session = session(exchange);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            rpc.execute(call, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                // Closes nothing here; the exchange, and with it the request body and the response
                // stream, is closed in the finally block of handle once the response has been
                // written.
                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
    }

    /** The caller's session from its cookie; a caller without one gets a new guest session. */
    private synchronized Session session(HttpExchange exchange) {
        Session session = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("fsid")) {
                    session = sessions.get(pair[1]);
                }
            }
        }
        if (session == null) {
            session = new Session();
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", "fsid=" + id + "; Path=/forum");
        }
        session.lastSeen = System.currentTimeMillis();
        return session;
    }

    private Object dispatch(String method, Session session, Object[] p) throws XmlRpcException {
        User me = session.user;
        switch (method) {
            case "get_config":
                return data.config;
            case "login":
                return login(session, (String) p[0], (String) p[1]);
            case "logout":
                session.user = null;
                return true;
            case "register":
                return register((String) p[0], (String) p[1], (String) p[2]);
            case "get_user_info":
                return member(signedIn(me));
            case "get_forum":
                return forums(me, f -> true);
            case "get_subscribed_forums":
                signedIn(me);
                return forums(me, f -> me.subscribedForums.contains(f.id));
            case "get_topics":
                forum((String) p[0]);
                return topics(me, t -> t.forum.equals(p[0]) && t.type.equals(p[3]), p[1], p[2]);
            case "get_subscribed_topics":
                signedIn(me);
                return topics(me, t -> me.subscribedTopics.contains(t.id), p[0], p[1]);
            case "get_participated_topics": {
                User user = user(me, (String) p[0], (String) p[1]);
                return topics(me, t -> t.author.equals(user.id) || repliedBy(t, user), p[2], p[3]);
            }
            case "get_unread_topics":
                signedIn(me);
                return topics(me, t -> !me.read.contains(t.id), p[0], p[1]);
            case "get_latest_topics":
                return topics(me, t -> true, p[0], p[1]);
            case "get_user_topics": {
                User user = user(me, (String) p[0], (String) p[1]);
                return topics(me, t -> t.author.equals(user.id), 0, Integer.MAX_VALUE);
            }
            case "get_user_replies": {
                User user = user(me, (String) p[0], (String) p[1]);
                return topics(me, t -> repliedBy(t, user), 0, Integer.MAX_VALUE);
            }
            case "search_topics":
                return search(me, (String) p[0], p[1], p[2]);
            case "subscribe_topic":
            case "unsubscribe_topic": {
                signedIn(me).subscribedTopics.remove(topic((String) p[0]).id);
                if (method.equals("subscribe_topic")) {
                    me.subscribedTopics.add((String) p[0]);
                }
                return true;
            }
            case "new_topic":
                return newTopic(signedIn(me), (String) p[0], (String) p[1], (String) p[2]);
            case "get_conversations":
                return conversations(signedIn(me), p[0], p[1]);
            case "get_conversation":
                return conversation(signedIn(me), (String) p[0]);
            case "new_conversation":
                return newConversation(signedIn(me), (String) p[0], (String) p[1], (String) p[2]);
            case "get_messages":
                return messages(signedIn(me));
            case "get_members":
                return members();
            case "get_stats":
                return stats();
            default:
                throw new XmlRpcException(404, "Unknown method " + method);
        }
    }

    private Map<String, Object> login(Session session, String name, String password) throws XmlRpcException {
        if (name.isEmpty() || password.isEmpty()) {
            throw new XmlRpcException(400, "Enter your user name and password.");
        }
        User user = find(data.users, u -> u.name.equalsIgnoreCase(name) && u.password.equals(password));
        if (user == null) {
            throw new XmlRpcException(403, "Wrong user name or password.");
        }
        session.user = user;
        return member(user);
    }

    private boolean register(String name, String password, String email) throws XmlRpcException {
        if (!Boolean.TRUE.equals(data.config.get("sign_up"))) {
            throw new XmlRpcException(403, "Sign-up is closed.");
        }
        if (name.trim().isEmpty() || password.isEmpty()) {
            throw new XmlRpcException(400, "Enter a user name and a password.");
        }
        if (find(data.users, u -> u.name.equalsIgnoreCase(name.trim())) != null) {
            throw new XmlRpcException(409, "That user name is taken.");
        }
        User user = new User();
        user.id = String.valueOf(data.users.size() + 1);
        user.name = name.trim();
        user.password = password;
        user.email = email;
        data.users.add(user);
        return true;
    }

    private static User signedIn(User me) throws XmlRpcException {
        if (me == null) {
            throw new XmlRpcException(401, "Please sign in first.");
        }
        return me;
    }

    /** The user named by id, else by name, else the caller. */
    private User user(User me, String name, String id) throws XmlRpcException {
        if (id.isEmpty() && name.isEmpty()) {
            return signedIn(me);
        }
        User user = find(data.users, u -> id.isEmpty() ? u.name.equalsIgnoreCase(name) : u.id.equals(id));
        if (user == null) {
            throw new XmlRpcException(404, "No such member.");
        }
        return user;
    }

    private User user(String id) {
        return find(data.users, u -> u.id.equals(id));
    }

    private Forum forum(String id) throws XmlRpcException {
        Forum forum = find(data.forums, f -> f.id.equals(id));
        if (forum == null) {
            throw new XmlRpcException(404, "No such forum.");
        }
        return forum;
    }

    private Topic topic(String id) throws XmlRpcException {
        Topic topic = find(data.topics, t -> t.id.equals(id));
        if (topic == null) {
            throw new XmlRpcException(404, "No such topic.");
        }
        return topic;
    }

    private List<Object> forums(User me, Predicate<Forum> filter) {
        List<Object> result = new ArrayList<>();
        for (Forum forum : data.forums) {
            if (filter.test(forum)) {
                Map<String, Object> m = new HashMap<>();
                m.put("id", forum.id);
                m.put("name", forum.name);
                m.put("description", forum.description);
                m.put("parent_id", forum.parent);
                m.put("logo_url", forum.logo);
                m.put("category", forum.category);
                m.put("new_post", me != null && find(data.topics, t -> t.forum.equals(forum.id) && !me.read.contains(t.id)) != null);
                result.add(m);
            }
        }
        return result;
    }

    /** Topics that pass the filter, latest post first, from index start on. */
    private List<Object> topics(User me, Predicate<Topic> filter, Object start, Object count) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (filter.test(topic)) {
                found.add(topic);
            }
        }
        found.sort(Comparator.comparing(this::lastPostDate).reversed());
        List<Object> result = new ArrayList<>();
        for (Topic topic : page(found, start, count)) {
            User author = user(topic.author);
            List<Post> posts = posts(topic);
            Map<String, Object> m = new HashMap<>();
            m.put("topic_id", topic.id);
            m.put("forum_id", topic.forum);
            m.put("title", topic.title);
            m.put("type", topic.type);
            m.put("author_name", author.name);
            m.put("avatar_url", author.avatar);
            m.put("short_content", topic.text.length() > 100 ? topic.text.substring(0, 100) : topic.text);
            m.put("post_date", topic.date);
            m.put("last_post_date", lastPostDate(topic));
            m.put("reply_count", posts.size() - 1);
            m.put("view_count", topic.views);
            m.put("like_count", topic.likes);
            m.put("closed", topic.closed);
            m.put("subscribed", me != null && me.subscribedTopics.contains(topic.id));
            m.put("new_post", me != null && !me.read.contains(topic.id));
            result.add(m);
        }
        return result;
    }

    /** The first post followed by the replies. */
    private List<Post> posts(Topic topic) {
        Post first = new Post();
        first.topic = topic.id;
        first.author = topic.author;
        first.text = topic.text;
        first.date = topic.date;
        List<Post> posts = new ArrayList<>();
        posts.add(first);
        for (Post post : data.posts) {
            if (post.topic.equals(topic.id)) {
                posts.add(post);
            }
        }
        return posts;
    }

    private Date lastPostDate(Topic topic) {
        Date last = topic.date;
        for (Post post : posts(topic)) {
            last = post.date.after(last) ? post.date : last;
        }
        return last;
    }

    private boolean repliedBy(Topic topic, User user) {
        return find(data.posts, post -> post.topic.equals(topic.id) && post.author.equals(user.id)) != null;
    }

    private List<Object> search(User me, String query, Object start, Object count) throws XmlRpcException {
        if (me == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
            throw new XmlRpcException(401, "Please sign in to search.");
        }
        Set<String> words = words(query);
        if (words.isEmpty()) {
            throw new XmlRpcException(400, "Enter words to search for.");
        }
        return topics(me, t -> words(t.title).containsAll(words), start, count);
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("\\W+")));
        words.remove("");
        return words;
    }

    private String newTopic(User me, String forumId, String title, String text) throws XmlRpcException {
        if (forum(forumId).category) {
            throw new XmlRpcException(400, "Topics can't be posted in a category.");
        }
        if (title.trim().isEmpty() || text.trim().isEmpty()) {
            throw new XmlRpcException(400, "Enter a title and a message.");
        }
        Topic topic = new Topic();
        topic.id = "t" + (data.topics.size() + 1);
        topic.forum = forumId;
        topic.title = title.trim();
        topic.author = me.id;
        topic.text = text;
        topic.date = new Date();
        data.topics.add(topic);
        me.read.add(topic.id);
        return topic.id;
    }

    private List<Object> conversations(User me, Object start, Object count) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : data.conversations) {
            if (conversation.users.contains(me.id)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).date).reversed());
        List<Object> result = new ArrayList<>();
        for (Conversation conversation : page(mine, start, count)) {
            Map<String, Object> participants = new HashMap<>();
            for (String id : conversation.users) {
                User user = user(id);
                Map<String, Object> details = new HashMap<>();
                details.put("username", user.name.getBytes(StandardCharsets.UTF_8));
                details.put("icon_url", user.avatar);
                participants.put(user.name, details);
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", conversation.id);
            m.put("title", conversation.title);
            m.put("author", user(conversation.messages.get(0).author).name);
            m.put("date", conversation.messages.get(conversation.messages.size() - 1).date);
            m.put("participants", participants);
            result.add(m);
        }
        return result;
    }

    private List<Object> conversation(User me, String id) throws XmlRpcException {
        Conversation conversation = find(data.conversations, c -> c.id.equals(id) && c.users.contains(me.id));
        if (conversation == null) {
            throw new XmlRpcException(404, "No such conversation.");
        }
        List<Object> result = new ArrayList<>();
        for (Post post : conversation.messages) {
            result.add(message(post.author, conversation.title, post.text));
        }
        return result;
    }

    private String newConversation(User me, String recipients, String title, String text) throws XmlRpcException {
        Conversation conversation = new Conversation();
        conversation.users.add(me.id);
        for (String name : recipients.split(",")) {
            if (!name.trim().isEmpty()) {
                User user = find(data.users, u -> u.name.equalsIgnoreCase(name.trim()));
                if (user == null) {
                    throw new XmlRpcException(404, "Unknown member: " + name.trim());
                }
                conversation.users.add(user.id);
            }
        }
        if (conversation.users.size() < 2 || text.trim().isEmpty()) {
            throw new XmlRpcException(400, "Enter a recipient and a message.");
        }
        Post post = new Post();
        post.author = me.id;
        post.text = text;
        post.date = new Date();
        conversation.id = "c" + (data.conversations.size() + 1);
        conversation.title = title;
        conversation.messages.add(post);
        data.conversations.add(conversation);
        return conversation.id;
    }

    private List<Object> messages(User me) {
        List<Message> mine = new ArrayList<>();
        for (Message message : data.messages) {
            if (message.to.equals(me.id)) {
                mine.add(message);
            }
        }
        mine.sort(Comparator.comparing((Message m) -> m.date).reversed());
        List<Object> result = new ArrayList<>();
        for (Message m : mine) {
            result.add(message(m.from, m.title, m.text));
        }
        return result;
    }

    private Map<String, Object> message(String authorId, String title, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("author_name", user(authorId).name);
        m.put("title", title);
        m.put("content", text);
        return m;
    }

    private Map<String, Object> member(User user) {
        Map<String, Object> m = new HashMap<>();
        m.put("user_id", user.id);
        m.put("user_name", user.name);
        m.put("avatar_url", user.avatar);
        m.put("post_count", postCount(user));
        return m;
    }

    private int postCount(User user) {
        int count = 0;
        for (Topic topic : data.topics) {
            count += topic.author.equals(user.id) ? 1 : 0;
        }
        for (Post post : data.posts) {
            count += post.author.equals(user.id) ? 1 : 0;
        }
        return count;
    }

    private List<Object> members() {
        List<Object> result = new ArrayList<>();
        for (User user : data.users) {
            result.add(member(user));
        }
        return result;
    }

    private synchronized Map<String, Object> stats() {
        int active = 0;
        for (User user : data.users) {
            active += postCount(user) > 0 ? 1 : 0;
        }
        Set<User> online = new HashSet<>();
        int guests = 0;
        long since = System.currentTimeMillis() - ONLINE_MS;
        for (Session session : sessions.values()) {
            if (session.lastSeen >= since) {
                if (session.user == null) {
                    guests++;
                } else {
                    online.add(session.user);
                }
            }
        }
        Map<String, Object> m = new HashMap<>();
        m.put("total_threads", data.topics.size());
        m.put("total_posts", data.topics.size() + data.posts.size());
        m.put("total_members", data.users.size());
        m.put("active_members", active);
        m.put("total_online", online.size() + guests);
        m.put("guest_online", guests);
        return m;
    }

    /** count items from index start on. */
    private static <T> List<T> page(List<T> list, Object start, Object count) {
        int from = Math.min((Integer) start, list.size());
        return list.subList(from, (int) Math.min(list.size(), (long) from + (Integer) count));
    }

    private static <T> T find(List<T> list, Predicate<T> filter) {
        for (T item : list) {
            if (filter.test(item)) {
                return item;
            }
        }
        return null;
    }

    private void topicPage(HttpExchange exchange, String topicId) throws IOException {
        StringBuilder html = new StringBuilder();
        synchronized (this) {
            Topic topic = find(data.topics, t -> t.id.equals(topicId));
            if (topic == null) {
                send(exchange, 404, "text/plain", "No such topic");
                return;
            }
            topic.views++;
            html.append("<html><body><h1>").append(escape(topic.title)).append("</h1>");
            for (Post post : posts(topic)) {
                html.append("<p><b>").append(escape(user(post.author).name)).append("</b> ")
                        .append(post.date).append("</p><p>").append(escape(post.text)).append("</p>");
            }
        }
        send(exchange, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
