/*
 * Lists the child forums of one parent forum under a header that shows the parent's name. The rows
 * come from the parent bean, not from a server reply. The constructor builds the rows, takes each
 * logo from the cache or queues it for download, and puts one list view into the container. The
 * inherited getForumView draws each forum row, and long presses can open a subscribe dialog.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.Forum;

import java.util.ArrayList;
import java.util.List;

public class SubOnlyForumAdapter extends ForumBaseAdapter implements
		AdapterView.OnItemClickListener {

	private static final String tag = SubOnlyForumAdapter.class.getName();

	public SubOnlyForumAdapter(Activity c, String forumUrl,
			Forum parentForum, ViewGroup vg) {
		super(c, forumUrl);
		mForum = parentForum;
		container = vg;
		mContext = (ForumNavigationActivity) c;
		mDatas = new ArrayList();
		// A placeholder for the header row keeps the data indices equal to list positions.
		mDatas.add(new Object());
		bmLoader = new Util.BitMapLoader();
		for (int i = 0; i < parentForum.getChildForums().size(); i++) {
			Forum forum = (Forum) parentForum.getChildForums().get(i);
			String url = forum.getUrl();
			// Only child forums with no URL of their own are listed. Children that have a URL are
			// skipped.
			if (url == null || url.length() <= 0) {
				mDatas.add(forum);
				if (forum.getLogoURL() != null && forum.getLogoURL().length() > 0) {
					// A cached logo is loaded from the cache path once, and its file name is kept
					// as the local icon URI. Otherwise the logo URL is queued on the loader.
					if (Util.checkCacheData(getLogoNameFromUrl(forum.getLogoURL()))) {
						if (forum.getIcon() == null) {
							forum.setIcon(getForumScaledIcon(Util.cacheBasePath
									+ getLogoNameFromUrl(forum.getLogoURL())));
							forum.setLocalIconUri(getLogoNameFromUrl(forum.getLogoURL()));
						}
					} else {
						if (forum.getLogoURL() != null
								&& forum.getLogoURL().length() != 0)

							bmLoader.addElement(forum, forum.getLogoURL());
					}

				}
			}
		}
		container.removeAllViews();
		// The list view is created and wired only on the first build. The long-click listener is
		// added only for a logged-in user.
		if (mListView == null) {
			mListView = (ListView) mContext.getLayoutInflater().inflate(
					R.layout.forummainview, null);
			container.addView(mListView);
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			if (forumStatus.isLogin())
				mListView
						.setOnItemLongClickListener(new topicListLongClickListener());
		}
		// An updateLogoThread is created only when at least one logo was queued.
		if (bmLoader.getCount() > 0) {
			new updateLogoThread();
		}

	}

	/**
	 * Stores the pressed position and subtracts the header views to find the bean. The dialog
	 * opens only on the forum tab, when logged in, for a forum that allows subscribing. Returning
	 * true consumes the press.
	 */
	class topicListLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mContext.mFocusItemPosition = arg2;
			if (mContext.getCurTab().equals(mContext.FORUMTITLE)
					&& forumStatus.isLogin()) {
				Forum bean = (Forum) getItem(arg2
						- mListView.getHeaderViewsCount());
				if (bean.isCanSubscribe())
					mContext.showDialog(12);
			}
			return true;
		}

	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isEnabled(int position) {
		if (position == 0)
			return false;

		return true;
	}

	@Override
	public void unregisterCallback() {
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return 0;

		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			TextView text = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.sectiontitle, null);
			text.setText(mForum.getName());
			return text;
		} else {
			return getForumView(position, convertView, parent);
		}
	}

	@Override
	public void clearAll() {
		// This also removes the header placeholder.
		mDatas.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Forum bean = (Forum) getItem(position);
		forumItemClicked(bean, false);
	}

	/**
	 * Replies are ignored, because the rows come only from the parent forum.
	 */
	@Override
	void parseCallBack(List ret) {

	}

}
