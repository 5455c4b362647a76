package com.syledor.tapatalkcc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.TapatalkEngine;

import java.util.ArrayList;

/**
 * Writes a post. Without "modifytype" it starts a topic in the forum "forumid" (with the prefix
 * prefix_values[prefix_position] when one was chosen) through new_topic; "modifytype"
 * ThreadActivity.MENU_REPLY replies to "topicid" through reply_post, the text starting with
 * "quotecontent" for a quote; ThreadActivity.MENU_EDIT saves "postid" through save_raw_post with
 * "posttitle" and "postcontent" as the text to edit. Saved, it finishes with RESULT_OK.
 */
public class CreateTopicActivity extends ComposeActivity {
	private CreateTopicActivity mActivity;
	private EditText mSubject, mContent;
	private int mModifyType;
	private String mForumId, mTopicId, mPostId;
	/**
	 * null when no prefix was chosen.
	 */
	private String mPrefixId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		Intent intent = getIntent();
		setContentView(R.layout.newtopic);
		mSubject = (EditText) findViewById(R.id.editsubject);
		mContent = (EditText) findViewById(R.id.editcontent);


		// The default 0 means a new topic.
		mModifyType = intent.getIntExtra("modifytype", 0);
		mForumId = intent.getStringExtra("forumid");
		mTopicId = intent.getStringExtra("topicid");
		mPostId = intent.getStringExtra("postid");
		// The title is used in every mode, not only for an edit.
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
		// The default -1, or a position outside prefix_values, means no prefix.
		if (prefixValues != null && position >= 0 && position < prefixValues.length) {
			mPrefixId = prefixValues[position];
			// Without a matching name, the prefix id is shown.
			String name = prefixNames != null && position < prefixNames.length ? prefixNames[position] : mPrefixId;
			prefixView.setText(getString(R.string.prefix_title) + ": " + name);
			prefixView.setVisibility(View.VISIBLE);
		} else {
			prefixView.setVisibility(View.GONE);
		}
	}

	/**
	 * Any modifytype other than reply or edit counts as a new topic.
	 */
	private boolean isNewTopic() {
		return mModifyType != ThreadActivity.MENU_REPLY && mModifyType != ThreadActivity.MENU_EDIT;
	}

	/**
	 * An empty body is refused, and so is an empty subject for a new topic (a reply or an edited
	 * post may have none). A new topic or a reply gets the signature after the body; an edited post
	 * keeps the text as it is.
	 */
	protected void submit() {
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
		// An edited post already holds its signature, so none is added again.
		if (mModifyType != ThreadActivity.MENU_EDIT) {
			body = signed(body);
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
			// An edit sends no forum id, only the post.
			para.add(mPostId);
			para.add(getBytes(subject));
			para.add(getBytes(body));
			method = "save_raw_post";
		} else {
			para.add(mForumId);
			para.add(getBytes(subject));
			para.add(getBytes(body));
			// The new topic sends three parameters, or four with a prefix.
			if (mPrefixId != null) {
				para.add(mPrefixId);
			}
			// The method name comes from the forum, so onSaved treats every name other than
			// reply_post and save_raw_post as a new topic.
			method = forumStatus.getNewTopicFunction();
		}
		send(method, para);
	}

	protected void onSaved(String methodName, boolean saved, String result_text) {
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
			// This is sent only after the topic was saved.
			logNewTopic();
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Tells the directory of the new topic with the forum's directory id and the device id, as
	 * TopicAdapter does; without a device id nothing is sent.
	 */
	private void logNewTopic() {
		// Any failure, such as a missing phone permission, is only logged and never blocks
		// finishing.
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
}
