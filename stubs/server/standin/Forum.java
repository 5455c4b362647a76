// Part of the stand-in for the one forum server: its state (config, users and their PM boxes, the
// forum tree with its topics and posts, from data/forum.xml; the cookie sessions) and its XML-RPC
// methods.
package standin;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Element;

/**
 * Keeps one forum entirely in memory: its config, users, private messages and forum tree are read
 * from the XML file at construction, and the XML-RPC calls then read and change those objects
 * under one lock. Unlike a real forum server, nothing it changes is written back, so new topics,
 * posts, messages, reports and sessions last only until the process ends.
 */
public final class Forum {
    static final String COOKIE = "sid";

    static final class User {
        String id, name, display, password, avatar;
        Date registered;
        boolean canPm, canSendPm, online;
        int maxAttachment;
    }

    /** One copy of a private message, in its owner's INBOX or SENT box. */
    static final class Pm {
        String id, box;
        User owner, from;
        List<User> to;
        Date sent;
        String subject, body;
        boolean unread;
        /** msg_state once read: 2 read, 3 replied to, 4 forwarded. */
        int state = 2;
    }

    /** A forum of the tree: a category (subOnly), a protected forum (password), an outside link (url). */
    static final class Board {
        String id, name, password, url;
        Board parent;
        boolean subOnly;
        final List<Board> children = new ArrayList<>();
        final List<Topic> topics = new ArrayList<>();
        final Map<String, String> prefixes = new LinkedHashMap<>();
        final Set<User> subscribers = new HashSet<>();
    }

    static final class Topic {
        String id, type, prefix;
        Board board;
        User author;
        int views;
        final List<Post> posts = new ArrayList<>();
        /** How many of the posts each user has read, in order. */
        final Map<User, Integer> read = new HashMap<>();
        final Set<User> subscribers = new HashSet<>();

        /** The first post's title, after the name of the topic's prefix if it has one. */
        String title() {
            return (prefix == null ? "" : "[" + board.prefixes.get(prefix) + "] ") + posts.get(0).title;
        }

        Date lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static final class Post {
        String id, title, content;
        Topic topic;
        User author;
        Date time;
        final List<String> attachments = new ArrayList<>();
    }

    /** One request's session: who is logged in, and the cookie the reply sets (or null). */
    static final class Session {
        String id, setCookie;
        User user;
    }

    private final Map<String, Object> config = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Pm> pms = new ArrayList<>();
    /** Reported messages: reporter, message id, reason. */
    private final List<String> pmReports = new ArrayList<>();
    private final List<Board> boards = new ArrayList<>();
    private final Map<String, Board> boardsById = new LinkedHashMap<>();
    private final Map<String, Topic> topicsById = new LinkedHashMap<>();
    private final Map<String, Post> postsById = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Set<Board>> unlocked = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String images;
    private int lastPmId, lastTopicId, lastPostId;

    Forum(Path file, String images) {
        this.images = images;
        Element root = Data.load(file);
        Element cfg = Data.children(root, "config").get(0);
        for (int i = 0; i < cfg.getAttributes().getLength(); i++) {
            config.put(cfg.getAttributes().item(i).getNodeName(), cfg.getAttributes().item(i).getNodeValue());
        }
        for (Element e : Data.children(root, "user")) {
            User u = new User();
            u.id = e.getAttribute("id");
            u.name = e.getAttribute("name");
            u.display = Data.attr(e, "display", u.name);
            u.password = e.getAttribute("password");
            u.avatar = Data.attr(e, "avatar", null);
            u.registered = Data.date(e.getAttribute("registered"));
            u.canPm = !Data.attr(e, "can_pm", "1").equals("0");
            u.canSendPm = !Data.attr(e, "can_send_pm", "1").equals("0");
            u.maxAttachment = Integer.parseInt(Data.attr(e, "max_attachment", "5"));
            u.online = Data.attr(e, "online", "0").equals("1");
            users.put(key(u.name), u);
        }
        for (Element e : Data.children(root, "pm")) {
            List<User> to = new ArrayList<>();
            for (String name : e.getAttribute("to").split(",")) {
                to.add(user(name));
            }
            Set<String> unread = new HashSet<>(Arrays.asList(e.getAttribute("unread").split(",")));
            deliver(user(e.getAttribute("from")), to, Data.date(e.getAttribute("sent")), e.getAttribute("subject"),
                    e.getTextContent().replace("{images}", images), unread);
        }
        for (Element e : Data.children(root, "board")) {
            boards.add(board(e, null));
        }
    }

