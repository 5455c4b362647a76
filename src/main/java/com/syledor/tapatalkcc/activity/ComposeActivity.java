package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.CallBackInterface;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the PM and post composers share: the forum's engine with the session of the intent's
 * ForumStatus, the Submit menu item, the progress dialog, one silent login when a fault 20 shows
 * the session lost, and the error messages. A saved text reaches onSaved.
 */
public abstract class ComposeActivity extends Activity implements CallBackInterface {
	private static final int MENU_SUBMIT = 1;
	protected ForumStatus forumStatus;
	protected TapatalkEngine engine;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set once a fault 20 has started a silent login, so the call is sent again only once.
	 */
	private boolean tryTwice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before any view is made.
		if (TapPreferenceActivity.isLightTheme(this)) {
			setTheme(R.style.BlueLight);
		}
		super.onCreate(savedInstanceState);
		// The intent must carry a ForumStatus; without one, getUrl below throws.
		forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");

		// The forum endpoint is built as ForumRootAdapter builds it; the intent's ForumStatus
		// carries the session cookies.
		String url = forumStatus.getUrl();
		// For example, "forum/" with folder "mobiquo" and ext "php" gives
		// "forum/mobiquo/mobiquo.php", and "forum" gives the same.
		if (url.endsWith("/")) {
			url = url + forumStatus.getFolder() + "/mobiquo." + forumStatus.getExt();
		} else {
			url = url + "/" + forumStatus.getFolder() + "/mobiquo." + forumStatus.getExt();
		}
		engine = new TapatalkEngine(forumStatus.getActivityID(), url, this,
				TapPreferenceActivity.getSFR(this), forumStatus);
	}

	/**
	 * Checks the text and sends it with send.
	 */
	protected abstract void submit();

	/**
	 * The server's answer to the sent text: whether it was saved, and its result_text if any.
	 */
	protected abstract void onSaved(String methodName, boolean saved, String resultText);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SUBMIT, Menu.NONE, getString(R.string.menu_submit))
				.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SUBMIT) {
			submit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void send(String method, ArrayList para) {
		// Every new text gets its own single retry.
		tryTwice = false;
		// The dialog is shown before the call so the posted progress updates find mProgressDialog.
		showDialog(0);
		engine.call(method, para);
	}

	/**
	 * Logs in again with the saved account, as ForumRootAdapter.authorize_user does.
	 */
	private void login() {
		// The reply is told apart in callBack by its method name, and on success it leads to
		// reCall.
		engine.call(forumStatus.getAuthroizeUserFunction(), forumStatus.getLoginParams());
	}

	/** The body with the signature chosen in the settings, if any, below it. */
	protected String signed(String body) {
		String singature = TapPreferenceActivity.getSingature(this);
		// A blank line separates the signature from the body.
		return singature != null && singature.length() > 0 ? body + "\n\n" + singature : body;
	}

	protected static byte[] getBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every platform has UTF-8; the fallback uses the default charset.
			return text.getBytes();
		}
	}

	private static String toText(Object value) {
		if (value instanceof byte[]) {
			try {
				return new String((byte[]) value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String((byte[]) value);
			}
		}
		return value == null ? null : value.toString();
	}

	public void callBack(ArrayList result) {
		String methodName = result.get(0).toString();
		// The result is always [method name, reply or error text, Boolean success].
		boolean success = Boolean.TRUE.equals(result.get(2));

		if (methodName.equals(forumStatus.getAuthroizeUserFunction())) {
			// The reply to the silent login: on success the text is sent again.
			HashMap ret = success && result.get(1) instanceof HashMap ? (HashMap) result.get(1) : null;
			// The key of the success flag depends on the method: "result" for "login",
			// "authorize_result" otherwise.
			if (ret != null && Boolean.TRUE.equals(ret.get(methodName.equals("login") ? "result" : "authorize_result"))) {
				// The progress dialog stays open while the text is sent again.
				engine.reCall();
			} else {
				closeProgress();
				String result_text = ret == null ? null : toText(ret.get("result_text"));
				Toast.makeText(this, result_text != null && result_text.length() > 0 ? result_text
						: getString(R.string.forumnavigateactivity_invalid_user), Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (!success) {
			// Faults arrive as "code:message"; other failures are plain text.
			String error = String.valueOf(result.get(1));
			// DOTALL lets a message that spans lines match. "20:Please log in" gives code 20 and
			// the message.
			Matcher matcher = Pattern.compile("^(\\d+):(.*)$", Pattern.DOTALL).matcher(error);
			if (matcher.matches()) {
				int faultCode = Integer.parseInt(matcher.group(1));
				// Fault 20 with a lost session logs in once and sends the text again.
				if (faultCode == 20 && forumStatus.isLogin() && !engine.getLoginStatus() && !tryTwice) {
					tryTwice = true;
					login();
					return;
				}
				closeProgress();
				// For fault 18, the server's own message is shown.
				if (faultCode == 18) {
					Toast.makeText(this, matcher.group(2), Toast.LENGTH_LONG).show();
				} else {
					// Util compares the method name by reference, which holds for the literals
					// passed to send.
					Toast.makeText(this, Util.getErrorString(this, faultCode, methodName),
							Toast.LENGTH_LONG).show();
				}
			} else {
				closeProgress();
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
			return;
		}

		closeProgress();
		Object reply = result.get(1);
		if (reply instanceof HashMap) {
			// A struct reply is saved when its "result" is true. Any other reply counts as saved
			// only if it is Boolean true.
			onSaved(methodName, Boolean.TRUE.equals(((HashMap) reply).get("result")),
					toText(((HashMap) reply).get("result_text")));
		} else {
			onSaved(methodName, Boolean.TRUE.equals(reply), null);
		}
	}

	/**
	 * A sent text cannot be called back, so the progress dialog is not cancelable and no reply is
	 * ever dropped.
	 */
	public boolean isOpCancel() {
		return false;
	}

	public void setOpCancel(boolean value) {
	}

	public void updateSubclassDialog(int mode) {
		// Null until dialog 0 has first been created. A mode outside 0 to 3 shows an empty
		// message.
		if (mProgressDialog != null) {
			String message = "";
			if (mode == 0) {
				message = getString(R.string.connecting_to_server);
			} else if (mode == 1) {
				message = getString(R.string.sending_request_to_server);
			} else if (mode == 2) {
				message = getString(R.string.receiving_from_server);
			} else if (mode == 3) {
				message = getString(R.string.processing);
			}
			mProgressDialog.setMessage(message);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.connecting_to_server));
			mProgressDialog.setIndeterminate(true);
			// Not cancelable, because no reply is ever dropped (isOpCancel is always false).
			mProgressDialog.setCancelable(false);
			return mProgressDialog;
		}
		return null;
	}

	private void closeProgress() {
		// dismissDialog throws when dialog 0 is not showing.
		try {
			dismissDialog(0);
		} catch (Exception e) {
		}
	}
}
