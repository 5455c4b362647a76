/*
 * Shows the saved favourite forums in a ListView built in code and filled by a
 * FavoriateForumAdapter. Updates reach the screen as messages handled by the Handler set up in
 * onCreate, posted through the inherited updateUI and updateDialog: UPDATEFAVORIATE reattaches the
 * adapter and makes the list the content view, DISPLAYERROR closes the progress dialog and shows
 * the error text, and 31 changes the progress text. Tapping a forum row loads extra data from the
 * local database and opens ForumNavigationActivity for a result, after which the favourites can be
 * reloaded. Tapping row 0 instead shows the progress dialog and calls getForumById.
 */
package com.syledor.tapatalkcc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.adapter.FavoriateForumAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.ExtraForumDataSqlHelper;

import java.util.HashMap;

public class FavoriateForumActivity extends NetworkBaseActivity {
	/**
	 * Request code for the settings screen; it has the same value, 0, as SETTING, DIALOG_PROGRESS
	 * and Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_SETTING = 0;
	private static final int SETTING = 0;
	public static final int OPEN_FORUM = 1;
	public static final int UPDATEFAVORIATE = 4;
	public static final int DIALOG_DELETE = 1;
	public static final int DIALOG_WIDGET = 2;

	/**
	 * Row that was last long-pressed; the delete dialog reads it when its positive button is
	 * pressed, not when the dialog is built, so a cached dialog still deletes the current row.
	 */
	public int mFocusItemPosition;
	/**
	 * Set to this in onCreate; it hides the inherited mActivity field inside this class.
	 */
	private FavoriateForumActivity mActivity;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Removing the group first stops repeated calls from adding a second settings item.
		menu.removeGroup(SETTING);

