package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.TabsUtil4;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Latest tab: three topic lists of the whole forum, chosen by tabs in the list header:
 * latest (get_new_topic), unread (get_unread_topic) and participated (get_participated_topic).
 * Each list is paged with "Load more" and is fetched the first time its tab is chosen.
 */
public class LatestTopicAdapter extends ForumBaseAdapter implements AdapterView.OnItemClickListener {

	private static final int LATESTTAB = 0;
	private static final int UNREADTAB = 1;
	private static final int PARTICIPATEDTAB = 2;
	/**
	 * One method per tab, in tab order.
	 */
	private static final String[] METHODS = { "get_new_topic", "get_unread_topic", "get_participated_topic" };

	/**
	 * mLists and the four arrays below are indexed by the tab constants and stay in step.
	 */
	private ArrayList[] mLists = { new ArrayList(), new ArrayList(), new ArrayList() };
	/**
	 * The server's count of each list; -1 until the list has been fetched.
	 */
	private int[] mTotals = { -1, -1, -1 };
	/**
	 * Index of the next topic to ask for, and the start of the request on its way.
	 */
	private int[] mNextStarts = { 0, 0, 0 };
	/**
	 * A reply with start 0 replaces the list; any other start is appended to it.
	 */
	private int[] mRequestStarts = { 0, 0, 0 };
	private boolean[] mHasMore = { false, false, false };
	private int mCurTab = LATESTTAB;
	/**
	 * Topics opened since the last return from a thread; adjustStart takes them out of the unread
	 * list.
	 */
	private ArrayList<String> mOpenedIds = new ArrayList<String>();

	private TabHost mTabHost;
	private TextView tv;

	public LatestTopicAdapter(Activity c, String url) {
		super(c, url);
		bmLoader = new Util.BitMapLoader();
	}

	/**
	 * The Latest tab's switcher, which receives the list.
	 */
	public void setView(ViewAnimator switcher) {
		container = switcher;
	}

	/**
	 * Reloads the shown list from its first topic; the other two are fetched again when next
	 * shown.
	 */
	@Override
	public void refresh() {
		for (int i = 0; i < mLists.length; i++) {
			// The shown tab keeps its topics, so they stay on screen while the reload is on its
			// way.
			if (i != mCurTab) {
				mLists[i].clear();
				mTotals[i] = -1;
				mHasMore[i] = false;
			}
		}
		// The unread list is reloaded, so opened topics need no more removal from it.
		mOpenedIds.clear();
		getTopics(mCurTab, 0);
	}

	private void getTopics(int tab, int start) {
		tryTwice = false;
		setOpCancel(false);
		mRequestStarts[tab] = start;
		ArrayList para = new ArrayList();
		para.add(start);
		// The range is inclusive at both ends. With start 20 and mCountPerpage 20, the request
		// asks for topics 20 to 39.
		para.add(start + mCountPerpage - 1);
		engine.call(METHODS[tab], para);
	}

	private void getMoreTopics() {
		getTopics(mCurTab, mNextStarts[mCurTab]);
	}

	@Override
	void parseCallBack(List result) {
		String methodName = result.get(0).toString();
		bmLoader.clearDatas();
		int tab = -1;
		// A method not in METHODS leaves tab at -1.
		for (int i = 0; i < METHODS.length; i++) {
			if (methodName.equals(METHODS[i])) {
				tab = i;
			}
		}
		if (tab >= 0) {
			ArrayList list = mLists[tab];
			// Element 2 of the result carries the success flag; anything but TRUE is a failure.
			if (!Boolean.TRUE.equals(result.get(2))) {
				// Only get_unread_topic and get_participated_topic come here when they fail.
				if (tryTwice) {
					// logging in again: the call is sent once more afterwards
					return;
				}
				// A failed first page empties the list and sets the total to -1, so choosing the
				// tab again sends a new request.
				if (mRequestStarts[tab] == 0) {
					list.clear();
					mHasMore[tab] = false;
					mTotals[tab] = -1;
				}
				// The screen shows no fault of these two methods, so the server's text is shown
				// here; a guest has been asked to log in instead.
				if (forumStatus.isLogin() && result.get(1) instanceof String
						&& ((String) result.get(1)).matches("(?s)\\d+:.*")) {
					String message = (String) result.get(1);
					Toast.makeText(mContext, message.substring(message.indexOf(':') + 1), Toast.LENGTH_LONG).show();
				}
			} else {
				HashMap data = (HashMap) result.get(1);
				Object[] topics = (Object[]) data.get("topics");
				if (mRequestStarts[tab] == 0) {
					list.clear();
				}
				// got counts every topic in the reply, including ones createTopicBean drops, so
				// the next start follows the server's numbering.
				int got = 0;
				if (topics != null) {
					got = topics.length;
					for (int i = 0; i < topics.length; i++) {
						Topic topic = createTopicBean((HashMap) topics[i]);
						if (topic != null) {
							list.add(topic);
						}
					}
				}
				// With a request at 20 that returns 20 topics, the next start is 40.
				mNextStarts[tab] = mRequestStarts[tab] + got;
				if (data.get("total_topic_num") instanceof Integer) {
					mTotals[tab] = (Integer) data.get("total_topic_num");
					// With a total of 45 and a next start of 40, "Load more" stays.
					mHasMore[tab] = mNextStarts[tab] < mTotals[tab];
				} else {
					// get_new_topic gives no count: a full page may have more behind it
					mTotals[tab] = list.size();
					// When the list ends exactly on a full page, one more request comes back empty
					// and then clears the flag.
					mHasMore[tab] = got >= mCountPerpage;
				}
			}
			if (tab == mCurTab) {
				// a first page starts the list anew; a further one keeps the scroll position
				updateView(mRequestStarts[tab] == 0);
			}
			mContext.closeProgress();
		} else if (methodName.equals("subscribe_topic")) {
			mContext.refreshSubscribe(result.get(1));
		}
		downLoadIconsTopic();
	}

