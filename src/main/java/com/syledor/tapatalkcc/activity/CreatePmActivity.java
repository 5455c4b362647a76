package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.CallBackInterface;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.bean.PrivateMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes and sends a private message with "create_message". It opens empty (new message), with a
 * recipient ("pmto", from a profile or a post), or from a PrivateMessage ("pm") with an "action":
 * 1 reply, 3 reply to all, 2 forward. A sent message finishes with RESULT_OK.
 */
public class CreatePmActivity extends Activity implements CallBackInterface {
	private static final int MENU_SUBMIT = 1;
	/**
	 * Values of the "action" extra, as PMAdapter.createReplyPMIntent passes them.
	 */
	private static final int REPLY = 1, FORWARD = 2, REPLYALL = 3;
	/**
	 * The action create_message sends for a reply; a forward sends FORWARD.
	 */
	private static final int SEND_REPLY = 1;
	private CreatePmActivity mActivity;
	private ForumStatus forumStatus;
	private TapatalkEngine engine;
	private EditText mRecipients, mSubject, mContent;
	private int mAction;
	private PrivateMessage mPm;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set once a fault 20 has started a silent login, so the call is sent again only once.
	 */
	private boolean tryTwice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (TapPreferenceActivity.isLightTheme(this)) {
			setTheme(R.style.BlueLight);
		}
		super.onCreate(savedInstanceState);
		mActivity = this;
		forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
		setContentView(R.layout.newpm);
		mRecipients = (EditText) findViewById(R.id.msgto);
		mSubject = (EditText) findViewById(R.id.msgsubject);
		mContent = (EditText) findViewById(R.id.msgcontent);

		// The forum endpoint is built as ForumRootAdapter builds it; the intent's ForumStatus
		// carries the session cookies.
		String url = forumStatus.getUrl();
		if (url.endsWith("/")) {
			url = url + forumStatus.getFolder() + "/mobiquo." + forumStatus.getExt();
		} else {
			url = url + "/" + forumStatus.getFolder() + "/mobiquo." + forumStatus.getExt();
		}
		engine = new TapatalkEngine(forumStatus.getActivityID(), url, this,
				TapPreferenceActivity.getSFR(this), forumStatus);

