package com.syledor.tapatalkcc.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.WidgetSelectorActivity;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The favourites a widget can show, in the order of FavoriateSqlHelper.getFavoriate(): a row's
 * position is the index WidgetSelectorActivity.addWidget reads.
 */
public class WidgetSelectorAdapter extends BaseAdapter {

	private WidgetSelectorActivity mContext;
	private ArrayList<TapatalkForum> mDatas;

	public WidgetSelectorAdapter(WidgetSelectorActivity activity) {
		mContext = activity;
		mDatas = getFavoriateForum();
	}

	private ArrayList<TapatalkForum> getFavoriateForum() {
		FavoriateSqlHelper helper = new FavoriateSqlHelper(mContext, mContext.getString(R.string.database_name), null, Integer.parseInt(mContext.getString(R.string.database_version)));
		return helper.getFavoriate();
	}

	public void refresh() {
		try {
			mDatas = getFavoriateForum();
		} catch (RuntimeException e) {
			HashMap map = new HashMap();
			map.put("errormessage", mContext.getString(R.string.Display_Error_Message));
			mContext.updateUI(WidgetSelectorActivity.DISPLAYERROR, map);
			return;
		}
		notifyDataSetChanged();
		if (mDatas.size() > 0) {
			mContext.updateUI(WidgetSelectorActivity.UPDATEFAVORIATE, null);
		}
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.directoryitem1, null);
		}
		TapatalkForum forum = mDatas.get(position);
		((TextView) convertView.findViewById(R.id.directorytext)).setText(forum.getName());
		((TextView) convertView.findViewById(R.id.description)).setText(forum.getDescription());
		ImageView icon = (ImageView) convertView.findViewById(R.id.directoryimage);
		if (forum.getIcon() != null) {
			icon.setImageBitmap(forum.getIcon());
		} else {
			icon.setImageResource(R.drawable.default_forum);
		}
		return convertView;
	}
}
