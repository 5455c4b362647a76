package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.Forum;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Root of the Forum tab: the top-level forums of the get_forum tree, each holding its sub-forums.
 * A click opens the forum through forumItemClicked, or an outside link in the browser; a long
 * click offers to subscribe. The logged-in user's tree is cached, and an "only refresh" adapter
 * (no container) just renews that cache.
 */
public class ForumAdapter extends ForumBaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * When true, a get_forum reply only renews the cache and the new-post marks; mDatas and the
	 * views stay as they were.
	 */
	private boolean onlyRefresh = false;

	class forumListLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's positions count its header rows, so they are taken off to index mDatas.
			mContext.mFocusItemPosition = position - mListView.getHeaderViewsCount();
			Forum forum = (Forum) getItem(mContext.mFocusItemPosition);
			// dialog 12 subscribes the forum at mFocusItemPosition
			if (forumStatus.isLogin() && forum.isCanSubscribe()) {
				mContext.showDialog(12);
			}
			return true;
		}
	}

	/**
	 * Makes no request and touches no view, so it may be built off the main thread.
	 */
	public ForumAdapter(Activity c, String url) {
		super(c, url);
		// The tree file sits inside the same long-term folder that holds the forum's logo files.
		cacheFile = "longterm/" + cacheFileBase + "/getForum.cache";
		cacheFileIcon = "longterm/" + cacheFileBase;
		bmLoader = new Util.BitMapLoader();
	}

	public ForumAdapter(Activity c, String url, ViewGroup layout) {
		this(c, url);
		container = layout;
	}

	/**
	 * An "only refresh" adapter writes the reply to the cache and keeps the new-post marks up to
	 * date, but shows nothing.
	 */
	public void setOnlyRefresh(boolean onlyRefresh) {
		this.onlyRefresh = onlyRefresh;
	}

	public String getCacheFile() {
		return cacheFile;
	}

	/**
	 * Shows the cached tree when a logged-in user has one, else asks the server.
	 */
	public void updateForum() {
		if (forumStatus.isLogin() && Util.checkCacheData(cacheFile)) {
			Object data = Util.getCacheData(cacheFile);
			// A cache entry that is not an array falls through to a fresh get_forum request.
			if (data instanceof Object[]) {
				setOpCancel(false);
				showForum((Object[]) data);
				return;
			}
		}
		getForum();
	}

	/**
	 * A new request ends a cancel, otherwise its reply would be dropped too.
	 */
	@Override
	public void getForum() {
		setOpCancel(false);
		super.getForum();
	}

	@Override
	void parseCallBack(List result) {
		String methodName = result.get(0).toString();
		if (methodName.equals("get_forum")) {
			Object[] forums = (Object[]) result.get(1);
			// A null tree becomes an empty one, so the cache and the list both hold an empty tree
			// rather than null.
			if (forums == null) {
				forums = new Object[0];
			}
			// Only the logged-in user's tree is cached; login and logout empty that cache.
			if (forumStatus.isLogin()) {
				Util.cacheData(cacheFile, forums);
			}
			// This branch touches no bean and no view, so it works when no list has been built.
			if (onlyRefresh) {
				updateNewPost(forums);
			} else {
				showForum(forums);
			}
		} else if (methodName.equals("subscribe_forum")) {
			mContext.refreshSubscribe(result.get(1));
		}
	}

	private void showForum(Object[] forums) {
		// The logo queue is emptied first; createForumBean queues every logo of the new tree
		// again.
		bmLoader.clearDatas();
		mDatas.clear();
		for (int i = 0; i < forums.length; i++) {
			Forum forum = createForumBean((HashMap) forums[i]);
			if (forum != null) {
				mDatas.add(forum);
			}
		}
		if (container != null) {
			// The list view is inflated once and kept; later replies only put it back into the
			// container.
			if (mListView == null) {
				mListView = (ListView) mContext.getLayoutInflater().inflate(R.layout.forummainview, null);
				mListView.setOnItemClickListener(this);
				mListView.setOnItemLongClickListener(new forumListLongClickListener());
			}
			container.removeAllViews();
			container.addView(mListView);
			mListView.setAdapter(this);
		}
		mContext.closeProgress();
		// logos not yet in the icon cache were queued by createForumBean
		downLoadIcons();
	}

	private Forum createForumBean(HashMap item) {
		// An item without a name is dropped together with all its children.
		if (item == null || item.get("forum_name") == null)
			return null;

		Forum forum = new Forum();
		forum.setId((String) item.get("forum_id"));
		setNewPost(forum.getId(), item.get("new_post"));
		try {
			// The name arrives as bytes. UTF-8 is a charset every Java platform must support, so
			// the catch cannot run.
			forum.setName(new String((byte[]) item.get("forum_name"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		forum.setParentId((String) item.get("parent_id"));
		forum.setLogoURL((String) item.get("logo_url"));
		forum.setUrl((String) item.get("url"));
		// A flag the server leaves out keeps the Forum bean's default.
		if (item.containsKey("sub_only"))
			forum.setSubOnly(ForumStatus.flag(item.get("sub_only")));
		if (item.containsKey("is_protected"))
			forum.setProtected(ForumStatus.flag(item.get("is_protected")));
		if (item.containsKey("can_subscribe"))
			forum.setCanSubscribe(ForumStatus.flag(item.get("can_subscribe")));

		// Sub-forums are built by the same method, so the bean tree is as deep as the reply's
		// nesting.
		Object[] list = (Object[]) item.get("child");
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				Forum subForum = createForumBean((HashMap) list[i]);
				if (subForum != null)
					forum.addChildForum(subForum);
			}
		}

		if (forum.getLogoURL() != null && forum.getLogoURL().length() > 0) {
			// A logo already in the cache is decoded now; only missing logos go to bmLoader.
			if (Util.checkCacheData(getLogoNameFromUrl(forum.getLogoURL()))) {
				if (forum.getIcon() == null) {
					forum.setIcon(getForumScaledIcon(Util.cacheBasePath + getLogoNameFromUrl(forum.getLogoURL())));
					forum.setLocalIconUri(getLogoNameFromUrl(forum.getLogoURL()));
				}
			} else {
				bmLoader.addElement(forum, forum.getLogoURL());
			}
		}
		return forum;
	}

	/**
	 * The new-post marks follow the reply, so a forum read elsewhere loses its mark.
	 */
	private void setNewPost(String forumId, Object newPost) {
		if (forumId == null)
			return;
		if (ForumStatus.flag(newPost)) {
			forumStatus.addNewPostForForum(forumId);
		} else {
			forumStatus.cleanNewPost(forumId);
		}
	}

	/**
	 * This walks the raw reply, children included, and sets the same marks as createForumBean
	 * without building beans.
	 */
	private void updateNewPost(Object[] forums) {
		for (int i = 0; i < forums.length; i++) {
			HashMap item = (HashMap) forums[i];
			if (item == null)
				continue;
			setNewPost((String) item.get("forum_id"), item.get("new_post"));
			Object[] child = (Object[]) item.get("child");
			if (child != null)
				updateNewPost(child);
		}
	}

	/**
	 * This recurses into child forums, so every forum in the tree loses its mark.
	 */
	private void cleanNewPost(List forums) {
		for (int i = 0; i < forums.size(); i++) {
			Forum forum = (Forum) forums.get(i);
			forumStatus.cleanNewPost(forum.getId());
			if (forum.getChildForums() != null)
				cleanNewPost(forum.getChildForums());
		}
	}

	/**
	 * The root stands for the whole forum, so mark_all_as_read goes without a forum id. The marks
	 * are cleared at once, without waiting for the reply.
	 */
	@Override
	public void markForumRead() {
		tryTwice = false;
		ArrayList para = new ArrayList();
		engine.call("mark_all_as_read", para);
		cleanNewPost(mDatas);
		notifyDataSetChanged();
		Toast.makeText(mContext,
				String.format(mContext.getString(R.string.mark_subforum_message), forumStatus.getforumName()),
				Toast.LENGTH_LONG).show();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getForumView(position, convertView, parent);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Forum forum = (Forum) getItem(position - mListView.getHeaderViewsCount());
		if (forum.getUrl() != null && forum.getUrl().length() > 0) {
			// an outside link opens in the browser
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forum.getUrl()));
			mContext.startActivity(intent);
		} else {
			forumItemClicked(forum, false);
		}
	}
}
