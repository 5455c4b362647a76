/*
 * Searches the forum directory for a query and lists the matching forums under a header that shows
 * their count. The constructor sends the query through a TapatalkEngine that is given this adapter
 * as its callback. The reply comes back in callBack, which turns the returned list into
 * TapatalkForum rows behind a placeholder header entry. Unless the operation was cancelled, it
 * then starts icon downloads and asks the activity to refresh. A worker thread signals the
 * activity after each icon batch, and updateIcons redraws the rows.
 */
package com.syledor.tapatalkcc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.SearchDirectoryActivity;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchAdapter extends BaseAdapter implements CallBackInterface{

	private TapatalkEngine engine = null;
	private String searchQuery;
	private ArrayList<TapatalkForum> mDatas = new ArrayList<TapatalkForum>();
	private SearchDirectoryActivity mContext;
	/**
	 * Both setOpCancel and cancel set this flag. Once it is true, a reply still fills mDatas, but
	 * no icon download or UI refresh is started.
	 */
	private boolean isOpCancel = false;
	private Util.BitMapLoader bmLoader;
	private BaseAdapter mThis;
	public static String CALLBACKTAG = "TabSearchAdapter"; 
	
	
	private static class ViewHolder
	{
		TextView text;
		TextView description;
		ImageView icon;
	}
	
	@Override
	public boolean isOpCancel() {
		
		return isOpCancel;
	}

	@Override
	public void setOpCancel(boolean isOpCancel) {
	 this.isOpCancel = isOpCancel;
		
	}
		
	/**
	 * Position 0 is the count header, so it never reacts to taps.
	 */
	@Override
	public boolean isEnabled(int position) {
		if(position == 0)
			return false;
		
		return true;
	}
	
	public void cancel(boolean isCancel) {
		isOpCancel = isCancel;
	}
	
	public SearchAdapter(Activity c, String query) {
		mContext = (SearchDirectoryActivity) c;
		
		mThis = this;
		engine = new TapatalkEngine("http://203.0.113.1/sxmlrpc.php", this, TapPreferenceActivity.getSFR(mContext));
		bmLoader = new Util.BitMapLoader();
		searchQuery = query;
		getSearchForum();
	}
	

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// A position out of range is caught and gives null instead of throwing.
		Object bean = null;
		try {
			bean = mDatas.get(position);
		} catch (Exception e) {
		}
		return bean;
	}

	
	/**
	 * Sends the query to the engine's search method as UTF-8 bytes, or in the platform charset if
	 * UTF-8 is unavailable. The reply arrives later in callBack.
	 */
	private void getSearchForum()
	{
	ArrayList para = new ArrayList();
	byte[] searchByte;
		try {
			searchByte = searchQuery.getBytes("UTF-8");
			

		} catch (UnsupportedEncodingException e) {
			searchByte = searchQuery.getBytes();

		}
		para.add(searchByte);

		engine.call("search", para);
	}
	
	
	@Override
	public void callBack(ArrayList ret) {
		try {
			// Pending icon downloads from an earlier reply are dropped before getForum receives
			// the loader for the new forums.
			bmLoader.clearDatas();
			Map reply = (Map) ret.get(1);
			Object[] forums = (Object[]) reply.get("list");
			formatResponseData(forums);
			
			
		}  catch (Exception e) {
			e.printStackTrace();
			// On failure, index 1 holds the error string; a reply map without a list gets the
			// general error message.
			String errorMsg = ret.get(1) instanceof String ? (String) ret.get(1) : mContext.getString(R.string.Display_Error_Message);
			Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
		}

	}
	
	

	private void formatResponseData(Object[] forums) {
		// An empty TapatalkForum goes first so that data indices match list positions, with the
		// header at 0. Entries are appended to whatever mDatas already holds.
		mDatas.add(new TapatalkForum());
		for (int i = 0; i < forums.length; i++) {
			HashMap map = (HashMap) forums[i];
			TapatalkForum forum = TapatalkForum.getForum(map, bmLoader);	
			mDatas.add(forum);

		}
		
		if(!isOpCancel)
		{
		
		downLoadIcons();
		mContext.updateUI(SearchDirectoryActivity.UPDATEDIRECTORY, null);
		}
	}
	
	 /**
	  * The position counts the header row, as list positions do. The database version is a string
	  * resource parsed as an int.
	  */
	 public	void saveFavoriate(int position){
		  TapatalkForum  forum = mDatas.get(position);
		  FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext, mContext.getString(R.string.database_name), null, Integer.parseInt(mContext.getString(R.string.database_version)));
		  helper.saveFavoriate(forum);
			 	  
	    }
	/**
	 * A worker thread blocks on waitForDownload and sends UPDATEICON to the activity after each
	 * wait, until the loader reports it is finished. Because the loop is a do-while, at least one
	 * signal is always sent.
	 */
	public void downLoadIcons()
	{

			if (bmLoader.getCount() > 0) {

				bmLoader.startDownload();
				new Thread()
				{
					public void run() {
						 
					        do {
								bmLoader.waitForDownload();		
								mContext.updateUI(SearchDirectoryActivity.UPDATEICON, null);
								
							} while (!bmLoader.isDownloadFinished());
					     
					    }
				}.start();

			}
			   
			
	
	}
	
	public void updateIcons()
	{
		mThis.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final TapatalkForum forum = mDatas.get(position);
		LayoutInflater inflater;
		if(position == 0)
		{
		// The header is inflated anew on each call and shows mDatas.size() minus one, e.g. four
		// entries give "3" followed by the matched-forums label.
		TextView text = (TextView) LayoutInflater.from(mContext)
		.inflate(R.layout.sectiontitle, null);
		text.setText((mDatas.size()-1) + " " +mContext.getString(R.string.SearchAdapter_matched_forums));
		return text;
		}
		else
		{
		// The header view is never tagged, so a recycled header is inflated again instead of being
		// cast to a ViewHolder. This adapter keeps the default single view type.
		if (convertView == null || convertView.getTag() == null) {
			inflater = mContext.getLayoutInflater();
			convertView = inflater.inflate(R.layout.directoryitem1, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.directoryimage);
			viewHolder.text = (TextView) convertView.findViewById(R.id.directorytext);
			viewHolder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.text.setText(mDatas.get(position).getName());
		viewHolder.description.setText(mDatas.get(position).getDescription());
		// When a forum has a local icon path, its bitmap is loaded once and cached on the bean.
		// Otherwise the default forum image is shown.
		if (forum.getLocalIconUri() != null) {
			if (forum.getIcon() == null) {
				forum.setIcon(Util.getRemotePic(forum.getLocalIconUri(),1));
			}
			viewHolder.icon.setImageBitmap(forum.getIcon());
			viewHolder.icon.setBackgroundResource(android.R.drawable.picture_frame);
		} else {
			viewHolder.icon.setAdjustViewBounds(true);
			viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewHolder.icon.setImageResource(R.drawable.default_forum);
		}  
		return convertView;
		}
	}
	@Override
	public void updateSubclassDialog(int dialogtype) {
		mContext.updateDialog(dialogtype);
	}

}