    private Board board(Element e, Board parent) {
        Board b = new Board();
        b.id = e.getAttribute("id");
        b.name = e.getAttribute("name");
        b.parent = parent;
        b.subOnly = Data.attr(e, "sub_only", "0").equals("1");
        b.password = Data.attr(e, "password", null);
        b.url = Data.attr(e, "url", null);
        for (String pair : Data.attr(e, "prefixes", "").split(",")) {
            if (!pair.isEmpty()) {
                b.prefixes.put(pair.split(":")[0], pair.split(":")[1]);
            }
        }
        b.subscribers.addAll(users(e.getAttribute("subscribers")));
        boardsById.put(b.id, b);
        for (Element c : Data.children(e, "board")) {
            b.children.add(board(c, b));
        }
        for (Element t : Data.children(e, "topic")) {
            b.topics.add(topic(t, b));
        }
        return b;
    }

    private Topic topic(Element e, Board b) {
        Topic t = new Topic();
        t.id = e.getAttribute("id");
        t.type = Data.attr(e, "type", "normal");
        t.board = b;
        t.author = user(e.getAttribute("author"));
        t.views = Integer.parseInt(Data.attr(e, "views", "0"));
        t.subscribers.addAll(users(e.getAttribute("subscribers")));
        for (Element p : Data.children(e, "post")) {
            Post post = addPost(t, p.getAttribute("id"), user(p.getAttribute("author")),
                    Data.date(p.getAttribute("time")), p.getAttribute("title"),
                    p.getTextContent().replace("{images}", images));
            lastPostId = Math.max(lastPostId, Integer.parseInt(post.id));
            for (String file : Data.attr(p, "attach", "").split(",")) {
                if (!file.isEmpty()) {
                    post.attachments.add(file);
                }
            }
        }
        for (String entry : Data.attr(e, "read", "").split(",")) {
            if (!entry.isEmpty()) {
                String[] kv = entry.split(":");
                t.read.put(user(kv[0]), kv.length > 1 ? Integer.parseInt(kv[1]) : t.posts.size());
            }
        }
        topicsById.put(t.id, t);
        lastTopicId = Math.max(lastTopicId, Integer.parseInt(t.id));
        return t;
    }

    /** Appends a post with that id to the topic. */
    private Post addPost(Topic t, String id, User author, Date time, String title, String content) {
        Post p = new Post();
        p.id = id;
        p.topic = t;
        p.author = author;
        p.time = time;
        p.title = title;
        p.content = content;
        t.posts.add(p);
        postsById.put(p.id, p);
        return p;
    }

