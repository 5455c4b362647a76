package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.util.HashMap;
import java.util.List;

/**
 * Starts a forum: get_config fills the ForumStatus, then the saved account logs in (the login
 * reply and what follows it are handled by ForumBaseAdapter.callBack and afterLogin) or the forum
 * opens for a guest. The forum screen also uses it for the login dialog and for logout. It shows
 * no list.
 */
public class ConfigAdapter extends ForumBaseAdapter {

	/**
	 * Shared by every ConfigAdapter, because the login dialog replaces the one that read
	 * get_config and the Register menu asks the new one.
	 */
	private static String regUrl = "";

	public ConfigAdapter(Activity c, String url) {
		super(c, url);
		// forum logos are cached beside the forum list of this site
		cacheFileIcon = "longterm/" + cacheFileBase;
	}

	/**
	 * The register page relative to the forum address, as get_config gave it ("" without one).
	 */
	public String getRegUrl() {
		return regUrl;
	}

	@Override
	void parseCallBack(List result) {
		String methodName = result.get(0).toString();
		if (methodName.equals("get_config")) {
			HashMap config = (HashMap) result.get(1);
			forumStatus.setConfig(config);
			// Reset to "" so the register page of a forum opened earlier is not kept.
			if (config.get("reg_url") != null) {
				regUrl = config.get("reg_url").toString();
			} else {
				regUrl = "";
			}
			// Both flags count as set when the server leaves them out.
			boolean isOpen = !config.containsKey("is_open") || ForumStatus.flag(config.get("is_open"));
			boolean guestOkay = !config.containsKey("guest_okay") || ForumStatus.flag(config.get("guest_okay"));

			if (!isOpen) {
				// a closed forum: say so and leave
				HashMap data = new HashMap();
				data.put("errormessage", mContext.getString(R.string.get_forum_no_per));
				mStatus.updateUI(13, data);
				mStatus.updateUI(5, null);
			} else if (forumStatus.getUser() != null && forumStatus.getUser().length() > 0) {
				// The saved account; its reply builds the tabs, sets the title and loads the
				// first tab (callBack, afterLogin).
				authorize_user();
			} else if (guestOkay) {
				mContext.createTabHost(true);
				mContext.guestLogin();
			} else {
				// guests may not read this forum: ask for a login
				mStatus.updateUI(6, new Object());
			}
		}
		// The logout_user reply is not read: logout_user() has already sent code 9, which resets
		// the screen to a guest.
	}

	/**
	 * It shows no list, so clicks are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	public long getItemId(int position) {
		return position;
	}
}