		String pmto = getIntent().getStringExtra("pmto");
		if (pmto != null) {
			mRecipients.setText(pmto);
		}
		mAction = getIntent().getIntExtra("action", 0);
		mPm = (PrivateMessage) getIntent().getSerializableExtra("pm");
		if (mPm != null && (mAction == REPLY || mAction == REPLYALL || mAction == FORWARD)) {
			fillFromPm();
		}
	}

	/**
	 * A reply goes to the sender (to the recipients when the user sent the message), a reply to
	 * all to the sender and every recipient but the user; a forward leaves the recipients empty.
	 * The subject gets "Re:" or "Fwd:" once, and the message is quoted in the body.
	 */
	private void fillFromPm() {
		String prefix;
		if (mAction == FORWARD) {
			prefix = getString(R.string.createpmactivity_fwd);
		} else {
			prefix = getString(R.string.createpmactivity_re);
			// Keyed in lower case, so a name is listed once, as first met, whatever its case.
			LinkedHashMap<String, String> to = new LinkedHashMap<String, String>();
			String from = mPm.getMsgFrom();
			if (from != null && !from.equalsIgnoreCase(forumStatus.getUser())) {
				to.put(from.toLowerCase(), from);
			}
			if (mAction == REPLYALL || to.isEmpty()) {
				for (String user : mPm.getMsgTo()) {
					if (user != null && !user.equalsIgnoreCase(forumStatus.getUser())
							&& !to.containsKey(user.toLowerCase())) {
						to.put(user.toLowerCase(), user);
					}
				}
			}
			StringBuilder recipients = new StringBuilder();
			for (String user : to.values()) {
				if (recipients.length() > 0) {
					recipients.append(", ");
				}
				recipients.append(user);
			}
			mRecipients.setText(recipients.toString());
		}

		String subject = mPm.getMsgSubject() == null ? "" : mPm.getMsgSubject();
		if (!subject.toLowerCase().startsWith(prefix.toLowerCase())) {
			subject = prefix + " " + subject;
		}
		mSubject.setText(subject);

		// From api level 3 the body comes from get_quote_pm already quoted; a message read with
		// get_message is quoted here.
		String text = mPm.getTextBody();
		if (text != null && text.trim().length() > 0) {
			if (!text.trim().toUpperCase().startsWith("[QUOTE")) {
				text = "[QUOTE]" + text + "[/QUOTE]";
			}
			mContent.setText(text + "\n");
			mContent.setSelection(mContent.getText().length());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SUBMIT, Menu.NONE, getString(R.string.menu_submit))
				.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SUBMIT) {
			sendPm();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recipients are separated by commas or semicolons. An empty recipient list, subject or body
	 * is refused with a message; the signature is added after the body.
	 */
	private void sendPm() {
		ArrayList<byte[]> names = new ArrayList<byte[]>();
		for (String name : mRecipients.getText().toString().split("[,;]")) {
			if (name.trim().length() > 0) {
				names.add(getBytes(name.trim()));
			}
		}
		String subject = mSubject.getText().toString().trim();
		String body = mContent.getText().toString();
		if (names.isEmpty()) {
			Toast.makeText(mActivity, getString(R.string.createpmactivity_recipient_not_be_empty),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (subject.length() == 0) {
			Toast.makeText(mActivity, getString(R.string.createpmactivity_message_subject_not_be_empty),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (body.trim().length() == 0) {
			Toast.makeText(mActivity, getString(R.string.createpmactivity_message_content_not_be_empty),
					Toast.LENGTH_LONG).show();
			return;
		}
		String singature = TapPreferenceActivity.getSingature(mActivity);
		if (singature != null && singature.length() > 0) {
			body = body + "\n\n" + singature;
		}

		ArrayList para = new ArrayList();
		para.add(names);
		para.add(getBytes(subject));
		para.add(getBytes(body));
		// A reply or a forward also names the action and the message it answers.
		if (mPm != null && mPm.getMsgId() != null) {
			if (mAction == REPLY || mAction == REPLYALL) {
				para.add(SEND_REPLY);
				para.add(mPm.getMsgId());
			} else if (mAction == FORWARD) {
				para.add(FORWARD);
				para.add(mPm.getMsgId());
			}
		}
		tryTwice = false;
		showDialog(0);
		engine.call("create_message", para);
	}

	/**
	 * Logs in again with the saved account, as ForumRootAdapter.authorize_user does.
	 */
	private void login() {
		ArrayList para = new ArrayList();
		para.add(getBytes(forumStatus.getUser()));
		if (forumStatus.getApiLevel() >= 3 && !forumStatus.isUseOldLogin()) {
			para.add(getBytes(forumStatus.getPassWord()));
		} else {
			para.add(forumStatus.getPassWord());
		}
		engine.call(forumStatus.getAuthroizeUserFunction(), para);
	}

	private static byte[] getBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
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
		boolean success = Boolean.TRUE.equals(result.get(2));

		if (methodName.equals(forumStatus.getAuthroizeUserFunction())) {
			// The reply to the silent login: on success the message is sent again.
			HashMap ret = success && result.get(1) instanceof HashMap ? (HashMap) result.get(1) : null;
			if (ret != null && Boolean.TRUE.equals(ret.get(methodName.equals("login") ? "result" : "authorize_result"))) {
				engine.reCall();
			} else {
				closeProgress();
				String result_text = ret == null ? null : toText(ret.get("result_text"));
				Toast.makeText(mActivity, result_text != null && result_text.length() > 0 ? result_text
						: getString(R.string.forumnavigateactivity_invalid_user), Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (!success) {
			// Faults arrive as "code:message"; other failures are plain text.
			String error = String.valueOf(result.get(1));
			Matcher matcher = Pattern.compile("^(\\d+):(.*)$", Pattern.DOTALL).matcher(error);
			if (matcher.matches()) {
				int faultCode = Integer.parseInt(matcher.group(1));
				// Fault 20 with a lost session logs in once and sends the message again.
				if (faultCode == 20 && forumStatus.isLogin() && !engine.getLoginStatus() && !tryTwice) {
					tryTwice = true;
					login();
					return;
				}
				closeProgress();
				if (faultCode == 18) {
					Toast.makeText(mActivity, matcher.group(2), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mActivity, Util.getErrorString(mActivity, faultCode, methodName),
							Toast.LENGTH_LONG).show();
				}
			} else {
				closeProgress();
				Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (methodName.equals("create_message")) {
			closeProgress();
			Object reply = result.get(1);
			boolean sent;
			String result_text = null;
			if (reply instanceof HashMap) {
				sent = Boolean.TRUE.equals(((HashMap) reply).get("result"));
				result_text = toText(((HashMap) reply).get("result_text"));
			} else {
				sent = Boolean.TRUE.equals(reply);
			}
			if (sent) {
				Toast.makeText(mActivity, getString(R.string.newpmsuccess), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(mActivity, result_text != null && result_text.length() > 0 ? result_text
						: getString(R.string.createpmactivity_updatepm_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A sent message cannot be called back, so the progress dialog is not cancelable and no reply
	 * is ever dropped.
	 */
	public boolean isOpCancel() {
		return false;
	}

	public void setOpCancel(boolean value) {
	}

	public void updateSubclassDialog(int mode) {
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