    private List<User> users(String names) {
        List<User> list = new ArrayList<>();
        for (String name : names.split(",")) {
            if (!name.isEmpty()) {
                list.add(user(name));
            }
        }
        return list;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private User user(String name) {
        User u = users.get(key(name));
        if (u == null) {
            throw new IllegalStateException("forum.xml: no user " + name);
        }
        return u;
    }

    /** Stores a message in the sender's SENT box and in each recipient's INBOX. */
    private void deliver(User from, List<User> to, Date sent, String subject, String body, Set<String> unreadFor) {
        pms.add(pm(from, "SENT", from, to, sent, subject, body, false));
        for (User u : to) {
            pms.add(pm(u, "INBOX", from, to, sent, subject, body, unreadFor.contains(u.name)));
        }
    }

    private Pm pm(User owner, String box, User from, List<User> to, Date sent, String subject, String body,
            boolean unread) {
        Pm m = new Pm();
        m.id = String.valueOf(++lastPmId);
        m.owner = owner;
        m.box = box;
        m.from = from;
        m.to = to;
        m.sent = sent;
        m.subject = subject;
        m.body = body;
        m.unread = unread;
        return m;
    }

    /** The number of unread messages in the user's inbox. */
    public synchronized int unreadPms(String user) {
        int n = 0;
        for (Pm m : pms) {
            if (m.owner == users.get(key(user)) && m.box.equals("INBOX") && m.unread) {
                n++;
            }
        }
        return n;
    }

    /** Sets one value of the get_config reply, e.g. an older api_level. */
    public synchronized void config(String name, String value) {
        config.put(name, value);
    }

    /** The names of the users with a live session. */
    public synchronized Set<String> loggedIn() {
        Set<String> names = new HashSet<>();
        for (User u : sessions.values()) {
            names.add(u.name);
        }
        return names;
    }

    /** The session of the request that sent this session id (null or unknown: a guest). */
    synchronized Session session(String id) {
        Session s = new Session();
        s.user = id == null ? null : sessions.get(id);
        s.id = s.user == null && !unlocked.containsKey(id) ? null : id;
        return s;
    }

    synchronized Object call(Session s, String method, List<Object> p) throws XmlRpcException {
        switch (method) {
        case "get_config":
            return new HashMap<>(config);
        case "login": {
            User u = login(s, Data.text(p, 0), Data.text(p, 1));
            if (u == null) {
                return Data.struct("result", false, "result_text", Data.bytes("Wrong user name or password."));
            }
            return Data.struct("result", true, "can_pm", u.canPm, "can_send_pm", u.canSendPm, "max_attachment",
                    u.maxAttachment);
        }
        case "authorize_user":
            return Data.struct("authorize_result", login(s, Data.text(p, 0), Data.text(p, 1)) != null);
        case "logout_user":
            logout(s);
            return Boolean.TRUE;
        case "get_inbox_stat": {
            User me = me(s);
            return Data.struct("inbox_unread_count", unreadPms(me.name));
        }
        // forum tree, topic lists and read state
        case "get_forum": {
            List<Object> tree = new ArrayList<>();
            for (Board b : boards) {
                tree.add(boardStruct(s.user, b));
            }
            return tree.toArray();
        }
        case "login_forum": {
            Board b = board(Data.text(p, 0));
            boolean ok = Data.text(p, 1).equals(b.password);
            if (ok) {
                unlock(s, b);
            }
            return Data.struct("result", ok);
        }
        case "get_topic": {
            Board b = board(Data.text(p, 0));
            if (b.password != null && !unlocked(s, b)) {
                throw new XmlRpcException(18, "This forum needs its password.");
            }
            String type = Data.text(p, 3).equals("TOP") ? "sticky" : Data.text(p, 3).equals("ANN") ? "ann" : "normal";
            List<Topic> list = new ArrayList<>();
            for (Topic t : b.topics) {
                if (t.type.equals(type)) {
                    list.add(t);
                }
            }
            list.sort(LATEST_FIRST);
            List<Object> prefixes = new ArrayList<>();
            b.prefixes.forEach((id, name) -> prefixes.add(Data.struct("prefix_id", id, "prefix_display_name",
                    Data.bytes(name))));
            boolean all = !type.equals("normal");
            return Data.struct("total_topic_num", list.size(), "topics", page(s.user, list, all ? 0 : Data.number(p, 1, 0),
                    all ? list.size() - 1 : Data.number(p, 2, 19)), "can_post", s.user != null && !b.subOnly,
                    "prefixes", prefixes.toArray(), "require_prefix", false);
        }
        case "mark_all_as_read": {
            User me = me(s);
            for (Topic t : topics(p.isEmpty() ? null : board(Data.text(p, 0)), s)) {
                t.read.put(me, t.posts.size());
            }
            return Data.struct("result", true);
        }
        case "get_new_topic":
            return Data.struct("topics", page(s.user, topics(null, s), Data.number(p, 0, 0), Data.number(p, 1, 19)));
        case "get_unread_topic":
        case "get_participated_topic": {
            User me = me(s);
            List<Topic> list = new ArrayList<>();
            for (Topic t : topics(null, s)) {
                boolean took = false;
                for (Post post : t.posts) {
                    took |= post.author == me;
                }
                if (method.equals("get_unread_topic") ? isNew(me, t) : took) {
                    list.add(t);
                }
            }
            return Data.struct("total_topic_num", list.size(), "topics", page(me, list, Data.number(p, 0, 0),
                    Data.number(p, 1, 19)));
        }
        case "get_thread":
        case "get_thread_by_unread":
        case "get_announcement": {
            Topic t = findTopic(p);
            int total = t.posts.size(), start = 0, end = total - 1;
            HashMap<String, Object> r = Data.struct("total_post_num", total, "topic_title", Data.bytes(t.title()),
                    "can_reply", s.user != null, "issubscribed", s.user != null && t.subscribers.contains(s.user));
            if (method.equals("get_thread")) {
                start = Data.number(p, 1, 0);
                end = Data.number(p, 2, start + 19);
            } else if (method.equals("get_thread_by_unread")) {
                // position: the first unread post, counted from 1; the reply holds its page
                int perPage = Data.number(p, 1, 20), position = Math.min(read(s.user, t) + 1, total);
                start = (position - 1) / perPage * perPage;
                end = start + perPage - 1;
                r.put("position", position);
            }
            List<Object> posts = new ArrayList<>();
            for (int i = Math.max(start, 0); i <= end && i < total; i++) {
                posts.add(postStruct(s.user, t.posts.get(i)));
            }
            r.put("posts", posts.toArray());
            if (s.user != null) {
                t.read.put(s.user, Math.max(read(s.user, t), Math.min(end + 1, total)));
            }
            return r;
        }
        case "get_raw_post":
        case "get_quote_post": {
            Post post = method.equals("get_raw_post") ? ownPost(s, Data.text(p, 0)) : threadPost(Data.text(p, 0));
            String content = method.equals("get_raw_post") ? post.content : "[QUOTE]" + post.content + "[/QUOTE]\n";
            return Data.struct("post_id", post.id, "post_title", Data.bytes(post.title == null ? "" : post.title),
                    "post_content", Data.bytes(content));
        }
        case "reply_post": {
            Topic t = findTopic(p.subList(1, p.size()));
            Post post = addPost(t, String.valueOf(++lastPostId), me(s), new Date(), Data.text(p, 2), Data.text(p, 3));
            t.read.put(s.user, t.posts.size());
            return Data.struct("result", true, "post_id", post.id);
        }
        case "save_raw_post": {
            Post post = ownPost(s, Data.text(p, 0));
            post.title = Data.text(p, 1);
            post.content = Data.text(p, 2);
            return Data.struct("result", true);
        }
        case "report_post":
            reports.add(threadPost(Data.text(p, 0)).id + " " + me(s).name + ": " + Data.text(p, 1));
            return Boolean.TRUE;
        // subscriptions and new topics
        case "subscribe_topic":
            findTopic(p).subscribers.add(me(s));
            return Data.struct("result", true);
        case "unsubscribe_topic":
            findTopic(p).subscribers.remove(me(s));
            return Data.struct("result", true);
        case "subscribe_forum": {
            User me = me(s);
            Board b = board(Data.text(p, 0));
            if (b.url != null) {
                return Data.struct("result", false, "result_text", "An outside link cannot be subscribed.");
            }
            b.subscribers.add(me);
            return Data.struct("result", true);
        }
        case "unsubscribe_forum":
            board(Data.text(p, 0)).subscribers.remove(me(s));
            return Data.struct("result", true);
        case "get_subscribed_topic": {
            User me = me(s);
            List<Topic> list = new ArrayList<>();
            for (Topic t : topicsById.values()) {
                if (t.subscribers.contains(me)) {
                    list.add(t);
                }
            }
            list.sort(LATEST_FIRST);
            List<Object> topics = new ArrayList<>();
            for (Topic t : list) {
                topics.add(topicStruct(me, t));
            }
            return Data.struct("total_topic_num", topics.size(), "topics", topics.toArray());
        }
        case "get_subscribed_forum": {
            User me = me(s);
            List<Object> forums = new ArrayList<>();
            for (Board b : boardsById.values()) {
                if (b.subscribers.contains(me)) {
                    forums.add(boardStruct(me, b));
                }
            }
            return Data.struct("total_forums_num", forums.size(), "forums", forums.toArray());
        }
        case "new_topic": {
            User me = me(s);
            Board b = board(Data.text(p, 0));
            String subject = Data.text(p, 1).trim(), body = Data.text(p, 2), prefix = Data.text(p, 3);
            if (b.subOnly || b.url != null) {
                return Data.struct("result", false, "result_text", Data.bytes("No topics can be posted here."));
            }
            if (subject.isEmpty() || body.trim().isEmpty()) {
                return Data.struct("result", false, "result_text", Data.bytes("Subject and message are needed."));
            }
            if (!prefix.isEmpty() && !b.prefixes.containsKey(prefix)) {
                return Data.struct("result", false, "result_text", Data.bytes("No such prefix: " + prefix));
            }
            Topic t = new Topic();
            t.id = String.valueOf(++lastTopicId);
            t.type = "normal";
            t.board = b;
            t.author = me;
            t.prefix = prefix.isEmpty() ? null : prefix;
            addPost(t, String.valueOf(++lastPostId), me, new Date(), subject, body);
            t.read.put(me, 1);
            b.topics.add(t);
            topicsById.put(t.id, t);
            return Data.struct("result", true, "topic_id", t.id);
        }
        // profiles and search
        case "get_user_info": {
            User u = userNamed(Data.text(p, 0));
            return Data.struct("user_name", Data.bytes(u.name), "display_name", Data.bytes(u.display), "post_count",
                    userPosts(u, s).size(), "reg_time", u.registered, "is_online", u.online, "icon_url", avatarUrl(u));
        }
        case "get_user_topic": {
            User u = userNamed(Data.text(p, 0));
            List<Topic> list = new ArrayList<>();
            for (Topic t : topics(null, s)) {
                if (t.author == u) {
                    list.add(t);
                }
            }
            return page(s.user, list, 0, list.size() - 1);
        }
        case "get_user_reply_post": {
            List<Object> list = new ArrayList<>();
            for (Post post : userPosts(userNamed(Data.text(p, 0)), s)) {
                Topic t = post.topic;
                list.add(Data.struct("forum_id", t.board.id, "forum_name", Data.bytes(t.board.name), "topic_id", t.id,
                        "topic_title", Data.bytes(t.title()), "short_content", Data.bytes(shortContent(post.content)),
                        "post_time", post.time, "reply_number", t.posts.size() - 1, "post_author_name",
                        Data.bytes(post.author.name), "post_author_display_name", Data.bytes(post.author.display),
                        "icon_url", avatarUrl(post.author)));
            }
            return list.toArray();
        }
        case "search_topic": {
            String word = key(Data.text(p, 0));
            List<Topic> found = new ArrayList<>();
            for (Topic t : topics(null, s)) {
                for (Post post : t.posts) {
                    if ((post.title + " " + post.content).toLowerCase(Locale.ROOT).contains(word)) {
                        found.add(t);
                        break;
                    }
                }
            }
            return Data.struct("total_topic_num", found.size(), "topics", page(s.user, found, Data.number(p, 1, 0),
                    Data.number(p, 2, 19)));
        }
        // private messages
        case "get_box_info":
            me(s);
            return Data.struct("list", new Object[] { Data.struct("box_id", "inbox", "box_type", "INBOX"),
                    Data.struct("box_id", "sent", "box_type", "SENT") });
        case "get_box": {
            User me = me(s);
            String box = Data.text(p, 0).toUpperCase(Locale.ROOT);
            List<Object> list = new ArrayList<>();
            int unread = 0;
            for (Pm m : pms) {
                if (m.owner == me && m.box.equals(box)) {
                    list.add(0, pmStruct(m)); // newest first
                    unread += m.unread ? 1 : 0;
                }
            }
            return Data.struct("total_message_count", list.size(), "total_unread_count", unread, "list", list.toArray());
        }
        case "get_message": {
            Pm m = myPm(me(s), p);
            m.unread = false;
            HashMap<String, Object> msg = pmStruct(m);
            msg.put("text_body", Data.bytes(m.body));
            return msg;
        }
        case "get_quote_pm": {
            Pm m = myPm(me(s), p);
            return Data.struct("msg_id", m.id, "msg_subject", Data.bytes(m.subject), "text_body",
                    Data.bytes("[QUOTE]" + m.body + "[/QUOTE]\n"));
        }
        case "create_message": {
            User me = me(s);
            List<User> to = new ArrayList<>();
            List<Object> names = Arrays.asList((Object[]) p.get(0));
            for (int i = 0; i < names.size(); i++) {
                to.add(userNamed(Data.text(names, i)));
            }
            if (p.size() > 4) {
                // action 1 answers the message pm_id, 2 forwards it
                myPm(me, p.subList(4, 5)).state = Data.number(p, 3, 1) == 2 ? 4 : 3;
            }
            Set<String> unread = new HashSet<>();
            for (User u : to) {
                unread.add(u.name);
            }
            deliver(me, to, new Date(), Data.text(p, 1), Data.text(p, 2), unread);
            return Data.struct("result", true);
        }
        case "delete_message":
            pms.remove(myPm(me(s), p));
            return Data.struct("result", true);
        case "report_pm": {
            User me = me(s);
            pmReports.add(myPm(me, p.subList(0, 1)).id + " " + me.name + ": " + Data.text(p, 1));
            return Data.struct("result", true);
        }
        default:
            throw new XmlRpcException(1, "Unknown method: " + method);
        }
    }

    private Board board(String id) throws XmlRpcException {
        Board b = boardsById.get(id);
        if (b == null) {
            throw new XmlRpcException(18, "No such forum: " + id);
        }
        return b;
    }

    /** The topic whose id is param 0, or fault 18. */
    private Topic findTopic(List<Object> p) throws XmlRpcException {
        Topic t = topicsById.get(Data.text(p, 0));
        if (t == null) {
            throw new XmlRpcException(18, "No such topic: " + Data.text(p, 0));
        }
        return t;
    }

    /** Gives the request a new session id and its cookie. */
    private void newSession(Session s) {
        byte[] id = new byte[16];
        random.nextBytes(id);
        s.id = String.format("%032x", new java.math.BigInteger(1, id));
        s.setCookie = COOKIE + "=" + s.id + "; Path=/; HttpOnly";
    }

    /** The session's pass into a protected forum; a guest gets a session for it. */
    private void unlock(Session s, Board b) {
        if (s.id == null) {
            newSession(s);
        }
        unlocked.computeIfAbsent(s.id, k -> new HashSet<>()).add(b);
    }

    private boolean unlocked(Session s, Board b) {
        return s.id != null && unlocked.getOrDefault(s.id, Set.of()).contains(b);
    }

    /**
     * The topics of a forum and its sub-forums (null: the whole forum), latest first; those of a
     * protected forum only once the session has unlocked it.
     */
    private List<Topic> topics(Board from, Session s) {
        List<Topic> list = new ArrayList<>();
        for (Board b : boardsById.values()) {
            boolean under = from == null;
            for (Board a = b; a != null && !under; a = a.parent) {
                under = a == from;
            }
            if (under && (b.password == null || unlocked(s, b))) {
                list.addAll(b.topics);
            }
        }
        list.sort(LATEST_FIRST);
        return list;
    }

    private static final java.util.Comparator<Topic> LATEST_FIRST = (x, y) -> y.lastTime().compareTo(x.lastTime());

    /** Topics start..end (inclusive) of the list as the user sees them. */
    private Object[] page(User me, List<Topic> list, int start, int end) {
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= end && i < list.size(); i++) {
            page.add(topicStruct(me, list.get(i)));
        }
        return page.toArray();
    }

