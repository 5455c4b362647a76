package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The profile list of DisplayUserInfoActivity, filled from the "get_user_info" call that the
 * constructor starts. Row 0 shows the avatar and row 1 the name; rows 2, 3 and 4 are the fixed
 * actions the activity handles (the user's posts, the user's topics, a private message); one row
 * per detail the server sent (post count, registration date) follows.
 */
public class UserInfoAdapter extends ForumBaseAdapter {
	/**
	 * Rows before the details: avatar, name and the three actions.
	 */
	private static final int FIXEDROWS = 5;
	/**
	 * In this class, mContext is this plain Activity, not the base class field of the same name.
	 */
	private Activity mContext = null;
	private String mUserName;
	private User mUser = null;
	/**
	 * Each detail is a {label, value} pair.
	 */
	private ArrayList<String[]> mDetails = new ArrayList<String[]>();

	public UserInfoAdapter(Activity context, String url, String userName) {
		super(context, url);
		mContext = context;
		mUserName = userName;
		this.bmLoader = new Util.BitMapLoader();
		tryTwice = false;
		ArrayList para = new ArrayList();
		byte[] username_byte;
		try {
			// UTF-8 is always supported, so the fallback to the platform charset is not reached.
			username_byte = userName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			username_byte = userName.getBytes();
		}
		para.add(username_byte);
		// The list stays empty until the reply reaches parseCallBack, which reports UI code 8.
		engine.call("get_user_info", para);
	}

	/**
	 * The loaded profile, or null before the reply has arrived.
	 */
	public User getUser() {
		return mUser;
	}

	@Override
	void parseCallBack(List result) {
		if (result.get(0).toString().equals("get_user_info")) {
			try {
				// A reply that is not a map fails the cast here and goes to the catch below.
				mUser = User.createUserBean((HashMap) result.get(1));
				mDetails.clear();
				// A detail row is added only for a value the server sent, so there are 0 to 2
				// detail rows.
				if (mUser.getPost_count() != null) {
					mDetails.add(new String[] { mContext.getString(R.string.user_posts_conut),
							mUser.getPost_count().toString() });
				}
				if (mUser.getReg_time() != null) {
					mDetails.add(new String[] { mContext.getString(R.string.user_create_time),
							Util.formatDate(mUser.getReg_time(), mContext) });
				}
				mStatus.updateUI(8, null);
				downLoadAvatar();
			} catch (Exception e) {
				// A reply that is not a profile struct closes the progress with a message.
				e.printStackTrace();
				Map data = new HashMap();
				data.put("errormessage", mContext.getString(R.string.Display_Error_Message));
				mStatus.updateUI(13, data);
			}
		}
	}

	/**
	 * Fetches the avatar on a background thread and redraws the list once it is there. The wait
	 * holds the loader's lock from the check to wait(), so the finishing thread's notify cannot
	 * be missed.
	 */
	private void downLoadAvatar() {
		String icon_url = mUser.getIcon_url();
		if (icon_url == null || icon_url.length() == 0) {
			return;
		}
		// The forum cookie is sent only to the forum's own host.
		if (ThreadActivity.getHost(forumStatus.getUrl()).equalsIgnoreCase(ThreadActivity.getHost(icon_url))) {
			mUser.setCookies(forumStatus.getCookie());
		}
		bmLoader.addElement(mUser, icon_url);
		// addElement sets the local file at once when the avatar is cached already.
		if (bmLoader.getCount() > 0) {
			bmLoader.startDownload();
			new Thread() {
				public void run() {
					synchronized (bmLoader) {
						while (!bmLoader.isDownloadFinished()) {
							try {
								bmLoader.wait();
							} catch (InterruptedException e) {
								// An interrupt ends the thread without redrawing the list.
								return;
							}
						}
					}
					// Adapter changes must reach the list on the UI thread.
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void updateSubclassDialog(int type) {
		mStatus.updateDialog(type);
	}

	@Override
	public int getCount() {
		// Before the reply there are no rows, so getView never reads a null mUser.
		if (mUser == null) {
			return 0;
		}
		return FIXEDROWS + mDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Only the three action rows can be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Rows 2, 3 and 4 only; the avatar, the name and the details cannot be clicked.
		return position >= 2 && position < FIXEDROWS;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows differ in layout and the list is short, so every row is inflated afresh.
		LayoutInflater li = LayoutInflater.from(mContext);
		View view;
		if (position == 0) {
			view = li.inflate(R.layout.userinfo_icon, null);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// The avatar file is decoded once and kept on the bean.
			if (mUser.getLocalIconUri() != null && mUser.getLocalIconUri().length() > 0 && mUser.getIcon() == null) {
				mUser.setIcon(Util.getRemotePic(mUser.getLocalIconUri()));
			}
			Bitmap avatar = mUser.getIcon();
			if (avatar != null) {
				icon.setImageBitmap(avatar);
			} else {
				icon.setImageResource(R.drawable.default_avatar);
			}
		} else if (position == 1) {
			view = li.inflate(R.layout.userinfo_text_large, null);
			TextView name = (TextView) view.findViewById(R.id.item_text);
			if (mUser.getDisplay_name() != null) {
				// The display name comes first, then the account name, then the name this page was
				// opened with.
				name.setText(mUser.getDisplay_name());
			} else if (mUser.getUser_name() != null) {
				name.setText(mUser.getUser_name());
			} else {
				name.setText(mUserName);
			}
			// An online user gets the presence mark after the name, as in a thread.
			if (mUser.isOnline()) {
				name.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_online, 0);
			}
		} else if (position < FIXEDROWS) {
			view = li.inflate(R.layout.userinfo_text, null);
			TextView action = (TextView) view.findViewById(R.id.item_text);
			if (position == 2) {
				action.setText(mContext.getString(R.string.userinfoactivity_view_1));
			} else if (position == 3) {
				action.setText(mContext.getString(R.string.userinfoactivity_view_2));
			} else {
				action.setText(mContext.getString(R.string.userinfoactivity_send_msg_to));
			}
		} else {
			// Detail rows follow the five fixed rows, so position 6 shows mDetails.get(1).
			String[] detail = mDetails.get(position - FIXEDROWS);
			view = li.inflate(R.layout.userinfo_item, null);
			((TextView) view.findViewById(R.id.userinfo_item_name)).setText(detail[0]);
			((TextView) view.findViewById(R.id.userinfo_item_value)).setText(detail[1]);
		}
		return view;
	}

	/**
	 * DisplayUserInfoActivity sets its own listener on the profile list and handles the action
	 * rows there, so this adapter has nothing to do on a click.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}
}
