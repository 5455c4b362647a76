/*
 * Shows one forum's topics in a list with three tabs (ordinary, sticky and announcement topics),
 * keeping a separate list and total count for each. The isSticky and isAnn flags choose which list
 * getCount, getItem and getTotalTopicNum read, and topicTabChange flips those flags when the user
 * switches tabs. The constructor either restores the ordinary list from a cache file or requests
 * it with getTopic. Server replies come back through parseCallBack, which fills the right list and
 * then calls updateTopic. updateTopic puts the ListView into the container, and initialView adds
 * the header with the tab host only once.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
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

import com.syledor.tapatalkcc.TabsUtil4;
import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.Forum;
import com.syledor.tapatalkcc.bean.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicAdapter extends ForumBaseAdapter
        implements AdapterView.OnItemClickListener {

    /**
     * True while the ordinary list ends with an empty Topic placeholder standing for the "load
     * more" footer row, so the next page can drop it before appending.
     */
    protected Boolean isFootAdd = false;

    /**
     * Long press on a row: positions from the ListView include the header row, so the header count
     * is subtracted to index the adapter's data. Topics open dialog 4 or 5 depending on whether
     * they are already subscribed. Any other item is treated as a Forum and opens dialog 12 only
     * for a logged-in user when that forum allows subscribing.
     */
    class topicListLongClickListener implements AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
            mContext.mFocusItemPosition = position
                    - mListView.getHeaderViewsCount();
            if (getItem(mContext.mFocusItemPosition) instanceof Topic) {
                if (((Topic) getItem(mContext.mFocusItemPosition))
                        .isSubscribe())
                    mContext.showDialog(4);
                else
                    mContext.showDialog(5);
            } else {
                if (forumStatus.isLogin()
                        && ((Forum) getItem(position
                        - mListView.getHeaderViewsCount()))
                        .isCanSubscribe()) {
                    mContext.showDialog(12);
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    private static final String tag = TopicAdapter.class.getName();
    LinearLayout lay;
    public static final int topicTabId = 0;
    public static final int stickTabId = 1;
    public static final int annTabId = 2;
    /**
     * Sticky and announcement topics are held apart from mDatas so that switching tabs can
     * redisplay them without another request.
     */
    private ArrayList stickyDatas = new ArrayList();
    /**
     * A count of -1 means that tab has not been loaded yet; topicTabChange checks for it to decide
     * between fetching and redisplaying.
     */
    private int sticky_topic_num = -1;
    private int ann_topic_num = -1;
    private ArrayList annDatas = new ArrayList();
    /**
     * Holds the total from the latest get_topic reply until parseCallBack knows which tab's count
     * it belongs to.
     */
    private int temp_topic_num;

    TextView tv;
    LinearLayout footlay;
    private TabHost mTabHost;

    public TopicAdapter(Activity context, String url, Forum forum, ViewGroup layout) {
        super(context, url);
        mContext.getTracker().trackEvent("Forum", "1", "TopicAdapter", 1);
        container = layout;
        mContext.activeAdapter = this;
        // The cache file is keyed by forum id, so each forum keeps its own cached first list.
        this.cacheFile = "session/" + cacheFileBase + "/getTopic.cache."
                + forum.getId();
        bmLoader = new Util.BitMapLoader();
        mForum = forum;
        mStart = 0;
        mForumID = mForum.getId();
        mTopicRetrieveMode = "";
        // Cache path: total, topics and start are read back without checks, while prefixes and
        // requiredPrefix are read only when present. The view is shown at once, and only topics
        // with a non-empty icon URL are queued for icon download.
        if (Util.checkCacheData(cacheFile)) {
            bmLoader.clearDatas();
            HashMap cacheMap = (HashMap) Util.getCacheData(cacheFile);
            this.total_topic_num = (Integer) cacheMap.get("total_topic_num");
            this.mDatas = (ArrayList) cacheMap.get("topics");
            if (cacheMap.containsKey("prefixes")) {
                this.mPrefixes = (ArrayList) cacheMap.get("prefixes");
            }
            if (cacheMap.containsKey("requiredPrefix")) {
                this.requiredPrefix = (Boolean) cacheMap.get("requiredPrefix");
            }
            this.mStart = (Integer) cacheMap.get("start");
            isFootAdd = restoreFoot();
            mContext.setTabAdapter(this);
            updateTopic(true);
            mContext.closeProgress();
            for (int i = 0; i < this.mDatas.size(); i++) {
                Topic element = (Topic) this.mDatas.get(i);
                if (element.getIconUrl() != null
                        && element.getIconUrl().length() > 0)
                    bmLoader.addElement(element, element.getIconUrl());
            }
            downLoadIconsTopic();
        } else {
            // With no cache, the list stays empty until the reply arrives in parseCallBack.
            getTopic();
        }
    }

    @Override
    void parseCallBack(List result) {
        String methodName = result.get(0).toString();
        bmLoader.clearDatas();
        if (methodName.equals("get_topic")) {

            HashMap actionMap = (HashMap) result.get(1);
            this.temp_topic_num = (Integer) actionMap.get("total_topic_num");
            if (actionMap.containsKey("prefixes")) {
                this.mPrefixes.clear();
                Object[] prefixes = (Object[]) actionMap.get("prefixes");
                for (int i = 0; i < prefixes.length; i++) {
                    this.mPrefixes.add(prefixes[i]);
                }
            }
            // Only an explicit false clears requiredPrefix; a true value leaves the current
            // setting as it is.
            if (actionMap.containsKey("require_prefix")) {
                if (!(Boolean) actionMap.get("require_prefix")) {
                    this.requiredPrefix = false;
                }
            }
            if (actionMap.containsKey("can_post")) {
                // A can_post value that is not a Boolean is ignored, and canPost keeps its
                // previous value.
                try {
                    canPost = (Boolean) actionMap.get("can_post");
                } catch (Exception e) {
                }
            }
            Object[] topicList = (Object[]) actionMap.get("topics");
            // Sticky and announcement replies replace their whole list and get no footer; only the
            // ordinary tab pages.
            if (isSticky) {
                sticky_topic_num = temp_topic_num;
                stickyDatas.clear();
                if (topicList != null && topicList.length > 0) {
                    for (int j = 0; j < topicList.length; j++) {
                        HashMap hashMap = (HashMap) topicList[j];
                        Topic topic = createTopicBean(hashMap);
                        stickyDatas.add(topic);
                    }
                }

            } else if (isAnn) {
                ann_topic_num = temp_topic_num;
                annDatas.clear();
                if (topicList != null && topicList.length > 0) {
                    for (int j = 0; j < topicList.length; j++) {
                        HashMap hashMap = (HashMap) topicList[j];
                        Topic topic = createTopicBean(hashMap);
                        annDatas.add(topic);
                    }
                }
            } else {
                this.total_topic_num = temp_topic_num;
                // A fresh load replaces the list; an added page appends to it.
                if (!isAddedTopic())
                    this.mDatas.clear();
                setStart();
                if (topicList != null) {
                    topicCount = topicList.length;
                    // The placeholder footer is removed before appending, so new topics follow the
                    // real ones. Example: 20 topics plus footer makes 21 entries; a 20-topic page
                    // removes the footer (20), appends (40), then re-adds the footer (41).
                    if (this.mDatas.size() > 1 && isFootAdd)
                        this.mDatas.remove(mDatas.size() - 1);
                    for (int j = 0; j < topicList.length; j++) {
                        HashMap hashMap = (HashMap) topicList[j];
                        Topic topic = createTopicBean(hashMap);
                        this.mDatas.add(topic);
                    }
                }
                // The cache is written before the footer placeholder is added.
                cacheData();
                if (isFootNeeded()) {
                    isFootAdd = true;
                    this.mDatas.add(new Topic());
                }
            }

            // When the operation was cancelled, the data is still stored but the screen is not
            // redrawn.
            if (!isOpCancel()) {
                mContext.setTabAdapter(this);
                updateTopic(true);
                mContext.closeProgress();
            }
        } else if (methodName.equals(forumStatus.getNewTopicFunction())) {
            // After a new topic is posted, the forum id and the phone's device id are sent to
            // TapatalkEngine.log_new_topic, and the reply map is handed to the activity as update
            // 12.
            HashMap hashMap = (HashMap) result.get(1);
            ArrayList para = new ArrayList();
            TelephonyManager tManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            para.add(forumStatus.getforumId());
            para.add(tManager.getDeviceId());
            TapatalkEngine.log_new_topic(para);
            mContext.updateUI(12, hashMap);
        } else if (methodName.equals("subscribe_topic")
                || methodName.equals("subscribe_forum")) {
            mContext.refreshSubscribe(result.get(1));
        }
        downLoadIconsTopic();
    }

    @Override
    public int getCount() {
        // Sticky is tested before announcement, so if both flags were set the sticky list would
        // win.
        return (isSticky ? this.stickyDatas.size() : (isAnn ? annDatas.size()
                : this.mDatas.size()));
    }

    @Override
    public int getTotalTopicNum() {
        return (isSticky ? sticky_topic_num
                : (isAnn ? ann_topic_num : total_topic_num));
    }

    public Object getItem(int pos) {
        return (isSticky ? this.stickyDatas.get(pos) : (isAnn ? annDatas
                .get(pos) : this.mDatas.get(pos)));
    }

    @Override
    public void markForumRead() {
        tryTwice = false;
        ArrayList para = new ArrayList();
        para.add(mForumID);
        engine.call("mark_all_as_read", para);
        for (int i = 0; i < mDatas.size(); i++) {
            ((Topic) mDatas.get(i)).setNewPost(false);
        }
        forumStatus.cleanNewPost(mForumID);
        this.notifyDataSetChanged();
        Toast.makeText(
                mContext,
                String.format(
                        mContext.getString(R.string.mark_subforum_message),
                        mForum.getName()), Toast.LENGTH_LONG).show();
    }

    public long getItemId(int pos) {
        // Apart from returning the position, this records it in mCurPosition each time the list
        // asks for an id.
        mCurPosition = pos;
        return pos;
    }

    public View getView(int pos, View v, ViewGroup arg2) {

        // The list size comes from the tab host's current tab rather than from isSticky and isAnn,
        // so the two have to stay in step.
        int listSize = this.mDatas.size();
        if (mTabHost.getCurrentTab() == annTabId) {
            listSize = annDatas.size();
        } else if (mTabHost.getCurrentTab() == stickTabId) {
            listSize = stickyDatas.size();
        }
        // When a footer is needed, the last position is the footer row instead of a topic row.
        // Example: 21 entries with a footer give topic rows 0 to 19 and the footer at row 20.
        if (pos < listSize - (isFootNeeded() ? 1 : 0)) {
            return getTopicView(pos, v, arg2);
        } else {
            // last row: "load more" footer with the total count
            footlay = (LinearLayout) mContext.getLayoutInflater().inflate(
                    R.layout.topicfoot, null);
            // The footer is inflated anew on every call and the recycled view v is not reused. Its
            // button label shows the page size, mCountPerpage.
            Button bt = (Button) footlay.findViewById(R.id.topic_foot_button);
            bt.setText(mContext.getString(
                    R.string.forumnavigateactivity_btn_loadmore,
                    Integer.valueOf(mCountPerpage)));
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mContext.showProgress();
                    // Shows progress first; the next page arrives in parseCallBack and is appended
                    // because the list is not cleared then.
                    getNextTopics();
                }
            });
            TextView foottxt = (TextView) footlay
                    .findViewById(R.id.topic_foot_text);
            foottxt.setText(mContext
                    .getString(R.string.forumnavigateactivity_string_total_1)
                    + " "
                    + getTotalTopicNum()
                    + " "
                    + mContext
                    .getString(R.string.forumnavigateactivity_string_total_2));
            foottxt.setGravity(Gravity.CENTER);
            footlay.setGravity(Gravity.CENTER);
            return footlay;
        }
    }

    @Override
    public void clearAll() {
        this.mDatas.clear();
        this.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // Subtracts the header row, as in the long-click listener, so the position indexes the
        // data.
        position = position - mListView.getHeaderViewsCount();
        Topic data = (Topic) getItem(position);
        // On vB forums, announcements are opened with the last flag set to true; every other case
        // passes false.
        if (this.forumStatus.isVB() && isAnn) {
            createThreadIntent(data.getId(), data.getTitle(),
                    data.getReplyCount(), data.getForumId(), data.getNewPost(),
                    true);
        } else {
            createThreadIntent(data.getId(), data.getTitle(),
                    data.getReplyCount(), data.getForumId(), data.getNewPost(),
                    false);
        }
        // Clears the new-post mark locally so the row no longer shows as new when it is redrawn.
        data.setNewPost(false);
    }

    protected void topicTabChange(int curTabIndex) {
        // Each branch acts only when the tab differs from the current flags, so selecting the tab
        // that is already active causes no reload. A tab whose data was never loaded is fetched
        // with a progress dialog; otherwise it is redrawn without restoring the scroll position.
        if (curTabIndex == topicTabId && (isSticky || isAnn)) {
            isSticky = false;
            isAnn = false;
            if (mDatas == null) {
                mContext.showProgress();
                refresh();
            } else {
                updateTopic(false);
            }
        } else if (curTabIndex == stickTabId && !isSticky) {
            isSticky = true;
            isAnn = false;
            if (stickyDatas == null || sticky_topic_num == -1) {
                mContext.showProgress();
                viewStickyTopics();
            } else {
                updateTopic(false);
            }
        } else if (curTabIndex == annTabId && !isAnn) {
            isSticky = false;
            isAnn = true;
            if (annDatas == null || ann_topic_num == -1) {
                mContext.showProgress();
                viewAnnTopics();
            } else {
                updateTopic(false);
            }
        }
    }


    public void updateTopic(boolean setSelect) {

        try {
            // The ListView is inflated only once and reused. The container is emptied first so the
            // list is its only child.
            if (mListView == null)
                mListView = (ListView) mContext.getLayoutInflater().inflate(
                        R.layout.forummainview, null);
            container.removeAllViews();
            container.addView(mListView);
            // A zero total for the active tab only shows a toast; the list is still shown, with
            // just its header.
            if (getTotalTopicNum() == 0) {
                if (isSticky) {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.forumnavigateactivity_no_stitcy_topic),
                            Toast.LENGTH_LONG).show();
                } else if (isAnn) {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.forumnavigateactivity_no_ann_in_sub),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.forumnavigateactivity_no_topic_in_sub),
                            Toast.LENGTH_LONG).show();
                }

            }
            initialView(setSelect);
            mContext.closeProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initialView(boolean setSelect) {
        // With no header yet, this is the first build: the header holds the title, a divider and
        // the tab host, and the click listeners are attached. Later calls only update the title's
        // count.
        if (mListView.getHeaderViewsCount() == 0) {
            CreateTopicTabHost();
            LinearLayout llay = new LinearLayout(mContext);
            llay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.FILL_PARENT));
            llay.setOrientation(LinearLayout.VERTICAL);

            tv = (TextView) mContext.getLayoutInflater().inflate(
                    R.layout.sectiontitle, null);
            // On the first build the title uses total_topic_num directly, while later builds use
            // getTotalTopicNum for the active tab.
            tv.setText((total_topic_num) + " "
                    + mContext
                    .getString(R.string.forumnavigateactivity_string_total_2)
                    + " @ " + mForum.getName());

            llay.addView(tv);
            ImageView iv = (ImageView) mContext.getLayoutInflater().inflate(
                    R.layout.lightdivider, null);
            llay.addView(iv);
            llay.addView(mTabHost);

            mListView.addHeaderView(llay);
            mListView.setHeaderDividersEnabled(false);
            // The long-press listener is attached only if the user is logged in at the first
            // build; logging in later does not add it.
            if (forumStatus.isLogin()) {
                mListView
                        .setOnItemLongClickListener(new topicListLongClickListener());
            }
            mListView.setOnItemClickListener(this);
        } else {
            tv.setText((getTotalTopicNum()) + " "
                    + mContext
                    .getString(R.string.forumnavigateactivity_string_total_2)
                    + " @ " + mForum.getName());
        }
        // Setting the adapter again makes the ListView redraw from whichever list the flags now
        // select.
        mListView.setAdapter(this);
        if (setSelect)
            mListView.setSelection(getCurPosition());
        // Brings the tab host in line with the flags, for example after a restore. Because the
        // flags already match, the topicTabChange this may trigger does nothing.
        if (isSticky) {
            mTabHost.setCurrentTab(stickTabId);
        } else if (isAnn) {
            mTabHost.setCurrentTab(annTabId);
        }
    }

    public void CreateTopicTabHost() {
        // A TabHost inflated outside a TabActivity needs setup() before tabs can be added.
        mTabHost = (TabHost) (LayoutInflater.from(mContext)
                .inflate(R.layout.tabs1, null));
        mTabHost.setup();
        // Build.VERSION.SDK is a string, so it is parsed. Below API level 4, tabs use plain text
        // indicators and a black tab bar; from level 4 on they use the custom view from
        // prepareTabView.
        int sdk = new Integer(Build.VERSION.SDK).intValue();
        if (sdk < 4) {
            mTabHost.getTabWidget().setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
            mTabHost.getTabWidget().setBackgroundColor(Color.BLACK);
        }
        // Tabs are added in the order ordinary, sticky, announcement, so their indexes 0, 1 and 2
        // match topicTabId, stickTabId and annTabId.
        TabHost.TabSpec spec1 = mTabHost.newTabSpec("tab1");
        View tabView1 = prepareTabView(mContext.getResources().getString(R.string.topic_radio_common));
        if (sdk < 4) {
            spec1.setIndicator(mContext.getResources().getString(
                    R.string.topic_radio_common));
        } else {
            TabsUtil4.setTabIndicator(spec1, tabView1);
        }
        // Each tab's content is a placeholder view, because the topics are shown in the ListView
        // below the header.
        spec1.setContent(R.id.dummycontent);
        mTabHost.addTab(spec1);
        TabHost.TabSpec spec2 = mTabHost.newTabSpec("tab2");
        View tabView2 = prepareTabView(mContext.getResources().getString(R.string.topic_radio_sticky));
        if (sdk < 4) {
            spec2.setIndicator(mContext.getResources().getString(
                    R.string.topic_radio_sticky));
        } else {
            TabsUtil4.setTabIndicator(spec2, tabView2);
        }
        spec2.setContent(R.id.dummycontent);
        mTabHost.addTab(spec2);
        TabHost.TabSpec spec3 = mTabHost.newTabSpec("tab3");
        View tabView3 = prepareTabView(mContext.getResources().getString(R.string.topic_radio_ann));
        if (sdk < 4) {
            spec3.setIndicator(mContext.getResources().getString(
                    R.string.topic_radio_ann));
        } else {
            TabsUtil4.setTabIndicator(spec3, tabView3);
        }
        spec3.setContent(R.id.dummycontent);
        mTabHost.addTab(spec3);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Passes the tab index, not the tab tag, so the index constants above are what
                // route the change.
                topicTabChange(mTabHost.getCurrentTab());

            }
        });
    }

}