    private Post threadPost(String id) throws XmlRpcException {
        Post post = postsById.get(id);
        if (post == null) {
            throw new XmlRpcException(18, "No such post.");
        }
        return post;
    }

    /** A post of the logged-in user, who alone may edit it. */
    private Post ownPost(Session s, String id) throws XmlRpcException {
        Post post = threadPost(id);
        if (post.author != me(s)) {
            throw new XmlRpcException(18, "You may only edit your own posts.");
        }
        return post;
    }

    /** How many posts of the topic the user has read (a guest: none). */
    private static int read(User me, Topic t) {
        return me == null ? 0 : t.read.getOrDefault(me, 0);
    }

    /** The reports of posts, oldest first, as "post_id user: reason". */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** The reports of private messages, oldest first, as "msg_id user: reason". */
    public synchronized List<String> pmReports() {
        return new ArrayList<>(pmReports);
    }

    /** The named user, or fault 18. */
    private User userNamed(String name) throws XmlRpcException {
        User u = users.get(key(name));
        if (u == null) {
            throw new XmlRpcException(18, "There is no user " + name + ".");
        }
        return u;
    }

    /** The user's posts in the topics the session sees, newest first. */
    private List<Post> userPosts(User u, Session s) {
        List<Post> list = new ArrayList<>();
        for (Topic t : topics(null, s)) {
            for (Post post : t.posts) {
                if (post.author == u) {
                    list.add(post);
                }
            }
        }
        list.sort((a, b) -> b.time.compareTo(a.time));
        return list;
    }

