// Part of the stand-in for the one forum server: its state (config, users and their PM boxes from
// data/forum.xml, the cookie sessions) and its XML-RPC methods.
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

public final class Forum {
    static final String COOKIE = "sid";

    static final class User {
        String id, name, display, password, avatar;
        Date registered;
        boolean canPm, canSendPm;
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
    }

    /** One request's session: who is logged in, and the cookie the reply sets (or null). */
    static final class Session {
        String id, setCookie;
        User user;
    }

    private final Map<String, Object> config = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Pm> pms = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String images;
    private int lastPmId;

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
            users.put(key(u.name), u);
        }
        for (Element e : Data.children(root, "pm")) {
            List<User> to = new ArrayList<>();
            for (String name : e.getAttribute("to").split(",")) {
                to.add(user(name));
            }
            Set<String> unread = new HashSet<>(Arrays.asList(e.getAttribute("unread").split(",")));
            deliver(user(e.getAttribute("from")), to, Data.date(e.getAttribute("sent")), e.getAttribute("subject"),
                    e.getTextContent(), unread);
        }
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
        s.id = s.user == null ? null : id;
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
        default:
            throw new XmlRpcException(1, "Unknown method: " + method);
        }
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
        byte[] id = new byte[16];
        random.nextBytes(id);
        s.id = String.format("%032x", new java.math.BigInteger(1, id));
        s.user = u;
        s.setCookie = COOKIE + "=" + s.id + "; Path=/; HttpOnly";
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
}
