package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
 * Writes a post. Without "modifytype" it starts a topic in the forum "forumid" (with the prefix
 * prefix_values[prefix_position] when one was chosen) through new_topic; "modifytype"
 * ThreadActivity.MENU_REPLY replies to "topicid" through reply_post, the text starting with
 * "quotecontent" for a quote; ThreadActivity.MENU_EDIT saves "postid" through save_raw_post with
 * "posttitle" and "postcontent" as the text to edit. Saved, it finishes with RESULT_OK.
 */
public class CreateTopicActivity extends Activity implements CallBackInterface {
	private static final int MENU_SUBMIT = 1;
	private CreateTopicActivity mActivity;
	private ForumStatus forumStatus;
	private TapatalkEngine engine;
	private EditText mSubject, mContent;
	private int mModifyType;
	private String mForumId, mTopicId, mPostId;
	/**
	 * null when no prefix was chosen.
	 */
	private String mPrefixId = null;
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
		Intent intent = getIntent();
		forumStatus = (ForumStatus) intent.getSerializableExtra("forumStatus");
		setContentView(R.layout.newtopic);
		mSubject = (EditText) findViewById(R.id.editsubject);
		mContent = (EditText) findViewById(R.id.editcontent);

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

		mModifyType = intent.getIntExtra("modifytype", 0);
		mForumId = intent.getStringExtra("forumid");
		mTopicId = intent.getStringExtra("topicid");
		mPostId = intent.getStringExtra("postid");
		String title = intent.getStringExtra("posttitle");
		if (title != null) {
			mSubject.setText(title);
		}
		String content = null;
		if (mModifyType == ThreadActivity.MENU_EDIT) {
			content = intent.getStringExtra("postcontent");
		} else if (mModifyType == ThreadActivity.MENU_REPLY) {
			content = intent.getStringExtra("quotecontent");
		}
		if (content != null) {
			mContent.setText(content);
			mContent.setSelection(mContent.getText().length());
		}

		// A new topic may come with the prefixes of its forum and the one chosen; without
		// prefix_position no prefix is sent.
		TextView prefixView = (TextView) findViewById(R.id.prefix);
		String[] prefixNames = intent.getStringArrayExtra("prefix_names");
		String[] prefixValues = intent.getStringArrayExtra("prefix_values");
		int position = intent.getIntExtra("prefix_position", -1);
		if (prefixValues != null && position >= 0 && position < prefixValues.length) {
			mPrefixId = prefixValues[position];
			String name = prefixNames != null && position < prefixNames.length ? prefixNames[position] : mPrefixId;
			prefixView.setText(getString(R.string.prefix_title) + ": " + name);
			prefixView.setVisibility(View.VISIBLE);
		} else {
			prefixView.setVisibility(View.GONE);
		}
	}

	private boolean isNewTopic() {
		return mModifyType != ThreadActivity.MENU_REPLY && mModifyType != ThreadActivity.MENU_EDIT;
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
			submit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty body is refused, and so is an empty subject for a new topic (a reply or an edited
	 * post may have none). A new topic or a reply gets the signature after the body; an edited post
	 * keeps the text as it is.
	 */
	private void submit() {
		String subject = mSubject.getText().toString().trim();
		String body = mContent.getText().toString();
		if (isNewTopic() && subject.length() == 0) {
			Toast.makeText(mActivity, getString(R.string.createtopicactivity_subject_not_be_empty),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (body.trim().length() == 0) {
			Toast.makeText(mActivity, getString(R.string.createtopicactivity_content_not_be_empty),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (mModifyType != ThreadActivity.MENU_EDIT) {
			String singature = TapPreferenceActivity.getSingature(mActivity);
			if (singature != null && singature.length() > 0) {
				body = body + "\n\n" + singature;
			}
		}

		ArrayList para = new ArrayList();
		String method;
		if (mModifyType == ThreadActivity.MENU_REPLY) {
			// A thread opened from a link has no forum id; "" keeps the parameter a string.
			para.add(mForumId == null ? "" : mForumId);
			para.add(mTopicId);
			para.add(getBytes(subject));
			para.add(getBytes(body));
			method = "reply_post";
		} else if (mModifyType == ThreadActivity.MENU_EDIT) {
			para.add(mPostId);
			para.add(getBytes(subject));
			para.add(getBytes(body));
			method = "save_raw_post";
		} else {
			para.add(mForumId);
			para.add(getBytes(subject));
			para.add(getBytes(body));
			if (mPrefixId != null) {
				para.add(mPrefixId);
			}
			method = forumStatus.getNewTopicFunction();
		}
		tryTwice = false;
		showDialog(0);
		engine.call(method, para);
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
			// The reply to the silent login: on success the post is sent again.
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
				// Fault 20 with a lost session logs in once and sends the post again.
				if (faultCode == 20 && forumStatus.isLogin() && !engine.getLoginStatus() && !tryTwice) {
					tryTwice = true;
					login();
					return;
				}
				closeProgress();
				if (faultCode == 18) {
					Toast.makeText(mActivity, matcher.group(2), Toast.LENGTH_LONG).show();
				} else {
					// Util compares the method name by reference, which holds for the literals
					// passed to call.
					Toast.makeText(mActivity, Util.getErrorString(mActivity, faultCode, methodName),
							Toast.LENGTH_LONG).show();
				}
			} else {
				closeProgress();
				Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (methodName.equals(forumStatus.getNewTopicFunction()) || methodName.equals("reply_post")
				|| methodName.equals("save_raw_post")) {
			closeProgress();
			Object reply = result.get(1);
			boolean saved;
			String result_text = null;
			if (reply instanceof HashMap) {
				saved = Boolean.TRUE.equals(((HashMap) reply).get("result"));
				result_text = toText(((HashMap) reply).get("result_text"));
			} else {
				saved = Boolean.TRUE.equals(reply);
			}
			if (!saved) {
				Toast.makeText(mActivity, result_text != null && result_text.length() > 0 ? result_text
						: getString(R.string.create_topic_failed_message), Toast.LENGTH_LONG).show();
				return;
			}
			if (methodName.equals("reply_post")) {
				Toast.makeText(mActivity, getString(R.string.replytopicsuccess), Toast.LENGTH_LONG).show();
			} else if (methodName.equals("save_raw_post")) {
				Toast.makeText(mActivity, getString(R.string.editpostsuccess), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mActivity, getString(R.string.newtopicsuccess), Toast.LENGTH_LONG).show();
				logNewTopic();
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Tells the directory of the new topic with the forum's directory id and the device id, as
	 * TopicAdapter does; without a device id nothing is sent.
	 */
	private void logNewTopic() {
		try {
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			ArrayList para = new ArrayList();
			para.add(forumStatus.getforumId());
			para.add(tManager.getDeviceId());
			TapatalkEngine.log_new_topic(para);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A sent post cannot be called back, so the progress dialog is not cancelable and no reply is
	 * ever dropped.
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
