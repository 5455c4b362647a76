/*
 * Sends one XML-RPC request per call and hands back the decoded reply. call starts a worker
 * thread, and execute runs on it: it builds the request body, posts it with any stored cookies,
 * reads the whole reply, stores the session through keepSession, then decodes the XML with
 * readValue. Progress stages 0 to 3 and the final result are posted to the main looper, so the
 * callback only ever runs on the main thread. The cookie map of the ForumStatus is shared with
 * other threads and is locked wherever it is used.
 */
package com.syledor.tapatalkcc;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.syledor.tapatalkcc.adapter.CallBackInterface;
import com.syledor.tapatalkcc.bean.ForumStatus;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Calls an XML-RPC endpoint (the directory or a forum's mobiquo file) over HTTP. Each call runs on
 * its own thread; the reply reaches the CallBackInterface on the main thread as [method name,
 * decoded reply or "faultCode:faultString", Boolean success]. With a ForumStatus the session
 * cookies are kept in it and sent back, and every reply tells whether the session is logged in.
 */
public class TapatalkEngine {
	public static final String DIRECTORY_URL = "http://203.0.113.10/sxmlrpc.php";
	/**
	 * Static, so each new engine overwrites it; log_new_topic passes on whatever value was set
	 * last.
	 */
	public static boolean isSFR = false;

	private final String mUrl;
	private final CallBackInterface mCallBack;
	private final ForumStatus mForumStatus;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mLastMethod;
	private ArrayList mLastParams;
	/**
	 * Volatile because keepSession writes it on a worker thread and getLoginStatus reads it on the
	 * main thread. It starts true, so an engine that has had no reply counts as logged in.
	 */
	private volatile boolean mLoginStatus = true;

	public TapatalkEngine(String url, CallBackInterface callBack, boolean sfr) {
		// Without a ForumStatus no cookies are sent or kept, and every call is recorded for
		// reCall.
		this(null, url, callBack, sfr, null);
	}

	public TapatalkEngine(String activityId, String url, CallBackInterface callBack, boolean sfr, ForumStatus forumStatus) {
		mUrl = url;
		mCallBack = callBack;
		mForumStatus = forumStatus;
		isSFR = sfr;
	}

	/**
	 * Whether the forum said, with its last reply, that the session is logged in.
	 */
	public boolean getLoginStatus() {
		return mLoginStatus;
	}

	/**
	 * Sends the last call again; a login made in between, to restore a lost session, does not
	 * count as the last call.
	 */
	public void reCall() {
		call(mLastMethod, mLastParams);
	}

	public static void log_new_topic(ArrayList params) {
		new TapatalkEngine(DIRECTORY_URL, new CallBackInterface() {
			public void callBack(ArrayList result) {
			}

			public boolean isOpCancel() {
				return false;
			}

			public void setOpCancel(boolean value) {
			}

			public void updateSubclassDialog(int mode) {
			}
		}, isSFR).call("log_new_topic", params);
	}

	public void call(final String method, final ArrayList params) {
		// The authorize call is not recorded, so after a silent login reCall sends the call that
		// was refused.
		if (mForumStatus == null || !method.equals(mForumStatus.getAuthroizeUserFunction())) {
			mLastMethod = method;
			mLastParams = params;
		}
		new Thread() {
			public void run() {
				// The list always holds three entries: the method, then the value or an error
				// text, then the success flag.
				final ArrayList result = new ArrayList();
				result.add(method);
				try {
					Object reply = execute(method, params);
					if (reply instanceof Fault) {
						result.add(reply.toString());
						result.add(Boolean.FALSE);
					} else {
						result.add(reply);
						result.add(Boolean.TRUE);
					}
				} catch (Exception e) {
					result.add(e.toString());
					result.add(Boolean.FALSE);
				}
				mHandler.post(new Runnable() {
					public void run() {
						mCallBack.callBack(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Stages run 0 for connecting, 1 for sending, 2 for receiving and 3 for processing, in that
	 * order within each execute.
	 */
	private void progress(final int stage) {
		mHandler.post(new Runnable() {
			public void run() {
				mCallBack.updateSubclassDialog(stage);
			}
		});
	}

	private Object execute(String method, List params) throws Exception {
		progress(0);
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setConnectTimeout(Util.timeout);
		conn.setReadTimeout(Util.timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (mForumStatus != null) {
			// The lock keeps keepSession on another call's thread from changing the map while the
			// header is built.
			synchronized (mForumStatus.cookies) {
				if (!mForumStatus.cookies.isEmpty()) {
					conn.setRequestProperty("Cookie", mForumStatus.getCookie());
				}
			}
		}
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
		body.append(escape(method)).append("</methodName><params>");
		for (Object param : params) {
			body.append("<param>");
			writeValue(body, param);
			body.append("</param>");
		}
		body.append("</params></methodCall>");
		progress(1);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		// For an HTTP error status this throws, so the call reports the exception instead of a
		// reply.
		InputStream in = conn.getInputStream();
		progress(2);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			reply.write(buffer, 0, n);
		}
		in.close();
		// The session is stored before parsing, so cookies and the login flag are updated even
		// when the reply is a fault or cannot be parsed.
		keepSession(conn);
		progress(3);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(reply.toByteArray())).getDocumentElement();
		Element fault = child(root, "fault");
		if (fault != null) {
			Map struct = (Map) readValue(child(fault, "value"));
			// For example, faultCode 20 with faultString "x" becomes "20:x", the form that
			// ComposeActivity splits on its first colon.
			return new Fault(struct.get("faultCode") + ":" + struct.get("faultString"));
		}
		// Only the first param's value is returned.
		return readValue(child(child(child(root, "params"), "param"), "value"));
	}

	private void keepSession(HttpURLConnection conn) {
		String login = conn.getHeaderField("Mobiquo_is_login");
		// A missing header counts as logged in. Otherwise the trimmed value is parsed, so "false"
		// or any value other than "true" (in any case) counts as logged out.
		mLoginStatus = login == null || Boolean.parseBoolean(login.trim());
		if (mForumStatus == null) {
			return;
		}
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// The null key that HttpURLConnection uses for the status line is skipped. Names are
			// compared without regard to case.
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String cookie : header.getValue()) {
				// For example, "sid=abc; path=/" keeps "sid=abc" and stores sid → abc. A pair with
				// no '=' or with an empty name is skipped, and a later cookie with the same name
				// overwrites an earlier one.
				String pair = cookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				synchronized (mForumStatus.cookies) {
					mForumStatus.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}

	/**
	 * Null, String, Integer, Boolean and byte[] each have their own tag. Any other value is cast
	 * to List and written as an array, so other types throw ClassCastException inside call.
	 */
	private static void writeValue(StringBuilder out, Object value) {
		out.append("<value>");
		if (value == null) {
			out.append("<nil/>");
		} else if (value instanceof String) {
			out.append("<string>").append(escape((String) value)).append("</string>");
		} else if (value instanceof Integer) {
			out.append("<int>").append(value).append("</int>");
		} else if (value instanceof Boolean) {
			out.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
		} else if (value instanceof byte[]) {
			out.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</base64>");
		} else {
			out.append("<array><data>");
			for (Object item : (List) value) {
				writeValue(out, item);
			}
			out.append("</data></array>");
		}
		out.append("</value>");
	}

	/**
	 * A value with no typed child is read as its text, the XML-RPC default string, and an unknown
	 * type gives null.
	 */
	private static Object readValue(Element value) throws ParseException {
		Element typed = firstElement(value);
		if (typed == null) {
			return value.getTextContent();
		}
		String type = typed.getTagName();
		String text = typed.getTextContent();
		if (type.equals("string")) {
			return text;
		} else if (type.equals("int") || type.equals("i4")) {
			return Integer.valueOf(text.trim());
		} else if (type.equals("boolean")) {
			// Only "1" or "true" (in any case) are true. Any other text is false.
			return Boolean.valueOf(text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
		} else if (type.equals("base64")) {
			return Base64.decode(text.trim(), Base64.DEFAULT);
		} else if (type.equals("dateTime.iso8601")) {
			return parseDate(text.trim());
		} else if (type.equals("struct")) {
			HashMap struct = new HashMap();
			for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("member")) {
					// If a member name is repeated, the later value wins.
					struct.put(child((Element) n, "name").getTextContent(), readValue(child((Element) n, "value")));
				}
			}
			return struct;
		} else if (type.equals("array")) {
			ArrayList items = new ArrayList();
			for (Node n = child(typed, "data").getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					items.add(readValue((Element) n));
				}
			}
			// An array comes back as Object[], not as a List.
			return items.toArray();
		}
		return null;
	}

	/**
	 * Reads "20261207T10:00:00" and the forms with dashes and a zone ("Z", "+08:00", "+0800"); a
	 * time without a zone is local time.
	 */
	private static Date parseDate(String text) throws ParseException {
		// Dashes are removed from the date part, a trailing "Z" becomes "+0000" and "+08:00"
		// becomes "+0800", so that the Z pattern letter can read the zone.
		String date = text.replaceFirst("^(\\d{4})-(\\d{2})-(\\d{2})", "$1$2$3").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		if (date.matches(".*[+-]\\d{4}$")) {
			return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ssZ").parse(date);
		}
		return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(date);
	}

	/**
	 * Text nodes such as whitespace between tags are skipped.
	 */
	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no such child, so a chained lookup on a malformed reply throws,
	 * and call reports that as a failure.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		// The "&" is replaced first so that the entities added by the later replacements are not
		// escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Keeps a server fault apart from a successful reply that happens to be a string.
	 */
	private static class Fault {
		private final String text;

		Fault(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}
}
