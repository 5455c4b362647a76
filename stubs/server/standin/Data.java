// Part of the stand-in for the forum directory and forum servers: reads their data files
// (stubs/server/data) and converts the values of XML-RPC params and replies.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Data {
    private Data() {
    }

    /** stubs/server/data, looked for from the working directory upwards. */
    static Path dir() {
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path data = p.resolve("stubs/server/data");
            if (Files.isDirectory(data)) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data not found above " + Paths.get("").toAbsolutePath());
    }

    static Element load(Path file) {
        try {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(file.toFile())
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** The child elements of parent with the given tag, in document order. */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** An attribute, or the fallback when it is missing or empty. */
    static String attr(Element e, String name, String fallback) {
        String value = e.getAttribute(name);
        return value.isEmpty() ? fallback : value;
    }

    /** "2011-03-01" or "2011-03-01T18:30:00", local time. */
    static Date date(String text) {
        LocalDateTime time = LocalDateTime.parse(text.length() == 10 ? text + "T00:00:00" : text);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The size in bytes of a file in data/images. */
    static int size(String image) {
        try {
            return (int) Files.size(dir().resolve("images").resolve(image));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("no image " + image, e);
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A struct from name/value pairs. */
    static HashMap<String, Object> struct(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Param i as text: base64 (UTF-8 bytes) or string; "" when missing or nil. */
    static String text(List<Object> params, int i) {
        Object value = i < params.size() ? params.get(i) : null;
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : value.toString();
    }

    /** Param i as a number (int or a string of digits), or the fallback when missing or nil. */
    static int number(List<Object> params, int i, int fallback) throws XmlRpcException {
        Object value = i < params.size() ? params.get(i) : null;
        if (value == null) {
            return fallback;
        }
        try {
            return value instanceof Integer ? (Integer) value : Integer.parseInt(text(params, i).trim());
        } catch (NumberFormatException e) {
            throw new XmlRpcException(18, "Not a number: " + value);
        }
    }
}
