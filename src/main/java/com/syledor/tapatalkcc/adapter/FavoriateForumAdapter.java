/*
 * Builds the favourites list from the local database and backs it with a ListView adapter. The
 * list has a refresh row, a header, forums with a saved username, and then, after their own
 * header, forums without one. getFavoriateForum fills the rows. At most every 48 hours it also
 * asks the TapatalkEngine, via get_forums_by_id, for fresh forum data. The reply arrives in
 * callBack, icons are downloaded on a worker thread, and updateIcons saves each forum back to the
 * database and rebuilds the list from it.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.FavoriateForumActivity;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoriateForumAdapter extends BaseAdapter implements CallBackInterface{
 
	/**
	 * The activity must be a FavoriateForumActivity; the constructor casts to it and later calls
	 * updateUI, showDialog and mFocusItemPosition on it.
	 */
	private FavoriateForumActivity mContext;
	/**
	 * Forum ids of every favourite, sent as the single parameter of get_forums_by_id.
	 */
	private ArrayList ids=new ArrayList();
    private ArrayList<TapatalkForum> mDatas=new ArrayList<TapatalkForum>();
    private boolean isOpCancel=false;
    private TapatalkEngine engine=null;
    /**
     * Favourites with no saved username; its size drives the header positions and the view-type
     * count.
     */
    ArrayList<TapatalkForum> otherForums=new ArrayList<TapatalkForum>();
    private Util.BitMapLoader bmLoader;
    /**
     * Forums parsed from the latest get_forums_by_id reply, waiting for their icons before being
     * saved.
     */
    private ArrayList<TapatalkForum> fetchedForums=new ArrayList<TapatalkForum>();
    /**
     * Named preference file holding per-forum usernames and passwords and the favUpdateTime stamp;
     * notification flags live in defaultPreferences.
     */
    SharedPreferences preferences;
    SharedPreferences defaultPreferences;
    
	public FavoriateForumAdapter(Activity activity) {
		mContext=(FavoriateForumActivity)activity;
		preferences=activity.getSharedPreferences(ForumNavigationActivity.PREFERENCE, Context.MODE_PRIVATE);
		defaultPreferences=PreferenceManager.getDefaultSharedPreferences(activity);
		bmLoader = new Util.BitMapLoader();
		engine= new TapatalkEngine("http://203.0.113.10/sxmlrpc.php",this,TapPreferenceActivity.getSFR(mContext));	        
	    // The list is built during construction, so the activity already receives updateUI from
	    // inside this constructor.
	    getFavoriateForum();
	}
	
	public void cancel(boolean isCancel){
		isOpCancel=isCancel;
	}

	
	public int getCount() {
		return mDatas.size();
	}
	
	/**
	 * Row layout it produces, e.g. 3 logged-in and 2 other forums: [refresh, header, a, a, a,
	 * separator, o, o], size 8.
	 */
	public void getFavoriateForum(){
  	  mDatas.clear();
  	  otherForums.clear();
  	  ids.clear();
  	  bmLoader.clearDatas();
	  // Placeholder for the refresh row at position 0, added even when there are no favourites.
	  mDatas.add(new TapatalkForum());
	  FavoriateSqlHelper helper= new FavoriateSqlHelper(mContext,mContext.getString(R.string.database_name),null,Integer.parseInt(mContext.getString(R.string.database_version)));
      ArrayList<TapatalkForum> favorites=helper.getFavoriate();
        SharedPreferences prefs = mContext.getSharedPreferences(
				ForumNavigationActivity.PREFERENCE, Context.MODE_PRIVATE);   
        if(favorites.size()!=0){  	
          mDatas.add(new TapatalkForum());
          for(int i=0;i<favorites.size();i++){
        	ids.add(favorites.get(i).getId());
    		// The username is looked up under the forum id key first and under the URL key only as
    		// a fallback.
    		String username = prefs.getString(
    				favorites.get(i).getId() + "|username", null);
    		if (username == null || username.length() == 0) {
    			username = prefs.getString(favorites.get(i).getUrl() + "|username", null);
    		}
            if(username!=null&&username.length()>0){
              favorites.get(i).setUserName(username);
              mDatas.add(favorites.get(i));
            }
            else{
            	otherForums.add(favorites.get(i));
            }
          }
          if(otherForums.size()>0){
        	  // The separator is added only when logged-in forums exist; otherwise position 1
        	  // already serves as the "others" header.
        	  if(mDatas.size()>2){
        	    mDatas.add(new TapatalkForum());  
        	  }
        	  mDatas.addAll(otherForums);
          }  
  		 Long cacheTime = preferences.getLong(
				"favUpdateTime", 0);
  		 Long currenttime = System.currentTimeMillis();
  		 // 172800000 ms is 48 hours; the stamp is written before the request, so the rebuild in
  		 // updateIcons does not trigger another request.
  		 if (currenttime - cacheTime > 172800000) {
  			//update favorite icons
  			 SharedPreferences.Editor editor = preferences.edit();
  			 editor.putLong("favUpdateTime", currenttime);
  			 editor.commit();	
  			 getForumById();			 
  		 }

          mContext.updateUI(FavoriateForumActivity.UPDATEFAVORIATE, null);
        } else{
        	Toast.makeText(mContext, mContext.getString(R.string.no_favorite_message), Toast.LENGTH_LONG).show();	
        	mContext.updateUI(FavoriateForumActivity.UPDATEFAVORIATE, null);
        }  	
  }
	
     /**
      * Both key forms, URL and id, are removed because getFavoriateForum and getView read either
      * one.
      */
     public void deleteFavoriateForum(int position){
    	 TapatalkForum forum=mDatas.get(position);
    	 FavoriateSqlHelper helper= new FavoriateSqlHelper(mContext,mContext.getString(R.string.database_name),null,Integer.parseInt(mContext.getString(R.string.database_version)));
    	 helper.deleteFavoriate(forum); 
    	    defaultPreferences.edit()
 			.remove(forum.getUrl() + "|notification")
 			.commit();
         preferences.edit()
 			.remove(forum.getUrl() + "|username")
 			.commit();
         preferences.edit()
 			.remove(forum.getUrl() + "|password")
 			.commit();
         defaultPreferences.edit()
			.remove(forum.getId() + "|notification")
			.commit();
        preferences.edit()
			.remove(forum.getId() + "|username")
			.commit();
        preferences.edit()
			.remove(forum.getId() + "|password")
			.commit();   	    
    	    getFavoriateForum();
    }
     
     public void clearAll(){
    	 mDatas.clear();
    	 otherForums.clear();
    	 notifyDataSetChanged();
     }

	/**
	 * Position 0 is the refresh row; every other row is enabled only when it carries a forum name,
	 * which leaves header rows unselectable.
	 */
	public boolean isEnabled(int position) {
		return (mDatas.get(position).getName()!=null||position==0);
	}

	
	public Object getItem(int position) {
		return mDatas.get(position);
	}


	public long getItemId(int position) {
		return position;
	}

    public void refresh(){
    	this.isOpCancel=false;
    }
    
    public int getViewTypeCount(){
    	// Types: 0 for nameless rows, 1 for forums with a username, 2 for guest forums; the third
    	// type exists only when other forums are present.
    	return otherForums.size()==0?2:3;
    }
    
    public int getItemViewType(int position){
    	return mDatas.get(position).getName()==null?0:mDatas.get(position).getUserName()!=null?1:2;
    }
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The refresh row and the headers are inflated fresh each time; only forum rows reuse
		// convertView.
		if(position==0){
			return LayoutInflater.from(mContext).inflate(R.layout.refreshfavorites, null);
		}
		// Position 1 is the account header unless it is also where the "others" header falls,
		// which happens when no forum has a username.
		if(position==1&&(position!=mDatas.size()-otherForums.size()-1||otherForums.size()==0)){
			TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.sectiontitle, null);
          // Count of logged-in forums, found by subtracting the refresh row, the header, the other
          // forums and the separator. In the 8-row example this is 8-2-2-1 = 3.
          tv.setText(
           (mDatas.size()-2-otherForums.size()-(otherForums.size()>0?1:0))+" "+ mContext.getString(R.string.favoriate_accounts));
          return tv;
	}
		 // The "others" header sits just before the last otherForums.size() rows, e.g. 8-2-1 = 5.
		 if(otherForums.size()>0&&position==mDatas.size()-otherForums.size()-1){
			TextView tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.sectiontitle, null);
           tv.setText(
           otherForums.size()+" "+ mContext.getString(R.string.favoriate_others));
           return tv;
		}
	  {
		ViewHolder holder=null;
		if(convertView==null){
			view=mContext.getLayoutInflater().inflate(R.layout.favoriatedirectoryitem, null);
			holder=new ViewHolder();			
			holder.icon=(ImageView)view.findViewById(R.id.directoryimage);
			holder.text=(TextView)view.findViewById(R.id.directorytext);			
			holder.description=(TextView)view.findViewById(R.id.description);
            holder.notification=(TextView)view.findViewById(R.id.notification);
			holder.btn=(ImageView)view.findViewById(R.id.del_fav);
			view.setTag(holder);			
		} else{	
			view=convertView;	
			holder = (ViewHolder)view.getTag();					
		}
		if (mDatas.get(position).getUserName() != null) {
			holder.text.setText(mDatas.get(position).getUserName());
			// With the global flag off, every row shows Off. Otherwise an id-keyed setting wins
			// over a URL-keyed one, and a forum with neither shows On.
			if (defaultPreferences.getBoolean("notification_flag", false)) {
				if (defaultPreferences.contains(mDatas.get(position).getId()
						+ "|notification")) {
					if (!defaultPreferences.getBoolean(mDatas.get(position).getId()
                            + "|notification", false))
							 {
						 holder.notification.setText("Notification Off ");
					} else {
						holder.notification.setText("Notification On ");
					}
				} else if (defaultPreferences.contains(mDatas.get(position).getUrl()
						+ "|notification")) {
					if (!defaultPreferences.getBoolean(mDatas.get(position).getUrl()
							+ "|notification", false)) {
						holder.notification.setText("Notification Off ");
					} else {
						holder.notification.setText("Notification On ");
					}
				} else {
					holder.notification.setText("Notification On ");
				}

			} else {
				holder.notification.setText("Notification Off ");
			}
			holder.notification.setVisibility(View.VISIBLE);
		} else {
			holder.notification.setVisibility(View.INVISIBLE);
			holder.text.setText("Guest");
		}	
        holder.description.setText("@ "+mDatas.get(position).getName());        	
        if(mDatas.get(position).getIcon()!=null){
          holder.icon.setImageBitmap(mDatas.get(position).getIcon());
          holder.icon.setBackgroundResource(android.R.drawable.picture_frame);
        } else{
	      // Resetting scale, image and background is needed because a recycled view may still hold
	      // another forum's bitmap and frame.
	      holder.icon.setAdjustViewBounds(true);
	      holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	      holder.icon.setImageResource(R.drawable.default_forum);
	      holder.icon.setBackgroundDrawable(null);	
        }                   
        // The position is copied into a final local so the click listener can record it on the
        // activity before the delete dialog opens.
        final int clickedPosition=position;
		holder.btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mContext.mFocusItemPosition=clickedPosition;
				mContext.showDialog(FavoriateForumActivity.DIALOG_DELETE);
			}			
		});		
		return view;
	  }
	}
	
	 /**
	  * All favourite ids go in one call; the reply comes back through callBack.
	  */
	 public void getForumById(){
	        ArrayList params=new ArrayList();
	        params.add(ids);
			engine.call("get_forums_by_id", params);
		}


	public void callBack(ArrayList result) {
		// Element 1 of the result is a map whose "list" entry holds one map per forum.
		try { mContext.dismissDialog(FavoriateForumActivity.DIALOG_PROGRESS); } catch (IllegalArgumentException e) { } // the automatic refresh shows none
        Map reply=(Map)result.get(1);
        Object[]forums=(Object[])(reply.get("list"));
        // Cleared first so only the forums from this reply are saved by updateIcons.
        fetchedForums.clear();
        for(int j=0;j<forums.length;j++) {
     	   HashMap map=(HashMap)forums[j];
     	   fetchedForums.add(TapatalkForum.getForum(map, bmLoader));
        }
        downLoadIcons();
        
	}
	
	 public void downLoadIcons(){
   	  // The waiting loop runs on its own thread so it does not block the main thread.
   	  if(bmLoader.getCount()>0){
   		  bmLoader.startDownload();
   		  new Thread(){
   			  public void run(){
   				  // Loops until the loader reports completion, then refreshes icons on the main thread,
   				  // where the list reads the rows.
   				  while(true){	
   				   bmLoader.waitForDownload();
   				   if(bmLoader.isDownloadFinished()) break;
   				  }
   				  mContext.runOnUiThread(new Runnable() { public void run() { updateIcons(); } });
   			  }
   		  }.start();
   	  } 
   	  else updateIcons(); // every logo is cached already
     }
	 
	 /**
	  * A new database helper is built for every forum. Each icon is loaded from its local URI and
	  * saved with the forum, and the list is then rebuilt from the database.
	  */
	 public void updateIcons(){
		  for(int i=0;i<fetchedForums.size();i++){
			  TapatalkForum forum=fetchedForums.get(i);
			  FavoriateSqlHelper helper= new FavoriateSqlHelper(mContext,mContext.getString(R.string.database_name),null,Integer.parseInt(mContext.getString(R.string.database_version)));
			  forum.setIcon(Util.getRemotePic(forum.getLocalIconUri(), 1));
			  helper.saveFavoriate(forum); 
		  }
		  getFavoriateForum();
	 }


	public boolean isOpCancel() {
		return false;
	}


	public void setOpCancel(boolean value) {
	}


	public void updateSubclassDialog(int mode) {
	}
	
	private static class ViewHolder {
		TextView text;
		TextView description;
		ImageView icon;
		ImageView btn;
		TextView notification;
	}

}