		menu.add(SETTING, SETTING, 0, getString(R.string.menu_setting))
				.setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {

		// A resultCode of 0 (also the value of Activity.RESULT_CANCELED) or 1 reloads the
		// favourites from the adapter; any other result leaves the list unchanged.
		if (resultCode == RESULT_SETTING) {
			((FavoriateForumAdapter) mNetworkAdapter).getFavoriateForum();
		} else if (resultCode == OPEN_FORUM) {
			((FavoriateForumAdapter) mNetworkAdapter).getFavoriateForum();
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case SETTING: {

			Intent settingIntent = new Intent(this, TapPreferenceActivity.class);
			mActivity.startActivityForResult(settingIntent, RESULT_SETTING);
			return true;
		}

		default:
			return false;
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		mActivity.setTitle(getString(R.string.favroiate_title));
		// A Handler built with no Looper is bound to the thread that runs onCreate, so messages
		// posted by updateUI or updateDialog from other threads are handled here on the UI thread.
		mUIhandler = new Handler() {
			public void handleMessage(Message msg) {

				if (NetworkBaseActivity.DISPLAYERROR == msg.what) {
					String errormessage = (String) ((HashMap) msg.obj)
							.get("errormessage");
					mActivity.dismissDialog(NetworkBaseActivity.DIALOG_PROGRESS);
					Toast.makeText(mActivity, errormessage, Toast.LENGTH_LONG)
							.show();
				} else if (FavoriateForumActivity.UPDATEFAVORIATE == msg.what) {
					// The adapter is set again so the list shows the reloaded data. In this class
					// the list becomes the content view only here, so the screen has no list until
					// the first UPDATEFAVORIATE arrives.
					networkItemList.setAdapter(mNetworkAdapter);
					networkItemList
							.setOnItemClickListener(new NetworkOnItemClickListener());
					mActivity.setContentView(networkItemList);

					if (mNetworkAdapter.getCount() == 0) {
						Toast.makeText(
								mActivity,
								mActivity
										.getString(R.string.favoriteactivity_nothing_to_update),
								Toast.LENGTH_LONG).show();
					}

				} else if (31 == msg.what) { // progress dialog status update
					// Status updates that arrive before the progress dialog exists are dropped;
					// codes 0 to 3 choose a string, and any other code sets an empty message.
					if (mProgressDialog == null)
						return;
					else {
						int type = ((Integer) msg.obj).intValue();
						String message = "";
						if (type == 0)
							message = getString(R.string.connecting_to_server);
						else if (type == 1)
							message = getString(R.string.sending_request_to_server);
						else if (type == 2)
							message = getString(R.string.receiving_from_server);
						else if (type == 3)
							message = getString(R.string.processing);
						mProgressDialog.setMessage(message);
					}
				}
			}
		};

		mNetworkAdapter = new FavoriateForumAdapter(mActivity);
		networkItemList = new ListView(this);
		networkItemList.setAdapter(mNetworkAdapter);
		networkItemList.setOnItemClickListener(new NetworkOnItemClickListener());
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog = null;
		switch (id) {
		// onCreateDialog runs once per id until that dialog is removed, so mProgressDialog keeps
		// this first instance for later status updates.
		case NetworkBaseActivity.DIALOG_PROGRESS:
			ProgressDialog progressdialog = new ProgressDialog(
					FavoriateForumActivity.this);
			mProgressDialog = progressdialog;
			progressdialog.setMessage(mActivity
					.getString(R.string.connecting_to_server));
			progressdialog.setIndeterminate(true);
			progressdialog.setCancelable(true);
			progressdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back also cancels the adapter's work; returning false lets the cancelable
					// dialog close as usual.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						((FavoriateForumAdapter) mNetworkAdapter)
								.cancel(true);
					}
					return false;
				}
			});

			dialog = progressdialog;
			break;

		case DIALOG_DELETE:

			AlertDialog alertdialog = new AlertDialog.Builder(this)
					.setTitle(
							mActivity
									.getString(R.string.favoriteactivity_remove_notice))
					.setPositiveButton(
							mActivity
									.getString(R.string.dlg_positive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									((FavoriateForumAdapter) mNetworkAdapter)
											.deleteFavoriateForum(mFocusItemPosition);
								}
							})
					.setNegativeButton(
							mActivity
									.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dialog = alertdialog;
			break;
		}
		return dialog;
	}

	class NetworkOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// For example, tapping row 3 takes item 3 from the adapter, fills in its extra fields
			// from the database named by R.string.database_name, and passes url, name, id, folder,
			// ext and admob_id to ForumNavigationActivity.
			if (arg2 > 0) {
				TapatalkForum tapatalkForum = (TapatalkForum) mNetworkAdapter
						.getItem(arg2);

				ExtraForumDataSqlHelper extHelper = new ExtraForumDataSqlHelper(
						mActivity, mActivity.getString(R.string.database_name), null,
						Integer.parseInt(mActivity
								.getString(R.string.database_version)));

				// The adapter's item is replaced by the object getExtraData returns, and every
				// extra below is read from that object.
				tapatalkForum = extHelper.getExtraData(tapatalkForum);

				Intent intent = new Intent();
				intent.setClass(mActivity, ForumNavigationActivity.class);
				intent.putExtra("url", tapatalkForum.getUrl());
				intent.putExtra("forumName", tapatalkForum.getName());
				intent.putExtra("forumId", tapatalkForum.getId());
				intent.putExtra("folder", tapatalkForum.getFolder());
				intent.putExtra("ext", tapatalkForum.getExt());
				intent.putExtra("admob_id", tapatalkForum.getAdmobId());
				// Started for a result so that onActivityResult can reload the favourites when
				// this activity is returned to.
				mActivity.startActivityForResult(intent, OPEN_FORUM);

			} else if (arg2 == 0) {
				mActivity.showDialog(DIALOG_PROGRESS);
				((FavoriateForumAdapter) mNetworkAdapter)
						.getForumById();
			}
		}

	}

	/**
	 * Records the long-pressed row, then shows DIALOG_DELETE; returning true consumes the press so
	 * no click follows it.
	 */
	class NetworkOnItemClickListener1 implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {

			mFocusItemPosition = arg2;

			mActivity.showDialog(DIALOG_DELETE);

			return true;

		}

	}

}
