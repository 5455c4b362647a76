package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the "more" tab: a list of entries plus the online, search and feed panels, all placed in
 * the shared container by createMoreList.
 */
public class MoreAdapter extends ForumBaseAdapter implements
		AdapterView.OnItemClickListener {
	/**
	 * Seven slots, one per row; getCount returns this length, so getView and onItemClick must
	 * handle positions 0 to 6.
	 */
	private String[] mStrings = { "", "", "", "", "", "", "" };
	public static final int ENTRYINMORE = 0;
	private LinearLayout footLay;
	public static final int ONLINEINMORE = 1;
	public static final int SEARCHINMORE = 2;
	public static final int RSSINMORE = 3;
	private int pm_unread_number = -1;
	private RssAdapter rssAdapter;
	private LinearLayout rssLayout = null;
	public static int ONLINEACTION = 1;
	public int curAction;
	WhosOnlineAdapter mWhosOnlineAdapter = null;
	private ForumNavigationActivity mContext;
	private ListView moreTabList = null;
	private LinearLayout searchLayout = null;
	private LinearLayout onlineLayout = null;

	public MoreAdapter(Activity context, String url, ViewGroup container) {
		super(context, url);
		mContext = (ForumNavigationActivity) context;
		this.container = container;
		// Only the first two rows take their labels from this array, and the two leading spaces
		// pad the text away from the icon.
		mStrings[0] = "  " + mContext.getString(R.string.MoreAdapter_mstring_0);
		mStrings[1] = "  " + mContext.getString(R.string.MoreAdapter_mstring_3);
		// Must run before the list is used below, since createMoreList is what creates
		// moreTabList; container must also be set first because it is filled there.
		createMoreList();
		moreTabList.setAdapter(this);
		moreTabList.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return mStrings.length;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Any row whose label starts with "-" is shown but cannot be clicked; every current label
		// starts with spaces, so all rows are enabled.
		return !mStrings[position].startsWith("-");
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
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tv = (TextView) LayoutInflater.from(mContext).inflate(
				R.layout.moreitem, null);
		if (position == 0) {
			tv.setText(mStrings[0]);
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.default_userinfo, 0, 0, 0);
		} else if (position == 1) {
			tv.setText(mStrings[1]);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_search,
					0, 0, 0);
		} else if (position == 2) {
			tv.setText("  Admit This!");
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blogicon, 0,
					0, 0);
		} else if (position == 3) {
			tv.setText("  Ask the Dean");
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blogicon, 0,
					0, 0);
		} else if (position == 4) {
			tv.setText("  School Spotlight");
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blogicon, 0,
					0, 0);
		} else if (position == 5) {
			PackageManager pm = mContext.getPackageManager();
			// Stays empty if the package lookup fails, so the footer then reads "version " with
			// nothing after it.
			String versionName = "";
			try {
				PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
						0);
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			 // Rows 5 and 6 return their own footer layouts directly, so the text view inflated
			 // above goes unused for them.
			 footLay = (LinearLayout) mContext
					.getLayoutInflater().inflate(R.layout.morefoot, null);
			 TextView versionText=(TextView) footLay.findViewById(R.id.version);
			 versionText.setText("version "+versionName);
			return footLay;
		}
		else if (position == 6) {
			LinearLayout footLay=(LinearLayout) mContext
			.getLayoutInflater().inflate(R.layout.morefoot2, null);
	
			return footLay;
		}
		else
			return null;
		
		return tv;

	}

	public void get_pm_count() {
		// Clears the retry flag before a one-off inbox count request; the reply arrives in
		// parseCallBack.
		tryTwice = false;
		ArrayList para = new ArrayList();

		engine.call("get_inbox_stat", para);
	}

	@Override
	public void refresh() {
		this.setOpCancel(false);
		forumStatus.isLogin();
	}

	public LinearLayout getPMLay() {
		return (LinearLayout) mContext.getLayoutInflater().inflate(
				R.layout.threaditem, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (position == 0) {
			
			// Profile and search need a logged-in user with a non-empty name; otherwise dialog 3
			// is shown.
			if (forumStatus.isLogin()
					&& forumStatus.getUser() != null
					&& forumStatus.getUser().length() > 0) {
				openProfile();
			} else {
				// Marks that the login was started from this tab.
				mContext.moreTabFlag = ForumNavigationActivity.MORETABUSERFLAG;

				// login dialog
				mContext
						.showDialog(3);
			}

		} else if (position == 1) {
			
			// Published before the search starts so the search can read the current forum.
			ForumStatus.currentForumStatus = forumStatus;

			if (forumStatus.isLogin()
					&& forumStatus.getUser() != null
					&& forumStatus.getUser().length() > 0) {
				mContext.startSearch(null, false, null, false);
			} else {
				mContext
						.showDialog(3);
			}
		} else if (position == 2) {
			
			// Each feed row builds a new RssAdapter in the shared rssLayout, replacing the
			// previous one.
			rssAdapter = new RssAdapter(mContext, rssLayout,
					"http://www.feeds-a.example/admit/?feed=rss2");
		} else if (position == 3) {	
			rssAdapter = new RssAdapter(mContext, rssLayout,
					"http://www.feeds-b.example/dean/feed");
		} else if (position == 4) {
			
			rssAdapter = new RssAdapter(mContext, rssLayout,
					"http://www.feeds-a.example/schoolnews/feed");
		}
	    else
		if (position==6){
			Uri uri = Uri.parse("market://search?q=pname:"+"com.syledor.tapatalkpro.activity");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(intent);
		}
	}

	@Override
	void parseCallBack(List result) {
		if (result.get(0).toString().equals("get_inbox_stat")) {
			// Expects the second element to be a map whose unread count is an Integer; another
			// type throws ClassCastException.
			pm_unread_number = (Integer) ((HashMap) result.get(1))
					.get("inbox_unread_count");
			mContext.updateUI(21, true);
		}
	}

	public LinearLayout getSearchLayout() {
		return searchLayout;
	}

	public void createMoreList() {

		moreTabList = new ListView(mContext);

		searchLayout = new LinearLayout(mContext);
		searchLayout.setOrientation(LinearLayout.VERTICAL);

		searchLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		onlineLayout = new LinearLayout(mContext);
		onlineLayout.setOrientation(LinearLayout.VERTICAL);

		onlineLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		

		rssLayout = new LinearLayout(mContext);
		rssLayout.setOrientation(LinearLayout.VERTICAL);

		rssLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		// The child index of each view must match the ENTRYINMORE, ONLINEINMORE, SEARCHINMORE and
		// RSSINMORE constants, so the add order matters.
		container.addView(moreTabList, MoreAdapter.ENTRYINMORE);
		container.addView(onlineLayout, MoreAdapter.ONLINEINMORE);
		container.addView(searchLayout, MoreAdapter.SEARCHINMORE);
		container.addView(rssLayout, MoreAdapter.RSSINMORE);
	}

	public void openProfile() {

		try {
			Intent intent = new Intent(mContext,
					DisplayUserInfoActivity.class);
			intent.putExtra("forumStatus", forumStatus);
			intent.putExtra("iconusername", forumStatus
					.getUser());
			
			mContext.startActivity(intent);
		} catch (Exception ex) {

		}
	}

	@Override
	public void updateIcons() {
		if (mWhosOnlineAdapter != null) {
			mWhosOnlineAdapter.updateIcons();
		}
	}

	public void openWhosOnline() {
		mWhosOnlineAdapter = new WhosOnlineAdapter(mContext, forumStatus
				.getUrl(), onlineLayout);
		// Records the online list as the current action.
		curAction = MoreAdapter.ONLINEACTION;
		mContext.showProgress();

	}
}
