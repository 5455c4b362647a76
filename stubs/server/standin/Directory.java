// Part of the stand-in for the forum directory server: its state (categories and listed forums
// from data/directory.xml) and its XML-RPC methods.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Element;

/**
 * Builds an in-memory tree of categories and listed forums from the XML file given to the
 * constructor, and answers the directory's XML-RPC calls from that tree under one lock; unlike the
 * public directory service, its listings come only from that file and never change while it runs.
 */
public final class Directory {
    static final class Category {
        String id, value, name, icon;
        final List<Category> children = new ArrayList<>();
        final List<Listing> forums = new ArrayList<>();
    }

    /** A forum as the directory lists it. */
    static final class Listing {
        int id;
        String name, description, url, logo, dir, ext, admob;
        Date created;
    }

    private final List<Category> top = new ArrayList<>();
    private final Map<String, Category> categories = new HashMap<>();
    private final Map<Integer, Listing> forums = new LinkedHashMap<>();
    private final String images;

    Directory(Path file, String images) {
        this.images = images;
        for (Element e : Data.children(Data.load(file), "category")) {
            top.add(category(e));
        }
    }

    private Category category(Element e) {
        Category c = new Category();
        c.id = e.getAttribute("id");
        c.value = e.getAttribute("value");
        c.name = e.getAttribute("name");
        c.icon = e.getAttribute("icon");
        categories.put(c.id, c);
        for (Element child : Data.children(e, "category")) {
            c.children.add(category(child));
        }
        for (Element f : Data.children(e, "forum")) {
            Listing l = new Listing();
            l.id = Integer.parseInt(f.getAttribute("id"));
            l.name = f.getAttribute("name");
            l.description = f.getAttribute("description");
            l.url = f.getAttribute("url");
            l.logo = f.getAttribute("logo");
            l.created = Data.date(f.getAttribute("created"));
            l.dir = Data.attr(f, "dir", null);
            l.ext = Data.attr(f, "ext", null);
            l.admob = Data.attr(f, "admob", null);
            c.forums.add(l);
            forums.put(l.id, l);
        }
        return c;
    }

    synchronized Object call(String method, List<Object> p) throws XmlRpcException {
        switch (method) {
        case "get_nested_category": {
            List<Object> list = new ArrayList<>();
            for (Category c : top) {
                list.add(category(c));
            }
            return Data.struct("total_public_num", forums.size(), "list", list);
        }
        case "get_directory": {
            Category c = categories.get(Data.text(p, 2));
            if (c == null) {
                throw new XmlRpcException(18, "No such category: " + Data.text(p, 2));
            }
            int perPage = Math.max(1, Data.number(p, 1, 10));
            int page = Math.max(1, Data.number(p, 0, 1));
            List<Listing> all = forumsUnder(c, new ArrayList<>());
            return Data.struct("total_forums_num", all.size(), "list", listings(all, (page - 1) * perPage, perPage));
        }
        case "get_new": {
            List<Listing> all = new ArrayList<>(forums.values());
            all.sort(Comparator.comparing((Listing l) -> l.created).reversed());
            return Data.struct("list", listings(all, Math.max(0, Data.number(p, 0, 0)), Data.number(p, 1, 20)));
        }
        case "search": {
            String query = Data.text(p, 0).trim().toLowerCase(Locale.ROOT);
            if (query.length() < 3) {
                throw new XmlRpcException(18, "Please enter at least 3 characters to search.");
            }
            List<Object> list = new ArrayList<>();
            for (Listing l : forums.values()) {
                if (l.name.toLowerCase(Locale.ROOT).contains(query)) {
                    list.add(found(l));
                }
            }
            return Data.struct("list", list);
        }
        case "get_forums_by_id": {
            List<Object> list = new ArrayList<>();
            Object ids = p.isEmpty() ? null : p.get(0);
            for (Object id : ids instanceof Object[] ? (Object[]) ids : new Object[0]) {
                Listing l = forums.get(Data.number(List.of(id), 0, 0));
                if (l != null) {
                    list.add(found(l));
                }
            }
            return Data.struct("list", list);
        }
        case "log_new_topic": // the directory's statistics: nothing here reads them
            return Boolean.TRUE;
        default:
            throw new XmlRpcException(1, "Unknown method: " + method);
        }
    }

    private static List<Listing> forumsUnder(Category c, List<Listing> into) {
        into.addAll(c.forums);
        for (Category child : c.children) {
            forumsUnder(child, into);
        }
        return into;
    }

    private HashMap<String, Object> category(Category c) {
        List<Object> children = new ArrayList<>();
        for (Category child : c.children) {
            children.add(category(child));
        }
        int count = forumsUnder(c, new ArrayList<>()).size();
        return Data.struct("category_name", Data.bytes(c.name), "category_value", c.value, "category_id", c.id,
                "total_forums_num", count, "public_num", count, "icon_url", c.icon.isEmpty() ? "" : images + c.icon,
                "child_list", children);
    }

    private List<Object> listings(List<Listing> all, int from, int count) {
        List<Object> list = new ArrayList<>();
        for (int i = from; i < all.size() && i < from + count; i++) {
            list.add(listing(all.get(i)));
        }
        return list;
    }

    /** A dirForum: id, name, description, url, logo, created and the optional three. */
    private HashMap<String, Object> listing(Listing l) {
        HashMap<String, Object> m = Data.struct("id", l.id, "name", Data.bytes(l.name), "description",
                Data.bytes(l.description), "url", l.url, "logo", images + l.logo, "created", l.created);
        optional(m, l);
        return m;
    }

    /** A foundForum: the forum_* keys that get_forums_by_id and search reply with. */
    private HashMap<String, Object> found(Listing l) {
        HashMap<String, Object> m = Data.struct("forum_id", l.id, "forum_name", Data.bytes(l.name),
                "forum_description", Data.bytes(l.description), "forum_url", l.url, "forum_icon_url",
                images + l.logo, "created", l.created);
        optional(m, l);
        return m;
    }

    private static void optional(Map<String, Object> m, Listing l) {
        if (l.dir != null) {
            m.put("mobiquo_dir", l.dir);
        }
        if (l.ext != null) {
            m.put("extension", l.ext);
        }
        if (l.admob != null) {
            m.put("admob_android", l.admob);
        }
    }
}
