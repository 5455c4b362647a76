/*
 * Shows the user's subscribed forums or subscribed topics in one list, switching between them with
 * a two-tab header built into the list. Server requests go out through engine.call, and their
 * results come back in parseCallBack. There, forums from the local subscription database are
 * merged with forums the server returns. On servers below API level 3, only the local database is
 * read. The showForums flag picks which of the two lists getCount, getItem, getView, removeItem
 * and onItemClick work on. Most data changes end in updateSubscribe, which replaces the ListView
 * inside the container and rebuilds its header and listeners.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syledor.tapatalkcc.TabsUtil4;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.Forum;
import com.syledor.tapatalkcc.bean.Topic;
import com.syledor.tapatalkcc.sqlhelper.SubscribeForumSqlHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscribeTopicAdapter extends ForumBaseAdapter implements AdapterView.OnItemClickListener{
	
	/**
	 * Tab indexes in the order CreateSubscribeTabHost adds the tabs; they are compared with
	 * TabHost.getCurrentTab in subscribeTabChange.
	 */
	public static final int SUBSCRIBEFORUM = 0;
	public static final int SUBSCRIBETOPIC = 1;
	
	private static int MAXTITLELEN = 20;
	private static int MAXSHORTCONTENTLEN = 54;
	/**
	 * Forum beans for the forum tab: rows read from the local database first, then server forums
	 * whose ids are not already present.
	 */
	ArrayList forums = new ArrayList();
	
	private int mForumID = -1;
	
	private TabHost mTabHost;
	/**
	 * True while the forum tab is active, false while the topic tab is active; starts on forums.
	 */
	private boolean showForums = true;
	
	/**
	 * Forum subscriptions are only requested when logged in; otherwise both lists stay empty until
	 * a refresh or tab change loads them.
	 */
	public SubscribeTopicAdapter(Activity c, String url, ViewGroup layout){
		super(c,url);
		container = layout;
		bmLoader = new Util.BitMapLoader();
		if(forumStatus.isLogin())
			get_subscribe_forum();
	}
	
	@Override
	void parseCallBack(List result) {
		// Index 0 of the result holds the method name; index 1 holds the response map read below.
		String methodName = result.get(0).toString();
		// Resets the icon queue, so downLoadIconsTopic at the end covers icons queued by
		// createForumBean while handling this response.
		bmLoader.clearDatas();
		if(methodName.equals("get_subscribed_topic")){
			HashMap data = (HashMap)result.get(1);
			
			Object[] topics_raw = (Object[])data.get("topics");
			mDatas.clear();
			// An empty topic list still clears the rows, then passes the error message to the
			// status handler with code 13.
			if (topics_raw == null || topics_raw.length == 0){
				notifyDataSetChanged();
				data.put("errormessage", mContext.getString(R.string.SubscribeTopicAdapter_errormsg));
				mStatus.updateUI(13, data);
			
			}else {
				for (int i = 0; i < topics_raw.length; i++){
					HashMap item = (HashMap)topics_raw[i];
					Topic topic = createTopicBean(item); 
					topic.setSubscribe(true);
					mDatas.add(topic);
				}
						
				// The view is only rebuilt while the subscribe tab is current; otherwise the
				// topics are held in mDatas until it is shown.
				if (mContext.getCurTab().equals(mContext.SUBSCRIBETITLE)){
					updateSubscribe();		
				}
			}
					
		} else if(!methodName.equals("unsubscribe_topic") && methodName.equals("get_subscribed_forum")){
			forums.clear();
			SubscribeForumSqlHelper helper = new SubscribeForumSqlHelper(
					mContext,
					mContext.getString(R.string.database_name), null,
					Integer.parseInt(mContext
							.getString(R.string.database_version)));

			ArrayList<Forum> raw_forums = helper.get(mUrl);

			if (raw_forums != null & raw_forums.size() > 0)
				forums.addAll(raw_forums);
			
			HashMap data = (HashMap) result.get(1);
		
			Object[] forum_raw = (Object[]) data.get("forums");
			// ids of forums already stored locally, so server results are not duplicated
			ArrayList<String> ids = new ArrayList<String>();
			for(int j=0; j<raw_forums.size(); j ++)
				ids.add(raw_forums.get(j).getId());
						
			// Server forums are appended after the local ones unless their id is already stored.
			// For example, local ids 3 and 7 plus server forums 3 and 9 give the rows 3, 7, 9.
			if (forum_raw != null && forum_raw.length > 0){
				for (int i = 0; i < forum_raw.length; i++) {
					HashMap item = (HashMap) forum_raw[i];
					Forum forum = createForumBean(item);
					if(!ids.contains(forum.getId()))
						forums.add(forum);
				}
				
				if (mContext.getCurTab().equals(mContext.SUBSCRIBETITLE))
					updateSubscribe();
			}
			// Runs whether or not the server returned forums, so the view always reflects at least
			// the local rows.
			setOpCancel(false);
			updateSubscribe();
		}
		
		// Reached for every method name, including the empty-topic case.
		downLoadIconsTopic();
	}
	
	public void get_subscribe_forum() {

		// At API level 3 and above, the server keeps the forum subscriptions and the merge happens
		// later in parseCallBack; below that, the local database is read and shown at once.
		if (forumStatus.getApiLevel() >= 3) {
			tryTwice = false;
			ArrayList para = new ArrayList();
			engine.call("get_subscribed_forum", para);
		} else{
			forums.clear();
			SubscribeForumSqlHelper helper = new SubscribeForumSqlHelper(
					mContext,
					mContext.getString(R.string.database_name), null,
					Integer.parseInt(mContext
							.getString(R.string.database_version)));

			ArrayList<Forum> raw_forums = helper.get(mUrl);

			if (raw_forums != null & raw_forums.size() > 0)
				forums.addAll(raw_forums);
			
			updateSubscribe();
		}
	}
	
	/**
	 * Builds a Forum from one response map and returns null when forum_name is absent. The name
	 * bytes are decoded as UTF-8, and child maps are built recursively, with null children
	 * skipped. A logo already in the cache is loaded and scaled from Util.cacheBasePath; otherwise
	 * the logo URL is queued on bmLoader for download.
	 */
	private Forum createForumBean(HashMap item){
		if (item == null || item.get("forum_name") == null)
			return null;

		Forum forum = new Forum();
		forum.setId((String) item.get("forum_id"));
		// The new_post flag is recorded in forumStatus by forum id, not on the bean.
		if (item.containsKey("new_post")){
			if((Boolean)item.get("new_post")){
				forumStatus.addNewPostForForum(forum.getId());
			}
		}
		try {
			forum.setName(new String((byte[]) item.get("forum_name"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		forum.setParentId((String) item.get("parent_id"));
		forum.setLogoURL((String) item.get("logo_url"));
		forum.setUrl((String) item.get("url"));
		if (item.containsKey("sub_only"))
			forum.setSubOnly((Boolean) item.get("sub_only"));

		Object[] list = (Object[]) item.get("child");
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				Forum subForum = createForumBean((HashMap) list[i]);
				if (subForum != null)
					forum.addChildForum(subForum);
			}
		}

		if (forum.getLogoURL() != null && forum.getLogoURL().length() > 0) {
			if(Util.checkCacheData(getLogoNameFromUrl(forum.getLogoURL()))){
				if(forum.getIcon() == null){
					forum.setIcon(getForumScaledIcon(Util.cacheBasePath + getLogoNameFromUrl(forum.getLogoURL())));
					forum.setLocalIconUri(getLogoNameFromUrl(forum.getLogoURL()));
				}
			} else if (forum.getLogoURL() != null && forum.getLogoURL().length() > 0) {
				bmLoader.addElement(forum, forum.getLogoURL());
			}
		}
		return forum;
	}

	public boolean showForum(){
		return showForums;
	}
	
	/**
	 * Reloads forums from the local database only. An empty store reports the forum error message
	 * with code 13 but still rebuilds the view.
	 */
	public void updateData(){
		
		forums.clear();
		SubscribeForumSqlHelper helper = new SubscribeForumSqlHelper(
				mContext,
				mContext.getString(R.string.database_name), null,
				Integer.parseInt(mContext
						.getString(R.string.database_version)));

		ArrayList<Forum> raw_forums = helper.get(mUrl);

		if (raw_forums != null & raw_forums.size() > 0)
			forums.addAll(raw_forums);
		else{
			HashMap data = new HashMap();
			data.put("errormessage", mContext.getString(R.string.SubscribeTopicAdapter_errormsg_forum));
			mStatus.updateUI(13, data);
		}
		updateSubscribe();
	}
	
	/**
	 * The position indexes whichever list is active. A forum is first deleted from the local
	 * database; at API level 3 and above, it is also removed from the list and unsubscribed on the
	 * server. Below that level, the list is rebuilt from the database. A topic is removed locally
	 * and unsubscribed on the server.
	 */
	public void unSubscribeTopic(int position){
		tryTwice = false;
		ArrayList para = new ArrayList();		
		
		if(showForums){
			Forum forum = (Forum)forums.get(position);
			SubscribeForumSqlHelper helper = new SubscribeForumSqlHelper(
					mContext,
					mContext.getString(R.string.database_name), null,
					Integer.parseInt(mContext
							.getString(R.string.database_version)));
			helper.delete(forum, mUrl);
			if (forumStatus.getApiLevel() >= 3){
				para.add(forum.getId());
				// The row is removed before the server call, so the list updates without waiting
				// for the response.
				removeItem(position);
				engine.call("unsubscribe_forum", para);
			}
			else
				updateData();
			
		} else{
			Topic topic = (Topic)mDatas.get(position);
			para.add(topic.getId());
			removeItem(position);
			engine.call("unsubscribe_topic", para);
			
		}

	}
	
	public void refresh(){
		if(showForums)
			refreshForum();
		else
			refreshTopic();
	}
	
	public void refreshForum(){
		setOpCancel(false);
		get_subscribe_forum();
		
	}
	
	public void refreshTopic(){
		setOpCancel(false);
		get_subscribe_topic();
	}
	
	/**
	 * Side effect: records the position in mCurPosition.
	 */
	public long getItemId(int position) {
		mCurPosition = position;
		return position;
	}

	public int getCount() {
		return showForums ? forums.size() : mDatas.size() ;
	}

	public Object getItem(int position) {	
		return showForums ? forums.get(position) : mDatas.get(position);
	}
	
	/**
	 * Acts only when the requested tab differs from the current mode. An empty target list shows
	 * progress and is fetched; otherwise the held rows are shown again.
	 */
	public void subscribeTabChange(int currenttab){
		if(currenttab == SUBSCRIBEFORUM && !showForums){
			showForums = true;
			if(forums == null || forums.size() == 0){
				mContext.showProgress();
				get_subscribe_forum();
			}
			else{
				updateSubscribe();
			}
		} else if (currenttab == SUBSCRIBETOPIC && showForums){
			showForums = false;
			if(mDatas == null || mDatas.size() == 0){
				mContext.showProgress();
				get_subscribe_topic();
			}
			else{
				updateSubscribe();
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		return showForums ? getForumView(position, convertView, parent) : getTopicView(position,convertView, parent);
		
	}

	public void clearAll() {
		mDatas.clear();
		forums.clear();
		notifyDataSetChanged();
	}

	public void removeItem(int item) {
		if(showForums){
			forums.remove(item);
			updateSubscribe();
		}else{
		mDatas.remove(item);
		updateSubscribe();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!showForums){
			// Click positions count the header rows, so those rows are subtracted. With one header
			// row, a click at position 3 opens list item 2.
			Topic data = (Topic)getItem(position-mListView.getHeaderViewsCount());
			createThreadIntent(data.getId(), data.getTitle(), data.getReplyCount(), 
					data.getForumId(), data.getNewPost(), false);		
			// The new-post mark is cleared after the thread is opened.
			data.setNewPost(false);
		} else{
			Forum forum = (Forum)getItem(position-mListView.getHeaderViewsCount());
			forumItemClicked(forum, false);
		}
	}
	
	/**
	 * A freshly inflated ListView replaces the old one on each call, which forces initialView to
	 * build a new header. Exceptions are printed and swallowed, so a failed rebuild leaves the
	 * container as it was at the point of failure.
	 */
	public void updateSubscribe(){

		try{
			mContext.closeProgress();
			container.removeAllViews();
			mListView = (ListView)mContext.getLayoutInflater().inflate(R.layout.forummainview, null);			
			container.addView(mListView);				
			initialView();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void initialView(){
		// A newly inflated list has no header views, so a new tab host and title are created on
		// each rebuild.
		if (mListView.getHeaderViewsCount() == 0) {

			CreateSubscribeTabHost();			
			LinearLayout llay = new LinearLayout(mContext);
			llay.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			llay.setOrientation(LinearLayout.VERTICAL);
			TextView tv = (TextView)mContext.getLayoutInflater().inflate(R.layout.sectiontitle,null);
			
			// The title shows the number of rows in the active list.
			if(showForums)
				tv.setText(forums.size() + " "+ mContext.getString(R.string.FavoriateForum_add_as_favorite));
			else
				tv.setText(mDatas.size()+ " "+ mContext.getString(R.string.FavoriateTopic_add_as_favorite));			
				
			llay.addView(tv);
			ImageView iv = (ImageView)mContext.getLayoutInflater().inflate(R.layout.lightdivider,null);
			llay.addView(iv);
			llay.addView(mTabHost);
			mListView.addHeaderView(llay);
			
			mListView.setHeaderDividersEnabled(false);
		}
		
		mListView.setAdapter(this);
		// A new tab host starts on tab 0, so the topic tab is selected here when topics are shown.
		// The resulting tab-change callback does nothing, because showForums is already false.
		if(!showForums){
			mTabHost.setCurrentTab(SUBSCRIBETOPIC);
		}

		mListView.setOnItemLongClickListener(new topicListLongClickListener());
		mListView.setOnItemClickListener(this);
	}

	class topicListLongClickListener implements
			AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Stores the list index without the header rows for the dialog shown with id 4;
			// returning true consumes the long click.
			mContext.mFocusItemPosition = position - mListView.getHeaderViewsCount() ;
			mContext.showDialog(4);
			return true;
		}
	}
	
	public void CreateSubscribeTabHost(){
		mTabHost = (TabHost)LayoutInflater.from(mContext).inflate(R.layout.tabs1, null);
		mTabHost.setup();
		
		// Build.VERSION.SDK is a string, so it is parsed to compare API levels.
		int sdk = new Integer(Build.VERSION.SDK).intValue();

		// before API level 4 custom tab indicator views are not supported
		if(sdk < 4){
			mTabHost.getTabWidget().setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mTabHost.getTabWidget().setBackgroundColor(Color.BLACK);	
		}
		TabHost.TabSpec specTab1 = mTabHost.newTabSpec("tab1");
		
		View tabView1 = prepareTabView(mContext.getResources().getString(R.string.subscribe_radio_forum));
		if(sdk < 4){
			specTab1.setIndicator(mContext.getResources().getString(R.string.subscribe_radio_forum));
		} else {
			TabsUtil4.setTabIndicator(specTab1, tabView1);
		}		
		
		// Both tabs share one dummy content view; the rows are shown by the ListView, not inside
		// the tab content.
		specTab1.setContent(R.id.dummycontent);
		mTabHost.addTab(specTab1);		
			
		TabHost.TabSpec specTab2 = mTabHost.newTabSpec("tab2");		
		
		View tabView2 = prepareTabView(mContext.getResources().getString(R.string.subscribe_radio_topic));
		if(sdk < 4){
			specTab2.setIndicator(mContext.getResources().getString(R.string.subscribe_radio_topic));
		} else {
			TabsUtil4.setTabIndicator(specTab2, tabView2);
		}		
		
		specTab2.setContent(R.id.dummycontent);
		mTabHost.addTab(specTab2);
							
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					
					// Tab index 0 or 1 maps onto SUBSCRIBEFORUM or SUBSCRIBETOPIC.
					subscribeTabChange(mTabHost.getCurrentTab());			
				}
		});	
	}

}
