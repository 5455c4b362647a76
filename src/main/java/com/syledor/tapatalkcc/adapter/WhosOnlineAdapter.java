package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "who is online" page of the More tab, filled from the "get_online_users" call that the
 * constructor starts. A title row with the member and guest counts heads the list of members; a
 * click opens the member's profile.
 */
public class WhosOnlineAdapter extends ForumBaseAdapter implements
		AdapterView.OnItemClickListener {
	private ArrayList<User> mUsers = new ArrayList<User>();
	/**
	 * These are the server's counts when it sends them; see parseCallBack.
	 */
	private int member_count = 0, guest_count = 0;
	private TextView mTitle = null;

	/**
	 * The context must be the ForumNavigationActivity; container is the online page of the More
	 * tab's switcher.
	 */
	public WhosOnlineAdapter(Activity context, String url, ViewGroup container) {
		super(context, url);
		this.container = container;
		this.bmLoader = new Util.BitMapLoader();
		tryTwice = false;
		engine.call("get_online_users", new ArrayList());
	}

	@Override
	void parseCallBack(List result) {
		// Icons queued by an earlier reply are dropped; the ones queued here load at the end.
		bmLoader.clearDatas();
		if (result.get(0).toString().equals("get_online_users")) {
			HashMap data = (HashMap) result.get(1);
			// A reply without a "list" entry leaves the member list empty.
			Object[] list = (Object[]) data.get("list");
			mUsers.clear();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					User user = User.createUserBean((HashMap) list[i]);
					// Every member is listed, whether or not they have an avatar.
					mUsers.add(user);
					String icon_url = user.getIcon_url();
					if (icon_url != null && icon_url.length() > 0) {
						// The forum cookie is sent only to the forum's own host.
						if (ThreadActivity.getHost(forumStatus.getUrl()).equalsIgnoreCase(ThreadActivity.getHost(icon_url))) {
							user.setCookies(forumStatus.getCookie());
						}
						bmLoader.addElement(user, icon_url);
					}
				}
			}
			// Without a count from the server the listed members are counted.
			member_count = data.get("member_count") != null ? (Integer) data.get("member_count") : mUsers.size();
			// A missing guest count is shown as 0.
			guest_count = data.get("guest_count") != null ? (Integer) data.get("guest_count") : 0;
			showList();
			mContext.closeProgress();
			// Each finished icon reaches updateIcons through UI code 14 and MoreAdapter.
			downLoadIconsTopic();
		}
	}

	/**
	 * Puts the list into the online page once, then refreshes the title and rows, and shows that
	 * page of the More tab.
	 */
	private void showList() {
		// The page is built and attached on the first reply only; later replies refresh the title
		// and rows.
		if (mListView == null) {
			LayoutInflater li = LayoutInflater.from(mContext);
			View view = li.inflate(R.layout.whosonlineview, null);
			mListView = (ListView) view.findViewById(R.id.WhosOnlineList);
			View title = li.inflate(R.layout.whosonlinetitle, null);
			mTitle = (TextView) title.findViewById(R.id.WhosOnlineText);
			// The title row is not selectable, so clicks only reach member rows.
			mListView.addHeaderView(title, null, false);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			// The online page's earlier content is replaced by this list.
			container.removeAllViews();
			container.addView(view);
		}
		mTitle.setText(member_count + " " + mContext.getString(R.string.WhosOnlineAdapter_members) + ", "
				+ guest_count + " " + mContext.getString(R.string.WhosOnlineAdapter_guest));
		notifyDataSetChanged();
		// Each reply brings the More tab's switcher to the online page.
		mContext.mSwitcher.setDisplayedChild(MoreAdapter.ONLINEINMORE);
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class OnlineViewHolder {
		ImageView icon;
		TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = mUsers.get(position);
		OnlineViewHolder holder;
		// A view without a holder tag was not built here, so a new row is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.whosonlineitem, null);
			holder = new OnlineViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.WhosOnlineImg);
			holder.name = (TextView) convertView.findViewById(R.id.WhosOnlineItem);
			convertView.setTag(holder);
		} else {
			holder = (OnlineViewHolder) convertView.getTag();
		}
		if (user.getDisplay_name() != null) {
			holder.name.setText(user.getDisplay_name());
		} else {
			holder.name.setText(user.getUser_name());
		}
		// The decoded avatar is kept on the bean so that later redraws do not decode it again.
		if (user.getLocalIconUri() != null && user.getLocalIconUri().length() > 0 && user.getIcon() == null) {
			user.setIcon(Util.getRemotePic(user.getLocalIconUri()));
		}
		if (user.getIcon() != null) {
			holder.icon.setImageBitmap(user.getIcon());
		} else {
			holder.icon.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition allows for the title row above the members.
		Object item = parent.getItemAtPosition(position);
		// The title row has null data, so it stops here.
		if (!(item instanceof User)) {
			return;
		}
		String username = ((User) item).getUser_name();
		// A member without an account name cannot open a profile, so a message is shown instead.
		if (username != null) {
			Intent intent = new Intent(mContext, DisplayUserInfoActivity.class);
			intent.putExtra("iconusername", username);
			// The profile page receives this forum's status.
			intent.putExtra("forumStatus", forumStatus);
			mContext.startActivity(intent);
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_string_invalid_user),
					Toast.LENGTH_LONG).show();
		}
	}
}
