/*
 * Shows one forum's contents as a list: its child forums first, then its topics, with a three-tab
 * header that switches between normal, sticky and announcement topics. The constructor keeps only
 * child forums without an external link and queues their logos. It then either restores the normal
 * list from a per-forum cache file or requests it from the server. Replies come back through
 * parseCallBack, which fills one of three lists chosen by the isSticky/isAnn flags and rebinds the
 * ListView through updateTopic. getCount, getItem and getTotalTopicNum read the same flags, so the
 * flags must match the tab before data is shown. The normal list may end with an empty Topic that
 * is drawn as a "load more" footer.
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

/**
 * Serves as both the ListView's data source and its click handler. Each of the three data lists
 * starts with the same child forums, so adapter positions below mChildForums.size() are forum
 * rows.
 */
public class HybridForumAdapter extends ForumBaseAdapter implements AdapterView.OnItemClickListener{
	
	/**
	 * Holds the most recently inflated footer; getView builds a new one on each call instead of
	 * reusing convertView.
	 */
	LinearLayout footlay;
	LinearLayout lay;
	private TabHost mTabHost;
	/**
	 * Total count from the latest get_topic reply, held until it is copied into the count for the
	 * list that the flags select.
	 */
	private int temp_topic_num;
	
	/**
	 * True when mDatas ends with the placeholder Topic used as the footer; parseCallBack removes
	 * that placeholder before it appends the next page.
	 */
	protected Boolean isFootAdd =  false;
	private ArrayList stickyDatas = new ArrayList();
	
	/**
	 * -1 means the sticky list has not been fetched yet; topicTabChange uses this to decide
	 * whether to request it.
	 */
	private int sticky_topic_num = -1;
	
	/**
	 * Child forums with no external URL. They are copied to the front of every list that
	 * parseCallBack builds.
	 */
	private ArrayList<Forum> mChildForums = new ArrayList<Forum>();
	