	private void updateView(boolean reset) {
		try {
			if (container == null) {
				return;
			}
			if (mListView == null) {
				mListView = (ListView) mContext.getLayoutInflater().inflate(R.layout.forummainview, null);
			}
			// The list is put into the container again only when it is not there already, so the
			// scroll position survives.
			if (mListView.getParent() != container) {
				container.removeAllViews();
				container.addView(mListView);
			}
			initialView(reset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialView(boolean reset) {
		// the header (count, divider, tabs) is built once per list view
		if (mListView.getHeaderViewsCount() == 0) {
			CreateLatestTabHost();
			LinearLayout llay = new LinearLayout(mContext);
			llay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.FILL_PARENT));
			llay.setOrientation(LinearLayout.VERTICAL);
			tv = (TextView) mContext.getLayoutInflater().inflate(R.layout.sectiontitle, null);
			llay.addView(tv);
			ImageView iv = (ImageView) mContext.getLayoutInflater().inflate(R.layout.lightdivider, null);
			llay.addView(iv);
			llay.addView(mTabHost);
			mListView.addHeaderView(llay);
			mListView.setHeaderDividersEnabled(false);
			mListView.setOnItemClickListener(this);
			// On older platforms, header views must be added before setAdapter is called.
			mListView.setAdapter(this);
		} else if (reset) {
			// Setting the adapter again puts the list back at its top.
			mListView.setAdapter(this);
		} else {
			notifyDataSetChanged();
		}
		tv.setText(getTotalText());
		// keeps the tabs in step; choosing the shown tab again does nothing
		mTabHost.setCurrentTab(mCurTab);
	}

	private String getTotalText() {
		if (mCurTab == UNREADTAB) {
			// A list not fetched yet (-1) is shown as 0.
			return Math.max(mTotals[UNREADTAB], 0) + " "
					+ mContext.getString(R.string.forumnavigateactivity_string_unread_total);
		} else if (mCurTab == PARTICIPATEDTAB) {
			return Math.max(mTotals[PARTICIPATEDTAB], 0) + " "
					+ mContext.getString(R.string.forumnavigateactivity_string_participated_total);
		}
		// The latest tab shows how many topics are loaded, because get_new_topic may give no
		// count.
		return mLists[LATESTTAB].size() + " "
				+ mContext.getString(R.string.forumnavigateactivity_string_latest_total);
	}

	private void CreateLatestTabHost() {
		mTabHost = (TabHost) LayoutInflater.from(mContext).inflate(R.layout.tabs1, null);
		mTabHost.setup();
		// before API level 4 custom tab indicator views are not supported
		int sdk = new Integer(Build.VERSION.SDK).intValue();
		if (sdk < 4) {
			mTabHost.getTabWidget().setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			mTabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		}
		int[] labels = { R.string.latest_radio_latest, R.string.latest_radio_unread,
				R.string.latest_radio_participated };
		for (int i = 0; i < labels.length; i++) {
			TabHost.TabSpec spec = mTabHost.newTabSpec("tab" + (i + 1));
			String label = mContext.getResources().getString(labels[i]);
			if (sdk < 4) {
				spec.setIndicator(label);
			} else {
				TabsUtil4.setTabIndicator(spec, prepareTabView(label));
			}
			// the tabs only switch the adapter's data, so they share one empty content
			spec.setContent(R.id.dummycontent);
			mTabHost.addTab(spec);
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Tabs were added in tab-constant order, so the host's index is the tab index.
				latestTabChange(mTabHost.getCurrentTab());
			}
		});
	}

	/**
	 * Shows the chosen list; one not fetched yet is asked for with the progress dialog.
	 */
	private void latestTabChange(int tab) {
		// Choosing the shown tab again, or an index outside the lists, changes nothing.
		if (tab == mCurTab || tab < 0 || tab >= mLists.length) {
			return;
		}
		mCurTab = tab;
		// The empty list is shown at once, and the reply fills it in.
		if (mTotals[tab] == -1) {
			mContext.showProgress();
			getTopics(tab, 0);
		}
		updateView(true);
	}

	/**
	 * Called when a thread opened from this tab returns: the topics read there have left the
	 * server's unread list, so they leave ours and the next page of it starts that much earlier.
	 */
	public void adjustStart() {
		ArrayList unread = mLists[UNREADTAB];
		int removed = 0;
		// Going backwards keeps the indices still to be visited valid after a removal.
		for (int i = unread.size() - 1; i >= 0; i--) {
			if (mOpenedIds.contains(((Topic) unread.get(i)).getId())) {
				unread.remove(i);
				removed++;
			}
		}
		mOpenedIds.clear();
		if (removed > 0) {
			// With a next start of 40 and 3 topics removed, the next page is asked for from 37,
			// because the server's unread list moved up by 3.
			mNextStarts[UNREADTAB] = Math.max(mNextStarts[UNREADTAB] - removed, 0);
			// A total that is unknown (-1) or already 0 is left as it is.
			if (mTotals[UNREADTAB] > 0) {
				mTotals[UNREADTAB] = Math.max(mTotals[UNREADTAB] - removed, 0);
			}
			// This can only clear the flag, never set it.
			if (mHasMore[UNREADTAB]) {
				mHasMore[UNREADTAB] = mNextStarts[UNREADTAB] < mTotals[UNREADTAB];
			}
			if (tv != null) {
				tv.setText(getTotalText());
			}
		}
	}

	/**
	 * Marks the whole forum read (mark_all_as_read without a forum id). The lists change at once,
	 * without waiting for the reply: no topic is new any more and the unread list is empty.
	 */
	@Override
	public void markForumRead() {
		tryTwice = false;
		ArrayList para = new ArrayList();
		engine.call("mark_all_as_read", para);
		for (int i = 0; i < mLists.length; i++) {
			for (int j = 0; j < mLists[i].size(); j++) {
				Topic topic = (Topic) mLists[i].get(j);
				topic.setNewPost(false);
				// The forum-level mark of each topic's forum is cleared too.
				forumStatus.cleanNewPost(topic.getForumId());
			}
		}
		mLists[UNREADTAB].clear();
		mTotals[UNREADTAB] = 0;
		mNextStarts[UNREADTAB] = 0;
		mHasMore[UNREADTAB] = false;
		mOpenedIds.clear();
		if (tv != null) {
			tv.setText(getTotalText());
		}
		notifyDataSetChanged();
		Toast.makeText(mContext,
				String.format(mContext.getString(R.string.mark_subforum_message), forumStatus.getforumName()),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The shown list, plus the "Load more" row while the server has more.
	 */
	@Override
	public int getCount() {
		return mLists[mCurTab].size() + (mHasMore[mCurTab] ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// The "Load more" row has no item and yields null.
		if (position < mLists[mCurTab].size()) {
			return mLists[mCurTab].get(position);
		}
		return null;
	}

	@Override
	public void clearAll() {
		for (int i = 0; i < mLists.length; i++) {
			mLists[i].clear();
			mTotals[i] = -1;
			mNextStarts[i] = 0;
			mHasMore[i] = false;
		}
		notifyDataSetChanged();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < mLists[mCurTab].size()) {
			return getTopicView(position, convertView, parent);
		}
		// last row: "Load more"
		LinearLayout footlay = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.topicfoot, null);
		Button bt = (Button) footlay.findViewById(R.id.topic_foot_button);
		bt.setText(mContext.getString(R.string.forumnavigateactivity_btn_loadmore,
				Integer.valueOf(mCountPerpage)));
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.showProgress();
				getMoreTopics();
			}
		});
		TextView foottxt = (TextView) footlay.findViewById(R.id.topic_foot_text);
		foottxt.setText(getTotalText());
		foottxt.setGravity(Gravity.CENTER);
		footlay.setGravity(Gravity.CENTER);
		return footlay;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Header rows and the "Load more" row are ignored here; the button handles the latter.
		position = position - mListView.getHeaderViewsCount();
		if (position < 0 || position >= mLists[mCurTab].size()) {
			return;
		}
		Topic data = (Topic) mLists[mCurTab].get(position);
		createThreadIntent(data.getId(), data.getTitle(), data.getReplyCount(), data.getForumId(),
				data.getNewPost(), false);
		// The topic is read now, in every list that holds it.
		mOpenedIds.add(data.getId());
		for (int i = 0; i < mLists.length; i++) {
			for (int j = 0; j < mLists[i].size(); j++) {
				Topic topic = (Topic) mLists[i].get(j);
				if (topic.getId() != null && topic.getId().equals(data.getId())) {
					topic.setNewPost(false);
				}
			}
		}
	}
}
