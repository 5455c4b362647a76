/*
 * Base list adapter for one forum's screens that sends remote calls through a TapatalkEngine
 * pointed at the forum's mobiquo endpoint and routes the replies. The constructor builds the
 * endpoint URL and registers this adapter as the engine's callback. Each reply reaches callBack,
 * which first runs parseCallBackPreCheck to report failures or silently log in again.
 * Authorization replies update the login state; every other reply goes to the subclass's
 * parseCallBack. The tryTwice flag is shared by these methods: once a re-login starts, the next
 * authorization reply makes callBack ask the engine to repeat its last call.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.ForumActivityStatus;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.bean.Topic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ForumRootAdapter extends BaseAdapter implements CallBackInterface {
	protected static String cacheFileBase;
    protected static String cacheFileIcon;
    protected String cacheFile;
    protected ListView mListView;
    protected Util.BitMapLoader bmLoader;
    protected Activity mContext;
    protected String mUrl;
    protected ForumStatus forumStatus;
	protected ViewGroup container;
	/**
	 * Allows at most one automatic re-login. The pre-check sets it when it starts authorize_user,
	 * and sets it back to false when it reports a coded fault while logged in.
	 */
	protected Boolean tryTwice = false;
	private static final String tag = ForumBaseAdapter.class.getName();
    /**
     * When true, a successful reply skips the pre-check's re-login test; authorize_user clears it.
     */
    protected boolean isOpCancel = false;
    protected TapatalkEngine engine = null;
    protected ForumActivityStatus mStatus = null;
    
    
    /**
     * The context must implement ForumActivityStatus or the cast throws ClassCastException. For
     * example, url "base/" with folder "mq" and ext "php" gives "base/mq/mobiquo.php"; "base"
     * gives the same result through the else branch.
     */
    public ForumRootAdapter(Activity context, String url){
    	 this.mContext = context;
         this.mStatus = (ForumActivityStatus) context;
         this.forumStatus = mStatus.getForumStatus();
         if (url.endsWith("/")) {
             this.mUrl = url + this.forumStatus.getFolder() + "/mobiquo." + this.forumStatus.getExt();
         } else {
             this.mUrl = url + "/" + this.forumStatus.getFolder() + "/mobiquo." + this.forumStatus.getExt();
         }
        this.engine = new TapatalkEngine(this.forumStatus.getActivityID(), this.mUrl, this, TapPreferenceActivity.getSFR(context), this.forumStatus);
    }
    
	public boolean isOpCancel() {
		return isOpCancel;
	}

	public void setOpCancel(boolean isOpCancel) {
		this.isOpCancel = isOpCancel;
	}
	
	/**
	 * Uses the current time in milliseconds, so two calls within the same millisecond return the
	 * same tag.
	 */
	public String getCallBackTag() {
		return System.currentTimeMillis()+"";
	}
	
	/**
	 * At API level 3 or above, unless old login is forced, both credentials go as UTF-8 byte
	 * arrays; otherwise the password goes as a String. The reply comes back through callBack like
	 * any other call.
	 */
	public void authorize_user() {
	    ArrayList para = new ArrayList();
	    setOpCancel(false);
	    byte[] usernameByte ;
	    try{
	    	 usernameByte = forumStatus.getUser().getBytes("UTF-8");
	     }catch (UnsupportedEncodingException e) {
	    	 usernameByte = forumStatus.getUser().getBytes();
		}
	    if (this.forumStatus.getApiLevel() >= 3 && !forumStatus.isUseOldLogin()) {
	      para.add(usernameByte);
	      byte[] passwordByte ;
	      try {
	    	  passwordByte = forumStatus.getPassWord().getBytes("UTF-8");
	       } catch (UnsupportedEncodingException e) {
	    	   passwordByte = forumStatus.getPassWord().getBytes();
	       }
	       para.add(passwordByte);
	    } else {
	      para.add(usernameByte);
	      para.add(this.forumStatus.getPassWord());
	    }
	    engine.call(forumStatus.getAuthroizeUserFunction(), para);
	  }

	@Override
	public void callBack(ArrayList result) {
		if (result != null) {
			String methodName = result.get(0).toString();
			Boolean retsuccess = (Boolean) (result.get(2));
			boolean preCheck = true;
			try {
				preCheck = parseCallBackPreCheck(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (preCheck) {
				// Quote requests go on to normal handling even when the call failed.
				if (retsuccess || methodName.equalsIgnoreCase("get_quote_post")|| methodName.equalsIgnoreCase("get_quote_pm")) {
				    if(forumStatus != null && methodName.equals(forumStatus.getAuthroizeUserFunction())) {
				    	HashMap authorizeRet = (HashMap)result.get(1);
				    	if(authorizeRet != null) {
				    		// A "login" reply carries its outcome under "result"; any other
				    		// authorization function uses "authorize_result".
				    		if (methodName.equals("login")) {
				    			Boolean authoret = (Boolean)authorizeRet.get("result");
				                if (authoret) {
				                	forumStatus.setLogin(true);
				                    mStatus.updateUI(20, true);
				                } else {
				                	forumStatus.setLogin(false);
				                	mStatus.updateUI(3, null);
				                }
				            }
				    		else{
				    			Boolean authoret = (Boolean)authorizeRet.get("authorize_result");
				                if (authoret) {
				                	forumStatus.setLogin(true);
				                    mStatus.updateUI(20, true);
				                } else {
				                	forumStatus.setLogin(false);
				                	mStatus.updateUI(3, null);
				                }
				    		}
				    	}
				    	else{
				    		// While a re-login is in progress, a missing map is not reported,
				    		// because the repeated call follows below.
				    		if(!tryTwice)
				    			mStatus.updateUI(3, null);
				    	}
	        		    // After the re-login answer, the engine repeats the call that triggered
	        		    // it. The return ensures this authorization reply is never passed to
	        		    // parseCallBack.
	        		    if(tryTwice)
	        		    {
	        			    engine.reCall();
	        			    return;
	        		    }
				    }
				    else{
				    	try {
							parseCallBack(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				} else {
					// An unsuccessful reply that passed the pre-check has its payload forwarded
					// under "errormessage".
					HashMap errormap = new HashMap();
					errormap.put("errormessage",result.get(1));
					mStatus.updateUI(13, errormap);
	 			}
			}
		}
	}
	
	 /**
	  * Returns true when callBack should continue. On success, the authorization function,
	  * get_config and logout_user always pass. If the forum is marked logged in, the engine
	  * reports logged out and no retry has run yet, it starts authorize_user and returns false,
	  * which drops the reply. Failures return false except quote calls made while logged in.
	  */
	 protected boolean parseCallBackPreCheck(List result) throws RemoteException {
		    Boolean retSuccess = (Boolean) result.get(2);
		    if (retSuccess) {
		      if (!isOpCancel()) {
		        String methodName = result.get(0).toString();
		        if (forumStatus != null) {
		          if ((methodName.equals(forumStatus.getAuthroizeUserFunction())) || (methodName.equals("get_config")) || methodName.equals("logout_user")) {
		            return true;
		          }
		          if (forumStatus.isLogin()) {
		            if ((!engine.getLoginStatus()) && (!this.tryTwice.booleanValue())) {
		            	this.tryTwice = Boolean.valueOf(true);
		            	authorize_user();
		              return false;
		            }
		          }
		        }
		      }
		    } else {

		      // find() is unanchored. For example, "7:Topic not found" yields faultCode 7 and
		      // faultString "Topic not found".
		      String patternString = "(\\d+):(.*)";
		      Pattern errorPattern = Pattern.compile(patternString);
		      try {
		    	  String methodName = result.get(0).toString();
		          Matcher matcher = errorPattern.matcher((String)result.get(1));
		          if (matcher.find()) {
		            int faultCode = Integer.parseInt(matcher.group(1));
		            String faultString = matcher.group(2);
		            if (forumStatus.isLogin())
		            {
		              // Fault code 20, with the engine logged out and no retry yet, starts a
		              // re-login instead of reporting the error.
		              if ((faultCode == 20) && (!engine.getLoginStatus()) && (!this.tryTwice.booleanValue())) {
		              	authorize_user();
		              	this.tryTwice = Boolean.valueOf(true);
		              } else {
		              	// Quote calls return true here without resetting tryTwice, so callBack
		              	// handles the failed reply itself.
		              	if(methodName.equalsIgnoreCase("get_quote_post") || methodName.equalsIgnoreCase("get_quote_pm"))
		              	return true;
		              	this.tryTwice = Boolean.valueOf(false);
		              	HashMap data = new HashMap();
		              	data.put("faultCode", faultCode);
		              	data.put("methodName", result.get(0).toString());
		              	data.put("errormessage", faultString);
		              	mStatus.updateUI(13, data);
		              }
		            } else {
		          	  // When not logged in, any coded fault is reported the same way, with an
		          	  // empty payload object.
		          	  mStatus.updateUI(6, new Object());
		            }
		          } else {
		        	  String errorMsg = (String)result.get(1);
		        	  HashMap data = new HashMap();
		        	  data.put("errormessage", errorMsg);
		        	  mStatus.updateUI(13, data);
		          }
		      } catch (Exception e) {
		      }
		      return false;
		    }
		    return true;
	 }
	 public ListView getListView() {
		return mListView;
	 }
	 
	 /**
	  * Dark themes get white text; light themes get the light tab drawable instead.
	  */
	 protected View prepareTabView(String text) {
	    View view = LayoutInflater.from(mContext).inflate(R.layout.user_details_activity_tabs, null);
	    TextView tv = (TextView) view.findViewById(R.id.userDetailsActivityTabTextView);
	    tv.setText(text);
	    if (!forumStatus.isLightTheme()) tv.setTextColor(Color.WHITE);
	    if (forumStatus.isLightTheme()) {
	        view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.user_details_activity_tab_drawable_light));
	    }
	    return view;
	 }
	 
	 /**
	  * Handles every successful non-authorization reply the pre-check lets through. callBack
	  * catches and prints any exception it throws.
	  */
	 abstract void parseCallBack(List result);
	 
	 public abstract void updateSubclassDialog(int i);

	 @SuppressWarnings("unchecked")
	public  Topic createTopicBean(HashMap data) {
		 Topic topic = null;
		 if (data == null) return null;
		 topic = new Topic();
		 topic.setForumId((String) data.get("forum_id"));
		 topic.setId((String) data.get("topic_id"));
		 topic.setAuthorId((String) data.get("topic_author_id"));
		 if((Date) data.get("last_reply_time") != null)
		 topic.setLastReplyTime( (Date) data.get("last_reply_time"));
		 else
		 topic.setLastReplyTime( (Date) data.get("post_time"));
		 if(data.get("new_post")!=null)
		 topic.setNewPost((Boolean) data.get("new_post"));
		 else
		 topic.setNewPost(false);
		 if((String) data.get("post_author_id")!=null){
			 topic.setLastPosterId((String)data.get("post_author_id"));
		 }
		 if(data.containsKey("issubscribed")){
			 topic.setSubscribe((Boolean) data.get("issubscribed"));
		 }else{
			 topic.setSubscribe(false);
		 }
		 Integer replyNumber = (Integer)data.get("reply_number");
		 if (replyNumber != null){
			 topic.setReplyCount(replyNumber);
		 }
		 if(data.containsKey("view_number")){
			 Integer viewNumber = (Integer)data.get("view_number");
			 if (viewNumber != null){
				 topic.setViewCount(viewNumber);
			 }
		 }
	     try {
	    	 topic.setShortContent(new String((byte[])data.get("short_content"), "UTF-8"));
	         topic.setTitle(new String ((byte[])data.get("topic_title"),"UTF-8"));
	         if(data.get("topic_author_name")!=null)
	         topic.setAuthorName(new String((byte[])data.get("topic_author_name"), "UTF-8"));
	         if(data.get("post_author_name")!=null)
	         topic.setLastPosterName(new String((byte[])data.get("post_author_name"), "UTF-8"));
	         if(data.get("forum_name")!=null)
	         topic.setForumName(new String((byte[])data.get("forum_name"), "UTF-8"));
	         if(data.get("topic_author_display_name")!=null)
	         topic.setAuthorDisplayName(new String((byte[])data.get("topic_author_display_name"), "UTF-8"));
	         if(data.get("post_author_display_name")!=null)
	         topic.setLastPosterDisplayName(new String((byte[])data.get("post_author_display_name"), "UTF-8"));
	         // These last_reply_author fields are set after the post_author ones, so they win when
	         // both are present.
	         if(data.get("last_reply_author_display_name")!=null)
	         topic.setLastPosterDisplayName(new String((byte[])data.get("last_reply_author_display_name"), "UTF-8"));
	         if(data.get("last_reply_author_name")!=null)
	         topic.setLastPosterName(new String((byte[])data.get("last_reply_author_name"), "UTF-8"));
	     } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
	     }
	   		
	     try {
			  // A can_subscribe value that is not a Boolean is ignored, which leaves the Topic's
			  // default in place.
			  if(data.get("can_subscribe") != null)
	    	  topic.setCanSubscribe((Boolean)data.get("can_subscribe"));
	     } catch(Exception e) {
	     }
		     
		  if (data.containsKey("icon_url")) {
	    	  topic.setIconUrl((String) data.get("icon_url"));
	      } 
		     
		  if (data.containsKey("icon_url")) {
		      topic.setIconUrl((String)data.get("icon_url"));
		  } 
		     
		  // Only non-empty icon URLs are queued. bmLoader must be assigned by the subclass before
		  // topics are built.
		  if (topic.getIconUrl() != null && topic.getIconUrl().length() > 0) {
		      this.bmLoader.addElement(topic, topic.getIconUrl());
		  }
		  
		  // The attachment value arrives as a numeric String. A non-numeric value makes parseInt
		  // throw out of this method.
		  if (data.containsKey("attachment")) {
		      topic.setAttachFlag(Integer.parseInt((String)data.get("attachment")));
		  }
		  return topic;
		 }
}
