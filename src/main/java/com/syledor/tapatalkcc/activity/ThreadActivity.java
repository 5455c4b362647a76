/*
 * Shows one forum thread as a list of posts and runs what the user can do from it: paging,
 * refreshing, replying, quoting, editing, reporting, subscribing, opening the thread in a browser
 * and downloading attachments. Network work runs in ThreadAdapter and on a download thread.
 * Results come back through updateUI, which posts a Message to the handler built in onCreate, so
 * views change only on the main thread. Menus and managed dialogs call into the adapter, and the
 * reply and edit screens are started for a result so onActivityResult can reload the page.
 * Downloads share currentFile, currentMime, currentMax, isDownloadCancel and the static scanUri
 * with that handler and with the download dialog.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.ThreadAdapter;
import com.syledor.tapatalkcc.adapter.ThreadAdapter.AttachmentInfo;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ThreadActivity extends Activity implements ForumActivityStatus{
	
	public static String TAG="TapThreadActivity";
    /**
     * Gets its adapter only when message code 18 is handled, not in onCreate.
     */
    public ListView threadList = null;
    private ProgressBar mPBar = null;
    /**
     * Taken from the topic_id extra; used in the browser URL, in replies and in the result sent
     * back by finishActiviry.
     */
    String mTopicId = null;
    String mForumId=null;
    /**
     * May be null. Code 18 then seeds ad keywords from the adapter's title, and startReplyActivity
     * uses this value when no quote title is given.
     */
    public String mTopicTitle = null;
    public boolean isNew = false;
    ThreadAdapter mThreadAdapter = null;
    private LinearLayout footMenu = null;
    private LinearLayout adsView=null;
    /**
     * Read from the intent in onCreate and passed on to every screen started from here; the caller
     * must supply it.
     */
    private ForumStatus forumStatus;
    /**
     * Same object as this, used inside the handler, the listeners and the download thread.
     */
    private ThreadActivity mActivity;
    /**
     * Menu ids. MENU_REPLY and MENU_EDIT also serve as request codes for startActivityForResult.
     */
    public static final int MENU_REFRESH = 0;
    public static final int MENU_NEWESTPOST = 1;
    public static final int MENU_REPLY = 2;
    public static final int MENU_EDIT=5;
    public static final int MENU_QUOTE=4;
	public static final int MENU_BROWSER=10;
    public static final int USER_PROFILE=6;
    public static final int THREAD_CLOSE=7;
    public static final int MENU_SUBSCRIBE=8;
    public static final int MENU_UNSUBSCRIBE=9;
    /**
     * Created in onCreate; updateUI and updateDialog post to it.
     */
    private Handler mUIhandler;
    /**
     * Set when dialog 0 is built so that code 31 messages can change its text; it stays null until
     * the first showProgress.
     */
    ProgressDialog mProgressDialog=null;
    /**
     * From the reply_count extra, default 0, and handed to the adapter constructor.
     */
    private int mReplyCount;
    private GoogleAnalyticsTracker tracker;
    
    public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}
    
    
    /**
     * Index of the post that the action dialogs and the report dialog act on; it is public so it
     * can be set from outside this class.
     */
    public int mFocusItemPosition;
    public int getFocusItemPosition() {
        return mFocusItemPosition;
    }
    
    /**
     * True for announcements; it hides the reply menu item and goes to the adapter.
     */
    private boolean isAnn=false;
	/**
	 * Written on the main thread by the download dialog and read by the download thread; volatile
	 * makes that write visible to the read loop.
	 */
	volatile boolean isDownloadCancel=false;
	public String getActivityID(){
		return  getHost(forumStatus.getUrl())+"."+forumStatus.getUser();
	}

	public static String getHost(String urls) {
		String host = null;
		if (urls == null)
			return null;
		host = urls;
		try {
			URL url = new URL(urls);
            host=url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (host.startsWith("www."))
			host = host.replaceFirst("www.", "");
		return host;
	}

    public static String getRefer(String url) {
		String result = null;
		if (url == null)
			return null;
		result = url;
		try {
		 	URL u = new URL(url);
		 	result=u.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        return result;
    }
    
    
	public ForumStatus getForumStatus() {
		return forumStatus;
	}

	/**
	 * Replaces the title bar with the thread_title layout showing page position and post count, so
	 * page 2 of 5 with 37 posts shows 2/5 and 37, each followed by its label. The title container
	 * id is looked up by reflection, and any failure, such as a missing field, is caught and
	 * printed.
	 */
	public void updateTitle(int mPage, int totalPage, int mPost) {
		try {
			Class<?> c   = Class.forName("com.android.internal.R$id");
		    int titleContainerId = (Integer) c.getField("title_container").get(null);
		    final ViewGroup parent = (ViewGroup) getWindow().findViewById(titleContainerId);
		    parent.removeAllViews();
				getWindow().setFeatureInt	(Window.FEATURE_CUSTOM_TITLE , R.layout.thread_title);
				((TextView)findViewById(R.id.page_text)).setText(mPage+"/"+totalPage+" "+mActivity.getString(R.string.ThreadActivity_currentpage_4));
				((TextView)findViewById(R.id.post_text)).setText(mPost+" "+mActivity.getString(R.string.ThreadActivity_currentpage_3));
				
			}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme has to be chosen before super.onCreate to apply to the window.
    	if(TapPreferenceActivity.isLightTheme(this))
    		setTheme(R.style.LightThread);
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.analytics_code), 20, this);
        mActivity = this;

        // The theme flag is copied into forumStatus so that later screens receiving it get the
        // same theme.
        forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
        forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));
        mForumId=getIntent().getStringExtra("forumid");
        
        // Must come before setContentView, which is why it runs before the layout is set further
        // down.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Same reflection lookup as updateTitle. The title reads user @ forum when logged in, else
        // a guest label @ forum; errors are printed and creation continues.
        try {
            Class<?> c   = Class.forName("com.android.internal.R$id");
            int titleContainerId = (Integer) c.getField("title_container").get(null);
            final ViewGroup parent = (ViewGroup) getWindow().findViewById(titleContainerId);
            parent.removeAllViews();
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.forum_title);
            if(forumStatus.isLightTheme()){
        	   this.setTitleColor(this.getResources().getColor(R.color.app_title_blue));
               }
            if (forumStatus.isLogin())
            ((TextView) findViewById(R.id.custom_title_text)).setText(forumStatus.getUser()+" @ "+forumStatus.getforumName());
            else
            ((TextView) findViewById(R.id.custom_title_text)).setText(mActivity.getString(R.string.forumnavigateactivity_guest)+" @ "+forumStatus.getforumName());;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        // The spinner belongs to the forum_title layout, so it is found only when the custom title
        // was applied.
        mPBar = (ProgressBar) findViewById(R.id.custom_title_bar);
        mReplyCount = getIntent().getIntExtra("reply_count", 0);
    
        mTopicId = getIntent().getStringExtra("topic_id");
        mTopicTitle = getIntent().getStringExtra("topic_title");
        
       
        isAnn = getIntent().getBooleanExtra("isAnn", false);
        isNew = getIntent().getBooleanExtra("isNew", false);
        Util.lockReset();
        // Built on the main thread during onCreate, so handleMessage runs there. Each what value
        // below is the action type that adapter and download code pass to updateUI.
        mUIhandler = new Handler(){
        	public void handleMessage(Message msg){
		            // Code 18, page data ready: attaches the adapter, scrolls to the adapter's
		            // jump position when it is positive, and for topics opened without a title
		            // sets ad keywords from the thread title if an AdMob id is set and no ad is
		            // shown yet.
		            if(msg.what == 18){
		            	
		            	tracker.trackPageView("/TapatalkThreadView");
		            	threadList.setAdapter(mThreadAdapter);
		            	if (mThreadAdapter.getJumpTo() > 0)
		                    threadList.setSelection(mThreadAdapter.getJumpTo());
		                
		                if(mTopicTitle==null){
		                	if (forumStatus.admob_id!=null&&forumStatus.admob_id.length()>0)
			            	{
			            		if (!ad.hasAd())
			            		ad.setKeywords(mThreadAdapter.getTitle());
			            	}

		                }
		                mActivity.closeProgress();
		            }else if(13 == msg.what){
                                // Code 13, an error map holding errormessage and maybe faultCode
                                // and methodName. With a fault code, faultCode 18 shows the
                                // server's text and any other code shows text from
                                // Util.getErrorString; without one the raw text is shown. Progress
                                // closes in both cases.
                                HashMap resultMap = (HashMap) msg.obj;
                                String errorMsg = (String)resultMap.get("errormessage");
                                if (resultMap.containsKey("faultCode")){
                                    int faultCode = (Integer)resultMap.get("faultCode");
                                    String methodName = (String)resultMap.get("methodName");
                                    mActivity.closeProgress();
		                  // quote requests report no error toast
		                  if(!methodName.equalsIgnoreCase("get_quote_post")&&!methodName.equalsIgnoreCase("get_quote_pm")){
		                	if(faultCode == 18){
                              	Toast.makeText(mActivity,errorMsg, Toast.LENGTH_LONG).show();
		                	}else{
		                		Toast.makeText(mActivity, Util.getErrorString(mActivity, faultCode, methodName), Toast.LENGTH_LONG).show();
		                	}
		                }
                            }else{
                            	mActivity.closeProgress();
			            		Toast.makeText(mActivity,errorMsg, Toast.LENGTH_LONG).show();
                            }
		            } else if(14 == msg.what){
			            // Code 14 makes the adapter redraw its icons.
			            mThreadAdapter.updateIcons();
		            } else if (16 == msg.what) {
		            	// Code 16, subscribe result: either a Boolean, where only true shows the
		            	// success toast, or a map whose result flag picks the success text or
		            	// result_text. Cast errors are swallowed.
		            	mActivity.closeProgress();
		            	try {
		            		if(msg.obj instanceof Boolean){
		            			Boolean ret=(Boolean)msg.obj;
		            			if(ret){
		            				Toast.makeText(mActivity, mActivity.getString(R.string.subscribe_topic_message),Toast.LENGTH_LONG).show();
		            			}
		            			
		            		}else{
		            			HashMap ret = (HashMap)msg.obj;
				                if((Boolean) ret.get("result"))
				                	Toast.makeText(mActivity,mActivity.getString(R.string.subscribe_topic_message), Toast.LENGTH_LONG).show();
				                else
				                	Toast.makeText(mActivity,(String)(ret.get("result_text")), Toast.LENGTH_LONG).show();
		            		}
		            		
		                } catch (Exception e) {
		                	
		                }
		                
		            }else if (33 == msg.what) {
		            	// Codes 33 and 26 only end the progress display.
		            	mActivity.closeProgress();
		            }else if (26 == msg.what) {
		            	mActivity.closeProgress();
		            }else if(31 == msg.what){
		        		// Code 31 from updateDialog maps phase 0 to 3 to the connecting, sending,
		        		// receiving and processing texts; any other value blanks the message.
		        		if(mProgressDialog != null){
		        			int type = (Integer)msg.obj;
		        			String message = "";
		        			if(type == 0){
		        				message = getString(R.string.connecting_to_server);
		        			}else if(type == 1){
		        				message = getString(R.string.sending_request_to_server);
		        			}else if(type == 2){
		        				message = getString(R.string.receiving_from_server);
		        			}else if(type == 3){
		        				message = getString(R.string.processing);
		        			}
		        			mProgressDialog.setMessage(message);
		        		}
	        	}else if(msg.what==6){
					// Code 6 is rewritten as a code 13 error for get_thread with faultCode 20 and
					// the object's text, then posted again, so its toast comes from
					// Util.getErrorString.
					try{
						closeProgress();
						Map map=new HashMap();
						map.put("faultCode", 20);
						map.put("methodName", "get_thread");
						map.put("errormessage", msg.obj.toString());
						mActivity.updateUI(13, map);

					}catch (Exception e) {
						e.printStackTrace();
					}
				}else if (36==msg.what){
						// Code 36 from the download thread carries the byte total so far. The max
						// is reset each time because currentMax is known only once the response
						// arrives. When the value equals the max, images get a thumbnail and MIME
						// type, the view button appears, Open is enabled and Cancel gets the
						// positive label.
						try{
							int value=(Integer)msg.obj;
				    		mDownloadProgressDialog.setMax((int)currentMax);
				    		mDownloadProgressDialog.setProgress(value);
							if ((int)currentMax==value)
							{

								if(mThreadAdapter.currentAttach.contentType.equalsIgnoreCase("image")){
									mThreadAdapter.currentAttach.iconView.setImageBitmap(Util.getRemotePicSmall(currentFile));
									mThreadAdapter.currentAttach.mimeType=currentMime;
								}
								mThreadAdapter.currentAttach.viewButton.setVisibility(View.VISIBLE);
								mDownloadProgressDialog.getButton(ProgressDialog.BUTTON1).setEnabled(true);
								mDownloadProgressDialog.getButton(ProgressDialog.BUTTON2).setText(R.string.dlg_positive_button);
							}
				    	}catch (Exception e) {
				    		e.printStackTrace();
						}
					}
        	}
       };
	// The layout must be set before the ad view and list are looked up.
	setContentView(R.layout.threadview);
	ad=(AdView)findViewById(R.id.ad);
	AdManager.setPublisherId(forumStatus.admob_id);
	AdManager.setTestDevices( new String[] {                 
			"emulator"                         
			} );
	ad.setSearchQuery(mTopicTitle);
	ad.setAdListener(new AdmobListener());
	threadList = (ListView)findViewById(R.id.list);
	
	 // Makes the banner visible and sets the topic title as keywords; any exception here is
	 // printed and creation goes on.
	 try{
		ad=(AdView)findViewById(R.id.ad);
		ad.setEnabled(true);
		ad.setVisibility(View.VISIBLE);
    	AdManager.setPublisherId(forumStatus.admob_id);
    	AdManager.setTestDevices( new String[] {                 
    			"emulator"                         
    	} );
		 ad.setKeywords(mTopicTitle);
		 ad.setAdListener(new AdmobListener());
	 }catch (Exception e) {
		 	e.printStackTrace();
			}
              

                // Built last, after forumStatus and the extras are read; the list receives it only
                // when code 18 is handled.
                mThreadAdapter = new ThreadAdapter(mActivity,forumStatus.getUrl(), mTopicId, mReplyCount, isNew, isAnn);
                             
           
           
  }
    
    /**
     * Rebuilt by each downFile call through dialog 17; code 36 and downFile use it only after that
     * dialog has been shown.
     */
    ProgressDialog mDownloadProgressDialog = null; 
    
	/**
	 * Callable from any thread, since it only queues a message for the main-thread handler. For
	 * example updateUI(36, 4096) makes the download bar show 4096 bytes.
	 */
	public void updateUI(int actionType, Object data) {
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = data;
        mUIhandler.sendMessage(msg);

	}
	
	
	/**
	 * Reports connection phase 0 to 3 as code 31, which rewrites the progress dialog text.
	 */
	public void updateDialog(int type) {
        Message msg = mUIhandler.obtainMessage();
        msg.what = 31;
        msg.obj = new Integer(type);
        mUIhandler.sendMessage(msg);
	}
	


      
    /**
     * Runs before each menu display, so group 0 is cleared first to keep items from piling up.
     * Reply needs login, a topic that is not an announcement and adapter permission; subscribe or
     * unsubscribe follows the adapter's issubscribe flag and also needs login.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.removeGroup(0);
        menu.add(0, MENU_REFRESH, 0, mActivity.getString(R.string.forumnavigateactivity_menu_refresh)).setIcon(android.R.drawable.ic_menu_rotate);
        if (forumStatus.isLogin()) {
	        if (!isAnn && mThreadAdapter.isCanReply())
	        menu.add(0, MENU_REPLY, 0, mActivity.getString(R.string.forumnavigateactivity_dlg_item_reply)).setIcon(R.drawable.reply);
	                        
	        if (mThreadAdapter.issubscribe) {
				MenuItem subItem=menu.add(0, MENU_UNSUBSCRIBE, 0,
						mActivity.getString(R.string.ForumMenuAdapter_subscribe_menu));
				subItem.setIcon(R.drawable.menu_subscribe);
	        	
	        }else {
				MenuItem subItem=menu.add(0, MENU_SUBSCRIBE, 0,
						mActivity
						.getString(R.string.ForumMenuAdapter_topic_menu));
				subItem.setIcon(R.drawable.menu_subscribe);
	        }
        }
        menu.add(0, MENU_BROWSER, 0, mActivity.getString(R.string.open_in_broswer)).setIcon(R.drawable.goto_broswer);
        menu.add(0, THREAD_CLOSE, 0, mActivity.getString(R.string.ThreadActivity_menu_close)).setIcon(R.drawable.close_thread);
        return true;
    }
    
	/* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the ids handled here; other ids go to the superclass.
        switch (item.getItemId()) {
        	case MENU_REFRESH: {
					// Progress is shown before the refresh starts; code 18 or an error code closes
					// it later.
					showProgress();
	        		mThreadAdapter.refresh();
                    return true;
        	}
        	
        	case MENU_REPLY:{
				startReplyActivity(null,null);
                	return true;
        	}
        	
        	
        	case MENU_SUBSCRIBE:{
        		// Only the title spinner is shown; code 16 later hides it and reports the result.
        		mThreadAdapter.subscribeTopic();
		        mPBar.setVisibility(View.VISIBLE);
	        	return true;
        	}
        	
        	case MENU_UNSUBSCRIBE:{
        		// The toast appears at once, without waiting for the request to finish.
        		mThreadAdapter.unSubscribeTopic();
                Toast.makeText(this, this.getString(R.string.unsubscribe_topic_message), Toast.LENGTH_SHORT).show();
		        mPBar.setVisibility(View.VISIBLE);
		        return true;
        	}
        	case MENU_BROWSER:{
        		try {
					String url="";
					if (forumStatus.isVB()){
						url=forumStatus.getPrefectUrl()+"showthread.php?t="+mTopicId;
					}else if (forumStatus.isIP()){
						url=forumStatus.getPrefectUrl()+"index.php?/topic/"+mTopicId+"-"+mThreadAdapter.getTitle();
					}else if (forumStatus.isPB()){
						url=forumStatus.getPrefectUrl()+"viewtopic.php?t="+mTopicId;
					}else if (forumStatus.isSMF()){
						url=forumStatus.getPrefectUrl()+"index.php?topic="+mTopicId;
					}
					Uri tUri = Uri.parse(url); 
					Intent returnIt = new Intent(Intent.ACTION_VIEW, tUri); 
					mActivity.startActivity(returnIt);
				} catch (Exception e) {
				}
        		return true;
        	}
        	case THREAD_CLOSE: {
				// Goes through finishActiviry so the caller gets the topic id back.
				finishActiviry();
				return true;
			}
        }
        return super.onOptionsItemSelected(item);
    }
    
	private String adKeyword;
    @Override
	protected Dialog onCreateDialog(final int id) {
	
	    // Dialog ids: 0 progress, 1 page jump, 17 download, 6 and 10 post actions, 19 report; any
	    // other id returns null.
	    switch(id) {
		    case 0:{
	            ProgressDialog dialog = new ProgressDialog(this);
	            mPBar.setVisibility(View.VISIBLE);
	            dialog.setMessage(mActivity.getString(R.string.connecting_to_server));
	            // Back sets the adapter's cancel flag; returning false still lets the cancelable
	            // dialog close.
	            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                            {
							mThreadAdapter.setOpCancel(true);
						}
						return false;
					}
				});
	            dialog.setIndeterminate(true);
	            dialog.setCancelable(true);
                    // Kept so that code 31 messages reach this instance.
                    mProgressDialog=dialog;
	            return dialog;
	        }
		    case 1:{
	    		// Page picker listing the adapter's page labels with the last one checked. Choices
	    		// are zero-based, so tapping the third entry asks for page 3; a false return from
	    		// getThreadByPage shows a toast and leaves the dialog open.
	    		AlertDialog dialog = new AlertDialog.Builder(this)
		    		.setTitle(mActivity.getString(R.string.ThreadActivity_jumpto))
                    .setSingleChoiceItems(mThreadAdapter.getPageView(), mThreadAdapter.getPageView().length-1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean ret = mThreadAdapter.getThreadByPage(whichButton+1);
                                if (ret) {
                                    mActivity.dismissDialog(1);
                                    showProgress();
                                }
				else{
					Toast.makeText(mActivity, mActivity.getString(R.string.ThreadActivity_firstpost_string),Toast.LENGTH_LONG).show();
				}
                            }
                    })
                    .create();
		    	return dialog;
		    }
	    	case 17:{
                    
				// The bar max starts at MAX_PROGRESS and is replaced by the byte size in code 36.
				// Any dismissal sets isDownloadCancel, which stops the read loop in downFile.
				mDownloadProgressDialog = new ProgressDialog(mActivity);
				mDownloadProgressDialog.setIcon(android.R.drawable.stat_sys_download);
				mDownloadProgressDialog.setTitle(R.string.update_download_progress);
				mDownloadProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDownloadProgressDialog.setMax(MAX_PROGRESS);
				mDownloadProgressDialog.setOnDismissListener(new
					DialogInterface.OnDismissListener() {
						 public void onDismiss(DialogInterface dialog) {
							 isDownloadCancel=true;
						 }
					 }
				);
				
				mDownloadProgressDialog.setButton(getText(R.string.dlg_open_button),
		        new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   
		        	   // Open button: .apk files go to the package installer by MIME type. Other
		        	   // files use the media scanner's content Uri when one was found, else the
		        	   // file Uri with currentMime; when no app can open it a toast is shown.
		        	   File file = new File(currentFile);
		        	   if (currentFile.toLowerCase().endsWith(".apk"))
	                	{
	                		Intent intent = new Intent(Intent.ACTION_VIEW);
	                		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	                		startActivity(intent);
	                	}else{
				        	   Intent intent = new Intent(Intent.ACTION_VIEW);
				        
				            if (scanUri!=null)
				            	intent.setData(scanUri);
				           else
				               intent.setDataAndType(Uri.fromFile(file),currentMime);
				           try{
					           
				           startActivity(intent);
				           }catch (Exception e) {
				        	   Toast.makeText(mActivity, mActivity.getString(R.string.download_no_application_title), Toast.LENGTH_LONG).show();
				           }
	                	}
		           }
		        });
				mDownloadProgressDialog.setButton2(getText(R.string.dlg_negative_button),
				        new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int whichButton) {
				               // Stops the read loop at its next check.
				               isDownloadCancel=true;
				               /* User clicked cancel so do some stuff */
				           }
				        });
				return mDownloadProgressDialog;
			}
            case 6:{
				// Post actions for dialog 6: quote, reply and edit when replying is allowed, else
				// only edit; report is added when the forum supports it, and view profile always
				// comes last.
				ArrayList<String> a = new ArrayList<String>();
				if(mThreadAdapter.isCanReply()){
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_quote));
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_reply));
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_edit));
				}else{
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_edit));	
				}
				if (forumStatus.isReportPost())
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_report));
				a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile));
			    String[] dialog_items = a.toArray(new String[a.size()]);
	          
	            AlertDialog dialog = new AlertDialog.Builder(this)
		            .setTitle(mActivity.getString(R.string.string_actions))
		            .setItems(dialog_items, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// The chosen label is matched by text, not index, because the list
		                	// length and order change with reply and report rights.
		                	String action = (String)(((AlertDialog)dialog).getListView().getItemAtPosition(which));
							if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_quote))){
								// Quote and edit read the focused post's id and wait for the
								// adapter's result behind the progress dialog.
								String Post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
								showProgress();
								mThreadAdapter.getQuotePost(Post_id);
							} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_reply))) {
			    				startReplyActivity(null,null);
			    			} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_edit))) {
			    				String Post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
			    				mThreadAdapter.getPostContent(Post_id);
	        					showProgress();
	            			} else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile))){
	            				Intent intent = new Intent(mActivity,DisplayUserInfoActivity.class);
                                intent.putExtra("forumStatus", forumStatus);
	            				String username = mThreadAdapter.getPost(mFocusItemPosition).authorName;
	            				if(username != null){
	            					intent.putExtra("iconusername", username);
	            					mActivity.startActivity(intent);
	            				}else {
	            					Toast.makeText(mActivity, mActivity.getString(R.string.forumnavigateactivity_invalid_user), Toast.LENGTH_LONG).show();
								}
	            			}else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_report))) {
	        					// Removing dialog 19 before showing it rebuilds it with the
	        					// currently focused post id.
	        					mActivity.removeDialog(19);
	        							mActivity.showDialog(19);
	            			}
	    			
			            }
			        })
			        .create();
		    	return dialog;
		    }
	    		
		    case 10:{
				// Same menu as dialog 6 with send message in place of edit.
				ArrayList<String> a = new ArrayList<String>();
				if(mThreadAdapter.isCanReply()){
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_quote));
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_reply));
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_sendmsg));
				}else{
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_sendmsg));
				}
				if (forumStatus.isReportPost())
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_report));
				a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile));
			    String[] dialog_items = a.toArray(new String[a.size()]);
	          
	            AlertDialog dialog = new AlertDialog.Builder(this)
		            .setTitle(mActivity.getString(R.string.string_actions))
		            .setItems(dialog_items, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {

							String action = (String)(((AlertDialog)dialog).getListView().getItemAtPosition(which));
							if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_quote))){
								String Post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
								showProgress();
								mThreadAdapter.getQuotePost(Post_id);
							} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_reply))) {
			    				startReplyActivity(null,null);
			    			}  else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile))){
	            				Intent intent = new Intent(mActivity,DisplayUserInfoActivity.class);
	            				intent.putExtra("forumStatus", forumStatus);
	            				String username = mThreadAdapter.getPost(mFocusItemPosition).authorName;
	            				if(username != null){
	            					intent.putExtra("iconusername", username);
	            					mActivity.startActivity(intent);
	            				}else {
	            					Toast.makeText(mActivity, mActivity.getString(R.string.forumnavigateactivity_string_invalid_user), Toast.LENGTH_LONG).show();
								}
	            			} else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_sendmsg))){
	        					// Opens a new private message to the post's author; a null name
	        					// does nothing.
	        					String username = mThreadAdapter.getPost(mFocusItemPosition).authorName;
	        					if(username != null){
									Intent pmIntent = new Intent(mActivity,CreatePmActivity.class);
									pmIntent.putExtra("forumStatus", forumStatus);
									pmIntent.putExtra("pmto", username);
									mActivity.startActivity(pmIntent);
	        					}
	            			} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_report))) {
	        					mActivity.removeDialog(19);
	        							mActivity.showDialog(19);
	            			}
			            }
			        })
			        .create();
		    	return dialog;
		    }
		    case 19: {
	             
	             // Report form; the layout's first child must be the EditText. The post id is
	             // captured here, so the dialog has to be rebuilt for another post, which both
	             // callers do with removeDialog.
	             LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.report, null);
	             final EditText mReason = (EditText)textEntryView.getChildAt(0);
	             final String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
	             String default_message = mActivity.getString(R.string.report_dialog_default_message);
	             String singature = TapPreferenceActivity.getSingature(mActivity);
	             // A stored signature goes after a blank line, giving the default text, two
	             // newlines, then the signature.
	             if(singature != null && singature.length() > 0){
	            	 default_message += "\n\n" +singature;
	             }
	             mReason.setText(default_message);
	             AlertDialog dialog = new AlertDialog.Builder(this)
	             .setTitle(mActivity.getString(R.string.report_dialog_title))
	             .setView(textEntryView)
	             .setCancelable(false)
	             .setPositiveButton(mActivity.getString(R.string.report_dialog_postive_button), 
	                     new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                	 // Parameters are the post id and the reason as bytes in the platform
	                	 // default charset. The success toast shows as soon as report_post
	                	 // returns, not on a server reply.
	                	 ArrayList para= new ArrayList();
	                	 para.add(post_id);
	                	 if(mReason.getText()!=null)
	                	 para.add(mReason.getText().toString().getBytes());
	                	 else
	                		 para.add(null);
	                	 mThreadAdapter.report_post(para);
	                	 Toast.makeText(mActivity, mActivity.getString(R.string.report_successful), Toast.LENGTH_LONG).show();
	                 }
	             }).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), 
	                     new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                 }
	             }).create();
	                return dialog;
	        }    	
		    }
	    
	    return null;
	}
    
    /**
     * Opens the editor for an existing post; request code MENU_EDIT makes onActivityResult reload
     * the page on success.
     */
    public void startEditActivity(String post_id, String post_title, String post_content){
		Intent newIntent = new Intent(mActivity, CreateTopicActivity.class);
		newIntent.putExtra("postid", post_id);
		newIntent.putExtra("posttitle", post_title);
		newIntent.putExtra("postcontent", post_content);
		newIntent.putExtra("modifytype", MENU_EDIT);
		newIntent.putExtra("forumStatus", forumStatus);
		mActivity.startActivityForResult(newIntent, MENU_EDIT);
    }
    
    
	/**
	 * Opens the editor for a reply to this topic. A null or empty quote title falls back to the
	 * topic title, and quote content is added only when it is not null.
	 */
	public void startReplyActivity(String quote_title, String quote_content){
		Intent newIntent = new Intent(mActivity, CreateTopicActivity.class);
		if(quote_title != null && quote_title.length() > 0)
			newIntent.putExtra("posttitle", quote_title);
		else
			newIntent.putExtra("posttitle", mTopicTitle);
		newIntent.putExtra("modifytype", MENU_REPLY);
		newIntent.putExtra("topicid", mTopicId);
		newIntent.putExtra("forumid", mForumId);
		newIntent.putExtra("forumStatus", forumStatus);
		if(quote_content != null)
			newIntent.putExtra("quotecontent", quote_content);
		mActivity.startActivityForResult(newIntent, MENU_REPLY);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a saved reply the page-jump dialog is dropped so its page list is rebuilt, the
        // post total goes up by one and the page from getPageNum is reloaded behind the progress
        // dialog.
        if(requestCode == MENU_REPLY && resultCode == RESULT_OK){
        	 try{
      	    	mActivity.removeDialog(1);
      	    }catch (Exception e) {
      	    	e.printStackTrace();
			}
        	 
	    	try{
	    	mThreadAdapter.total_post_num++;
	    	mThreadAdapter.refresh(mThreadAdapter.getPageNum());
	    	}catch (Exception e) {
	    		e.printStackTrace();
			}
	    	showProgress();

        }if(requestCode == MENU_EDIT && resultCode == RESULT_OK){
	    	// After a saved edit the thread is refreshed behind the progress dialog.
	    	mThreadAdapter.refresh();
	    	showProgress();
	    	
        }
    }


	
	/**
	 * Back finishes through finishActiviry so the result carries the topic; other keys return
	 * false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishActiviry();
			return true;
		}
		return false;
	}

	/**
	 * Returns RESULT_OK with the topic id and forumStatus, then finishes.
	 */
	public void finishActiviry() {
		Intent intent = new Intent();
		intent.putExtra("com.syledor.dabandeng.apk.topicid", mTopicId);
		intent.putExtra("forumStatus", forumStatus);
		mActivity.setResult(RESULT_OK,intent);
		ThreadActivity.this.finish();
	}
	
	
	@Override
	public void onDestroy() {
		// Stops the tracker started in onCreate.
		tracker.stop();
	  super.onDestroy();
	}
	
	
	/**
	 * dismissDialog throws when dialog 0 was never shown, and catching that lets callers close
	 * progress at any time. The title spinner is hidden in its own try.
	 */
	public void closeProgress() {
		try{
		    mActivity.dismissDialog(0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			mPBar.setVisibility(View.INVISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
		    // A managed dialog still showing is saved with the activity state and shown again on
		    // restore; dismissing it first prevents that.
		    dismissDialog(0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	
	public void showProgress() {
	// Shows dialog 0, built once and then reused by the activity, plus the title spinner.
	mActivity.showDialog(0);
		mPBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns filename.extension if free, else filename-N.extension for the first free N, or null
	 * after 81 tries. N runs 1 to 9 one at a time, then jumps by random steps of 1 to 10, 1 to 100
	 * and so on up to 1 to 100000000, nine tries per step size. If photo.jpg exists, photo-1.jpg
	 * is tried next; an empty extension gives no dot.
	 */
	private static String chooseUniqueFilename(String filename, String extension) {
         String dot = extension.length() > 0 ? "." : "";
         String fullFilename = filename + dot + extension;
         if (new File(fullFilename).exists()) {
        	 filename = filename +  "-";
                 int sequence = 1;
                 for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
                         for (int iteration = 0; iteration < 9; ++iteration) {
                                 fullFilename = filename + sequence + dot + extension;
                                 if (!new File(fullFilename).exists()) {
                                         return fullFilename;
                                 }
                                 sequence += sRandom.nextInt(magnitude) + 1;
                         }
                 }

                 return null;
         } else {
                 return fullFilename;
         }
 }
	/**
	 * Bar max for dialog 17 before the download size is known.
	 */
	public static int MAX_PROGRESS = 100;
	public static String TITLE_COLOR = "000000";
	
	 /**
	  * Download state shared by downFile's thread, handler code 36 and the Open button: the target
	  * path, the resolved MIME type and the expected size in bytes.
	  */
	 String currentFile;
	 String currentMime;
	 long currentMax;
	/**
	 * Scans a finished download into the media store and stores the resulting content Uri in both
	 * the static scanUri and the attachment; it connects when constructed and disconnects once the
	 * scan completes.
	 */
	private static class MediaScannerNotifier implements MediaScannerConnectionClient {
		private Context mContext;
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;
		private AttachmentInfo mInfo;
		
		public MediaScannerNotifier(Context context, String path, String mimeType, AttachmentInfo info) {
			mContext = context;
			mPath = path;
			// Cleared so the Open button uses the file Uri until this scan finishes.
			scanUri=null;
			mInfo=info;
			mMimeType=mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		
		}
		
		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
			
		}
		
		
		public void onScanCompleted(String path, Uri uri) {
			try {
				if (uri != null) {
					// A null Uri leaves both stored values unchanged.
					scanUri=uri;
					mInfo.scanUri=uri;
				}

			} finally {
				mConnection.disconnect();
				mContext = null;
			}
		}

	}
	/**
	 * Static, so one value is shared by every instance and by the scanner class.
	 */
	public  static Uri scanUri;
	/**
	 * Seeded from uptime; supplies the random steps in chooseUniqueFilename.
	 */
	public static Random sRandom = new Random(SystemClock.uptimeMillis());
	/**
	 * Downloads an attachment on a new thread into tapatalkcc_download on external storage,
	 * showing progress in dialog 17.
	 */
	public void downFile(final String url,final AttachmentInfo info) {
		// Removing and then showing gives a fresh dialog, so its buttons exist for getButton below
		// and Open starts disabled.
		mActivity.removeDialog(17);
		mActivity.showDialog(17);
		String localPath = info.name == null ? null : new File(info.name).getName();
		// The attachment's size is used as the length when the server gives none.
		final int size=(int)info.size;
		mDownloadProgressDialog.getButton(ProgressDialog.BUTTON1).setEnabled(false);
		localPath = Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "tapatalkcc_download"
				+ File.separator
				+ localPath;
		isDownloadCancel = false;
		
		
		// a name without a dot has an empty extension
		final int dotIndex = localPath.indexOf('.') < 0 ? localPath.length() : localPath.indexOf('.');
		// The split uses the first dot, so archive.tar.gz yields name archive and extension
		// tar.gz.
		final String extension = localPath.substring(Math.min(dotIndex + 1, localPath.length()));
		final String filename = localPath.substring(0, dotIndex);
		// Null when every candidate name already exists.
		final String uniqueUri = chooseUniqueFilename(filename, extension);
		currentFile=uniqueUri;
		 // The adapter's current attachment records the path before any bytes arrive.
		 mThreadAdapter.currentAttach.localUri=currentFile;
		new Thread() {

			public void run() {

				HttpClient client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url);

				// the forum cookie is only sent to the forum's own host
				if (getHost(forumStatus.getUrl()).equalsIgnoreCase(
						getHost(url)))
					getRequest.setHeader("Cookie", forumStatus.getCookie());

				getRequest.setHeader("Referer","http://"+getRefer(forumStatus.getUrl()));

				getRequest.setHeader("User-Agent",
				"Mozilla/5.0 Firefox/3.5.6");
				HttpResponse response;
				try {
					response = client.execute(getRequest);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					// A missing Content-Type counts as application/octet-stream; that type and
					// text/plain are replaced by the extension's type when MimeTypeMap knows it.
					String mimeType=entity.getContentType() != null ? entity.getContentType().getValue() : "application/octet-stream";
					if (mimeType.equalsIgnoreCase("text/plain")||mimeType.equalsIgnoreCase("application/octet-stream"))
					{
						String tmimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);	
						if (tmimeType!=null)
							mimeType=tmimeType;;
					}
					currentMime=mimeType;
					// A zero or negative Content-Length means unknown, so the attachment size is
					// used.
					if(length <= 0){
						length = size;
					}
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(uniqueUri);

						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						 currentMax=length;
						// Reads 1 KB at a time and posts the running total as code 36 after each
						// chunk; the loop stops at end of stream or once the dialog sets the
						// cancel flag.
						while ((ch = is.read(buf)) != -1&&!isDownloadCancel) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							int percentage=length > 0 ? Math.round(count * 100/ length) : 0;
							
							mActivity.updateUI(36,count);

							

						}
						// Only a download that ran to the end is scanned, and errors from the
						// scanner are ignored.
						if (!isDownloadCancel)
						{
								try{
								 MediaScannerNotifier mediaScannerNotifier = new MediaScannerNotifier(mActivity, file.getAbsolutePath(),mimeType, info);
								}catch (Exception e) {
								}
								// Posting currentMax forces the completion branch of code 36 even
								// when the byte total differs from the expected size, for example
								// 4800 bytes read against an expected 5000.
								mActivity.updateUI(36,(int)currentMax);
						}
						
						
					}

					// The file stream is closed here when the loop ends; network and file errors
					// are only printed and give the user no message.
					if (fileOutputStream != null) {

						fileOutputStream.flush();
						fileOutputStream.close();

					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Releases the client's connections whether or not the download succeeded.
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	
	
}

	
	private static final String ADMOBALERT = "tapatalkcc.admob_alert";
	AdView ad;
 /**
  * Ad callbacks: each one logs the event and then defers to SimpleAdListener.
  */
 private class AdmobListener extends SimpleAdListener{
		
		
		public void onFailedToReceiveAd(AdView adView) {
			Log.v("adtrace", "fail");
			// After a failed load the keywords switch to a fixed fallback phrase.
			adView.setKeywords("android game");
			super.onFailedToReceiveAd(adView);
		}

		public void onFailedToReceiveRefreshedAd(AdView adView) {
			Log.v("adtrace", "fail refresh");
			super.onFailedToReceiveRefreshedAd(adView);
		}

		public void onReceiveAd(AdView adView) {
			Log.v("adtrace", "got");
			super.onReceiveAd(adView);
		}

		public void onReceiveRefreshedAd(AdView adView) {
			Log.v("adtrace", "got refresh");
			super.onReceiveRefreshedAd(adView);
		}
		
	}
	
}
