/*
 * Shows the topics started by one user. The constructor sends "get_user_topic", and parseCallBack
 * turns each returned map into a Topic with the inherited createTopicBean, then calls updateUI
 * with code 1. getView delegates row building to the inherited getTopicView. A click opens
 * ThreadActivity with the topic's fields and then clears the topic's new-post flag.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTopicAdapter extends ForumBaseAdapter{	
	
	private Activity mContext;

	@Override
	void parseCallBack(List result) {
		// Replies whose method name is anything other than get_user_topic are ignored.
		if (result.get(0).toString().equals("get_user_topic")) {
			try {
				Object[] topics = (Object[])result.get(1);
				if( topics != null) {				
					// The old rows are cleared only when a payload array arrived; a null payload
					// keeps them and shows a toast instead.
					mDatas.clear();
					for (int i=0; i<topics.length; i++) {							
						HashMap item = (HashMap)topics[i];
						mDatas.add(createTopicBean(item));
					}
					mStatus.updateUI(1,null);
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.UserTopicAdapter_errorstring_1), 
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A payload of the wrong type, or a failure in createTopicBean, lands here; the
				// list may already be partly refilled.
				Map data = new HashMap() ; 	
				data.put("errormessage", mContext.getString(R.string.UserTopicAdapter_errorstring_2));
				mStatus.updateUI(13,data);
			}				
		}			
	}

	public UserTopicAdapter(Activity context,
							 String url,
							 ArrayList para
	) {
		super(context,url);
		// The cast means only a DisplayUserInfoActivity can host this adapter.
		mContext = (DisplayUserInfoActivity)context;
		this.bmLoader = new Util.BitMapLoader();
		tryTwice = false;
		engine.call("get_user_topic", para);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getTopicView(position, convertView, parent);
	}
	
	@Override
	public void clearAll(){
		mDatas.clear();
		notifyDataSetChanged();
	}
	
	public void addItem(HashMap item) {
		mDatas.add(item);
	}

	@Override
	public String getCallBackTag(){
		return ""+System.currentTimeMillis();		
	}

	@Override
	public void updateSubclassDialog(int type) {
		try {
			((DisplayUserInfoActivity)mContext).updateDialog(type);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// After parsing, items are Topic beans; any element that is not a Topic makes this cast
		// throw.
		Topic data = (Topic)mDatas.get(position);
		Intent intent = new Intent();
		intent.setClass(mContext, ThreadActivity.class);
		intent.putExtra("forumStatus", forumStatus);
		intent.putExtra("topic_id", data.getId());
		intent.putExtra("forumid", data.getForumId());
		intent.putExtra("topic_title", data.getTitle());
		intent.putExtra("reply_count", data.getReplyCount());
		intent.putExtra("isNew", data.getNewPost());

		mContext.startActivity(intent);
		
		// The flag is cleared after the intent is built, so "isNew" carries the value from before
		// the click.
		data.setNewPost(false);
	}
}