    /** The user's copy of the message params[0] names, in the box params[1] names if given, or fault 18. */
    private Pm myPm(User me, List<Object> params) throws XmlRpcException {
        String box = Data.text(params, 1).toUpperCase(Locale.ROOT);
        for (Pm m : pms) {
            if (m.owner == me && m.id.equals(Data.text(params, 0)) && (box.isEmpty() || m.box.equals(box))) {
                return m;
            }
        }
        throw new XmlRpcException(18, "No such message.");
    }

    /** A message as get_box lists it. */
    private HashMap<String, Object> pmStruct(Pm m) {
        List<Object> to = new ArrayList<>();
        for (User u : m.to) {
            to.add(Data.struct("username", Data.bytes(u.name)));
        }
        return Data.struct("msg_id", m.id, "msg_state", m.unread ? 1 : m.state, "sent_date", m.sent, "msg_from",
                Data.bytes(m.from.name), "msg_from_display_name", Data.bytes(m.from.display), "msg_to", to.toArray(),
                "msg_subject", Data.bytes(m.subject), "short_content", Data.bytes(shortContent(m.body)), "icon_url",
                avatarUrl(m.from));
    }

    /** The logged-in user, or fault 20. */
    private static User me(Session s) throws XmlRpcException {
        if (s.user == null) {
            throw new XmlRpcException(20, "Login required");
        }
        return s.user;
    }

