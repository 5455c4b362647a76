/*
 * Lists Tapatalk network categories, with row 0 as a title row and the other rows as categories.
 * The top-level constructor requests get_nested_category from a fixed endpoint; callBack then
 * passes the response through formatResponseData, which builds beans recursively with getCatBean.
 * The second constructor shows the children of a given category without a network call. Icons are
 * queued on bmLoader and downloaded while a background thread posts UPDATEICON to the activity.
 * The isOpCancel flag stops UI updates and downloads once set.
 */
package com.syledor.tapatalkcc.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.activity.TapatalkNetworkActivity;
import com.syledor.tapatalkcc.bean.BaseBean;
import com.syledor.tapatalkcc.bean.TapatalkCategory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TapatalkCategoryAdapter extends BaseAdapter implements
		CallBackInterface {
	public static final String CALLBACKTAG = "TabCategoryAdapter";

	private static final int ICONSIZE = 50;

	private TapatalkEngine engine = null;

	private TapatalkNetworkActivity mContext = null;

	private ArrayList<TapatalkCategory> mDatas = new ArrayList<TapatalkCategory>();
	private BaseAdapter mThis;
	private Util.BitMapLoader bmLoader;
	private boolean isOpCancel = false;
	/**
	 * The parent category when showing a sub-level, or null at the top level; when set, the title
	 * gets " @ name" appended.
	 */
	TapatalkCategory mItem = null;
	/**
	 * Forum count shown in the title, taken from total_public_num in a response or from the parent
	 * category's count.
	 */
	Integer numOfForumsOnNetwork;
	private static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	/**
	 * The fetch starts at once, and the rows arrive later through callBack.
	 */
	public TapatalkCategoryAdapter(TapatalkNetworkActivity activity) {
		mContext = activity;
		mThis = this;
		bmLoader = new Util.BitMapLoader();
		engine = new TapatalkEngine("http://203.0.113.10/sxmlrpc.php",this, TapPreferenceActivity.getSFR(mContext));
		getCategories(false);
	}
	
	/**
	 * Builds a sub-level list from the parent's children, queues their icons and attaches itself
	 * to the activity without calling the server.
	 */
	public TapatalkCategoryAdapter(TapatalkNetworkActivity activity, TapatalkCategory item) {		
		mContext = activity;
		mThis = this;
		bmLoader = new Util.BitMapLoader();
		engine = new TapatalkEngine("http://203.0.113.10/sxmlrpc.php",this, TapPreferenceActivity.getSFR(mContext));
		// first row is the section title
		mDatas.add(new TapatalkCategory());
		mDatas.addAll(item.getChildCat());
		for (int i = 0; i < item.getChildCat().size(); i++) {
			
			TapatalkCategory cat = (TapatalkCategory) item.getChildCat().get(i);
			if (cat.getIconURL() != null && cat.getIconURL().length() > 0) {
				bmLoader.addElement(cat, cat.getIconURL());
			}		
			
		}
		
		downloadIcons();	
		mItem = item;
		numOfForumsOnNetwork = mItem.getNumberOfForums();
		mContext.setAdapter(mThis);	
		mContext.updateUI(TapatalkNetworkActivity.UPDATECATEGORY, null);
	}

	public boolean isOpCancel() {
		return isOpCancel;
	}

	public void setOpCancel(boolean isOpCancel) {
		this.isOpCancel = isOpCancel;
	}

	public void cancel(boolean isCancel) {
		isOpCancel = isCancel;
	}

	public void updateSubclassDialog(int dialogId) {
		mContext.updateDialog(dialogId);
	}

	@SuppressWarnings("unchecked")
	public void callBack(ArrayList result) {

		// Index 2 holds the success flag. On success, index 1 is the response map; on failure, it
		// is the error message string.
		Boolean retSuccess = (Boolean) result.get(2);
		if (retSuccess) {
			Map data = (Map) result.get(1);
			numOfForumsOnNetwork = (Integer) data.get("total_public_num");
			Object[] list = (Object[]) data.get("list");
			formatResponseData(list);
		} else {
			String errorMsg = (String) result.get(1);
			Map data = new HashMap();
			data.put("errormessage", errorMsg);
			mContext.updateUI(TapatalkNetworkActivity.DISPLAYERROR, data);
		}
	}

	public TapatalkCategory getCatBean(HashMap item) {
		if (item == null)
			return null;

		TapatalkCategory cat = new TapatalkCategory();
		try {
			cat.setName(new String((byte[]) item.get("category_name"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		cat.setValue((String) item.get("category_value"));
		Integer total_forums_num = (Integer) item.get("total_forums_num");
		cat.setIconURL((String) item.get("icon_url"));
		// public_num is set after total_forums_num, so it wins when both are present: a total of
		// 120 and a public count of 80 store 80.
		if (total_forums_num != null) {
			cat.setNumberOfForums(total_forums_num);
		}
		if (item.containsKey("public_num")) {
			cat.setNumberOfForums((Integer) item.get("public_num"));
		}
		if (item.containsKey("category_id")) {
			cat.setId((String) item.get("category_id"));
		}
		Object[] list = (Object[]) item.get("child_list");

		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				// Children are built recursively; null child maps are skipped.
				TapatalkCategory subcat = getCatBean((HashMap) list[i]);
				if (subcat != null)
					cat.addChildCat(subcat);
			}
		}

		return cat;
	}

	@SuppressWarnings("unchecked")
	private void formatResponseData(Object[] data) {

		// Clearing the rows and the icon queue makes a refresh replace the list instead of
		// appending to it.
		mDatas.clear();
		bmLoader.clearDatas();
		// first row is the section title
		mDatas.add(new TapatalkCategory());
		for (int i = 0; i < data.length; i++) {

			HashMap dataMap = (HashMap) data[i];
			TapatalkCategory cat = getCatBean(dataMap);
			if (cat.getIconURL() != null && cat.getIconURL().length() > 0) {
				bmLoader.addElement(cat, cat.getIconURL());
			}

			mDatas.add(cat);

		}

		downloadIcons();

	}

	private void downloadIcons() {
		// After a cancel, the rows are still replaced, but the activity is not told and no icons
		// download.
		if (!isOpCancel) {
			// Categories are shown before any icon arrives; the icons follow through UPDATEICON.
			mContext.updateUI(TapatalkNetworkActivity.UPDATECATEGORY, null);

			if (bmLoader.getCount() > 0) {
				bmLoader.startDownload();

				// The background thread blocks on the loader and posts UPDATEICON after each wake,
				// until the loader reports it is finished.
				new Thread() {
					@Override
					public void run() {
						do {
							bmLoader.waitForDownload();
							mContext.updateUI(TapatalkNetworkActivity.UPDATEICON, null);
							if (bmLoader.isDownloadFinished()) {
								ArrayList<BaseBean> datas = bmLoader
										.getDatas();
								for (int i = 0; i < datas.size(); ++i) {
									try{
										TapatalkCategory category = (TapatalkCategory) datas
												.get(i);
									}catch (Exception e){
										System.err.println(e.toString());
									}
								}

							}
						} while (!bmLoader.isDownloadFinished());
					}
				}.start();
			}
		}
	}

	public void updateIcons() {
		mThis.notifyDataSetChanged();
	}

	public void getCategories(boolean useCache) {
		// Resets the cancel flag, so a new fetch can update the UI again; useCache is sent as the
		// only call parameter.
		isOpCancel = false;
		ArrayList para = new ArrayList();
		para.add(useCache);
		engine.call("get_nested_category", para);
	}

	public void refresh() {
		getCategories(false);
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Separates the title row from category rows, so a recycled view is only reused for rows of
	 * the same type.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// The title row cannot be clicked.
		if (position == 0) {
			return false;
		}

		else {
			return true;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}

		else {
			return 1;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// The title view is inflated fresh each time and never takes convertView.
			TextView tv = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.sectiontitle, null);

			String title = String.format(
					mContext.getString(R.string.category_total), numOfForumsOnNetwork
							+ "");

			if (mItem != null) {
				title += " @ " + mItem.getName();
			}

			tv.setText(title);

			return tv;
		} else {

			ViewHolder holder = null;
			// The holder caches child 0 (icon) and child 1 (name) of the categoryitem layout, so
			// findViewById is not needed.
			if (convertView == null) {
				LinearLayout linearlayout = (LinearLayout) mContext
						.getLayoutInflater().inflate(
								R.layout.categoryitem, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) linearlayout
						.getChildAt(0);
				holder.text = (TextView) linearlayout
						.getChildAt(1);

				linearlayout.setTag(holder);
				convertView = linearlayout;

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.text.setText(mDatas.get(position).getName());
      
			// A downloaded icon is read from its local URI on first display and kept on the bean;
			// without a local URI, the default drawable is shown without the frame.
			if (mDatas.get(position).getLocalIconUri() != null
					&& mDatas.get(position).getLocalIconUri().length() > 0) {
				if (mDatas.get(position).getIcon() == null) {
					mDatas.get(position).setIcon(
							Util.getRemotePic(mDatas.get(position)
									.getLocalIconUri(), 1));
				}
				holder.icon.setImageBitmap(mDatas.get(position).getIcon());
				holder.icon.setBackgroundResource(android.R.drawable.picture_frame);
					
			} else {
				holder.icon.setAdjustViewBounds(true);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);				
				holder.icon.setImageResource(R.drawable.default_category);
				holder.icon.setBackgroundDrawable(null);
			}
			return convertView;
		}
	}

	public void clearAll() {
		mDatas.clear();
		notifyDataSetChanged();
	}

	public void addItem(TapatalkCategory it) {
		mDatas.add(it);
	}

	/**
	 * Shuts down the loader and recycles every row's bitmap, so the rows must not be drawn again
	 * afterwards.
	 */
	public void recyleBitmap() {
		if (bmLoader != null) {
			bmLoader.destory();
		}
		for (int i = 0; i < mDatas.size(); i++) {
			if (mDatas.get(i).getIcon() != null) {
				mDatas.get(i).getIcon().recycle();
			}
		}
	}

}
