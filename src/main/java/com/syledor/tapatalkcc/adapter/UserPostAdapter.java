/*
 * Shows the reply posts of one user, fetched through the inherited engine by a
 * "get_user_reply_post" call started in the constructor. parseCallBack takes the reply and fills
 * mDatas with the raw maps, then calls updateUI with code 18; on a parse error it calls updateUI
 * with code 13 and a message; on a failed call it closes progress and shows a toast. getView
 * decodes each map's UTF-8 byte fields into a recycled row, and onItemClick opens ThreadActivity
 * for the topic of the tapped post. The activity passed in must be a DisplayUserInfoActivity,
 * because both the constructor and updateSubclassDialog cast to it.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.ThreadActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPostAdapter extends ForumBaseAdapter{
	private static final String tag = "TapUserPostAdapter";
	/**
	 * Character limits for the title and the snippet; text over the limit keeps the limit minus
	 * four characters, followed by "....".
	 */
	private static int MAXTITLELEN=20;
	private static int MAXSHORTCONTENTLEN=54;
	private int activityType = -1;
	private ArrayList<HashMap> mDatas = new ArrayList<HashMap>();
	private Activity mContext = null;
	
	private int total_post_num = 0;

	private String sort_order = "";
	private String userName;
	private String mDisplayName;
	
	public UserPostAdapter(Activity context,
							 String url,
							 ArrayList para
							 ,String username
							 ,String displayName
	) {
		super(context,url);
		userName = username;
		mDisplayName = displayName;
		// The cast throws ClassCastException for any other Activity, so this adapter can only be
		// built from DisplayUserInfoActivity.
		mContext = (DisplayUserInfoActivity)context;
		this.bmLoader = new Util.BitMapLoader();
		tryTwice = false;
		// The request is sent during construction; parseCallBack handles only replies whose method
		// name matches this string.
		engine.call("get_user_reply_post", para);
	}

	@Override
	void parseCallBack(List result) {
		// Result layout as read here: index 0 is the method name, index 1 is the payload array (or
		// the error text on failure), index 2 is the success flag. A null flag throws on unboxing.
		Boolean retSuccess = (Boolean)result.get(2);
		if(retSuccess){
			if (result.get(0).toString().equals("get_user_reply_post")) {
				try {
					Object[] topics = (Object[])result.get(1);
					if( topics != null) {				
						// The list is cleared before it is refilled, so a repeated reply replaces
						// the rows instead of appending to them.
						mDatas.clear();
						for (int i=0; i<topics.length; i++) {							
							HashMap item = (HashMap)topics[i];							
							mDatas.add(item);
						}
						mStatus.updateUI(18,null);
					} else {
						mStatus.updateUI(18,null);
					}
					
				} catch (Exception e) {
					// A payload that is not an Object[], or an element that is not a HashMap,
					// lands here; the list may already be partly filled at that point.
					Map data = new HashMap() ; 	
					data.put("errormessage", mContext.getString(R.string.UserPostAdapter_errorstring));
					mStatus.updateUI(13,data);
				}				
			}
			
		}else {
			// On failure, index 1 carries the text that the toast shows.
			String errorMsg = (String)result.get(1);
			mStatus.closeProgress();
			Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
		}		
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
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap data = mDatas.get(position);
		String short_content = null;
		String post_author_name = null;
		String icon_url = (String)data.get("icon_url");
		
		// post_time must be a Date, or this cast throws.
		Date post_time = (Date) data.get("post_time");
		String forum_id;
		try{
			forum_id = (String)data.get("forum_id");
		}catch(Exception e){
			forum_id = data.get("forum_id").toString();
		}
		String topic_title = null;
		String forum_name = null;
		String display_name = null;
		try {								
			short_content = new String((byte[])data.get("short_content"), "UTF-8");				 	
		 	if(data.containsKey("post_author_name"))
		 		post_author_name = new String((byte[])data.get("post_author_name"), "UTF-8");
		 	else{		 		
		 		// When the map has no post_author_name, the name comes from the constructor: the
		 		// display name if one was given, otherwise the user name.
		 		if(mDisplayName!=null)
		 			post_author_name = mDisplayName;
		 		else
		 			post_author_name = userName;
		 	}
		 	
		 	if(data.containsKey("post_author_display_name"))
		 		display_name = new String((byte[])data.get("post_author_display_name"), "UTF-8");
		 	
		 	if(data.get("forum_name")!=null)
		 		forum_name = new String((byte[])data.get("forum_name"), "UTF-8");						
			topic_title = new String((byte[])data.get("topic_title"), "UTF-8");						
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		TopicViewHolder holder=null;
		
       
		// Rows are recycled. A view with no tag gets a fresh inflate and a new holder; otherwise
		// the holder stored in the tag is reused, which avoids further findViewById lookups.
		if(convertView ==null || convertView.getTag()==null){        	
        	LayoutInflater li = LayoutInflater.from(mContext);
        	convertView = li.inflate(R.layout.topicitemnoicon, null);
        	holder = new TopicViewHolder();
        	holder.topicAuthor = (TextView)convertView.findViewById(R.id.topicauthor);        	
        	holder.topicTime = (TextView)convertView.findViewById(R.id.topictime);        	
        	holder.topicTitle = (TextView)convertView.findViewById(R.id.topictitle);        	
        	holder.shortContent = (TextView)convertView.findViewById(R.id.shortcontent);        	
        	convertView.setTag(holder);        	
        }else{
        	holder = (TopicViewHolder) convertView.getTag();        	
        }                  	       
		// An author display name, when present, takes priority over the author name.
		if(display_name!=null){
			holder.topicAuthor.setText(display_name);
		}else{
			holder.topicAuthor.setText(post_author_name);
		}	
       
		holder.topicTime.setText(	Util.formatDate(post_time,mContext)); 
        // Truncate long titles and contents, ending them with "...."
        if(topic_title.length()>MAXTITLELEN){
        	 // Example: a 30-character title keeps characters 0 to 15 (20 minus 4), and "...."
        	 // brings it to exactly 20.
        	 String displayTitle = "....";
        	 displayTitle = topic_title.substring(0,MAXTITLELEN - displayTitle.length()) + displayTitle;
        	 holder.topicTitle.setText(displayTitle);
        }else
        	holder.topicTitle.setText(topic_title);
        if(short_content.length()>MAXSHORTCONTENTLEN){
       	 String displayContent = "....";
       	 // Same rule with a limit of 54: the first 50 characters plus "....".
       	 displayContent = short_content.substring(0,MAXSHORTCONTENTLEN - displayContent.length()) + displayContent;
       	 holder.shortContent.setText(displayContent);
        }else
       	 holder.shortContent.setText(short_content);
       
		return convertView;
	}
	
	@Override
	public void clearAll(){
		mDatas.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * addItem does not call notifyDataSetChanged; the caller must refresh the list.
	 */
	public void addItem(HashMap item) {
		mDatas.add(item);
	}

	@Override
	public String getCallBackTag(){
		// Each call returns the current time in milliseconds, so tags from different milliseconds
		// differ.
		return ""+System.currentTimeMillis();		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap data = (HashMap)getItem(position);
		Intent intent = new Intent();
		intent.setClass(mContext, ThreadActivity.class);
		intent.putExtra("forumStatus", forumStatus);
		intent.putExtra("topic_id", (String)data.get("topic_id"));
		// forum_id may come as a non-String, as in getView
		intent.putExtra("forumid", data.get("forum_id") == null ? null : data.get("forum_id").toString());
		
		// reply_number must be an Integer; the cast and intValue() throw on any other type or on
		// null.
		intent.putExtra("reply_count", ((Integer)(data.get("reply_number"))).intValue());
		try {
			intent.putExtra("topic_title", new String((byte[])data.get("topic_title"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mContext.startActivity(intent);				
	}
}