    /** Ends the request's session, then starts a new one if name and password match. */
    private User login(Session s, String name, String password) {
        logout(s);
        User u = users.get(key(name));
        if (u == null || !u.password.equals(password)) {
            return null;
        }
        newSession(s);
        s.user = u;
        sessions.put(s.id, u);
        return u;
    }

    private void logout(Session s) {
        if (s.id != null) {
            sessions.remove(s.id);
        }
        s.id = null;
        s.user = null;
    }

    /** The URL of a user's avatar, or "" when the user has none. */
    String avatarUrl(User u) {
        return u.avatar == null ? "" : images + u.avatar;
    }

    /** A forum of the tree as get_forum sends it, with its sub-forums. */
    HashMap<String, Object> boardStruct(User me, Board b) {
        List<Object> child = new ArrayList<>();
        boolean newPost = false;
        for (Board c : b.children) {
            HashMap<String, Object> cs = boardStruct(me, c);
            child.add(cs);
            newPost |= (Boolean) cs.get("new_post");
        }
        for (Topic t : b.topics) {
            newPost |= isNew(me, t);
        }
        HashMap<String, Object> s = Data.struct("forum_id", b.id, "forum_name", Data.bytes(b.name), "parent_id",
                b.parent == null ? "-1" : b.parent.id, "logo_url", "", "url", b.url == null ? "" : b.url, "sub_only",
                b.subOnly, "new_post", newPost, "is_protected", b.password != null, "can_subscribe", b.url == null);
        if (!child.isEmpty()) {
            s.put("child", child.toArray());
        }
        return s;
    }

