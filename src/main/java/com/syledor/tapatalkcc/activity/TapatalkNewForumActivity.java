/*
 * Shows a single flat list of forums from a TapatalkForumAdapter built with TYPENEW, with no
 * category levels or back stack. onCreate shows the progress dialog. The UPDATEDIRECTORY message
 * then installs the adapter, restores the position and makes the list the content view. Message 31
 * updates the progress text, and DISPLAYERROR dismisses the dialog and shows a toast. Tapping a
 * forum calls saveFavoriate and starts ForumNavigationActivity right away, with no confirmation
 * step.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.adapter.TapatalkForumAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.util.HashMap;

public class TapatalkNewForumActivity extends NetworkBaseActivity {

	private static final String tag = "Tab";

	public static final int DIALOG_PROGRESS = 0;

	private TapatalkNewForumActivity mActivity;

	BaseAdapter mCurAdapter = null;

	int count = 0;

	/**
	 * The title reaches the dialog only when it already exists, because onCreateDialog here sets
	 * just the message.
	 */
	public void showProgressDlg(String dlgtitle) {
		mProgressDlgTitle = dlgtitle;
		if (mProgressDialog != null) {
			mProgressDialog.setTitle(mProgressDlgTitle);
		}
		mActivity.showDialog(DIALOG_PROGRESS);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mUIhandler = new Handler() {
			@Override
			public void handleMessage(Message handler_msg) {
				// 更新论坛列表
				if (handler_msg.what == UPDATEDIRECTORY) {
					// Any exception, such as dismissDialog throwing when no progress dialog was
					// shown, skips the remaining steps and leaves the view unchanged.
					try {
						mActivity.dismissDialog(DIALOG_PROGRESS);

						networkItemList.setAdapter(mNetworkAdapter);
						if (((TapatalkForumAdapter) mNetworkAdapter)
								.getPosition() > 0) {
							networkItemList
									.setSelection(((TapatalkForumAdapter) mNetworkAdapter)
											.getPosition() - 1);
						}
						networkItemList
								.setOnItemClickListener(new CateGoryOnItemClickListener2());
						mActivity.setContentView(networkItemList);
					} catch (Exception e) {

					}
				} else if (UPDATEICON == handler_msg.what) {

					((TapatalkForumAdapter) mNetworkAdapter)
							.updateIcons();

				} else if (DISPLAYERROR == handler_msg.what) {
					HashMap error_map = (HashMap) handler_msg.obj;
					String error_message = (String) error_map
							.get("errormessage");
					mActivity.dismissDialog(DIALOG_PROGRESS);
					Toast.makeText(mActivity, error_message,
							Toast.LENGTH_LONG).show();
				} else if (31 == handler_msg.what) {
					if (mProgressDialog != null) {
						int state = ((Integer) handler_msg.obj).intValue();
						String msg = "";
						// States 0 to 3 select the progress text; any other value sets an empty
						// message.
						if (state == 0)
							msg = getString(R.string.connecting_to_server);
						else if (state == 1)
							msg = getString(R.string.sending_request_to_server);
						else if (state == 2)
							msg = getString(R.string.receiving_from_server);
						else if (state == 3)
							msg = getString(R.string.processing);
						mProgressDialog.setMessage(msg);
						return;
					}
				}
			}
		};

		networkItemList = new ListView(this);
		// The adapter is built with TYPENEW and no category id; the progress dialog is
		// shown while it loads.
		mNetworkAdapter = new TapatalkForumAdapter(mActivity, TapatalkForumAdapter.TYPENEW);
		mActivity.showProgressDlg(mActivity
				.getString(R.string.connecting_to_server));
	}

	protected Dialog onCreateDialog(int id) {
		ProgressDialog dlg = null;
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			dlg = mProgressDialog;
			dlg.setMessage(mActivity
					.getString(R.string.connecting_to_server));
			dlg.setIndeterminate(true);
			dlg.setCancelable(true);
			// The listener takes no action and returns false, so Back falls through to the
			// dialog's normal cancel handling.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

					}
					return false;
				}
			});
			return dlg;
		}

		// Only DIALOG_PROGRESS is built; any other id yields null.
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 论坛列表的点击事件---列表界面
	 */
	class CateGoryOnItemClickListener2 implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Only the url, forum name and id extras are passed on, fewer than the directory
			// activity sends.
			TapatalkForum tapatalkForum = (TapatalkForum) mNetworkAdapter
					.getItem(position);

			((TapatalkForumAdapter) mNetworkAdapter)
					.saveFavoriate(position);
			
			Intent intent = new Intent();
			intent.setClass(mActivity, ForumNavigationActivity.class);

			intent.putExtra("url", tapatalkForum.getUrl());
			intent.putExtra("forumName", tapatalkForum.getName());
			intent.putExtra("forumId", tapatalkForum.getId());
			mActivity.startActivity(intent);
		}
	}
}