	/**
	 * Works out the adapter position by subtracting the header rows and stores it in
	 * mContext.mFocusItemPosition for the dialog that follows. A topic opens dialog 4 or 5
	 * depending on whether it is subscribed. A forum opens dialog 12 only when logged in and the
	 * forum allows subscribing. Returning true consumes the event so no click follows.
	 */
	class topicListLongClickListener implements AdapterView.OnItemLongClickListener {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
			mContext.mFocusItemPosition = position-mListView.getHeaderViewsCount();
			// the header row has no item behind it
			if (mContext.mFocusItemPosition < 0)
				return true;
			if(getItem(mContext.mFocusItemPosition) instanceof Topic){
				if(((Topic)getItem(mContext.mFocusItemPosition)).isSubscribe())
					mContext.showDialog(4);
				else
					mContext.showDialog(5);
			}else{
				if(forumStatus.isLogin() && ((Forum)getItem(position-mListView.getHeaderViewsCount())).isCanSubscribe())
					mContext.showDialog(12);
			}
			return true;
		}
	}
	
	
	
	/**
	 * Same -1 "not fetched" convention as sticky_topic_num, for the announcement list.
	 */
	private int ann_topic_num = -1;
	private ArrayList annDatas = new ArrayList();
	
	
	
	
	public HybridForumAdapter(Activity a, String url, final Forum forum, ViewGroup viewContainer){
		super(a, url);
		container = viewContainer;
		mContext.activeAdapter = this;
		mForum = forum;
		// The cache key includes the forum id, so each forum's normal topic list is cached
		// separately; sticky and announcement lists are never cached.
		cacheFile = "session/"+cacheFileBase+"/getTopic.cache." + forum.getId();
		mChildForums.clear();
		mForumID = forum.getId();
		mStart = 0;
		mTopicRetrieveMode = "";
		bmLoader = new Util.BitMapLoader();
		// A child logo that is already in the cache is decoded only if the forum has no icon yet.
		// An uncached, non-empty logo URL is queued on bmLoader for download instead.
		for (int i = 0; i < forum.getChildForums().size(); i++) {
			Forum f = (Forum) forum.getChildForums().get(i);
			String theurl = f.getUrl();
			if (null != f.getLogoURL() && f.getLogoURL().length() > 0
					&& Util.checkCacheData(getLogoNameFromUrl(f.getLogoURL())) )
			{
				if (null == f.getIcon())
				{
					f.setIcon(getForumScaledIcon(Util.cacheBasePath + getLogoNameFromUrl(f.getLogoURL())));
					f.setLocalIconUri(getLogoNameFromUrl(f.getLogoURL()));
				}
			} else if (null != f.getLogoURL() && f.getLogoURL().length() > 0)
				bmLoader.addElement(f, f.getLogoURL());
			// only child forums without an external link are listed
			if(theurl == null || theurl.length()<=0)
				mChildForums.add(f);
		}
		new updateLogoThread();
		
		// With a cache hit, no server call is made: the counts, topics, prefixes and paging start
		// are restored, and the list is bound at once. Topic icons are then queued and downloaded.
		if (Util.checkCacheData(cacheFile)) {
			bmLoader.clearDatas();
			HashMap data = (HashMap)Util.getCacheData(cacheFile);
			total_topic_num = (Integer)data.get("total_topic_num");
			
			mDatas = (ArrayList)data.get("topics");
			if (data.containsKey("prefixes"))
				mPrefixes = (ArrayList)data.get("prefixes");
			if (data.containsKey("requiredPrefix"))
				requiredPrefix  = (Boolean)data.get("requiredPrefix");
			mStart = (Integer)data.get("start");
			isFootAdd = restoreFoot();
			mContext.setTabAdapter(this);
			updateTopic(true);
			mContext.closeProgress();
			for(int j=0;j<mDatas.size();j++)
			{
				if(mDatas.get(j) instanceof Topic)
				{
					Topic t =  (Topic)mDatas.get(j);
					if (t.getIconUrl()!=null && t.getIconUrl().length()>0)
					    bmLoader.addElement(t, t.getIconUrl());
				}
			}
			downLoadIconsTopic();
		} else {
			getTopic();
		}
	}

	
	
	/**
	 * Handles a finished server call; result holds the method name at index 0 and its return value at
	 * index 1.
	 */
	void parseCallBack(List result) {
		
		// Clears queued downloads from earlier, so the downLoadIconsTopic call at the end only
		// fetches icons queued while handling this reply.
		bmLoader.clearDatas();
		String methodName = result.get(0).toString();
		
		if(methodName.equals("get_topic")){
			HashMap data = (HashMap)result.get(1);
			temp_topic_num = (Integer)data.get("total_topic_num");
			Object[] tempResult = (Object[])data.get("topics");
			try{
				if (data.containsKey("can_post"))
				{
					canPost = (Boolean)data.get("can_post");
				}
			}catch (Exception e) {
			}			
			if (data.containsKey("prefixes"))
			{
				mPrefixes.clear();
				Object[] prefixes = (Object[])data.get("prefixes");
				for (int i = 0; i < prefixes.length; i++) {
					mPrefixes.add(prefixes[i]);
				}
			}
			// The reply can only clear requiredPrefix here; it never sets it back to true.
			if (data.containsKey("require_prefix") && !(Boolean)data.get("require_prefix"))
				requiredPrefix  = false;
			// Stays 0 unless the normal list receives topics, so sticky and announcement replies
			// report no new page.
			topicCount = 0;
			// Sticky and announcement replies replace their list completely (child forums, then
			// topics); only the normal list is paged and cached.
			if(isSticky){
				sticky_topic_num = temp_topic_num;
				stickyDatas.clear();
				stickyDatas.addAll(mChildForums);
				if(tempResult!=null && tempResult.length>0){
					for (int i = 0; i < tempResult.length; i++) {
						
						HashMap tempMap = (HashMap)tempResult[i];
						stickyDatas.add(createTopicBean(tempMap));
					}
				}
			}else if(isAnn){
				ann_topic_num = temp_topic_num;
				annDatas.clear();
				annDatas.addAll(mChildForums);
				if(tempResult!=null && tempResult.length>0){
					for (int i = 0; i < tempResult.length; i++) {
						
						HashMap tempMap = (HashMap)tempResult[i];
						annDatas.add(createTopicBean(tempMap));
					}
				}
			}else{
				total_topic_num = temp_topic_num;
				// When isAddedTopic is false the list restarts from the child forums, and the old
				// footer flag is dropped along with the old rows.
				if(!isAddedTopic()){
					mDatas.clear();
					mDatas.addAll(mChildForums);
					isFootAdd = false;
				}
				setStart();
				if(tempResult!=null && tempResult.length>0){
					topicCount = tempResult.length;
					// drop the previous "load more" placeholder before appending
					if(mDatas.size()>1 && isFootAdd)
						mDatas.remove(mDatas.size()-1);
					for (int i = 0; i < tempResult.length; i++) {
						
						HashMap tempMap = (HashMap)tempResult[i];
						mDatas.add(createTopicBean(tempMap));
					}
				}   
				// The cache is written before the footer placeholder is appended; the constructor
				// appends it again when it restores mDatas from the cache.
				HashMap tempData = new HashMap();
				// For example, with 2 child forums and 20 topics, 22 entries are cached; if
				// isFootNeeded then holds, a 23rd placeholder Topic is added after the write.
				tempData.put("total_topic_num", total_topic_num);
				tempData.put("topics", mDatas);
				tempData.put("start", mStart);				
				Util.cacheData(cacheFile, tempData);
				if(isFootNeeded()){
					isFootAdd = true;
					mDatas.add(new Topic());
				}
			}	
			// The list is rebound only when isOpCancel returns false, but icons are still
			// downloaded below either way.
			if (!isOpCancel())
			{
				mContext.setTabAdapter(this);
				updateTopic(true);
				mContext.closeProgress();
			}
		}else if(methodName.equals(forumStatus.getNewTopicFunction())){
			
			HashMap temp = (HashMap) result.get(1);
			ArrayList params = new ArrayList();
			// After a new topic is posted, the forum id and the device id are logged through
			// TapatalkEngine, and the reply is passed to updateUI with code 12.
			TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			params.add(forumStatus.getforumId());
			params.add(tManager.getDeviceId());
			TapatalkEngine.log_new_topic(params);
			mContext.updateUI(12, temp);
		}else if(methodName.equals("subscribe_topic") || methodName.equals("subscribe_forum")){
			mContext.refreshSubscribe(result.get(1));
		}
		downLoadIconsTopic();
	}

	@Override
	public void markForumRead() {
		// Sends mark_all_as_read but clears the new-post flags on local topics without waiting for
		// the reply. Child forum rows are skipped by the instanceof check.
		tryTwice = false;
		ArrayList params = new ArrayList();
		params.add(mForumID);
		engine.call("mark_all_as_read", params);
		for(int i=0;i<mDatas.size();i++){
			if(mDatas.get(i) instanceof Topic)
				((Topic)mDatas.get(i)).setNewPost(false);
		}
		forumStatus.cleanNewPost(mForumID);
		notifyDataSetChanged();
		Toast.makeText(mContext, String.format(mContext.getString(R.string.mark_subforum_message), mForum.getName()), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public int getCount() {
		// Chooses the list from the flags, not from the tab host, so the flags must be set before
		// the list is rebound.
		return isSticky?stickyDatas.size():isAnn?annDatas.size():mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return isSticky?stickyDatas.get(position):isAnn?annDatas.get(position):mDatas.get(position);
	}
	
	@Override
	public int getViewTypeCount(){
		// View types: 0 for child forum rows, 1 for topic rows, 2 for the trailing footer row.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position){
		// Example: 2 child forums and 5 entries with a footer needed gives type 0 for positions
		// 0–1, type 1 for 2–3 and type 2 for 4.
		if(position < mChildForums.size()){
			return 0;
		}else if(position < getCount()-(isFootNeeded()?1:0)){
			return 1;
		}else{
			return 2;
		}
	}
	

	@Override
	public long getItemId(int position) {
		// Also records the position last asked for in mCurPosition.
		mCurPosition = position;
		return position;
	}
	
	@Override
	public boolean isEnabled(int position){
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Unlike getCount, the size here comes from the tab host's current tab. Any position at or
		// past size minus one (when a footer is needed) is drawn as the footer.
		final int size = mTabHost.getCurrentTab() == stickTabId?stickyDatas.size():mTabHost.getCurrentTab() == annTabId?annDatas.size():mDatas.size();
		View view;
		if (position < size-(isFootNeeded()?1:0)){
			if(position < mChildForums.size()){
				view = getForumView(position, convertView, parent);
			}else{
				view = getTopicView(position, convertView, parent);
			}
		}else{
			footlay = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.topicfoot, null);
			Button bt = (Button)footlay.findViewById(R.id.topic_foot_button);
			bt.setText(mContext.getString(
					R.string.forumnavigateactivity_btn_loadmore,
					Integer.valueOf(10)));
			
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
					mContext.showProgress();
					// Passes the child-forum count so the next page is requested with the forum
					// rows at the front taken into account.
					getNextTopics(mChildForums.size());
				}
			});		
			TextView totalNumTxt = (TextView)footlay.findViewById(R.id.topic_foot_text);
			totalNumTxt.setText(mContext
					.getString(R.string.forumnavigateactivity_string_total_1) + " "+ getTotalTopicNum() +" "
					+ mContext.getString(R.string.forumnavigateactivity_string_total_2));
			totalNumTxt.setGravity(Gravity.CENTER);
			footlay.setGravity(Gravity.CENTER);
			view = footlay;
		}
		return view;
	}

	@Override
	public void clearAll() {
		mDatas.clear();
		stickyDatas.clear();
		annDatas.clear();
		// Resetting the counts to -1 makes the next switch to the sticky or announcement tab fetch
		// again instead of showing the emptied list.
		sticky_topic_num = -1;
		ann_topic_num = -1;
		notifyDataSetChanged();
	}

	private void onForumItemClick(AdapterView<?> parent, View view, int position, long id){
		Forum forum = (Forum)getItem(position);
		forumItemClicked(forum, false);
	}
	
	private void onTopicItemClick(AdapterView<?> parent, View view, int position, long id){
		Topic data = (Topic)getItem(position);
		// In vBulletin forums, announcements open with the last flag set to true; every other
		// topic opens with false.
		if (forumStatus.isVB() && isAnn){
			createThreadIntent(data.getId(),
					data.getTitle(), data.getReplyCount(),
					data.getForumId(), data.getNewPost(), true);
		}else{
			createThreadIntent(data.getId(),
					data.getTitle(), data.getReplyCount(),
					data.getForumId(), data.getNewPost(), false);
		}
		// Clears the new-post mark locally after opening, so the row shows as read when it is
		// redrawn.
		data.setNewPost(false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the header row has no item behind it
		if (position < mListView.getHeaderViewsCount())
			return;
		Object dataObject = getItem(position - mListView.getHeaderViewsCount());
		if (dataObject instanceof Forum){
			onForumItemClick(parent, view, position - mListView.getHeaderViewsCount(), id);
		}else{
			onTopicItemClick(parent, view, position - mListView.getHeaderViewsCount(), id);
		}
	}
	
	/**
	 * Switching back to the normal tab refetches only if mDatas is null. The sticky and
	 * announcement tabs show their held lists once their count is no longer -1, and otherwise show
	 * progress and request them.
	 */
	protected void topicTabChange(int position){
		
		if(position == topicTabId && (isSticky || isAnn)){
			isSticky = false;
			isAnn = false;
			if(mDatas==null){
				mContext.showProgress();
				refresh();
			}else
				updateTopic(false);
		}else if(position == stickTabId && !isSticky){
			isSticky = true;
			isAnn = false;
			if(stickyDatas!=null && sticky_topic_num != -1){
				updateTopic(false);
			}else{
				mContext.showProgress();
				viewStickyTopics();
			}
		}else if(position == annTabId && !isAnn){
			isSticky = false;
			isAnn = true;
			if(annDatas!=null && ann_topic_num != -1){
				updateTopic(false);
			}else{
				mContext.showProgress();
				viewAnnTopics();
			}
		}
	}
	
	/**
	 * Inflates the ListView the first time, then swaps it into the container. The message appears
	 * only for a count of exactly 0, not for an unfetched -1. Any exception is printed and
	 * swallowed.
	 */
	public void updateTopic(boolean setSelect) {
		try {
			if (mListView == null)
				mListView = (ListView) mContext.getLayoutInflater().inflate(
						R.layout.forummainview, null);
			
			container.removeAllViews();
			container.addView(mListView);
			
			if (getTotalTopicNum() == 0)
	    	{
				if (isSticky)
	    			Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_no_stitcy_topic), Toast.LENGTH_LONG).show();
	    		else if (isAnn) 
	    			Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_no_ann_in_sub), Toast.LENGTH_LONG).show();
	    		else 
	    			Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_no_topic_in_sub), Toast.LENGTH_LONG).show();

	    	}
			initialView(setSelect);
			mContext.closeProgress();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	TextView tv;
	/**
	 * The header is built only once, when the list has no header rows; later calls only refresh
	 * the title. The first title uses total_topic_num, and later ones use the count for the
	 * current tab. The long-click listener is attached only if the user is logged in when the
	 * header is first built.
	 */
	public void initialView(boolean setSelect) {
		if (mListView.getHeaderViewsCount() == 0)
		{
			CreateTopicTabHost();
			LinearLayout llay  = new LinearLayout(mContext);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			llay.setLayoutParams(lp);
			llay.setOrientation(LinearLayout.VERTICAL);
			
			tv = (TextView)mContext.getLayoutInflater().inflate(R.layout.sectiontitle, null);
			tv.setText(total_topic_num + " "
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
			
			if (forumStatus.isLogin())
			mListView.setOnItemLongClickListener(new topicListLongClickListener());			
			mListView.setOnItemClickListener(this);		
			
		} else {
			tv.setText(getTotalTopicNum() + " "
					+ mContext
							.getString(R.string.forumnavigateactivity_string_total_2)
					+ " @ " + mForum.getName());
		}

		// Calling setCurrentTab below runs onTabChanged → topicTabChange, but that returns without
		// work because the matching flag is already set.
		mListView.setAdapter(this);
		if (setSelect)
			mListView.setSelection(getCurPosition());
		// topicTabId needs no call here because it is the default.
		if (isSticky)
			mTabHost.setCurrentTab(stickTabId);
		else if (isAnn)
			mTabHost.setCurrentTab(annTabId);
	}
	
	public int getTotalTopicNum(){
		return isSticky?sticky_topic_num:isAnn?ann_topic_num:total_topic_num;
	}
	
	/**
	 * These ids match the order in which CreateTopicTabHost adds the tabs, so getCurrentTab() can
	 * be compared with them directly.
	 */
	public static final int topicTabId = 0;
	public static final int stickTabId = 1;
	public static final int annTabId = 2;
	
	/**
	 * All three tabs share the same dummy content; the tab host only acts as a selector, and the
	 * topics appear in the ListView below it. Before Donut, plain text indicators and a black
	 * full-width widget are used. Tab changes are forwarded by index to topicTabChange.
	 */
	public void CreateTopicTabHost() {
		mTabHost = (TabHost) LayoutInflater.from(mContext).inflate(
				R.layout.tabs1, null);
		mTabHost.setup();
		
		int sdk = new Integer(Build.VERSION.SDK).intValue();
		if (sdk < Build.VERSION_CODES.DONUT) {
			mTabHost.getTabWidget().setLayoutParams(
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mTabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		}
		TabHost.TabSpec specTab1 = mTabHost.newTabSpec("tab1");
		View tabView1 = prepareTabView(mContext.getResources()
				.getString(R.string.topic_radio_common));
		if (sdk < Build.VERSION_CODES.DONUT) {
			specTab1.setIndicator(mContext.getResources().getString(
					R.string.topic_radio_common));
		} else {
			TabsUtil4.setTabIndicator(specTab1, tabView1);
		}
		specTab1.setContent(R.id.dummycontent);
		mTabHost.addTab(specTab1);

		TabHost.TabSpec specTab2 = mTabHost.newTabSpec("tab2");
		View tabView2 = prepareTabView(mContext.getResources()
				.getString(R.string.topic_radio_sticky));
		if (sdk < Build.VERSION_CODES.DONUT) {
			specTab2.setIndicator(mContext.getResources()
					.getString(R.string.topic_radio_sticky));
		} else {
			TabsUtil4.setTabIndicator(specTab2, tabView2);
		}
		specTab2.setContent(R.id.dummycontent);
		mTabHost.addTab(specTab2);

		TabHost.TabSpec specTab3 = mTabHost.newTabSpec("tab3");
		View tabView3 = prepareTabView(mContext.getResources()
				.getString(R.string.topic_radio_ann));
		if (sdk < Build.VERSION_CODES.DONUT){
			specTab3.setIndicator(mContext.getResources().getString(
					R.string.topic_radio_ann));
		}else {
			TabsUtil4.setTabIndicator(specTab3, tabView3);
		}
		specTab3.setContent(R.id.dummycontent);
		mTabHost.addTab(specTab3);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String arg0) {
				topicTabChange(mTabHost.getCurrentTab());
			}
		});
	}

	/**
	 * Holds the views of one topic row.
	 */
	private static class ViewHolder {
		TextView topicTitle;
		TextView shortContent;
		TextView topicAuthor;
		TextView topicTime;
		TextView replyNum;
		ImageView userIcon;
	}
}
