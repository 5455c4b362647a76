/*
 * Browses a forum directory as a drill-down list of categories, subcategories and forums, one
 * ListView level at a time. Each time setAdapter replaces mNetworkAdapter, the old adapter goes
 * onto categoryStack, and Back pops it to return one level. A click only builds the next adapter
 * (kept in mCurAdapter) and shows the progress dialog. Later, messages posted to mUIhandler
 * install whatever mNetworkAdapter holds, set the row click listener, and swap the footer.
 * Choosing a forum opens a confirmation dialog, and confirming starts ForumNavigationActivity with
 * that forum's details.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.adapter.TapatalkCategoryAdapter;
import com.syledor.tapatalkcc.adapter.TapatalkForumAdapter;
import com.syledor.tapatalkcc.bean.TapatalkCategory;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.util.HashMap;
import java.util.Stack;

public class TapatalkNetworkActivity extends NetworkBaseActivity {

	private static final String tag = "Tab";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_MESSAGE = 1;

	// 菜单
	private static final int REFRESH = 0;

	private static final int SEARCH = 1;

	// -------------------------CateGory对象放入CateGory栈中

	private Stack categoryStack = new Stack();

	/**
	 * Set to this in onCreate so the inner listeners and the handler can reach the activity.
	 */
	private TapatalkNetworkActivity mActivity;

	/**
	 * Row tapped in a forum list; read both when DIALOG_MESSAGE is built and when its positive
	 * button is pressed.
	 */
	private int mFocusItemPosition;

	private ListView lv = null;

	/**
	 * Adapter being loaded or shown. Right after a click it differs from mNetworkAdapter until
	 * loading finishes. The dialog's Back cancels it and the footer button pages it.
	 */
	BaseAdapter mCurAdapter = null;

	/**
	 * Kept so onCreateDialog can apply the title when the progress dialog is first created.
	 */
	private String mProgressDlgTitle = "";

	/**
	 * Null until onCreateDialog first builds it. Later showDialog calls reuse it, so
	 * showProgressDlg sets the new title on it directly.
	 */
	ProgressDialog mProgressDialog = null;

	int count = 0;
	/**
	 * Footer layout holding the paging button; null whenever no footer is attached to the list.
	 */
	private LinearLayout llay = null;


	@Override
	public void updateDialog(int state) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(state);
		mUIhandler.sendMessage(msg);
	}

	@Override
	public void showProgressDlg(String dlgtitle) {
		mProgressDlgTitle = dlgtitle;
		if (mProgressDialog != null) {
			mProgressDialog.setTitle(mProgressDlgTitle);
		}
		mActivity.showDialog(DIALOG_PROGRESS);
	}

	/**
	 * 将当前的adpater压入栈，当按返回按钮时将adapter出栈
	 */
	public void setAdapter(BaseAdapter cat_adapter) {
		// Pushes the outgoing adapter only when it differs from the new one, so setting the same
		// adapter twice adds no extra stack entry.
		if (mNetworkAdapter != cat_adapter) {
			categoryStack.push(mNetworkAdapter);
			mNetworkAdapter = cat_adapter;
		}
	}

	/**
	 * 当前的adapter。在按banck时用来判断，是什么类型的
	 */
	public void setCurAdapter(BaseAdapter cat_adapter) {
		mCurAdapter = cat_adapter;
	}

	public BaseAdapter getCurAdapter() {
		return mCurAdapter;
	}

	/**
	 * Back with a non-empty stack pops one level and consumes the key. Going back to a category
	 * level removes the paging footer and restores the category click listener. At the root the
	 * key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !categoryStack.empty()) {
			mNetworkAdapter = (BaseAdapter) categoryStack.pop();
			setCurAdapter(mNetworkAdapter);
			// 将取出的adpater设置到界面上去
			networkItemList.setAdapter(mNetworkAdapter);

			// 获取当前栈中的adpater，如果以 tapatalk_cat_adapter的类型
			if (mNetworkAdapter.getClass().getName().equals(
					TapatalkCategoryAdapter.class.getName())) {
				// 移除底部的按钮
				if (llay != null) {
					networkItemList.removeFooterView(llay);
					llay = null;
				}
				networkItemList
						.setOnItemClickListener(new CateGoryOnItemClickListener1());
			}

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Runs each time the menu opens, so the item added on the previous pass is cleared first.
		menu.removeGroup(0);

		// Refresh is offered only at the root category level (empty stack) or on a forum list;
		// subcategory levels get no menu item.
		if (categoryStack.empty()
				|| mNetworkAdapter instanceof TapatalkForumAdapter) {
			menu
					.add(
							0,
							REFRESH,
							0,
							mActivity
									.getString(R.string.forumnavigateactivity_menu_refresh))
					.setIcon(android.R.drawable.ic_menu_rotate);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case REFRESH:
			mActivity.showProgressDlg(mActivity
					.getString(R.string.connecting_to_server));
			// An empty stack means the root category adapter; otherwise the menu was offered only
			// because a forum adapter is current.
			if (categoryStack.empty())
				((TapatalkCategoryAdapter) mNetworkAdapter).refresh();
			else
				((TapatalkForumAdapter) mNetworkAdapter).refresh();

			handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Created on the UI thread without a Looper argument, so every message is handled on the
		// main thread.
		mUIhandler = new Handler() {
			@Override
			public void handleMessage(Message handler_msg) {
				// 更新论坛目录
				if (handler_msg.what == UPDATECATEGORY) {
					mActivity.dismissDialog(DIALOG_PROGRESS);
					networkItemList.setAdapter(mNetworkAdapter);
					networkItemList
							.setOnItemClickListener(new CateGoryOnItemClickListener1());
					// The list becomes the content view only once data arrives; until then the
					// progress dialog is what the user sees.
					mActivity.setContentView(networkItemList);
				} else if (handler_msg.what == UPDATEDIRECTORY) {
					mActivity.dismissDialog(DIALOG_PROGRESS);
					// The old footer is removed before a new one may be added, so the list holds
					// at most one footer. It is added before setAdapter, which older ListView
					// versions require for footers.
					if (llay != null) {
						networkItemList.removeFooterView(llay);
						llay = null;
					}
					if (((TapatalkForumAdapter) mNetworkAdapter).isFootNeeded()) {
						mActivity.addFootButton();
					}
					networkItemList.setAdapter(mNetworkAdapter);
					// Restores the scroll place after paging. For example, getPosition 10 selects
					// row 9, while 0 leaves the list at the top.
					if (((TapatalkForumAdapter) mNetworkAdapter).getPosition() > 0) {
						networkItemList
								.setSelection(((TapatalkForumAdapter) mNetworkAdapter)
										.getPosition() - 1);
					}

					networkItemList
							.setOnItemClickListener(new CateGoryOnItemClickListener2());
					mActivity.setContentView(networkItemList);
				} else if (UPDATEICON == handler_msg.what) {
					// Exact class-name comparison, so a subclass of either adapter matches neither
					// branch.
					if (TapatalkCategoryAdapter.class.getName().equals(
							mNetworkAdapter.getClass().getName())) {
						((TapatalkCategoryAdapter) mNetworkAdapter)
								.updateIcons();
					} else if (TapatalkForumAdapter.class.getName().equals(
							mNetworkAdapter.getClass().getName())) {
						((TapatalkForumAdapter) mNetworkAdapter)
								.updateIcons();
					}
				} else if (DISPLAYERROR == handler_msg.what) {
					// The error payload is a HashMap whose "errormessage" entry holds the text for
					// the toast.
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
						// States 0 to 3 select the progress text; any other value leaves the
						// message empty.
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
		networkItemList.setOnKeyListener(new NetworkOnKeyListener());
		// The root adapter is assigned directly rather than through setAdapter, so the stack stays
		// empty at the top level.
		mNetworkAdapter = new TapatalkCategoryAdapter(mActivity);
		mActivity.setCurAdapter(mNetworkAdapter);
		mActivity.showProgressDlg(mActivity
				.getString(R.string.connecting_to_server));
	}

	/**
	 * Builds the paging footer. The button asks the current forum adapter for the next page and
	 * shows the progress dialog only when getNextDirectory returns true; the next UPDATEDIRECTORY
	 * message then rebuilds the footer.
	 */
	private void addFootButton() {
		llay = new LinearLayout(this);
		llay.setPadding(0, 5, 0, 5);
		((TapatalkForumAdapter) mNetworkAdapter).getPageNum();
		((TapatalkForumAdapter) mNetworkAdapter)
				.getCurrentPage();

		Button bt = new Button(this);
		bt.setText(mActivity
				.getString(R.string.TapatalkNetworkActivity_tenmore));
		bt.setGravity(Gravity.CENTER);
		bt.setWidth(240);
		bt.setHeight(60);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!categoryStack.isEmpty()) {
					boolean ret = ((TapatalkForumAdapter) mCurAdapter)
							.getNextDirectory();
					if (ret) {
						mActivity.showDialog(DIALOG_PROGRESS);
					}
				}
			}
		});
		llay.addView(bt);
		llay.setGravity(Gravity.CENTER);
		llay.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.title_bar));

		networkItemList.addFooterView(llay);
	}

	/**
	 * Called once per id until removeDialog is used; later showDialog calls reuse the dialog built
	 * here. Unknown ids fall through and return null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert_dlg = null;
		ProgressDialog dlg = null;
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			dlg = mProgressDialog;
			dlg.setTitle(mProgressDlgTitle);
			dlg.setMessage(mActivity
					.getString(R.string.connecting_to_server));
			dlg.setIndeterminate(true);
			dlg.setCancelable(true);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back cancels loading on the current adapter. Returning false still lets the
					// cancelable dialog close itself.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						BaseAdapter adapter = mActivity.getCurAdapter();
						if (adapter != null) {
							// Any adapter that is not a forum adapter is treated as a category
							// adapter.
							if (adapter.getClass().getName().equals(
									TapatalkForumAdapter.class.getName())) {
								((TapatalkForumAdapter) adapter)
										.cancel(true);
							} else {
								((TapatalkCategoryAdapter) adapter)
										.cancel(true);
							}
						}
					}
					return false;
				}
			});
			return dlg;
		case DIALOG_MESSAGE:
			// The forum is read from mFocusItemPosition when the dialog is built, which is why the
			// forum click listener removes the dialog before showing it again.
			final TapatalkForum tapatalkForum = (TapatalkForum) mNetworkAdapter
					.getItem(mFocusItemPosition);
			alert_dlg = new AlertDialog.Builder(this)
					.setMessage(
							String
									.format(
											mActivity
													.getString(R.string.connect_confirm_message),
											tapatalkForum.getUrl()))
					.setTitle(mActivity.getString(R.string.notice))
					.setPositiveButton(
							mActivity.getString(R.string.dlg_positive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									((TapatalkForumAdapter) mNetworkAdapter)
											.saveFavoriate(mFocusItemPosition);
									Intent intent = new Intent();

									intent
											.setClass(mActivity,
													ForumNavigationActivity.class);
									intent.putExtra("url", tapatalkForum
											.getUrl());
									intent.putExtra("forumName", tapatalkForum
											.getName());
									intent.putExtra("forumId", tapatalkForum
											.getId());

									intent.putExtra("folder", tapatalkForum
											.getFolder());
									intent.putExtra("ext", tapatalkForum
											.getExt());
									intent.putExtra("admob_id", tapatalkForum
											.getAdmobId());

									mActivity.startActivity(intent);
								}
							}).setNegativeButton(
							mActivity.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		}

		return alert_dlg;
	}

	public void onDestroy() {
		try {
			super.onDestroy();
		} catch (Exception e) {

		}
	}

	/**
	 * 论坛目录的点击事件---列表界面
	 */
	class CateGoryOnItemClickListener1 implements
			AdapterView.OnItemClickListener {

		/**
		 * A category with children opens a new category adapter; otherwise it opens a forum
		 * adapter for that category's id and name. The progress title reads "loading" followed by
		 * the category value.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TapatalkCategory cat = (TapatalkCategory) mNetworkAdapter
					.getItem(position);
			BaseAdapter tapatalk_cat_adapter = null;
			BaseAdapter tapatalk_forum_adapter = null;
			if (cat.getChildCat() != null && cat.getChildCat().size() > 0) {
				tapatalk_cat_adapter = new TapatalkCategoryAdapter(mActivity,
						cat);
				mActivity.setCurAdapter(tapatalk_cat_adapter);
			} else {
				tapatalk_forum_adapter = new TapatalkForumAdapter(mActivity, cat
						.getId(), cat.getName());
				mActivity.setCurAdapter(tapatalk_forum_adapter);
			}

			mActivity.showProgressDlg(mActivity
					.getString(R.string.TapatalkNetworkActivity_loading)
					+ " " + cat.getValue());
		}
	}

	class CateGoryOnItemClickListener2 implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			mFocusItemPosition = position;

			try {
				// Removing the dialog first forces onCreateDialog to rebuild it for the new row.
				// The try ignores the case where no such dialog exists yet.
				mActivity.removeDialog(DIALOG_MESSAGE);
			} catch (Exception ex) {
			}

			mActivity.showDialog(DIALOG_MESSAGE);

		}
	}

	class NetworkOnKeyListener implements View.OnKeyListener {

		/**
		 * Pops one level like onKeyDown while the list has focus. Returning true consumes the key,
		 * so onKeyDown does not pop a second level; at the root it returns false and the key
		 * continues on.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (!categoryStack.empty()) {
					mNetworkAdapter = (BaseAdapter) categoryStack.pop();
					setCurAdapter(mNetworkAdapter);
					// 将取出的adpater设置到界面上去
					networkItemList.setAdapter(mNetworkAdapter);

					// 获取当前栈中的adpater，如果以 tapatalk_cat_adapter的类型
					if (mNetworkAdapter.getClass().getName().equals(
							TapatalkCategoryAdapter.class.getName())) {
						// 移除底部的按钮
						if (llay != null) {
							networkItemList.removeFooterView(llay);
							llay = null;
						}
						
						networkItemList
								.setOnItemClickListener(new CateGoryOnItemClickListener1());
					}

					ret = true;
				}
			}

			return ret;
		}
	}
}
