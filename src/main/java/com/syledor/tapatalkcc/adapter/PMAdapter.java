/*
 * Drives a private-message screen by sending RPC calls through the inherited engine and handling
 * each reply in parseCallBack, which dispatches on the method name in the first element of the
 * result. A get_box_info reply stores the inbox and sent box ids on the ForumNavigationActivity,
 * and then the inbox is fetched with get_box. A get_box reply fills mDatas and shows the list with
 * a header of counts and tabs. A get_message reply either builds a detail view as the second child
 * of the ViewAnimator container or opens the compose screen. Icons and inline pictures are queued
 * on bmLoader while replies are parsed and downloaded on a background thread. Request methods
 * store curAction, curPmId, curPmTo or curPos before calling, because the callback reads those
 * fields.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.TabsUtil4;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.Util.BBElement;
import com.syledor.tapatalkcc.activity.CreatePmActivity;
import com.syledor.tapatalkcc.activity.DisplayUserInfoActivity;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.FullScreenPictureActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.ThreadActivity;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.PrivateMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PMAdapter extends ForumRootAdapter implements OnItemLongClickListener
,OnItemClickListener{

	

	/**
	 * Tab indexes: tab 0 is the inbox and tab 1 the outbox, used with setCurrentTab and compared
	 * with getCurrentTab in pmTabChange.
	 */
	public static final int  INBOX=0;
	public static final int  OUTBOX=1;

	private  static   int  MAXTITLELEN=20;
	private   static  int   MAXSHORTCONTENTLEN=54;
	/**
	 * The msg_state value that marks a message unread; it shows the row's unread marker and
	 * decides whether a delete lowers total_unread_count.
	 */
	private   static   int  UNREAD=1;
	/**
	 * The message last built from a get_message reply or passed to getQuotePm; createReplyPMIntent
	 * hands it to the compose screen.
	 */
	PrivateMessage   curPm;

	/**
	 * Rows of the box on screen, replaced on each get_box reply; getCount, getItem and getView
	 * index straight into it, without the header row.
	 */
	private  ArrayList<PrivateMessage>   mDatas=new ArrayList<PrivateMessage>();
	private  ArrayList<PrivateMessage>   outDatas=new ArrayList<PrivateMessage>();
	private   Activity mContext=null;
	/**
	 * Chooses between the inbox and outbox for box ids in requests, row labels, header text, the
	 * selected tab and the long-click dialog.
	 */
	private   boolean   isInbox=true;
	/**
	 * Chooses which status code the download thread reports: 14 while a box list is shown, 25 once
	 * a message detail view is built.
	 */
	private   boolean   logForBox=true;
	
	/**
	 * 0 means show the fetched message in place; any other value is passed on to the compose
	 * screen as "action".
	 */
	private   int  curAction=0;
	
	/**
	 * Detail view of the last displayed message, built by getPmView(PrivateMessage) and returned
	 * by getPmView().
	 */
	private   RelativeLayout  getMessageLay=null;

	private   TabHost   mTabHost;
	/**
	 * Maps each link TextView to its BBElement, so the shared click handler can find the URL from
	 * the clicked view.
	 */
	private   HashMap  postUrlMap=new HashMap();
	
	/**
	 * Box totals from the get_box reply, shown in the header; a successful delete lowers them
	 * locally instead of refetching.
	 */
	private   int  total_message_count,total_unread_count;
	TextView  headTv;
	/**
	 * Saved by getMessage and getQuotePm. The get_message reply is built with curPmId as its id,
	 * and curPmTo is the fallback author line in the outbox.
	 */
	private   String   curPmId,curPmTo;
	/**
	 * Row index in mDatas of the pending delete; a second delete sent before the first reply
	 * overwrites it.
	 */
	private   int   curPos;


	/**
	 * Queue of bean and URL pairs. It is cleared at the start of every callback, filled by
	 * createPMBean, getPmView and getViewFromPost, and drained by downLoadIcons.
	 */
	Util.BitMapLoader  bmLoader= new Util.BitMapLoader();
	
	/**
	 * Pictures of the current detail view, replaced each time getPmView(PrivateMessage) builds
	 * one; getPmView() reads it to fill in bitmaps after download.
	 */
	private  MessageData     messageData=new MessageData();
	/**
	 * mImageViews and mBeans are parallel: the view at index i shows the bean at index i. picUirs
	 * holds distinct local picture URIs in the order they were first shown, for the full-screen
	 * viewer.
	 */
	private class  MessageData{
		public    ArrayList<ImageView>   mImageViews=new ArrayList<ImageView>();
	 	public    ArrayList<BaseBean>   mBeans=new  ArrayList<BaseBean>();
	 	public    ArrayList<String>   picUirs=new  ArrayList<String>();
	 	public    ImageView icon;
		public    BaseBean  pm;
		public     String   postId;

	} 
	
 
	



	/**
	 * The Activity is cast to ForumNavigationActivity and the container to ViewAnimator elsewhere
	 * in this class, so callers must pass those types.
	 */
	public PMAdapter(Activity c, String root,ViewGroup ll){
		super(c,root);
		container=ll;
		this.mContext=c;
	}



	/**
	 * result holds the method name at index 0 and the payload map at index 1; get_quote_pm also
	 * carries a Boolean at index 2. bmLoader is cleared first so that only the downloads queued by
	 * this reply run in downLoadIcons at the end.
	 */
	void parseCallBack(List result){
		String  methodName=result.get(0).toString();
		bmLoader.clearDatas();
		if(methodName.equals("get_box_info")){
			
			
			logForBox=true;
			
			HashMap  data = ( HashMap)result.get(1);
			Object[]  boxes;
			// The box list may arrive under either the "posts" or the "list" key.
			if(data.containsKey("posts")){
				boxes=( Object[])data.get("posts");
			}else{
				boxes=( Object[])data.get("list");
			}
			
			if(boxes!=null){
				for(int i=0; i<boxes.length; i++){
					HashMap   item =   (HashMap)boxes[i];
					// Only boxes typed INBOX or SENT are recorded; other box types are ignored.
					if(((String)item.get("box_type")).equals("INBOX")){
						((ForumNavigationActivity) mContext).setInboxId((String)item.get("box_id"));
					}else if(((String)item.get("box_type")).equals("SENT")){
						((ForumNavigationActivity) mContext).setOutboxId((String)item.get("box_id"));
					}
				}
				
				// The inbox is fetched only once its id has been recorded; otherwise nothing more
				// is requested.
				if(((ForumNavigationActivity) mContext).getInboxId()!=null){
					getInbox();
				}
			}else{
				// With no box list, status code 13 is sent with a map holding the text under
				// "errormessage".
				HashMap  errormap = new HashMap();
				errormap.put("errormessage", mContext.getString(R.string.get_pm_no_per));
				mStatus.updateUI(13,  errormap);
			}
			
			
			

			
		}else if(methodName.equals("get_box")){
			// Old rows are dropped so the list holds only the box just fetched.
			mDatas.clear();
			logForBox=true;
			
			HashMap  data = ( HashMap)result.get(1);
			// Both totals are cast from Integer, so the reply must contain them.
			total_message_count=(Integer) data.get("total_message_count");
			total_unread_count=(Integer) data.get("total_unread_count");

			Object[]  message =  (Object[]) data.get("list");
			// Each entry becomes a bean through createPMBean, which also queues its icon for
			// download.
			for(  int  i=0;  i<message.length;  i++){
				HashMap  item =  ( HashMap)  message[i];
				mDatas.add( createPMBean(item)    );
			}
			updateBoxView();
		}else if(methodName.equals("create_message")){
			mStatus.updateUI(24,  result.get(1)    );
		}else if(methodName.equals("get_message")){
			HashMap  data = ( HashMap)result.get(1);
			// The message id comes from curPmId, stored by getMessage or getQuotePm before the
			// request.
			curPm=createPMBean(data,curPmId);
			
			// In display mode the ViewAnimator holds the list as child 0 and the detail as child
			// 1. An older detail is removed first, so opening a second message leaves two children
			// and not three.
			if(curAction==0){
				logForBox=false;
				getMessageLay=(RelativeLayout)getPmView(curPm);
				((ForumNavigationActivity)mContext).closeProgress();
			
				if(((ViewAnimator)container).getChildCount()==2){
					((ViewAnimator)container).removeViewAt(1);
				}
				((ViewAnimator)container).addView(getMessageLay); 
				((ViewAnimator)container).setDisplayedChild(1);
			}else{
				// For a non-zero action, status code 27 is sent and the compose screen opens with
				// the fetched message.
				mStatus.updateUI(27,  null);
				createReplyPMIntent(curAction);
			}
			
			
		}else if(methodName.equals("delete_message")){
			// The row removed is the one saved in curPos by deleteMessage; the unread total falls
			// only if that row was unread. Example: 10 messages with 3 unread, deleting an unread
			// one gives 9 and 2.
			if(mDatas.remove(curPos).getMsgState()==UNREAD) total_unread_count--;
			total_message_count--;
			updateBoxView();
		}else if(methodName.equals("get_quote_pm")){
			// When the Boolean is false, the compose screen opens with curPm as getQuotePm left
			// it; otherwise the quoted subject and body are first written onto curPm.
			if(!(Boolean)result.get(2)){
				createReplyPMIntent(curAction); 
			}else{
				 
				HashMap  data = ( HashMap)result.get(1);  
				createPMBeanQuote(data); 
				mStatus.updateUI(27,  null);
				createReplyPMIntent(curAction); 
			}		
		}
		
	    // Runs for every reply, starting a download thread only if this reply queued anything.
	    downLoadIcons();

		
		
	}
	
	/**
	 * Fills the already built detail view with downloaded bitmaps. The author icon and each inline
	 * picture are loaded from their local URI once and cached on the bean, then the view in
	 * getMessageLay is returned.
	 */
	public  View getPmView(){
		   if(messageData!=null){
		    	// messageData.pm and messageData.icon are set together, only when the message had
		    	// an icon URL.
		    	if(messageData.pm!=null&& messageData.pm.getLocalIconUri()!=null&& messageData.pm.getLocalIconUri().length()>0){
					if(messageData.pm.getIcon()==null){
						messageData.pm.setIcon( Util.getRemotePic(messageData.pm.getLocalIconUri(), messageData.pm.getSize()));					
					}
					messageData.icon.setImageBitmap(messageData.pm.getIcon());
					
					if(forumStatus.isLightTheme()){
						messageData.icon.setBackgroundResource(R.drawable.icon_shape);
						}else{
							messageData.icon.setBackgroundResource(R.color.all_white);
						}

				}
		    	
		    	
		       	// Index i pairs an image view with its bean, because getViewFromPost adds to both
		       	// lists together.
		       	for(int i=0; i<messageData.mImageViews.size();  i++ ){
		    		
		    		 BaseBean    item=messageData.mBeans.get(i);
		    		 ImageView  iv = messageData.mImageViews.get(i);
		    		 if(item.getLocalIconUri()!=null&&item.getLocalIconUri().length()>0){
		    			 // A picture that appears twice is listed once, so both views open the
		    			 // viewer at the same position.
		    			 if(!messageData.picUirs.contains(item.getLocalIconUri()))
		    			         messageData.picUirs.add(item.getLocalIconUri());

								if(item.getIcon()==null){
									item.setIcon(Util.getRemotePic(item.getLocalIconUri(), item.getSize()));					
								}
								 iv.setImageBitmap(item.getIcon()); 
								 // open the picture full screen on click, at its place in the viewer's
								 // list counted from 1
								 final int  finalPos=messageData.picUirs.indexOf(item.getLocalIconUri())+1;
								 // getViewFromPost sets an extra on each bean it creates, so each
								 // inline picture with a local URI gets a click handler here.
								 if(item.getExtra()!=null){
								  iv.setOnClickListener( new OnClickListener() {
									public void onClick(View arg0) { 
										Intent  intent= new Intent (mContext,FullScreenPictureActivity.class);
										intent.putExtra("picPos", finalPos);
										intent.putStringArrayListExtra("picUri", messageData.picUirs);
										mContext.startActivity(intent);
									}
								});
								 }
		    		 }

		    	 }
		   
		 
		    }
		    return  getMessageLay;
	}
	   
	 
	
	   public  PrivateMessage  getCurPM(){
		   return  curPm;
	   }
	   
	   public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The list has a header row (tabs and counts), so the header count is subtracted to get
		// the index into mDatas; the header row itself has no message behind it.
		if(arg2<mListView.getHeaderViewsCount()) return;
		PrivateMessage  pm = (PrivateMessage) getItem(arg2-mListView.getHeaderViewsCount());
		// Action 0 makes the get_message callback show the message in place instead of opening the
		// compose screen.
		mContext.showDialog(0);
		getMessage(pm,0);
	}

	public    void  refresh(){		 
	}

	/**
	 * Starts the loading chain: the get_box_info reply records the box ids and then requests the
	 * inbox with get_box. Each request method here clears tryTwice first.
	 */
	public   void getboxInfo(){
		tryTwice=false;
		ArrayList para = new ArrayList();
		engine.call("get_box_info", para);
	}
	
	public   void  getInbox(){
		tryTwice=false;
		ArrayList para = new ArrayList();
		// The inbox id must already have been recorded from a get_box_info reply.
		para.add(((ForumNavigationActivity)mContext).getInboxId());
		engine.call("get_box", para);
	}
	
	public   void   getOutbox(){
		// isInbox is cleared before the request, so the rows, header text, tab and later message
		// requests all follow the outbox.
		isInbox=false;
		
		tryTwice=false;
		ArrayList para = new ArrayList();
		para.add(((ForumNavigationActivity)mContext).getOutboxId());
		engine.call("get_box", para);
	}
	
	/**
	 * On first use no list exists, so the current box is fetched; later the existing list is put
	 * back and the tab matching isInbox is selected.
	 */
	public   void  display(){
		if(mListView==null){
			if(isInbox)
				getInbox();
			else
				getOutbox();
		}else{
			if(!isInbox)
				mTabHost.setCurrentTab(OUTBOX); 
			else
				mTabHost.setCurrentTab(INBOX); 
			container.removeAllViews();
			container.addView(mListView);
		}
	}
	
	/**
	 * pos indexes mDatas, not the ListView position with its header. API level 3 and above also
	 * sends the id of the box on screen.
	 */
	public void deleteMessage(int pos){
		tryTwice=false;
		PrivateMessage  pm= mDatas.get(pos);
		ArrayList para = new ArrayList();
		para.add(pm.getMsgId());

		if(forumStatus.getApiLevel()>=3){
			if(isInbox){
				para.add(((ForumNavigationActivity)mContext).getInboxId());
			}else{
				para.add(((ForumNavigationActivity)mContext).getOutboxId());
			}
			
		}
		curPos=pos;
		engine.call("delete_message", para);

		
	}
	
	public   void  CreateNewPm( ArrayList  para){
		tryTwice=false;
		engine.call("create_message", para);
	}
	
	
    
 
	
	/**
	 * Sends the message id and, at API level 3 and above, the current box id. The action and the
	 * recipient string are kept for the reply.
	 */
	public   void  getMessage(PrivateMessage pm,int   action){
		curAction=action;
		tryTwice=false;
		ArrayList para = new ArrayList();
		para.add(pm.getMsgId());
		if(forumStatus.getApiLevel()>=3){
			if(isInbox){
				para.add(((ForumNavigationActivity)mContext).getInboxId());
			}else{
				para.add(((ForumNavigationActivity)mContext).getOutboxId());
			}
			
		}
		
		curPmId=pm.getMsgId();
		curPmTo=pm.getMsgToString();
		engine.call("get_message", para);
	}
	
	/**
	 * No box id is sent here. curPm is set to pm so that the reply can write the quoted subject
	 * and body onto that same object.
	 */
	public   void  getQuotePm(PrivateMessage pm,int   action){
		curAction=action;
		tryTwice=false;
		ArrayList para = new ArrayList();
		para.add(pm.getMsgId());
		curPm =pm;
		curPmId=pm.getMsgId();
		curPmTo=pm.getMsgToString();
		engine.call("get_quote_pm", para);
	}
	


	public  long getItemId(int position) {
		return  position;
	}

	/**
	 * Uses the view-holder pattern: a recycled view is reused only if it carries a holder tag,
	 * otherwise pmboxitem is inflated and tagged.
	 */
	public  View getView(int position, View convertView, ViewGroup parent) {		
		final PrivateMessage pm=mDatas.get(position);		
		PMViewHolder holder;
		if (convertView == null || convertView.getTag() == null) { 
			LayoutInflater  li= LayoutInflater.from(mContext);
			convertView=li.inflate(R.layout.pmboxitem, null);
			holder = new PMViewHolder();
			holder.newPost = (ImageView)convertView.findViewById(R.id.unread);
			holder.icon = (ImageView)convertView.findViewById(R.id.pmauthoricon);
			holder.pmAuthor = (TextView)convertView.findViewById(R.id.pmauthor);
			holder.pmTime =(TextView)convertView.findViewById(R.id.senttime);
			holder.pmTitle=(TextView)convertView.findViewById(R.id.pmtitle);
			holder.shortContent=(TextView)convertView.findViewById(R.id.shortcontent);
			convertView.setTag(holder);
		}else{
			holder = (PMViewHolder)convertView.getTag();
		} 
	
		
		String  username="";
		// Inbox rows show the sender's display name, falling back to the login name, and link to
		// the sender's profile. Outbox rows show the recipient string and link to the first
		// recipient.
		if(isInbox) {
			if(pm.getMsgFrom()!=null){
				if(pm.getMsg_from_display()!=null)
					holder.pmAuthor.setText(pm.getMsg_from_display());
						else
					holder.pmAuthor.setText(pm.getMsgFrom());
				username=pm.getMsgFrom();
			}
			
		}else{
			if(pm.getMsgToString()!=null) {
				holder.pmAuthor.setText(pm.getMsgToString());
				username=pm.getMsgTo().get(0);
			}
		}
		
		if(pm.getSentDate()!=null){
			holder.pmTime.setText(Util.formatDate( pm.getSentDate(), mContext));
		}
	      
	    if(forumStatus.isLightTheme()){
	    	holder.pmAuthor.setTextColor(Color.rgb(87, 107, 148));
	    	holder.pmTime.setTextColor(Color.rgb(87, 107, 148));

	    }
		holder.pmTitle.setText(pm.getMsgSubject());
		holder.shortContent.setText(pm.getShortContent());
		// Util.iconSize is the size requested for list rows.
		pm.setSize(Util.iconSize);
		// The bitmap is read from the local URI once and cached on the bean; until a local copy
		// exists, the default avatar is shown.
		if(pm.getLocalIconUri()!=null&&pm.getLocalIconUri().length()>0){
			if(pm.getIcon()==null){
				pm.setIcon(Util.getRemotePic(pm.getLocalIconUri() ,pm.getSize()  ));					
			}
			holder.icon.setImageBitmap(pm.getIcon());				
		}else{
			holder.icon.setImageResource(R.drawable.default_avatar);	
		}

		if(forumStatus.isLightTheme()){
		        holder.icon.setBackgroundResource(R.color.all_gray);
			}else{
				holder.icon.setBackgroundResource(R.color.all_white);
			}

		
		// Copied into a final local so the anonymous click listener can capture it.
		final String   finalUser=username;
		View.OnClickListener  listener =new  View.OnClickListener(){
			public void onClick(View v) {
				Intent  intent = new Intent(mContext, DisplayUserInfoActivity.class);
				if(finalUser!=null)
					{
				    intent.putExtra("iconusername", finalUser);
				    intent.putExtra("forumStatus", forumStatus);
				    mContext.startActivity(intent);
					}else{
						Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_invalid_user)   , Toast.LENGTH_LONG).show();
					}
			}
		};
		holder.icon.setOnClickListener(listener);
	
		
		// INVISIBLE instead of GONE keeps the marker's space, so rows line up whether read or not.
		if(pm.getMsgState()==UNREAD){
			holder.newPost.setVisibility(View.VISIBLE);
		}else{
			holder.newPost.setVisibility(View.INVISIBLE);
		}


		
		return convertView;
	}

	public void clearAll() {
		notifyDataSetChanged();

	}


	public void removeItem(int position) {
		notifyDataSetChanged();
		
	}


	/**
	 * Counts messages only; the ListView adds the header row on its own.
	 */
	public int getCount() {
		return mDatas.size();
	}

	/**
	 * Sends the caller's parameter list unchanged as report_pm.
	 */
	public void report_pm(ArrayList  para){
		tryTwice=false;
		engine.call("report_pm", para);	
	}

	public    Object  getItem(int  arg0){
		return   mDatas.get(arg0);
	}

	protected static class PMViewHolder {
		  TextView pmAuthor;
		  TextView pmTime;
		  TextView pmTitle;
		  TextView  shortContent;
		 
		  ImageView  newPost;
		  ImageView  icon;
		 
		 
	}
	
	/**
	 * Reloads only when the chosen tab differs from the box on screen, so the setCurrentTab calls
	 * that match isInbox never trigger a fetch.
	 */
	public  void   pmTabChange(int   tabId){
		if(tabId==INBOX&&(!isInbox)){
			((ForumNavigationActivity)mContext).updatePMInbox();
		}else if(tabId==OUTBOX&&isInbox){			
			((ForumNavigationActivity)mContext).updatePMOutbox();
		}
	}



	/**
	 * Takes the message id from the reply's msg_id field.
	 */
	private   PrivateMessage   createPMBean( HashMap data  ){
		if(data==null) return null;	
		return  createPMBean( data, (String)(data.get("msg_id")) );
	}
	
	
	/**
	 * Writes the quoted subject and body onto curPm, which getQuotePm must have set.
	 */
	private   void   createPMBeanQuote( HashMap data  ){
		if(data==null) return;	
		try {
		     // Text fields arrive as UTF-8 byte arrays; msg_subject is decoded without a key
		     // check.
		     curPm.setMsgSubject( new String((byte[])data.get("msg_subject"),"UTF-8"));
			
			String  msg_content="";
			if(data.containsKey("text_body")){
				try {
					byte[]  arrays = (byte[])data.get("text_body");
					// The body bytes pass through Util.parseByteArray before being decoded as
					// UTF-8.
					msg_content=new String(Util.parseByteArray(arrays),"UTF-8");
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			    curPm.setTextBody(msg_content);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
	}
	/**
	 * Builds a bean from a reply map. Optional fields are set only when their key is present, and
	 * the icon is queued on bmLoader when icon_url is non-empty.
	 */
	private   PrivateMessage   createPMBean( HashMap data ,  String  msgid   ){
		
		if(data==null) return null;	
		PrivateMessage  pm=new PrivateMessage(); 
		pm.setMsgid(msgid);
		pm.setIconUrl((String)data.get("icon_url"));
		
		Integer   msgState=(Integer)data.get("msg_state");
		if(msgState!=null) pm.setMsgState(msgState); 
		if(((Date)data.get("sent_date"))!=null)
			pm.setSentDate((Date)data.get("sent_date"));
	
		
		try {
			
			if(data.containsKey("short_content")){
				pm.setShortContent( new String((byte[])data.get("short_content"),"UTF-8"));
			}
			
			if(data.containsKey("msg_from_display_name")){
				pm.setMsg_from_display( new String((byte[])data.get("msg_from_display_name"),"UTF-8"));
			}
			
			if(data.containsKey("msg_from")){
				pm.setMsgFrom( new String((byte[])data.get("msg_from"),"UTF-8"));
			}
			
			
			if(data.containsKey("msg_to")){
				Object[]  msgTo=(Object[])data.get("msg_to");
				// msg_to is an array of maps, and each entry's username is added to the bean
				// through setMsgTo.
				for(int  x=0; x<msgTo.length; x++){
				   HashMap   to_user=(HashMap)msgTo[x];
				   pm.setMsgTo( new String((byte[])(to_user.get("username")),"UTF-8"));
				}
				
			}
			
		     pm.setMsgSubject( new String((byte[])data.get("msg_subject"),"UTF-8"));
			
			String  msg_content="";
			if(data.containsKey("text_body")){
				try {
					byte[]  arrays = (byte[])data.get("text_body");
					msg_content=new String(Util.parseByteArray(arrays),"UTF-8");
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			    pm.setTextBody(msg_content);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		if(pm.getIconUrl()!=null&&pm.getIconUrl().length()>0){
			bmLoader.addElement(pm, pm.getIconUrl());
		} 

		return pm;
	}
	
	
	/**
	 * Builds the detail layout for pm and starts a fresh messageData for its pictures. The author
	 * icon is queued for download and shown small right away if a local copy exists. The body
	 * comes from getViewFromPost.
	 */
	public View  getPmView(PrivateMessage pm){
		
        messageData=new  MessageData();		 
		LayoutInflater   li =LayoutInflater.from(mContext);	 
		RelativeLayout pmmain=(RelativeLayout)li.inflate(R.layout.pmitem, null);
		 
		ImageView  iv = (ImageView)pmmain.findViewById(R.id.msgauthoricon);
		
		RelativeLayout  headLay= (RelativeLayout)pmmain.findViewById(R.id.headlayout);
		if(forumStatus.isLightTheme()){
			headLay.setBackgroundColor(mContext.getResources().getColor(R.color.tab_unselect_blue));
		}

		if(pm.getIconUrl()!=null&&pm.getIconUrl().trim().length()>0){
			pm.setSize(Util.iconSize);
			// Forum cookies are attached only when the icon's host matches the forum's host.
			if(ThreadActivity.getHost(forumStatus.getUrl()).equalsIgnoreCase(ThreadActivity.getHost(pm.getIconUrl())) )
				pm.setCookies(forumStatus.getCookie());
			
			bmLoader.addElement(pm, pm.getIconUrl());
			if(pm.getLocalIconUri()!=null){				 
				iv.setImageBitmap(Util.getRemotePicSmall(pm.getLocalIconUri()) );
			}
			messageData.icon=iv;
			messageData.pm=pm;
		}
		String username;		
		// When the current user sent the message, the icon links to the first recipient; otherwise
		// it links to the sender.
		if(pm.getMsgFrom()!=null&&pm.getMsgFrom().equals(forumStatus.getUser())){
			 username= pm.getMsgTo().get(0);
		}else{
			 username=  pm.getMsgFrom();
		}
		final    String  iconusername=username;			
		OnClickListener iconListener = new View.OnClickListener(){
			public void onClick(View arg0) {    
				Intent  intent = new Intent(mContext, DisplayUserInfoActivity.class);
				if(iconusername!=null)
					{
					intent.putExtra("iconusername",iconusername);
					intent.putExtra("forumStatus", forumStatus);
					mContext.startActivity(intent);
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.forumnavigateactivity_invalid_user)   , Toast.LENGTH_LONG).show();
				}
			}
		};
		iv.setOnClickListener(iconListener); 		
			
		TextView  authorTv,recipientTv,timeTv,titleTv;
		authorTv=(TextView)pmmain.findViewById(R.id.msgauthor);
		recipientTv=(TextView)pmmain.findViewById(R.id.msgrecipient);
		timeTv=(TextView)pmmain.findViewById(R.id.msgtime);
		titleTv=(TextView)pmmain.findViewById(R.id.msgtitle);
		LinearLayout  bodyLay=(LinearLayout)pmmain.findViewById(R.id.msgtextbody);
		
		// Null entries come from element types getViewFromPost does not handle and are skipped.
		View[]   views=getViewFromPost(pm.getTextBody(),pm.getMsgId() ,messageData);
		for( int i=0; i<views.length;  i++){
			if(views[i]!=null)
					bodyLay.addView(views[i]);
		}
 
		
		// In the outbox the author line shows the recipients, or curPmTo if the message has none.
		// In the inbox it shows the sender, with a separate recipients line when there are any.
		if(!isInbox) {
			if(pm.getMsgToString()!=null&&pm.getMsgToString().length()>0)
				authorTv.setText(pm.getMsgToString());
			else
				authorTv.setText(curPmTo); 
		}else{
			authorTv.setText(pm.getMsgFrom());
			if(pm.getMsgToString()!=null&&pm.getMsgToString().length()>0){
				recipientTv.setVisibility(View.VISIBLE);
				if(forumStatus.isLightTheme()){
					recipientTv.setBackgroundColor(mContext.getResources().getColor(R.color.section_blue));
				}
				recipientTv.setText(mContext.getString(R.string.recipients)+": "+pm.getMsgToString());
			}
							
		}
		timeTv.setText(Util.formatDate(pm.getSentDate(), mContext));
		titleTv.setText(pm.getMsgSubject());   		    				
		return pmmain;
	}
	
	
	/**
	 * Turns parsed BBCode into one view per element, null for unknown types. Consecutive IMG
	 * elements share one row layout from imageinthread, up to three per row: images at elements 4,
	 * 5, 6 give counts 1, 2, 3 and all land in ret[4], children 0, 1, 2, because i-image_count+1
	 * points back to the row's first element. Text or a URL resets the count, so the next image
	 * starts a new row; so does an IMG without a URL.
	 */
	private    View[]  getViewFromPost(String  post_content,String postId, final MessageData messageData){
		// Util.process splits the BBCode body into elements, and ret has one slot per element.
		List<BBElement> post=Util.process(post_content);
		View[]   ret = new View[post.size()];
		
		// consecutive images share one row layout, up to three per row
		int  image_count=0;
		for   (int i=0; i<post.size(); i++){
			BBElement element=post.get(i);
			if(element.getType().equalsIgnoreCase("IMG")){
				
				// An IMG with no URL shows nothing and, like text, ends the row.
				if((element.getValue()==null)||(element.getValue().length()<=0)){ image_count=0; continue; }
				image_count++;
				if(image_count==1){
					ret[i]=(LinearLayout)mContext.getLayoutInflater().inflate(R.layout.imageinthread, null);
				}else if((image_count==2)||(image_count==3)){
					
				}else{
					image_count=0;
				}			
				((ImageView)((LinearLayout)ret[i-image_count+1]).getChildAt(image_count-1)).setBackgroundResource(android.R.drawable.picture_frame);
				((ImageView)((LinearLayout)ret[i-image_count+1]).getChildAt(image_count-1)).setImageResource(R.drawable.imgback);
				((ImageView)((LinearLayout)ret[i-image_count+1]).getChildAt(image_count-1)).setVisibility(1);
						
				// One bean per picture. The extra is its index in mBeans before adding, so the
				// third picture gets "2". Cookies are attached only when the host matches mUrl.
				BaseBean  bean=new BaseBean();
				if(ThreadActivity.getHost(mUrl).equalsIgnoreCase(ThreadActivity.getHost(element.getValue())))
					bean.setCookies(forumStatus.getCookie());
				bean.setSize(Util.thumbSize);
				bean.setExtra(messageData.mBeans.size()+"");
				bmLoader.addElement(bean, element.getValue());	
				messageData.mBeans.add(bean);
				// Added at the same index as its bean, keeping the two lists parallel for
				// getPmView().
				messageData.mImageViews.add(((ImageView)((LinearLayout)ret[i-image_count+1]).getChildAt(image_count-1)));
			    if(image_count==3){
			    	image_count=0;
			    }
			}else if(element.getType().equalsIgnoreCase("TEXT")){
				image_count=0;
				if(element.isQuote()){
					ret[i]=(LinearLayout)mContext.getLayoutInflater().inflate(R.layout.quotelayout, null);
					TextView   txView=((TextView)((LinearLayout)ret[i] ).getChildAt(1));
					txView.setText(element.getValue());
					txView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
				}else{
					ret[i]=new TextView(mContext);
					((TextView)ret[i]).setText(element.getValue());
					if(forumStatus.isLightTheme()){
						((TextView)ret[i]).setTextColor(Color.BLACK);
					}else{
						((TextView)ret[i]).setTextColor(Color.WHITE);
					}
				}
			} else if(element.getType().equalsIgnoreCase("URL")){
				image_count=0;
				ret[i]=new TextView(mContext);
				  
				// Keyed by the view itself, so the single click handler below finds this element
				// from the clicked view.
				postUrlMap.put(ret[i], element);
				// A link shows its description text when there is one, otherwise the raw URL.
				if((element.getDescription()!=null)&&(element.getDescription().length()>0)){
					
					((TextView)ret[i]).setText(element.getDescription());
						
				}else{
					((TextView)ret[i]).setText(element.getValue());
				}
			  
				
				
				if(forumStatus.isLightTheme()){
				   ((TextView)ret[i]).setTextColor(Color.BLUE);
				}else{
					   ((TextView)ret[i]).setTextColor(Color.GREEN);
				}
					  
				  if(element.isQuote()){
					  ((TextView)ret[i]).setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
				  }
				  
				  ((TextView)ret[i]).setOnClickListener( new  View.OnClickListener() { 
					  public void onClick(View arg0) {
						  BBElement  ele = (BBElement)   postUrlMap.get(arg0);
							if(ele!=null){
							    // Opens the link with ACTION_VIEW, so any app that handles the URI
							    // can take it.
							    Uri tUri = Uri.parse(ele.getValue());				            
							    Intent i = new Intent(Intent.ACTION_VIEW, tUri);				            
							    mContext.startActivity(i);
							}	
				    	}
					 });
				
				  
				  
				
			}else{
				ret[i]=null;
			}
		}
		return ret;
	}


	
	/**
	 * Only redraws the rows, so getView picks up icons whose local copies now exist.
	 */
	public   void   updateIcons(){
    	notifyDataSetChanged();
    }	
    
	
	/**
	 * Runs the download on a new thread. After each wait it reports status 14 or 25 according to
	 * logForBox, and it reports once more when finished. logForBox is read at each report, so a
	 * later callback changing it changes the code sent.
	 */
	public   void   downLoadIcons(){
		if(bmLoader.getCount()>0){
		   new Thread(){
			@Override
			public void run() {
					bmLoader.startDownload();
					while(true){
					   if(bmLoader.isDownloadFinished()) break;
					   bmLoader.waitForDownload();
					   if(logForBox)
				       mStatus.updateUI(14,  null);		   
				       else
				       mStatus.updateUI(25,  null);		 		
					}
					if(logForBox)
				    mStatus.updateUI(14,  null);
					else
				    mStatus.updateUI(25,  null);		   			
			  }
			}.start();
					
		}
	}



	/**
	 * The adapter's own long-click handler consumes the event; initialView installs
	 * topicListLongClickListener on the list instead.
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, 	int arg2, long arg3) {		
		return true;
	}



	@Override
	public  void   updateSubclassDialog(int type) {
		mStatus.updateDialog(type);	
	}
	
	
    /**
     * Builds two tabs with dummy content. Below DONUT they get plain text indicators and a
     * full-width black tab bar; otherwise they get custom views through TabsUtil4. Tab changes go
     * to pmTabChange with the new index.
     */
    public  void  CreateTopicTabHost(){
		
		mTabHost =(TabHost) LayoutInflater.from(mContext).inflate(R.layout.tabs1, null);	
		  mTabHost.setup();
		  
		  int  sdk = new Integer(Build.VERSION.SDK).intValue();
		  if (sdk < Build.VERSION_CODES.DONUT) {
			  mTabHost.getTabWidget().setLayoutParams(new FrameLayout.LayoutParams(
	                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        mTabHost.getTabWidget().setBackgroundColor(Color.BLACK);
		  }
		  
		    TabSpec  specTab1 = mTabHost.newTabSpec("tab1");
		    View  tabView1 = prepareTabView(mContext.getResources().getString(R.string.pm_radio_inbox));
		    if (sdk < Build.VERSION_CODES.DONUT) {
		      specTab1.setIndicator(mContext.getResources().getString(R.string.pm_radio_inbox));
			  } else {

				  TabsUtil4.setTabIndicator(specTab1, tabView1);	
			  }
		    specTab1.setContent(R.id.dummycontent);
		    mTabHost.addTab(specTab1);
		    
		    
		    TabSpec  specTab2 = mTabHost.newTabSpec("tab2");
		    View  tabView2 = prepareTabView(mContext.getResources().getString(R.string.pm_radio_outbox));
		    if (sdk < Build.VERSION_CODES.DONUT) {
		      specTab2.setIndicator(mContext.getResources().getString(R.string.pm_radio_outbox));
			  } else {
				  TabsUtil4.setTabIndicator(specTab2, tabView2);
			  }
		    
		    specTab2.setContent(R.id.dummycontent);
		    mTabHost.addTab(specTab2);
		    
		    mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener(){

				public void onTabChanged(String arg0) {
					pmTabChange(mTabHost.getCurrentTab());					
				}		    	
		    });
		    
		    
	}

	
	
	

	
	/**
	 * The list view is inflated once and reused. The container is emptied and given the list, and
	 * the ViewAnimator is set back to child 0.
	 */
	public    void  updateBoxView(){
		((ForumNavigationActivity)mContext).closeProgress();
		if(mListView==null){
			mListView = (ListView)mContext.getLayoutInflater().inflate(R.layout.forummainview, null);
		}		
		// Removing all views also drops any message detail added as child 1.
		container.removeAllViews();
		container.addView(mListView);
		if(((ViewAnimator)container).getDisplayedChild()!=0) ((ViewAnimator)container).setDisplayedChild(0);			
		initialView();
		((ForumNavigationActivity)mContext).closeProgress();
	} 
	
	
	/**
	 * The header is built only while the list has none; after that only its text is refreshed. The
	 * inbox shows, for example, "3 <unread label> 10", and the outbox "10 <message label>".
	 */
	public void initialView( ){		
		if(mListView.getHeaderViewsCount()==0){
			CreateTopicTabHost();
			LinearLayout llay = new LinearLayout(mContext);
			llay.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			llay.setOrientation(LinearLayout.VERTICAL);
			headTv= (TextView)mContext.getLayoutInflater().inflate(R.layout.sectiontitle, null);
			headTv.setGravity(Gravity.CENTER);
			if(isInbox)
				headTv.setText(total_unread_count+" "+mContext.getString(R.string.PMAdapter_unread_message)+" "+total_message_count);
			else
				headTv.setText(total_message_count+" "+mContext.getString(R.string.PMAdapter_message));
			llay.addView(headTv);
			ImageView  iv = (ImageView)mContext.getLayoutInflater().inflate(R.layout.lightdivider, null);
			llay.addView(iv);
			llay.addView(mTabHost);
			mListView.addHeaderView(llay);
			mListView.setHeaderDividersEnabled(false);
		}else{
			if(isInbox)
				headTv.setText(total_unread_count+" "+mContext.getString(R.string.PMAdapter_unread_message)+" "+total_message_count);
			else
				headTv.setText(total_message_count+" "+mContext.getString(R.string.PMAdapter_message));
		}
		
		mListView.setAdapter(this);
		// Selecting the tab that matches isInbox leaves pmTabChange with nothing to reload.
		if(!isInbox)
			mTabHost.setCurrentTab(OUTBOX); 
		else
			mTabHost.setCurrentTab(INBOX);
		mListView.setOnItemLongClickListener(new topicListLongClickListener());
		mListView.setOnItemClickListener(this);
	}




	class  topicListLongClickListener implements  OnItemLongClickListener{
		/**
		 * Stores the message index, without the header, on the activity, then shows dialog 7 for
		 * the inbox or dialog 8 for the outbox.
		 */
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// the header row has no message behind it
			if(arg2<mListView.getHeaderViewsCount()) return true;
			((ForumNavigationActivity) mContext).mFocusItemPosition=arg2-mListView.getHeaderViewsCount();
			if(isInbox){
			mContext.showDialog(7);
			}else{
				mContext.showDialog(8);
				
			}
			return  true;
		}
		
	}
	
  
	

	   /**
	    * Opens the compose screen with the current message and the action; the result comes back
	    * under request code REPLYPM.
	    */
	   public  void  createReplyPMIntent(int  action){						
			  // The result comes back to the activity under request code
			  // ForumNavigationActivity.REPLYPM.
			  Intent  replypmIntent= new Intent(mContext, CreatePmActivity.class);										
			  replypmIntent.putExtra("forumStatus", forumStatus);	
			  replypmIntent.putExtra("action", action);
			  replypmIntent.putExtra("pm", getCurPM());	 
			  mContext.startActivityForResult(replypmIntent, ForumNavigationActivity.REPLYPM);
	      }

	
	
		 		
	
	
	
}
