/*
 * Start screen with a fixed five-row menu and a gallery of popular forums, where selecting a forum
 * shows its name and clicking it opens that forum. onCreate fills the menu labels, schedules
 * notification pings, clears and recreates the cache directory, shows a one-time notice on first
 * run, and builds the forum adapter last. The gallery starts on three placeholder images; when the
 * inherited handler receives UPDATEDIRECTORY it swaps in the forum adapter and attaches the
 * selection and click listeners. UPDATEICON refreshes icons in that adapter, and DISPLAYERROR
 * closes the notice and shows the error text.
 */
package com.syledor.tapatalkcc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.TapatalkForumAdapter;
import com.syledor.tapatalkcc.alarm.NotificationAlarmService;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.util.HashMap;

public class EntryActivity extends NetworkBaseActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Item id of the only options-menu entry.
	 */
	private static final int SETTING = 0;

	private LinearLayout footLay;
	private EntryActivity mActivity;
	private TextView forumname;
	private ListView entryList;
	/**
	 * Dialog ids; onCreateDialog builds a dialog only for DIALOG_MESSAGE and returns null for any
	 * other id.
	 */
	private static final int DIALOG_MESSAGE = 0;
	private static final int DIALOG_INFO = 1;
	private static final int DIALOG_INFO_END = 2;

	private String version = "";
	private String alert_msg;

	private Gallery g;

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Group 0 is removed first because this runs each time the menu opens, and without it the
        // settings item would be added again every time.
        menu.removeGroup(0);
        menu.add(0, SETTING, 0, getString(R.string.menu_setting)).setIcon(
                android.R.drawable.ic_menu_preferences);
        return true;
    }
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // Returns true only for the settings item, so any other item falls back to default
         // handling.
         boolean rel=true;
         switch (item.getItemId()) {
        
         case SETTING:
             Intent settingIntent = new Intent(this, TapPreferenceActivity.class);
             mActivity.startActivity(settingIntent);
             break;
         default:
             rel = false;
             break;
         }
         return rel;
     }
     
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Because every label starts with spaces, none starts with "-", and isEnabled returns true
		// for all five rows.
		String space = "   ";
		mStrings[0] = space + getString(R.string.entry_browse);
		mStrings[1] = space + getString(R.string.entry_search);
		mStrings[2] = space + getString(R.string.entry_favorites);
		mStrings[3] = space + getString(R.string.entry_justin);
		mStrings[4] = space + getString(R.string.entry_follow_twitter);
		setTitle(getString(R.string.app_title));
		// Scheduled on every launch of this screen.
		NotificationAlarmService.setupPings(this);
		getPackageManager();
		footLay = (LinearLayout) mActivity.getLayoutInflater().inflate(
				R.layout.entryfoot, null);

		TextView tv = (TextView) footLay.findViewById(R.id.version);
		tv.setText(getString(R.string.version_text) + " " + version);
		entryList = new ListView(this);
		setContentView(R.layout.entryview);
		entryList = (ListView) findViewById(R.id.entrylist);
		g = (Gallery) findViewById(R.id.entrygallery);
		// The old cache is cleared before the directory is created again, so the app starts each
		// session with an empty cache.
		Util.cleanCache();
		Util.createCacheDir();
		entryList.setAdapter(new MyListAdapter(this));
		entryList.setOnItemClickListener(new entryItemClickListener());
		g.setAdapter(new ImageAdapter(this));
		forumname = (TextView) findViewById(R.id.forumnameselected);

		mUIhandler = new Handler() {
			public void handleMessage(Message msg) {

				// UPDATEDIRECTORY means the forum list is ready. UPDATEICON refreshes the icons.
				// DISPLAYERROR is an error, which closes the notice dialog and shows the message.
				if (msg.what == UPDATEDIRECTORY) {

					// Replaces the placeholder ImageAdapter; the listeners are attached only now,
					// so the placeholders react to no selection or click.
					g.setAdapter(mNetworkAdapter);
					g.setOnItemSelectedListener(mActivity);
					g.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							TapatalkForum tapatalkForum = (TapatalkForum) mNetworkAdapter
									.getItem(position);
							Intent intent = new Intent();
							((TapatalkForumAdapter) mNetworkAdapter)
									.saveFavoriate(position);
							intent.setClass(mActivity,
									ForumNavigationActivity.class);
							intent.putExtra("url", tapatalkForum.getUrl());
							intent.putExtra("forumName", tapatalkForum
									.getName());
							intent.putExtra("forumId", tapatalkForum.getId());
							mActivity.startActivity(intent);
						}
						
					});
					// getPopular is called again only when the adapter reports that it read its
					// data from the cache.
					if (((TapatalkForumAdapter) mNetworkAdapter)
							.getReadCache())
						((TapatalkForumAdapter) mNetworkAdapter).getPopular();

				} else if (UPDATEICON == msg.what) {

					((TapatalkForumAdapter) mNetworkAdapter).updateIcons();

				} else if (DISPLAYERROR == msg.what) {
					String message = "";
					HashMap errormessage = (HashMap) msg.obj;
					message = (String) errormessage.get("errormessage");

					// DIALOG_MESSAGE is the one-time new-feature notice. removeDialog closes it where
					// it was shown and, unlike dismissDialog, does not throw where it never was.
					mActivity.removeDialog(DIALOG_MESSAGE);
					Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();

				}

			}
		};
		// The flag defaults to true and is set to false and committed right away, so the notice
		// shows once until preferences are cleared.
		if (getPreferences(MODE_PRIVATE).getBoolean(
				"dialogshow_notification", true)) {
			this.showDialog(DIALOG_MESSAGE);
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE)
					.edit();
			editor.putBoolean("dialogshow_notification", false);
			editor.commit();
		}
		// Built last, after mUIhandler is set, and passed the popular list type.
		this.mNetworkAdapter = new TapatalkForumAdapter(mActivity, TapatalkForumAdapter.TYPEPOPULAR);


	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_MESSAGE:
			// The OK listener is empty; the button only closes the dialog, as alert-dialog buttons
			// do by default.
			return new AlertDialog.Builder(EntryActivity.this)
					.setTitle(R.string.new_feature)
					.setMessage(R.string.PM_show_dialog_message)
					.setPositiveButton(R.string.Okay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		default:
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The five row labels; their count sets MyListAdapter.getCount, and onCreate fills them before
	 * the list is drawn.
	 */
	private String[] mStrings = { "", "", "", "", "" };

	class entryItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the label order: browse, search, favorites, new forums, then the
			// follow link.
			if (position == 0) {
				Intent intent = new Intent();
				intent.setClass(mActivity, TapatalkNetworkActivity.class);
				mActivity.startActivity(intent);
			}else if(position == 1){
				// Opens the platform search UI with no initial query and no extra data, as a local
				// search.
				mActivity.startSearch(null, false, null, false);
			}
			else if (position == 2) {
				Intent intent = new Intent();
				intent.setClass(mActivity, FavoriateForumActivity.class);
				mActivity.startActivity(intent);
			} else if (position == 3) {
				Intent intent = new Intent();
				intent.setClass(mActivity, TapatalkNewForumActivity.class);
				mActivity.startActivity(intent);
			} else if (position == 4) {
				// Opens the follow page in whatever app handles web links.
				Uri uri = Uri.parse("http://www.twitter.com/tapatalk");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}

		}

	}

	private class MyListAdapter extends BaseAdapter {

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mStrings.length;
		}

		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row.
			return false;
		}

		public boolean isEnabled(int position) {
			return !mStrings[position].startsWith("-");
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled TextView is reused; anything else, such as the footer layout, is replaced
			// with a fresh row. tv is shared across calls and holds only the last row built.
			if (convertView instanceof TextView) {
				tv = (TextView) convertView;
			} else {
				tv = (TextView) LayoutInflater.from(mActivity).inflate(
						R.layout.entryitem, null);
			}

			

			if (position == 0) {
				tv.setText(mStrings[0]);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.entry_broswer, 0, 0, 0);
				return tv;
			} else if(position == 1){
				tv.setText(mStrings[1]);
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_search, 0, 0, 0);
				return tv;
			}
			else if (position == 2) {
				tv.setText(mStrings[2]);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.entry_favorites, 0, 0, 0);
				return tv;

			} else if (position == 3) {
				tv.setText(mStrings[3]);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.entry_newforums, 0, 0, 0);
				return tv;

			} else if (position == 4) {
				tv.setText(mStrings[4]);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.twitter, 0, 0, 0);
				return tv;

			}

			else {

				// Returned for any position past 4; with five labels getCount never reaches one.
				return footLay;
			}

		}

		private Context mContext;

		private TextView tv;


	}

	/**
	 * Placeholder gallery content shown until the forum list is ready; each view is inflated anew
	 * and carries the styled gallery background.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;
			// 使用在res/values/attrs.xml中的<declare-styleable>定义的
			// Gallery属性",既style中的所有资源id的属性赋值给TypeArray mTypeArray;
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			// 从TypeArray 中获得Gallery属性
			mGalleryItemBackground = a.getResourceId(0, 0);
			// 使用完TypedArray之后，后调用recycle方法；
			a.recycle();
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v = (ImageView) LayoutInflater.from(mActivity)
					.inflate(R.layout.propularimage, null);
			v.setBackgroundResource(mGalleryItemBackground);
			return v;
		}

		private Context mContext;

		/**
		 * Only the length of this array, three, is used, as the item count.
		 */
		private Integer[] mImageIds = { 0, 1, 2 };
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Updates the selected-forum label only when the adapter exists and holds an item at this
		// position; otherwise the label is left as it was.
		if(mNetworkAdapter != null && mNetworkAdapter.getCount() > position){
		TapatalkForum tapatalkForum = (TapatalkForum) mNetworkAdapter
				.getItem(position);
		forumname.setText(tapatalkForum.getName());
		}

	}

	/**
	 * Nothing selected leaves the last forum name on the label.
	 */
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
