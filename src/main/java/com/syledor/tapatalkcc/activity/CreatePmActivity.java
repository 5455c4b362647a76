package com.syledor.tapatalkcc.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.syledor.tapatalkcc.bean.PrivateMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Writes and sends a private message with "create_message". It opens empty (new message), with a
 * recipient ("pmto", from a profile or a post), or from a PrivateMessage ("pm") with an "action":
 * 1 reply, 3 reply to all, 2 forward. A sent message finishes with RESULT_OK.
 */
public class CreatePmActivity extends ComposeActivity {
	/**
	 * Values of the "action" extra, as PMAdapter.createReplyPMIntent passes them.
	 */
	private static final int REPLY = 1, FORWARD = 2, REPLYALL = 3;
	/**
	 * The action create_message sends for a reply; a forward sends FORWARD.
	 */
	private static final int SEND_REPLY = 1;
	private CreatePmActivity mActivity;
	private EditText mRecipients, mSubject, mContent;
	private int mAction;
	private PrivateMessage mPm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.newpm);
		mRecipients = (EditText) findViewById(R.id.msgto);
		mSubject = (EditText) findViewById(R.id.msgsubject);
		mContent = (EditText) findViewById(R.id.msgcontent);


		String pmto = getIntent().getStringExtra("pmto");
		if (pmto != null) {
			mRecipients.setText(pmto);
		}
		mAction = getIntent().getIntExtra("action", 0);
		mPm = (PrivateMessage) getIntent().getSerializableExtra("pm");
		// Without a pm, or with any other action, the fields keep what the extras gave.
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
			// When the user wrote the message, "to" is still empty, so a plain reply goes to its
			// recipients. For example, with the user "me", from "x" and to ["me", "y", "X"], a
			// reply gives "x" and a reply to all gives "x, y".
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
		// The check ignores case, so "re: hi" is not prefixed again.
		if (!subject.toLowerCase().startsWith(prefix.toLowerCase())) {
			subject = prefix + " " + subject;
		}
		mSubject.setText(subject);

		// From api level 3 the body comes from get_quote_pm already quoted; a message read with
		// get_message is quoted here.
		String text = mPm.getTextBody();
		if (text != null && text.trim().length() > 0) {
			// Trimmed and upper-cased, so "[quote=...]" also counts as quoted.
			if (!text.trim().toUpperCase().startsWith("[QUOTE")) {
				text = "[QUOTE]" + text + "[/QUOTE]";
			}
			// The trailing newline and the cursor at the end let the reply start below the quote.
			mContent.setText(text + "\n");
			mContent.setSelection(mContent.getText().length());
		}
	}

	/**
	 * Recipients are separated by commas or semicolons. An empty recipient list, subject or body
	 * is refused with a message; the signature is added after the body.
	 */
	protected void submit() {
		ArrayList<byte[]> names = new ArrayList<byte[]>();
		// "a, b;;c" gives a, b and c; empty pieces are dropped.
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
		body = signed(body);

		ArrayList para = new ArrayList();
		para.add(names);
		para.add(getBytes(subject));
		para.add(getBytes(body));
		// A reply or a forward also names the action and the message it answers.
		if (mPm != null && mPm.getMsgId() != null) {
			if (mAction == REPLY || mAction == REPLYALL) {
				// A reply to all also sends action 1, not REPLYALL.
				para.add(SEND_REPLY);
				para.add(mPm.getMsgId());
			} else if (mAction == FORWARD) {
				para.add(FORWARD);
				para.add(mPm.getMsgId());
			}
		}
		send("create_message", para);
	}

	protected void onSaved(String methodName, boolean sent, String result_text) {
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