    /** Whether the user has posts of the topic left to read (a guest never has). */
    static boolean isNew(User me, Topic t) {
        return me != null && read(me, t) < t.posts.size();
    }

    /** A topic as the topic lists send it, seen by the user (null: a guest). */
    HashMap<String, Object> topicStruct(User me, Topic t) {
        Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
        boolean attachment = false;
        for (Post p : t.posts) {
            attachment |= !p.attachments.isEmpty();
        }
        return Data.struct("forum_id", t.board.id, "forum_name", Data.bytes(t.board.name), "topic_id", t.id,
                "topic_title", Data.bytes(t.title()), "topic_author_id", t.author.id, "topic_author_name",
                Data.bytes(t.author.name), "topic_author_display_name", Data.bytes(t.author.display),
                "post_author_id", last.author.id, "post_author_name", Data.bytes(last.author.name),
                "post_author_display_name", Data.bytes(last.author.display), "last_reply_author_name",
                Data.bytes(last.author.name), "last_reply_author_display_name", Data.bytes(last.author.display),
                "last_reply_time", last.time, "post_time", first.time, "new_post", isNew(me, t), "issubscribed",
                me != null && t.subscribers.contains(me), "can_subscribe", me != null, "reply_number",
                t.posts.size() - 1, "view_number", t.views, "short_content", Data.bytes(shortContent(first.content)),
                "icon_url", avatarUrl(t.author), "attachment", attachment ? "1" : "0");
    }

    /** A post as get_thread sends it; its attachments at their URLs on this server. */
    HashMap<String, Object> postStruct(User me, Post p) {
        List<Object> attachments = new ArrayList<>();
        for (String file : p.attachments) {
            attachments.add(Data.struct("content_type", file.matches(".*\\.(png|gif|jpg)") ? "image" : "other",
                    "url", images + file, "filename", Data.bytes(file), "filesize", Data.size(file)));
        }
        return Data.struct("post_id", p.id, "post_title", Data.bytes(p.title == null ? "" : p.title), "post_time",
                p.time, "post_author_name", Data.bytes(p.author.name), "post_author_display_name",
                Data.bytes(p.author.display), "post_content", Data.bytes(p.content), "icon_url", avatarUrl(p.author),
                "can_edit", p.author == me, "can_delete", false, "is_online", p.author.online, "attachments",
                attachments.toArray());
    }

    /** The start of a post's text without its BBCode, as topic lists show it. */
    static String shortContent(String content) {
        String text = content.replaceAll("(?s)\\[QUOTE[^\\]]*\\].*?\\[/QUOTE\\]|\\[IMG\\].*?\\[/IMG\\]", "")
                .replaceAll("\\[[^\\]]*\\]", "").replaceAll("\\s+", " ").trim();
        return text.length() > 100 ? text.substring(0, 100) : text;
    }
}
