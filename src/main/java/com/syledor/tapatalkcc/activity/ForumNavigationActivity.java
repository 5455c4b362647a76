/*
 * Runs a tabbed forum browser whose tabs are Latest, Forum, Subscribe, an optional PM tab and
 * More, all inside one TabHost. Each tab is driven by an adapter that loads data and reports back
 * through updateUI, which posts a coded message to mUIhandler so the result is handled on the main
 * thread. onCreate builds the ForumStatus from intent extras and saved preferences, shows a
 * full-screen splash dialog, binds the notification service and starts the config request; the
 * real tabs replace a placeholder only when createTabHost runs. The Forum and Subscribe tabs keep
 * stacks of earlier adapters for drill-down, and the Back key unwinds them. The shared `initial`
 * flag stops the tab-change listener from loading data while tabs are rebuilt, and onPause saves
 * the login under forum-id keys for the next onCreate.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.ConfigAdapter;
import com.syledor.tapatalkcc.adapter.ForumAdapter;
import com.syledor.tapatalkcc.adapter.ForumBaseAdapter;
import com.syledor.tapatalkcc.adapter.ForumMenuAdapter;
import com.syledor.tapatalkcc.adapter.HybridForumAdapter;
import com.syledor.tapatalkcc.adapter.LatestTopicAdapter;
import com.syledor.tapatalkcc.adapter.MoreAdapter;
import com.syledor.tapatalkcc.adapter.PMAdapter;
import com.syledor.tapatalkcc.adapter.SearchPostAdapter;
import com.syledor.tapatalkcc.adapter.SubOnlyForumAdapter;
import com.syledor.tapatalkcc.adapter.SubscribeTopicAdapter;
import com.syledor.tapatalkcc.adapter.TopicAdapter;
import com.syledor.tapatalkcc.alarm.IAlarmListener;
import com.syledor.tapatalkcc.alarm.IAlarmMonitor;
import com.syledor.tapatalkcc.alarm.NotificationAlarmService;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.bean.PrivateMessage;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Serves as the content factory for every tab: createTabContent maps a tab tag to its container
 * view. Tab identity is always the current tag compared with the title strings, so those strings
 * double as tags.
 */
public class ForumNavigationActivity extends TabActivity implements TabHost.TabContentFactory,
		ForumActivityStatus {
	/**
	 * The forum's base address. onCreate copies it into forumStatus and strips it down to
	 * cacheUrl, which names the per-forum cache directories.
	 */
	public static String FORUM_URL = "http://forum.example/";
	public static String FORUM_NAME = "Sample Forum";
	public static int FORUMTABID = 1;
	public static int LATESTTABID = 0;
	public static int SUBSCRIBETABID = 2;
	public static int MORETABID = 4;
	public static int PMTABID = 3;
	public final static String PREFERENCE = "com.syledor.tapatalkcc.activity.ForumNavigationActivity";
	// Menu item
	public static final int MARKREAD = 17;
	public static final int LOGIN = 4;
	public static final int NEWPM = 10;
	public static final int APPEXIT = 3;
	public static final int LOGOUT = 5;
	public static final int REFRESHLATEST = 6;
	public static final int REFRESHSUBSCRIBE = 7;
	public static final int SHOWTHREAD = 8;
	public static final int READTOPIC = 14;
	public static final int SETTING = 16;
	public static final int REFRESHPMBOX = 12;
	public static final int REPLYPM = 11;
	public static final int REGISTER = 13;
	public static final int REPLYPMALL = 18;
	public static final int REPORTPM = 19;
	public static final int MENU_SUBSCRIBE = 15;
	public static final int MORE = 20;
	public static final int SHOWMSGINPM = 1;
	public static final int BOXINPM = 0;
	/**
	 * NEWTOPIC is also the request code given to startActivityForResult. onActivityResult
	 * refreshes the tab adapter when that request returns RESULT_OK.
	 */
	private static final int NEWTOPIC = 1;

	/**
	 * Values of moreTabFlag, read by updateMore to choose between the More menu, a profile view
	 * and the online list.
	 */
	public static final int MORETABMENUFLAG = 0;
	public static final int MORETABUSERFLAG = 1;
	/**
	 * Item id of the forum-tab Refresh entry. It is 0, as is BOXINPM, but the two are used in
	 * different places.
	 */
	private static final int REFRESH = 0;
	public static final int MORETABONLINEFLAG = 3;

	/**
	 * The per-forum session state handed to adapters and child activities. It is null when the
	 * activity was opened by a search intent.
	 */
	private ForumStatus forumStatus;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Tab titles, which are also the tab tags. onCreate fills them from string resources, and
	 * every tab check compares the current tag with one of them.
	 */
	public String FORUMTITLE = "";
	public String TOPICTITLE = "";
	public String SUBSCRIBETITLE = "";
	public String PMTITLE = "";
	public String MORETITLE = "";
	/**
	 * Supplies the device id that keys PasswordCrypt when the stored password is encrypted and
	 * decrypted.
	 */
	TelephonyManager tManager;

	/**
	 * Holds the Forum tab's earlier adapters. setTabAdapter pushes the replaced adapter and the
	 * Back key pops it back, so an empty stack means the root forum list is shown.
	 */
	public Stack forumStack = new Stack();
	/**
	 * The same drill-down stack for forums opened from the Subscribe tab.
	 */
	private Stack subscribeforumStack = new Stack();
	public boolean isPmEnable = true;
	/**
	 * Chooses what updateMore shows the next time the More tab is selected.
	 */
	public int moreTabFlag = MORETABMENUFLAG;
	/**
	 * 0 while tabs are being rebuilt and 1 otherwise. The tab-change listener loads data only when
	 * it is 1, so rebuilding tabs does not trigger fetches.
	 */
	public int initial = 0;

	/**
	 * Set by onCreateDialog(0). It lets the handler update the progress text and lets
	 * closeProgress check whether the dialog is visible.
	 */
	private ProgressDialog mProgressDlg = null;
	/**
	 * The full-screen splash created by onCreateDialog(99). While it shows, showProgress opens no
	 * second dialog.
	 */
	private ProgressDialog mProgressDlgInitial = null;
	private TabHost tabHost = null;
	private LinearLayout forumLayout;
	private LinearLayout subscribeForumLayout;
	public ListView subscribeForumList = null;
	private String cacheUrl = null;
	private ForumBaseAdapter mForumAdapter = null;
	private ForumBaseAdapter mSearchAdapter;
	private ForumBaseAdapter mLatestTopicAdapter = null;
	private ForumBaseAdapter mSubscribeAdapter = null;
	private ForumNavigationActivity mActivity;
	ForumBaseAdapter configCheckAdapter = null;
	private TextView customTitleText;
	private ProgressBar mPBar;
	private EditText mUser;
	private EditText mPass;
	private MoreAdapter moreAdapter = null;
	public PMAdapter mInboxAdapter = null;
	private PMAdapter mOutboxAdapter = null;
	private PMAdapter curPMAdapter = null;
	private Stack moreStack = new Stack();
	/**
	 * Row index that the item dialogs (4, 5, 7, 8 and 12) act on. It is set before one of them is
	 * shown.
	 */
	public int mFocusItemPosition;
	/**
	 * The adapter whose running request is cancelled when Back is pressed on the progress dialog.
	 */
	public ForumBaseAdapter activeAdapter;
	public ViewAnimator mSwitcher;
	private ViewAnimator pmSwitcher = null;
	private ViewAnimator latestSwitcher = null;
	/**
	 * PM folder ids from preferences or from the box-info request. onPause stores them only when
	 * both are non-empty.
	 */
	private String inboxId;
	private String outboxId;
	/**
	 * Set when the launching intent has a "viewpm" extra. It steers getStartAction toward the PM
	 * tab.
	 */
	private boolean mViewPrivateMsg = false;
	private boolean mViewScribedTopic = false;
	/**
	 * Every asynchronous result comes here through updateUI or updateDialog. msg.what selects the
	 * action, so each branch runs on the main thread and may touch views.
	 */
	private Handler mUIhandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 6 drops any progress, shows the guest title and opens the login dialog (3).
			if (msg.what == 6) {
				try {
					mActivity.closeProgress();
					customTitleText.setText(mActivity
							.getString(R.string.forumnavigateactivity_guest)
							+ " @ " + forumStatus.getforumName());
					mActivity.showDialog(3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 3) {
				try {
					customTitleText.setText(mActivity
							.getString(R.string.forumnavigateactivity_guest)
							+ " @ " + forumStatus.getforumName());
					if (msg.obj != null && msg.obj instanceof String) {
						Toast.makeText(mActivity, (String) msg.obj,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								mActivity,
								mActivity
										.getString(R.string.forumnavigateactivity_invalid_user),
								Toast.LENGTH_LONG).show();
					}
					if (tabHost.getCurrentTab() != 0) {
						closeProgress();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (5 == msg.what) {
				closeProgress();
				mActivity.finish();
			} else if (35 == msg.what) {
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
			} else if (9 == msg.what) {
				initial = 0;
				forumStatus.setCanPm(false);
				forumStatus.setCanSendPm(false);
				createTabHost(true);
				setCurTab(FORUMTITLE);
				initial = 1;
				forumStack.clear();
				subscribeforumStack.clear();
				forumStatus.setLogin(false);
				forumStatus.setUser("");
				forumStatus.setPassword("");
				mForumAdapter = new ForumAdapter(mActivity,
						forumStatus.getUrl(), forumLayout);

				customTitleText.setText(mActivity
						.getString(R.string.forumnavigateactivity_guest)
						+ " @ " + forumStatus.getforumName());
				if (mSubscribeAdapter != null) {
					mSubscribeAdapter.clearAll();
					subscribeForumLayout.removeAllViews();
					mSubscribeAdapter = null;
				}
				if (mLatestTopicAdapter != null) {
					mLatestTopicAdapter.clearAll();
					mLatestTopicAdapter = null;
				}
				if (mSwitcher != null) {
					mSwitcher.removeAllViews();
				}
				if (latestSwitcher != null) {
					latestSwitcher.removeAllViews();
				}
				moreStack.clear();
				moreAdapter = null;
				mInboxAdapter = null;
				mOutboxAdapter = null;
				showProgress();
				mForumAdapter.getForum();
				// Removes saved credentials and box ids under both key forms. onCreate reads the
				// forum-id keys first and falls back to the url keys, so either one left behind
				// would log the user back in.
				SharedPreferences.Editor prefEdit = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
				prefEdit.remove(forumStatus.getUrl() + "|" + "username");
				prefEdit.remove(forumStatus.getUrl() + "|" + "password");
				prefEdit.remove(forumStatus.getUrl() + "|" + "inbox");
				prefEdit.remove(forumStatus.getUrl() + "|" + "outbox");

				prefEdit.remove(forumStatus.getForumId() + "|" + "username");
				prefEdit.remove(forumStatus.getForumId() + "|" + "password");
				prefEdit.remove(forumStatus.getForumId() + "|" + "inbox");
				prefEdit.remove(forumStatus.getForumId() + "|" + "outbox");
				prefEdit.commit();
				inboxId = null;
				outboxId = null;
				// Both cache trees are wiped and then recreated, so later cache writes still find
				// their directories.
				Util.cleanCache("longterm/" + mActivity.getCachePath());
				Util.cleanCache("session/" + mActivity.getCachePath());
				Util.createCacheSessionDir(cacheUrl);
				Util.createCacheLongtermDir(cacheUrl);
			} else if (msg.what == 17) {
				closeProgress();
			} else if (13 == msg.what) {
				@SuppressWarnings("unchecked")
				HashMap m = (HashMap) msg.obj;
				String errorMsg = (String) m.get("errormessage");
				if (m.containsKey("faultCode")) {
					int faultCode = (Integer) m.get("faultCode");
					String methodName = (String) m.get("methodName");
					// mark_all_as_read errors show nothing and leave progress as it is.
					// get_unread_topic leaves progress open and shows no toast, and
					// get_participated_topic closes progress but shows no toast.
					if (methodName.equalsIgnoreCase("mark_all_as_read")) {
						// errors of mark_all_as_read are ignored
					} else {
						if (!methodName.equalsIgnoreCase("get_unread_topic")) {
							closeProgress();
						}
						// For search_topic, fault 18 shows the fixed search-failed text, fault 20
						// shows the server's own message, and anything else shows a generic error.
						if (methodName.equalsIgnoreCase("search_topic")) {
							if (faultCode == 18) {
								Toast.makeText(
										mActivity,
										getText(R.string.Search_Topic_Failed)
												.toString(), Toast.LENGTH_LONG)
										.show();
							} else if (faultCode == 20) {
								Toast.makeText(mActivity, errorMsg,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										mActivity,
										getText(
												R.string.Display_Error_Message)
												.toString(), Toast.LENGTH_LONG)
										.show();
							}
						} else if (!methodName
								.equalsIgnoreCase("get_unread_topic")
								&& !methodName
										.equalsIgnoreCase("get_participated_topic")) {
							// For other methods, fault 18 shows the server message and other
							// faults show the text that Util.getErrorString maps from code and
							// method.
							if (18 == faultCode) {
								Toast.makeText(mActivity, errorMsg,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										mActivity,
										Util.getErrorString(mActivity,
												faultCode, methodName),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// An error map without a fault code closes progress and shows the message as
					// given.
					closeProgress();
					Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG)
							.show();
				}
			} else if (20 == msg.what) {
				Boolean ret = (Boolean) msg.obj;
				if (ret) {
					customTitleText.setText(forumStatus.getUser() + " @ "
							+ forumStatus.getforumName());
					if (mViewScribedTopic) {
						updateSubscribeTopic();
					}
				} else {
					customTitleText
							.setText(mActivity
									.getString(R.string.forumnavigateactivity_guest)
									+ " @ " + forumStatus.getforumName());
				}
			} else if (msg.what == 14) {
				if (getCurTab().equals(PMTITLE)) {
					if (curPMAdapter != null) {
						curPMAdapter.updateIcons();
					}
				} else if (getCurTab().equals(MORETITLE)
						&& moreAdapter != null
						&& moreAdapter.curAction == MoreAdapter.ONLINEACTION) {
					moreAdapter.updateIcons();
				} else {
					if (getCurTab().equals(TOPICTITLE)) {
						mLatestTopicAdapter.updateIcons();
					} else {
						if (mForumAdapter == null) {
							mForumAdapter = new ForumAdapter(mActivity,
									forumStatus.getUrl(), forumLayout);
						}
						mForumAdapter.updateIcons();
					}
				}
			} else if (msg.what == 25 && curPMAdapter != null) {
				curPMAdapter.getPmView();
			} else if (msg.what == 27) {
				closeProgress();
			} else if (msg.what == 29) {
				initial = 1;
				if (forumStatus.isDisableLatest()) {
					updateForum(true);
				} else {
					setCurTab(FORUMTITLE);
				}
			} else if (msg.what == 31) {
				if (mProgressDlg != null) {
					int type = (Integer) msg.obj;
					String message = "";
					if (type == 0) {
						message = getString(R.string.connecting_to_server);
					} else if (type == 1) {
						message = getString(R.string.sending_request_to_server);
					} else if (type == 2) {
						message = getString(R.string.receiving_from_server);
					} else if (type == 3) {
						message = getString(R.string.processing);
					}
					mProgressDlg.setMessage(message);
				}
			} else {
				int what = msg.what;
			}
		}
	};
	
	@Override
	public ForumStatus getForumStatus() {
		return forumStatus;
	}

	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}
	/**
	 * The PM tab wins over the Subscribe tab, and Forum is the default.
	 */
	public String getStartAction(){
		return mViewPrivateMsg?PMTITLE:(mViewScribedTopic?SUBSCRIBETITLE:FORUMTITLE);
	}

	/**
	 * Accepts either a Boolean or a map with "result" and "result_text". On success it reloads the
	 * subscribe list, and on failure it shows result_text. Any cast or lookup error is swallowed.
	 */
	public void refreshSubscribe(Object obj) {
		closeProgress();
		try {
			if (obj instanceof Boolean) {
				if ((Boolean) obj && mSubscribeAdapter != null) {
					mSubscribeAdapter.refresh();
				}
			} else {
				HashMap res = (HashMap) obj;
				boolean result = ((Boolean) res.get("result")).booleanValue();
				if (result) {
					if (mSubscribeAdapter != null) {
						mSubscribeAdapter.refresh();
					}
				} else {
					String result_text = (String) res.get("result_text");
					Toast.makeText(mActivity, result_text, Toast.LENGTH_LONG)
							.show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only on the More tab and false elsewhere, and opens no search UI itself.
	 */
	public boolean onSearchRequested() {
		if (getCurTab().equals(MORETITLE)) {
			return true;
		}
		return false;
	}

	public String getInboxId() {
		return inboxId;
	}

	public void setInboxId(String id) {
		inboxId = id;
	}

	public String getOutboxId() {
		return outboxId;
	}

	public void setOutboxId(String id) {
		outboxId = id;
	}

	public String getCurTab() {
		return tabHost.getCurrentTabTag();
	}

	public void setCurTab(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	/**
	 * Returns the adapter for Forum, Latest or Subscribe. For the PM and More tabs it returns
	 * null.
	 */
	public ForumBaseAdapter getCurrentAdapter(ForumNavigationActivity mActivity) {
		if (mActivity.getCurTab().equals(FORUMTITLE)) {
			return mActivity.mForumAdapter;
		} else if (mActivity.getCurTab().equals(TOPICTITLE)) {
			return mActivity.mLatestTopicAdapter;
		} else if (mActivity.getCurTab().equals(SUBSCRIBETITLE)) {
			return mActivity.mSubscribeAdapter;
		}
		return null;
	}

	public String getCachePath() {
		return cacheUrl;
	}

	public ForumBaseAdapter getActiveAdapter() {
		if (activeAdapter != null) {
			return activeAdapter;
		}
		return null;
	}

	/**
	 * Only the Forum and Subscribe tabs have stacks, so a push on any other tab is dropped.
	 */
	public void push(ForumBaseAdapter adapter) {
		if (getCurTab().equals(FORUMTITLE)) {
			forumStack.push(adapter);
		} else if (getCurTab().equals(SUBSCRIBETITLE)) {
			subscribeforumStack.push(adapter);
		}
	}

	/**
	 * The Forum tab pops forumStack and every other tab pops subscribeforumStack. An empty stack
	 * throws, so callers check for emptiness first.
	 */
	public ForumBaseAdapter pop() {
		ForumBaseAdapter ret;
		if (getCurTab().endsWith(FORUMTITLE)) {
			ret = (ForumBaseAdapter) forumStack.pop();
		} else {
			ret = (ForumBaseAdapter) subscribeforumStack.pop();
		}
		return ret;
	}

	/**
	 * Pushes the adapter being replaced so Back can restore it. Setting the same adapter again
	 * pushes nothing. Example: with root A shown, opening sub-forum B leaves the stack as [A];
	 * Back pops A.
	 */
	public void setTabAdapter(ForumBaseAdapter _adapter) {
		if (getCurTab().equals(FORUMTITLE)) {
			if (_adapter != mForumAdapter) {
				push(mForumAdapter);
				mForumAdapter = _adapter;
			}
		} else if (getCurTab().equals(SUBSCRIBETITLE)) {
			if (_adapter != mSubscribeAdapter) {
				push(mSubscribeAdapter);
				mSubscribeAdapter = _adapter;
			}
		}
	}

	public ForumBaseAdapter getTabAdapter() {
		if (getCurTab().equals(FORUMTITLE)) {
			return mForumAdapter;
		} else if (getCurTab().equals(SUBSCRIBETITLE)) {
			return mSubscribeAdapter;
		}
		return null;
	}

	/**
	 * The menu is rebuilt every time it opens. All items go into group NONE, so removing that
	 * group clears the previous build.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeGroup(Menu.NONE);

		MenuItem menuItem;
		ForumBaseAdapter tabAdapter = getTabAdapter();
		// Class names are compared exactly, so subclasses of TopicAdapter or HybridForumAdapter do
		// not get these items.
		if (forumStatus.isLogin() && tabAdapter != null) {
			if (tabAdapter.getClass().getName()
					.equals(TopicAdapter.class.getName())
					|| tabAdapter.getClass().getName()
							.equals(HybridForumAdapter.class.getName())) {
				if (tabAdapter.canPost()) {
					menuItem = menu.add(Menu.NONE, NEWTOPIC, Menu.NONE,
							mActivity
									.getString(R.string.forumnavigateactivity_menu_newtopic));
					menuItem.setIcon(android.R.drawable.ic_menu_edit);
				}
				if (forumStatus.isMarkSubForum()) {
					menuItem = menu
							.add(Menu.NONE,
									MARKREAD,
									Menu.NONE,
									mActivity
											.getString(R.string.forumnavigateactivity_menu_markread));
					menuItem.setIcon(R.drawable.mark_read);
				}
			}

			// The subscribe-forum item appears for topic, hybrid and subscribe-only lists, but not
			// inside the Subscribe tab.
			if ((tabAdapter.getClass().getName()
					.equals(TopicAdapter.class.getName())
					|| tabAdapter.getClass().getName()
							.equals(HybridForumAdapter.class.getName()) || tabAdapter
					.getClass().getName()
					.equals(SubOnlyForumAdapter.class.getName()))
					&& !mActivity.getCurTab().equalsIgnoreCase(SUBSCRIBETITLE)) {
				menuItem = menu
						.add(Menu.NONE,
								MENU_SUBSCRIBE,
								Menu.NONE,
								mActivity
										.getString(R.string.ForumMenuAdapter_topic_menu));
				menuItem.setIcon(R.drawable.menu_subscribe);
			}
		}
		// The Forum tab offers Refresh, Register for guests, and Mark read when logged in and
		// showing a plain ForumAdapter.
		if (getCurTab().equals(FORUMTITLE)) {
			menuItem = menu.add(Menu.NONE, REFRESH, Menu.NONE, mActivity
					.getString(R.string.forumnavigateactivity_menu_refresh));
			menuItem.setIcon(android.R.drawable.ic_menu_rotate);
			if (!forumStatus.isLogin()) {
				menuItem = menu.add(Menu.NONE, REGISTER, Menu.NONE, mActivity
						.getString(R.string.forumnavigateactivity_menu_register));
				menuItem.setIcon(R.drawable.ic_menu_register);
			}
			if (forumStatus.isLogin() && tabAdapter != null
					&& tabAdapter.getClass().getName()
							.equals(ForumAdapter.class.getName())) {
				menuItem = menu
						.add(Menu.NONE,
								MARKREAD,
								Menu.NONE,
								mActivity
										.getString(R.string.forumnavigateactivity_menu_markread));
				menuItem.setIcon(R.drawable.mark_read);
			}
		} else if (getCurTab().equals(TOPICTITLE)) {
			menuItem = menu.add(Menu.NONE, REFRESHLATEST, Menu.NONE,
					mActivity
							.getString(R.string.forumnavigateactivity_menu_refresh));
			menuItem.setIcon(android.R.drawable.ic_menu_rotate);
			if (forumStatus.isLogin()) {
				menuItem = menu
						.add(Menu.NONE,
								MARKREAD,
								Menu.NONE,
								mActivity
										.getString(R.string.forumnavigateactivity_menu_markread));
				menuItem.setIcon(R.drawable.mark_read);
			}
		} else if (getCurTab().equals(SUBSCRIBETITLE)) {
			// Refresh is hidden for a SubOnlyForumAdapter, matching the REFRESH case that skips
			// that type.
			if (tabAdapter != null
					&& !tabAdapter.getClass().getName()
							.equals(SubOnlyForumAdapter.class.getName())) {
				menuItem = menu
						.add(Menu.NONE,
								REFRESHSUBSCRIBE,
								Menu.NONE,
								mActivity
										.getString(R.string.forumnavigateactivity_menu_refresh));
				menuItem.setIcon(android.R.drawable.ic_menu_rotate);
			}
		} else if (getCurTab().equals(PMTITLE)) {
			// Child 1 of pmSwitcher means a single message is open. It gets reply items when
			// sending is allowed, and a report item only when the message came from the inbox.
			if (pmSwitcher.getDisplayedChild() == 1) {
				if (forumStatus.isCanSendPm()) {
					menuItem = menu
							.add(Menu.NONE,
									REPLYPM,
									Menu.NONE,
									mActivity
											.getString(R.string.forumnavigateactivity_menu_reply_pm));
					menuItem.setIcon(R.drawable.pm_reply);
					menuItem = menu
							.add(Menu.NONE,
									REPLYPMALL,
									Menu.NONE,
									mActivity
											.getString(R.string.forumnavigateactivity_menu_reply_pm_all));
					menuItem.setIcon(R.drawable.pm_reply_all);
				}
				if (curPMAdapter != null && curPMAdapter == mInboxAdapter) {
					menuItem = menu
							.add(Menu.NONE,
									REPORTPM,
									Menu.NONE,
									mActivity
											.getString(R.string.forumnavigateactivity_menu_report_pm));
					menuItem.setIcon(R.drawable.menu_report);
				}
			} else {
				if (forumStatus.isCanSendPm()) {
					menuItem = menu.add(Menu.NONE, NEWPM, Menu.NONE, mActivity
							.getString(R.string.forumnavigateactivity_menu_new_pm));
					menuItem.setIcon(android.R.drawable.ic_menu_edit);
					menuItem = menu
							.add(Menu.NONE,
									REFRESHPMBOX,
									Menu.NONE,
									mActivity
											.getString(R.string.forumnavigateactivity_menu_refresh));
					menuItem.setIcon(android.R.drawable.ic_menu_rotate);
				}
			}
		}
		// Login appears for guests on every tab.
		if (!forumStatus.isLogin()) {
			menuItem = menu.add(Menu.NONE, LOGIN, Menu.NONE, mActivity
					.getString(R.string.forumnavigateactivity_menu_login));
			menuItem.setIcon(R.drawable.menu_login);
		}

		// The More submenu always holds Settings and Exit, with Logout first when logged in.
		SubMenu moreMenu = menu.addSubMenu(Menu.NONE, MORE, Menu.NONE,
				getText(R.string.More).toString()).setIcon(
				android.R.drawable.ic_menu_more);

		if (forumStatus.isLogin()) {
			menuItem = moreMenu.add(Menu.NONE, LOGOUT, Menu.NONE, mActivity
					.getString(R.string.forumnavigateactivity_menu_logout));
			menuItem.setIcon(R.drawable.menu_logoff);
		}
		menuItem = moreMenu.add(Menu.NONE, SETTING, Menu.NONE, getString(R.string.menu_setting));
		menuItem.setIcon(android.R.drawable.ic_menu_preferences);
		menuItem = moreMenu.add(Menu.NONE, APPEXIT, Menu.NONE, mActivity
				.getString(R.string.forumnavigateactivity_menu_exit));
		menuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	/**
	 * Every case except an unknown id returns true, so the menu event is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MARKREAD:
		{
			// Marking read from the forum root (empty stack) or from the Latest tab asks for
			// confirmation first, since it marks the whole forum; a subscribed forum's topics on
			// the Subscribe tab are marked at once, as a sub-forum's are.
			if(getCurTab().equals(FORUMTITLE)){
				if(forumStack.empty()){
					showDialog(23);
				}else{
					mForumAdapter.markForumRead();
				}
			}else if(getCurTab().equals(SUBSCRIBETITLE)){
				mSubscribeAdapter.markForumRead();
			}else{
				showDialog(23);
			}
		}
			handled = true;
			break;
		// At the root the list is reloaded, or built by updateForum when there is no adapter yet.
		// Deeper in the stack the current adapter is refreshed, unless it is absent or a
		// SubOnlyForumAdapter.
		case REFRESH:
			if (forumStack.empty()) {
				showProgress();
				if (getTabAdapter() != null) {
					getTabAdapter().getForum();
				} else {
					updateForum(false);
				}
			} else if ((getTabAdapter() == null || !getTabAdapter().getClass()
					.getName().equals(SubOnlyForumAdapter.class.getName()))
					&& getTabAdapter() != null) {
				showProgress();
				getTabAdapter().refresh();
			}
			handled = true;
			break;
		case SETTING:
			Intent settingIntent = new Intent(this, TapPreferenceActivity.class);
			mActivity.startActivity(settingIntent);
			handled = true;
			break;
		case NEWTOPIC:
			// removeDialog comes first because showDialog reuses a dialog it has already built.
			// Without it, the prefix list would stay from the first forum opened.
			if (mForumAdapter.hasPrefix()) {
				removeDialog(13);
				showDialog(13);
			} else {
				Intent newIntent = new Intent(this,
						CreateTopicActivity.class);
				newIntent.setAction(Intent.ACTION_PICK);
				newIntent.putExtra("forumStatus", forumStatus);
				newIntent.putExtra("forumid", getTabAdapter()
						.getForumId());
				startActivityForResult(newIntent, NEWTOPIC);
			}
			handled = true;
			break;
		case REPLYPMALL:
			// From API level 3 the quoted message is fetched first, behind progress. Below that,
			// the reply intent is built at once; 3 selects reply-all here and 1 a single reply
			// below.
			if (forumStatus.getApiLevel() >= 3) {
				showProgress();
				curPMAdapter.getQuotePm(curPMAdapter.getCurPM(), 3);
			} else {
				curPMAdapter.createReplyPMIntent(3);
			}
			handled = true;
			break;
		case REPLYPM:
			if (forumStatus.getApiLevel() >= 3) {
				showProgress();
				curPMAdapter.getQuotePm(curPMAdapter.getCurPM(), 1);
			} else {
				curPMAdapter.createReplyPMIntent(1);
			}
			handled = true;
			break;
		case NEWPM:
			Intent intent = new Intent(this, CreatePmActivity.class);
			intent.putExtra("forumStatus", forumStatus);
			startActivityForResult(intent, NEWPM);
			handled = true;
			break;
		case REFRESHPMBOX:
			showProgress();
			// Refreshes whichever box, inbox or outbox, the PM tab is showing.
			if (curPMAdapter == mInboxAdapter) {
				curPMAdapter.getInbox();
			} else {
				curPMAdapter.getOutbox();
			}
			handled = true;
			break;
		case REFRESHLATEST:
			showProgress();
			updateLatestTopic(true);
			handled = true;
			break;
		case APPEXIT:
			mActivity.showDialog(16);
			handled = true;
			break;
		case REFRESHSUBSCRIBE:
			showProgress();
			// The subscribed-topic list reloads through updateSubscribeTopic. A forum opened from
			// that tab is refreshed directly.
			if (mSubscribeAdapter instanceof SubscribeTopicAdapter) {
				updateSubscribeTopic();
			} else {
				mSubscribeAdapter.refresh();
			}
			handled = true;
			break;
		case LOGIN:
			// The More flag is reset so that selecting More after login shows the menu.
			moreTabFlag = MORETABMENUFLAG;
			mActivity.showDialog(3);
			handled = true;
			break;
		case LOGOUT: {
			showProgress();
			// A fresh ConfigAdapter sends the logout. Progress stays until a result arrives
			// through the handler.
			ForumBaseAdapter adapter = new ConfigAdapter(mActivity,
					forumStatus.getUrl());
			adapter.logout_user();
			handled = true;
			break;
		}
		case REPORTPM:
			// Dialog 20 captures the current message id when it is built, so it is dropped and
			// rebuilt for each report.
			removeDialog(20);
			showDialog(20);
			handled = true;
			break;
		case MENU_SUBSCRIBE:
			// subscribeForum returns the forum name, which is placed into the success text.
			String forumName = getTabAdapter().subscribeForum();
			Toast.makeText(
					mActivity,
					String.format(
							mActivity
									.getString(R.string.SubscribeForum_success),
							forumName), Toast.LENGTH_LONG).show();

			handled = true;
			break;
		case REGISTER:
			String regUrl = null;
			if (forumStatus.getUrl().endsWith("/")) {
				regUrl = forumStatus.getUrl()
						+ ((ConfigAdapter) configCheckAdapter).getRegUrl();
			} else {
				regUrl = forumStatus.getUrl() + "/"
						+ ((ConfigAdapter) configCheckAdapter).getRegUrl();
			}

			Uri uri = Uri.parse(regUrl);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Stops new-PM callbacks while the activity is not in front; onResume registers them again.
	 */
	protected void onPause() {
		try {
			service.removeAccount(listener);
		} catch (Exception e) {
		}
		super.onPause();
		// A screen opened by a search intent has no forum status.
		if (forumStatus != null && forumStatus.isLogin()) {
			SharedPreferences.Editor prefEdit = getSharedPreferences(PREFERENCE,
					Context.MODE_PRIVATE).edit();
			prefEdit.remove(forumStatus.getUrl() + "|" + "username");
			prefEdit.remove(forumStatus.getUrl() + "|" + "password");
			prefEdit.remove(forumStatus.getUrl() + "|" + "inbox");
			prefEdit.remove(forumStatus.getUrl() + "|" + "outbox");
			prefEdit.putString(forumStatus.getForumId() + "|" + "username",
					forumStatus.getUser());
			PasswordCrypt pc = new PasswordCrypt();
			pc.setPassword(tManager.getDeviceId());
			prefEdit.putString(forumStatus.getForumId() + "|" + "password",
					pc.encrypt(forumStatus.getRawPassWord()));
			if (inboxId != null && inboxId.length() > 0 && outboxId != null
					&& outboxId.length() > 0) {
				prefEdit.putString(forumStatus.getForumId() + "|" + "inbox",
						inboxId);
				prefEdit.putString(forumStatus.getForumId() + "|" + "outbox",
						outboxId);
			}
			prefEdit.commit();
		}
	}

	/**
	 * Result code 3 is passed up to the caller and this activity finishes, though the checks below
	 * still run.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 3) {
			setResult(3, null);
			finish();
		}
		if (requestCode == NEWTOPIC) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					mActivity.getTabAdapter().refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// After a thread view, the current list is redrawn; the Latest list first adjusts its
		// start. Cookies from the returned status are merged into this session.
		if (requestCode == SHOWTHREAD) {
			if (mActivity.getCurrentAdapter(mActivity) != null
					&& mActivity.getCurrentAdapter(mActivity) instanceof LatestTopicAdapter) {
				((LatestTopicAdapter) mActivity.getCurrentAdapter(mActivity))
						.adjustStart();
				mActivity.getCurrentAdapter(mActivity).notifyDataSetChanged();
			} else if (mActivity.getCurrentAdapter(mActivity) != null) {
				mActivity.getCurrentAdapter(mActivity).notifyDataSetChanged();
			}

			if (data.hasExtra("forumStatus")) {
				ForumStatus fs = (ForumStatus) data
						.getSerializableExtra("forumStatus");
				forumStatus.cookies.putAll(fs.cookies);
			}
		}
	}

	/**
	 * The service can still be null here before binding completes; in that case onServiceConnected
	 * does the registration.
	 */
	protected void onResume() {
		super.onResume();
		try {
			if (service != null) {
				service.registerAccount(forumStatus
						.getForumId(), forumStatus.getUser(), listener);
			}
		} catch (Exception e) {
		}
		// A search set elsewhere is run here once: the flag is cleared first so a later resume
		// does not repeat it, and the More switcher's SEARCHINMORE child shows the results.
		if (ForumStatus.isSearch && ForumStatus.searchQuery != null) {
			ForumStatus.isSearch = false;
			if (moreAdapter.getSearchLayout() != null) {
				moreAdapter.getSearchLayout().removeAllViews();
			}
			mSwitcher.setDisplayedChild(MoreAdapter.SEARCHINMORE);
			mSearchAdapter = new SearchPostAdapter(mActivity,
					forumStatus.getUrl(), ForumStatus.searchQuery,
					moreAdapter.getSearchLayout() );
			mActivity.showProgress();
		}
	}

	/**
	 * The theme is set before super.onCreate so the light style applies to the first layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		if (TapPreferenceActivity.isLightTheme(this)) {
			this.setTheme(R.style.BlueLight);
		}
		super.onCreate(savedInstanceState);
		mActivity = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.analytics_code), 20, // dispatchPeriod
				this);

		// These titles are set here in both branches. The non-search branch then replaces four of
		// them, keeping PMTITLE.
		FORUMTITLE = getText(R.string.Forum_Title).toString();
		TOPICTITLE = getText(R.string.Topic_Title).toString();
		SUBSCRIBETITLE = getText(R.string.Subscribe_Title).toString();
		PMTITLE = getText(R.string.PM_Title).toString();
		MORETITLE = getText(R.string.More_Title).toString();

    	tManager = (TelephonyManager)mActivity.getSystemService(TELEPHONY_SERVICE);
		// judge if the activity is open by search intent
		Intent intent = getIntent();
		// A search intent only shows the query. It builds no forum state, tabs or service binding.
		if ((Intent.ACTION_SEARCH.equals(intent.getAction()))) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Toast.makeText(this, query, Toast.LENGTH_SHORT).show();
		} else {
			// request custom activity title
			ForumStatus.searchQuery = null;
			ForumStatus.isSearch = false;
			// Requested before any content is set, as the window feature requires.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			Util.cleanCache();
			Util.createCacheDir();
			FORUMTITLE = getString(R.string.forumnavigateactivity_string_FORUMTITLE);
			TOPICTITLE = getString(R.string.forumnavigateactivity_string_TOPICTITLE);
			SUBSCRIBETITLE = getString(R.string.forumnavigateactivity_string_SUBSCRIBETITLE);
			MORETITLE = getString(R.string.forumnavigateactivity_string_MORETITLE);

			forumStatus = new ForumStatus();
			forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));
			ForumStatus.adNumber = 0;
			// set title
			try {
				forumStatus.setforumName(getString(R.string.long_title));
				forumStatus.setforumId(getIntent().getIntExtra("forumId", 0)+"");
				forumStatus.setFolder(getIntent().getStringExtra("folder"));
				forumStatus.setExt(getIntent().getStringExtra("ext"));
				forumStatus.admob_id = getIntent().getStringExtra("admob_id");
				// Finds the platform's internal title container through reflection and empties it
				// before installing the custom title. If the lookup fails, the exception is
				// printed and customTitleText stays unset.
				Class c = Class.forName("com.android.internal.R$id");
				Field titleContainerField = c.getField("title_container");
				int titleContainerId = (Integer) titleContainerField.get(null);
				ViewGroup titleContainer = (ViewGroup) getWindow()
						.findViewById(titleContainerId);
				titleContainer.removeAllViews();
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.forum_title);
				customTitleText = (TextView) findViewById(R.id.custom_title_text);
				customTitleText.setText(forumStatus.getforumName());
			} catch (Exception x) {
				System.out.println(x.toString());
			}

			// The small title-bar spinner that showProgress and closeProgress toggle.
			mPBar = (ProgressBar) findViewById(R.id.custom_title_bar);
			mActivity = this;
			forumStatus.setUrl(FORUM_URL);
			forumStatus.setActionId(getIntent().getIntExtra("forumId", 0) + "");
			// showDialog(99) builds the splash at once through onCreateDialog, and that sets
			// mProgressDlgInitial, which the next lines rely on.
			ForumNavigationActivity.this.showDialog(99);

			getWindow().getWindowManager().getDefaultDisplay();
			float density = getResources().getDisplayMetrics().density;
			View mainView = mActivity.getLayoutInflater().inflate(
					R.layout.splash, null);
			mProgressDlgInitial.addContentView(mainView,
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.FILL_PARENT));

			forumStatus.setUrl(FORUM_URL);
			forumStatus.setActionId(getIntent().getIntExtra("forumId", 0) + "");
			tracker.trackEvent("Forum_CC", forumStatus.getActionId(),
					"Enter forum CC", 1);
			cacheUrl = forumStatus.getUrl().replace("http://", "");
			cacheUrl = cacheUrl.replaceAll("/", "");

			// Only the presence of the extra matters, not its value.
			if (getIntent().hasExtra("viewpm")) {
				mViewPrivateMsg = true;
			}
			String user = null;
			final SharedPreferences prefs = mActivity
					.getSharedPreferences(PREFERENCE, MODE_PRIVATE);
			// Forum-id keys are preferred. The url keys are an older form that onPause removes.
			user = prefs.getString(forumStatus.getForumId() + "|" + "username",
					null);
			if(user == null || user.length() == 0){
				user = prefs
				.getString(forumStatus.getUrl() + "|" + "username", null);
			}
			String passwordEncoded = prefs.getString(forumStatus.getForumId() + "|"
					+ "password", null);
			if(passwordEncoded == null || passwordEncoded.length() == 0){
				passwordEncoded = prefs.getString(forumStatus.getUrl() + "|"
					+ "password", null);
			}
			// Copies the last PM-read time into the last-run key in the default preferences, with
			// 0 when none is stored.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String key = forumStatus.getForumId() + "|" + "tapatalk_service_last_run_time";
			String time_key = forumStatus.getForumId() + "|" + "tapatalk_service_last_read_pm_time";
			long last_read_time = preferences.getLong(time_key, 0);
			preferences.edit().putLong(key, last_read_time).commit();
			
			String password = "";
			// Decrypts with the same device-id key that onPause used to encrypt.
			if (passwordEncoded != null && passwordEncoded.length() > 0) {
				PasswordCrypt pc = new PasswordCrypt();
				pc.setPassword(tManager.getDeviceId());
				password = pc.decrypt(passwordEncoded);
			}
			// fall back to the stored value when it cannot be decrypted
			if ((password == null || password.length() == 0)
					&& passwordEncoded != null) {
				password = passwordEncoded;
			}
			// A login is restored only when both user and password are non-empty. Its
			// notification, whose id is the hash of forum id plus user name, is cleared.
			if (user != null && user.length() > 0 && password != null
					&& password.length() > 0) {
				NotificationManager mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
				mNotificationManager.cancel((forumStatus.getForumId() + user)
						.hashCode());
				forumStatus.setUser(user);
				forumStatus.setPassword(password);
			}
			inboxId = prefs.getString(forumStatus.getForumId() + "|" + "inbox",
					null);
			if(inboxId == null || inboxId.length() == 0){
				inboxId = prefs
				.getString(forumStatus.getUrl() + "|" + "inbox", null);
			}
			
			outboxId = prefs.getString(
					forumStatus.getForumId() + "|" + "outbox", null);
			if(outboxId == null || outboxId.length() == 0){
				outboxId = prefs
				.getString(forumStatus.getUrl() + "|" + "outbox", null);
			}
			 
			
			// The box ids are kept only as a pair. If either is missing, both are cleared and
			// updatePMInbox asks for box info instead.
			if (inboxId == null || outboxId == null) {
				inboxId = null;
				outboxId = null;
			}
			Util.createCacheSessionDir(cacheUrl);
			Util.createCacheLongtermDir(cacheUrl);
			tabHost = getTabHost();
			tabHost.getTabWidget().setBackgroundColor(Color.BLACK);

			// Tabs load their data lazily and only when `initial` is 1. Forum loads only at the
			// root of its stack, Subscribe and PM need a login and otherwise open the login
			// dialog, and More always refreshes.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					if (tabHost.getCurrentTabTag().equalsIgnoreCase(
							FORUMTITLE)) {
						if (initial == 1 && forumStack.size() == 0) {
							tracker.trackPageView("/TapatalkForumView");
							updateForum(false);
						}

					} else if (tabHost.getCurrentTabTag()
							.equalsIgnoreCase(TOPICTITLE)) {
						if (initial == 1) {
							tracker.trackPageView("/TapatalkLatestView");
							updateLatestTopic(false);
						}
					} else if (tabHost.getCurrentTabTag().equalsIgnoreCase(
							SUBSCRIBETITLE)) {
						if (initial == 1) {
							if(forumStatus.isLogin()){
								if(subscribeforumStack.empty()){
									tracker.trackPageView("/TapatalkSubscribeView");
									updateSubscribeTopic();
								}
							}else{
								mActivity
								.showDialog(3);
							}
						}
					} else if (tabHost.getCurrentTabTag().equalsIgnoreCase(
							MORETITLE)) {
						moreTabFlag = MORETABMENUFLAG;
						tracker.trackPageView("/TapatalkExtView");
						if (mSwitcher == null) {
							mSwitcher = new ViewAnimator(mActivity);
							mSwitcher.setInAnimation(mActivity,
									R.anim.push_left_in);

						}
						updateMore();
					} else if (tabHost.getCurrentTabTag().equalsIgnoreCase(
							PMTITLE)) {
						tracker.trackPageView("/TapatalkPMsView");
						if (initial == 1) {
							if (forumStatus.isLogin()
									&& forumStatus.getUser() != null
									&& forumStatus.getUser().length() > 0) {
								updatePMInbox();
							} else {
								mActivity
										.showDialog(3);
							}
						}
					}

				}
			});
			// Created once and reused by createTabContent on every rebuild, so the forum list
			// survives createTabHost.
			forumLayout = new LinearLayout(this);
			forumLayout.setOrientation(LinearLayout.VERTICAL);
			forumLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			Intent svc = new Intent(this, NotificationAlarmService.class);
			// Registration with the service happens in svcConn once the bind connects.
			bindService(svc, svcConn, Context.BIND_AUTO_CREATE);
			// Starts the config request. Tabs are built only later, through createTabHost.
			configCheckAdapter = new ConfigAdapter(mActivity,
					forumStatus.getUrl());
			((ConfigAdapter) configCheckAdapter).get_config();

			// A hidden placeholder tab gives the TabHost content until createTabHost clears it and
			// adds the real tabs.
			tabHost.getTabWidget().setVisibility(View.INVISIBLE);
			TabHost.TabSpec dummySpec = tabHost
					.newTabSpec("dummy")
					.setIndicator(
							getText(R.string.Dummy).toString(),
							getResources().getDrawable(
									R.drawable.tablatest_icon))
					.setContent(this);
			tabHost.addTab(dummySpec);

		}
	}

	/**
	 * Rebuilds all tabs in the order Latest (unless disabled), Forum, Subscribe, PM (if allowed)
	 * and More, then reselects the previous tag. Example: with Latest disabled and no PM, the
	 * indexes are Forum 0, Subscribe 1 and More 2.
	 */
	public void createTabHost(boolean show) {
		// Keeps the change listener from loading data while tabs are removed and added; it is set
		// back to 1 at the end.
		initial = 0;
		String tempTag = getCurTab();
		tabHost.getTabWidget().setVisibility(View.INVISIBLE);
		// Moves to index 0 before clearing, so the TabHost is not left pointing past the tabs it
		// is about to drop.
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		TabHost.TabSpec latestSpec;
		TabHost.TabSpec forumSpec;
		TabHost.TabSpec subscribeSpec;
		TabHost.TabSpec moreSpec;

		if (!forumStatus.isDisableLatest()) {
			latestSpec = tabHost
					.newTabSpec(TOPICTITLE)
					.setIndicator(TOPICTITLE,
							getResources()
									.getDrawable(R.drawable.tablatest_icon))
					.setContent(this);
			tabHost.addTab(latestSpec);
		}
		forumSpec = tabHost
				.newTabSpec(FORUMTITLE)
				.setIndicator(FORUMTITLE,
						getResources().getDrawable(R.drawable.tabforum_icon))
				.setContent(this);
		tabHost.addTab(forumSpec);
		subscribeSpec = tabHost
				.newTabSpec(SUBSCRIBETITLE)
				.setIndicator(
						SUBSCRIBETITLE,
						getResources().getDrawable(R.drawable.tabbookmark_icon))
				.setContent(this);
		tabHost.addTab(subscribeSpec);

		if (forumStatus.isCanPm()) {
			TabHost.TabSpec pmSpec = tabHost
					.newTabSpec(PMTITLE)
					.setIndicator(PMTITLE,
							getResources().getDrawable(R.drawable.tabpm_icon))
					.setContent(this);
			tabHost.addTab(pmSpec);
		}

		moreSpec = tabHost
				.newTabSpec(MORETITLE)
				.setIndicator(MORETITLE,
						getResources().getDrawable(R.drawable.tabmore_icon))
				.setContent(this);
		tabHost.addTab(moreSpec);
		if (show) {
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
		setCurTab(tempTag);
		initial = 1;
	}

	/**
	 * Back unwinds in-tab navigation before the default behaviour closes the activity. Forum pops
	 * its stack, More returns to its entry view, and Subscribe pops unless the topic list itself
	 * is showing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (getCurTab().equals(FORUMTITLE)) {
				if (!forumStack.empty()) {
					// The leaving adapter stops receiving callbacks and caches its data if it
					// holds topics. Failures there are ignored so Back still works.
					mForumAdapter.unregisterCallback();
					try {
						if (mForumAdapter.getTotalTopicNum() > 0) {
							mForumAdapter.cacheData();
						}
					} catch (Exception e) {
					}

					mForumAdapter = pop();
					forumLayout.removeAllViews();
					forumLayout.addView(mForumAdapter.getListView());
					mForumAdapter.notifyDataSetChanged();
					return true;
				}

			} else if (getCurTab().equals(MORETITLE)) {
				if (mSwitcher.getDisplayedChild() != MoreAdapter.ENTRYINMORE) {
					mSwitcher.setDisplayedChild(MoreAdapter.ENTRYINMORE);
					return true;
				}
			} else if (getCurTab().equals(SUBSCRIBETITLE)) {

				if (!subscribeforumStack.empty()
						&& !(mSubscribeAdapter instanceof SubscribeTopicAdapter)) {
					mSubscribeAdapter.unregisterCallback();
					mSubscribeAdapter = pop();
					subscribeForumLayout.removeAllViews();
					subscribeForumLayout.addView(mSubscribeAdapter
							.getListView());
					return true;
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An unknown tag such as the placeholder "dummy" gets a blank view. Only Subscribe gets a new
	 * layout on every call, so subscribeForumLayout changes after each rebuild.
	 */
	public View createTabContent(String tag) {
		View ret = new View(mActivity);
		if (tag.endsWith(FORUMTITLE)) {
			ret = forumLayout;
		} else if (tag.endsWith(TOPICTITLE)) {
			// The Latest, More and PM switchers are created once and then reused.
			if (latestSwitcher == null) {
				latestSwitcher = new ViewAnimator(this);
				latestSwitcher
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			ret = latestSwitcher;
		} else if (tag.endsWith(SUBSCRIBETITLE)) {
			subscribeForumLayout = new LinearLayout(this);
			subscribeForumLayout.setOrientation(LinearLayout.VERTICAL);
			subscribeForumLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			ret = subscribeForumLayout;
		} else if (tag.endsWith(MORETITLE)) {
			if (mSwitcher == null) {
				mSwitcher = new ViewAnimator(this);
				mSwitcher.setInAnimation(mActivity, R.anim.push_left_in);
				mSwitcher.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			ret = mSwitcher;
		} else if (tag.endsWith(PMTITLE)) {

			if (pmSwitcher == null) {
				pmSwitcher = new ViewAnimator(this);
				pmSwitcher.setInAnimation(mActivity, R.anim.push_left_in);
				pmSwitcher.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			ret = pmSwitcher;
		}
		return ret;
	}

	/**
	 * Can be called from any thread. The handler was created with the activity, so the message is
	 * handled on the main thread.
	 */
	public void updateUI(int actionType, Object data) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);
	}
	/**
	 * Posts code 31 so the progress text changes on the main thread.
	 */
	public void updateDialog(int type) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(type);
		mUIhandler.sendMessage(msg);
	}

	/**
	 * showDialog keeps the dialog built here for each id until removeDialog drops it. Dialogs that
	 * capture changing state are removed before being shown again.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog result = null;
		LayoutInflater factory;
		LinearLayout textEntryView;
		switch (id) {
		// exit confirmation
		case 16:
			builder = new AlertDialog.Builder(this);
			result = builder
					.setTitle(
							mActivity
									.getString(R.string.exit_forum_confirm))
					.setPositiveButton(
							mActivity
									.getString(R.string.dlg_positive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mActivity
											.finish();
								}
							}).setNegativeButton(
							mActivity
									.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		// full screen splash while the forum is initialised
		case 99: {
			ProgressDialog progressDialog = new ProgressDialog(this,
					android.R.style.Theme_NoTitleBar_Fullscreen);
			progressDialog
					.setMessage(mActivity.getString(R.string.connecting_to_server));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back on the splash ends the activity. Returning false still lets the dialog
					// handle the key.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						mActivity
								.finish();
					}
					return false;
				}
			});
			mProgressDlgInitial = progressDialog;
			result = progressDialog;
		}
			break;
		// progress of a running request
		case 0: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(mActivity.getString(R.string.connecting_to_server));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// The title spinner is shown together with the dialog.
			mPBar.setVisibility(View.VISIBLE);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back marks the active request as cancelled, on key-down only so one press
					// counts once. Returning false still lets the dialog cancel.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& activeAdapter != null
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						activeAdapter.setOpCancel(true);
					}
					return false;
				}
			});
			mProgressDlg = progressDialog;
			result = progressDialog;
		}
			break;
		// login required
		case 2:
			builder = new AlertDialog.Builder(this);
			result = builder
					.setMessage(mActivity.getString(R.string.login_alert_msg))
					.setPositiveButton(
							mActivity.getString(R.string.dlg_positive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mActivity.showDialog(3);
								}
							}).create();
			break;
		// login
		case 3:
			factory = LayoutInflater.from(ForumNavigationActivity.this);
			textEntryView = (LinearLayout) factory.inflate(
					R.layout.textentry, null);
			// The user name and password fields are children 1 and 3 of the textentry layout.
			mUser = (EditText) textEntryView.getChildAt(1);
			mPass = (EditText) textEntryView.getChildAt(3);
			mUser.setText(forumStatus.getUser());
			mPass.setText("");
			builder = new AlertDialog.Builder(ForumNavigationActivity.this);
			result = builder
					.setTitle(
							mActivity
									.getString(R.string.forumnavigateactivity_menu_login))
					.setView(textEntryView)
					.setCancelable(false)
					.setPositiveButton(
							mActivity
									.getString(R.string.forumnavigateactivity_menu_login),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									forumStatus.setUser(mUser
											.getText().toString());
									forumStatus
											.setPassword(mPass
													.getText().toString());
									// An empty user name is rejected and cleared. Otherwise the
									// forum stack and adapter are reset, long-term cache is
									// cleaned and a new ConfigAdapter authorizes the user.
									if (forumStatus.getUser().length() > 0) {
										forumStack.clear();
										mForumAdapter = null;
										configCheckAdapter = new ConfigAdapter(
												mActivity, forumStatus.getUrl());
										//remove forum title in cache
										Util.cleanCache("longterm/"+mActivity.getCachePath());
										((ConfigAdapter) configCheckAdapter)
												.authorize_user();
										showProgress();
									} else {
										Toast
												.makeText(
														mActivity,
														mActivity
																.getString(R.string.forumnavigateactivity_username_not_be_empty),
														Toast.LENGTH_LONG).show();
										forumStatus.setUser("");
										forumStatus.setPassword("");
									}

								}
							})
					.setNegativeButton(
							mActivity
									.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		// unsubscribe topic
		case 4:
			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_actions))
					.setAdapter(
							new ForumMenuAdapter(mActivity, 4),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the first row of the menu is acted on.
									if (which == 0) {
										ForumBaseAdapter cu = getCurrentAdapter(mActivity);
										cu.unSubscribeTopic(mFocusItemPosition);
										cu.notifyDataSetChanged();
									}
								}
							});
			result = builder.create();
			break;
		// subscribe topic
		case 5:
			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_actions))
					.setAdapter(
							new ForumMenuAdapter(mActivity, 5),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										ForumBaseAdapter cu = getCurrentAdapter(mActivity);
										cu.subscribeTopic(mFocusItemPosition);
										cu.notifyDataSetChanged();
										mActivity.showProgress();
									}
								}
							});
			result = builder.create();
			break;
		// inbox message options
		case 7: {
			// The item order depends on sending rights: with them it is reply, forward, delete,
			// view (0 to 3); without them it is delete, view (0 to 1). The `which` branches below
			// follow the same mapping.
			String[] dialog_items;
			if (forumStatus.isCanSendPm()) {
				dialog_items = new String[4];
				dialog_items[0] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_reply);
				dialog_items[1] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_forward);
				dialog_items[2] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_delete);
				dialog_items[3] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_view);
			} else {
				dialog_items = new String[2];
				dialog_items[0] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_delete);
				dialog_items[1] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_view);
			}
			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_actions))
					.setItems(dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int position = mFocusItemPosition;
									PrivateMessage item = (PrivateMessage) curPMAdapter
											.getItem(position);
									// Without sending rights, index 0 is delete and index 1 is
									// view, which is why these branches switch behaviour.
									if (which == 0) {
										if (forumStatus.isCanSendPm()) {

											mActivity
													.showProgress();
											if (forumStatus.getApiLevel() >= 3) {
												curPMAdapter.getQuotePm(item, 1);
											} else {
												curPMAdapter.getMessage(item, 1);

											}
										} else {
											mActivity
													.showProgress();
											curPMAdapter
													.deleteMessage(position);
										}
									} else if (which == 1) {
										if (forumStatus.isCanSendPm()) {
											mActivity
													.showProgress();
											if (forumStatus.getApiLevel() >= 3) {
												curPMAdapter.getQuotePm(item, 2);
											} else {
												curPMAdapter.getMessage(item, 2);
											}
										} else {
											Intent intent = new Intent(
													mActivity,
													DisplayUserInfoActivity.class);
											intent
													.putExtra("forumStatus",
															forumStatus);
											String username = item
													.getMsgFrom();
											if (username != null) {
												intent
														.putExtra(
																"iconusername",
																username);
												mActivity
														.startActivity(intent);
											} else {
												Toast
														.makeText(
																mActivity,
																mActivity
																		.getString(R.string.forumnavigateactivity_string_invalid_user),
																Toast.LENGTH_LONG)
														.show();
											}
										}
									} else if (which == 2) {
										mActivity
												.showProgress();
										curPMAdapter
												.deleteMessage(position);
									} else if (which == 3) {
										Intent intent = new Intent(mActivity,
												DisplayUserInfoActivity.class);
										intent.putExtra("forumStatus",
												forumStatus);
										String username = item.getMsgFrom();
										if (username != null) {
											intent.putExtra("iconusername",
													username);
											mActivity.startActivity(intent);
										} else {
											Toast
													.makeText(
															mActivity,
															mActivity
																	.getString(R.string.forumnavigateactivity_string_invalid_user),
															Toast.LENGTH_LONG)
													.show();
										}
									}
								}
							});
			result = builder.create();
		}
			break;
		// sent message options
		case 8: {
			String[] dialog_items;
			// With sending rights the items are forward (0) and delete (1); without them, only
			// delete (0).
			if (forumStatus.isCanSendPm()) {
				dialog_items = new String[2];
				dialog_items[0] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_forward);
				dialog_items[1] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_delete);
			} else {
				dialog_items = new String[1];
				dialog_items[0] = mActivity
						.getString(R.string.forumnavigateactivity_dlg_item_delete);

			}
			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_actions))
					.setItems(dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int position = mFocusItemPosition;
									PrivateMessage item = (PrivateMessage) curPMAdapter
											.getItem(position);
									if (which == 0) {
										if (forumStatus.isCanSendPm()) {
											mActivity
													.showProgress();
											curPMAdapter.getMessage(item, 2);
										} else {
											mActivity
													.showProgress();
											curPMAdapter
													.deleteMessage(position);
										}
									} else if (which == 1) {
										mActivity
												.showProgress();
										curPMAdapter
												.deleteMessage(position);
									}
								}
							});
			result = builder.create();
		}
			break;
		// subscribe forum
		case 12: {
			String[] dialog_items = new String[1];
			dialog_items[0] = mActivity
					.getString(R.string.forumnavigateactivity_dlg_item_subscribeforum);
			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_actions))
					.setItems(dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										ForumBaseAdapter cu = getCurrentAdapter(mActivity);
										String forumName = cu.subscribeForum(mFocusItemPosition);
										Toast.makeText(
												mActivity,
												String.format(
														mActivity
																.getString(R.string.SubscribeForum_success),
														forumName), Toast.LENGTH_LONG).show();
									}
								}
							});
			result = builder.create();
		}
			break;
		// topic prefix selection
		case 13: {
			ArrayList array = mForumAdapter.getPrefix();
			int plus;
			// An optional prefix adds a "no prefix" entry at index 0. Example: two prefixes that
			// are optional give three items, with prefix k at index k+1.
			if (mForumAdapter.requiredPrefix()) {
				plus = 0;
			} else {
				plus = 1;
			}
			final String[] dialog_items = new String[array.size() + plus];
			final String[] prefix_ids = new String[array.size() + plus];
			if (!mForumAdapter.requiredPrefix()) {
				dialog_items[0] = mActivity.getString(R.string.no_prefix);
				prefix_ids[0] = mActivity.getString(R.string.no_prefix);
			}
			for (int i = plus; i < (array.size() + plus); i++) {
				HashMap h = (HashMap) array.get(i - plus);
				String nameStr;
				try {
					// Prefix names arrive as bytes and are decoded as UTF-8, falling back to the
					// platform charset.
					nameStr = new String((byte[]) h.get("prefix_display_name"),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					nameStr = new String((byte[]) h.get("prefix_display_name"));
				}
				dialog_items[i] = nameStr;
				prefix_ids[i] = (String) h.get("prefix_id");
			}

			builder = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity
									.getString(R.string.string_prefixes))
					.setItems(dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent newIntent = new Intent(
											mActivity, CreateTopicActivity.class);
									newIntent.setAction(Intent.ACTION_PICK);
									newIntent.putExtra("forumStatus",
											forumStatus);
									newIntent.putExtra("forumid", mActivity
											.getTabAdapter().getForumId());
									newIntent.putExtra("prefix_names",
											dialog_items);
									newIntent
											.putExtra("prefix_values", prefix_ids);
									// prefix_position is sent only for a real prefix. It indexes
									// the arrays passed with the intent, including any "no prefix"
									// slot.
									if (!mForumAdapter.requiredPrefix()
											&& which == 0) {
										// "no prefix" chosen
									} else {
										newIntent
												.putExtra("prefix_position",
														which);
									}

									mActivity.startActivityForResult(newIntent,
											NEWTOPIC);
								}
							});
			result = builder.create();
		}
			break;
		// report private message
		case 20:
			factory = LayoutInflater.from(ForumNavigationActivity.this);
			textEntryView = (LinearLayout) factory.inflate(R.layout.report,
					null);
			final EditText mReason = (EditText) textEntryView.getChildAt(0);
			// The message id is captured when the dialog is built, which is why REPORTPM removes
			// and rebuilds it.
			final String pm_id = curPMAdapter.getCurPM().getMsgId();
			String default_message = mActivity.getString(R.string.report_dialog_default_message);
			String singature = TapPreferenceActivity.getSingature(mActivity);
			// The user's signature, when set, is added to the default report text after a blank
			// line.
			if(singature != null && singature.length() > 0 ){
				default_message = default_message + "\n\n" + singature;
			}
			mReason.setText(default_message);
			builder = new AlertDialog.Builder(ForumNavigationActivity.this);
			result = builder
					.setTitle(mActivity.getString(R.string.report_dialog_title))
					.setView(textEntryView)
					.setCancelable(false)
					.setPositiveButton(
							mActivity.getString(R.string.report_dialog_postive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ArrayList para = new ArrayList();
									para.add(pm_id);
									if (mReason.getText() != null) {
										// The reason is sent as bytes after the message id.
										para.add(mReason.getText().toString()
												.getBytes());
									} else {
										para.add(null);
									}
									curPMAdapter.report_pm(para);
									Toast
											.makeText(
													mActivity,
													mActivity
															.getString(R.string.report_successful),
													Toast.LENGTH_LONG).show();
								}
							}).setNegativeButton(
							mActivity.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		// forum password
		case 22:
			factory = LayoutInflater.from(ForumNavigationActivity.this);
			textEntryView = (LinearLayout) factory.inflate(R.layout.loginforum,
					null);
			final EditText password = (EditText) textEntryView.getChildAt(0);
			builder = new AlertDialog.Builder(ForumNavigationActivity.this);
			result = builder
					.setTitle(
							mActivity
									.getString(R.string.login_forum_title))
					.setView(textEntryView)
					.setCancelable(false)
					.setPositiveButton(
							mActivity.getString(R.string.report_dialog_postive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ArrayList para = new ArrayList();
									// The entered password goes to the current tab's adapter,
									// which logs in to that forum.
									mActivity.getCurrentAdapter(mActivity)
											.loginForum(password.getText().toString());
								}
							}).setNegativeButton(
							mActivity.getString(R.string.dlg_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		// mark entire forum read
		case 23:
			builder = new AlertDialog.Builder(mActivity);
			result = builder
			.setMessage(mActivity.getString(R.string.mark_entireforum_message))
			.setPositiveButton(
					mActivity.getString(R.string.dlg_positive_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The Forum tab marks its adapter's forum read; any other tab marks
							// the whole forum through the Latest adapter.
							if(mActivity.getCurTab().equals(FORUMTITLE)){
								mForumAdapter.markForumRead();
							}else{
								((LatestTopicAdapter)mLatestTopicAdapter).markForumRead();
							}
						}
					}).setNegativeButton(
					mActivity.getString(R.string.dlg_negative_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;
		default:
			result = null;
		}
		return result;
	}

	public void onDestroy() {
		// unbindService throws where the service was never bound (a screen opened by a search
		// intent), which must not skip super.onDestroy.
		try {
			tracker.stop();
			unbindService(svcConn);
		} catch (Exception e) {
		}
		super.onDestroy();
		tracker.stop();
	}

	/**
	 * Builds a new topic list when none exists or it is empty. Otherwise only a
	 * SubscribeTopicAdapter is refreshed, so a forum opened from the tab stays as it is. Guests
	 * get the login dialog.
	 */
	public void updateSubscribeTopic() {
		if (forumStatus.isLogin()) {
			if (mSubscribeAdapter == null
					|| mSubscribeAdapter.getCount() == 0) {
				showProgress();
				mSubscribeAdapter = new SubscribeTopicAdapter(mActivity,
						forumStatus.getUrl(), subscribeForumLayout);

			} else {
				if (mSubscribeAdapter instanceof SubscribeTopicAdapter) {
					mPBar.setVisibility(View.VISIBLE);
					((SubscribeTopicAdapter) mSubscribeAdapter).refresh();
				}
			}
		} else {
			mActivity.closeProgress();
			mActivity.showDialog(3);
		}
	}

	/**
	 * MENU builds or refreshes the More menu. USER opens the profile once and then falls back to
	 * MENU. ONLINE opens the online list and keeps its flag.
	 */
	public void updateMore() {
		if (moreTabFlag == MORETABMENUFLAG) {
			if (forumStatus.isLogin()) {
				// Posts code 17-like closing (code 27), so progress is closed after this call
				// returns.
				updateUI(27, null);
			}
			if (moreAdapter == null) {
				moreAdapter = new MoreAdapter(mActivity, forumStatus
						.getUrl(), mSwitcher);
			} else {
				moreAdapter.refresh();
			}
		} else if (moreTabFlag == MORETABUSERFLAG) {
			moreTabFlag = MORETABMENUFLAG;
			moreAdapter.openProfile();

		} else if (moreTabFlag == MORETABONLINEFLAG) {
			moreAdapter.openWhosOnline();
		}
	}

	/**
	 * Progress shows only when the list is absent or empty. An existing list reloads only on
	 * forceRefresh.
	 */
	public void updateLatestTopic(boolean forceRefresh) {
		if (mLatestTopicAdapter == null
				|| mLatestTopicAdapter.getCount() == 0) {
			showProgress();
		}
		if (mLatestTopicAdapter == null) {
			mLatestTopicAdapter = new LatestTopicAdapter(mActivity, forumStatus
					.getUrl());
			((LatestTopicAdapter) mLatestTopicAdapter)
					.setView(latestSwitcher);
			mLatestTopicAdapter.refresh();
		} else {
			if (forceRefresh) {
				mLatestTopicAdapter.refresh();
			}
		}
	}

	/**
	 * Acts only on a root ForumAdapter. A sub-forum adapter on top of the stack is left alone, and
	 * an empty list reloads even without forceUpdate.
	 */
	public void updateForum(boolean forceUpdate) {
		if (mForumAdapter == null) {
			showProgress();
			mForumAdapter = new ForumAdapter(mActivity, forumStatus.getUrl(),
					forumLayout);
			((ForumAdapter) mForumAdapter).updateForum();
		} else if (mForumAdapter instanceof ForumAdapter) {
			if (forceUpdate || mForumAdapter.getCount() == 0) {
				showProgress();
				((ForumAdapter) mForumAdapter).updateForum();
			}
		}
	}

	/**
	 * removeDialog(0) comes first so the next showProgress builds a fresh dialog. The splash is
	 * dismissed once and unlocks the portrait orientation set in onCreate.
	 */
	public void closeProgress() {
		mActivity.removeDialog(0);
		try {
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mActivity
						.dismissDialog(0);
			}
			if (mProgressDlgInitial != null && mProgressDlgInitial.isShowing()) {
				mActivity
						.removeDialog(99);
				mActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mActivity.dismissDialog(99);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mPBar.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing opens while the splash is showing, so start-up requests reuse the splash as their
	 * progress.
	 */
	public void showProgress() {
		try {
			if (mProgressDlgInitial == null
					|| !mProgressDlgInitial.isShowing()) {
				mActivity
						.showDialog(0);
				mPBar.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops both navigation stacks and the Subscribe adapter, then wipes the session cache and
	 * recreates both cache directories.
	 */
	public void updateAdapterEngine() {
		forumStack.clear();
		subscribeforumStack.clear();
		mSubscribeAdapter = null;

		Util.cleanCache("session/" + mActivity.getCachePath());
		Util.createCacheSessionDir(cacheUrl);
		Util.createCacheLongtermDir(cacheUrl);
	}

	/**
	 * The first visit builds the inbox adapter. It loads the inbox when its id is known and
	 * otherwise asks for box info first; later visits redisplay it.
	 */
	public void updatePMInbox() {
		if (forumStatus.isLogin()) {
			if (mInboxAdapter == null) {
				showProgress();
				mInboxAdapter = new PMAdapter(mActivity, forumStatus
						.getUrl(), pmSwitcher);
				curPMAdapter = mInboxAdapter;
				if (getInboxId() != null && getInboxId().length() > 0) {
					mInboxAdapter.getInbox();
				} else {
					mInboxAdapter.getboxInfo();
				}
			} else {
				curPMAdapter = mInboxAdapter;
				mInboxAdapter.display();
			}
		} else {
			mActivity.showDialog(3);
		}
	}

	/**
	 * The outbox adapter is built and loaded once, then redisplayed. Either way it becomes the
	 * current PM adapter.
	 */
	public void updatePMOutbox() {
		if (forumStatus.isLogin()) {
			if (mOutboxAdapter == null) {
				showProgress();
				mOutboxAdapter = new PMAdapter(mActivity, forumStatus
						.getUrl(), pmSwitcher);
				mOutboxAdapter.getOutbox();
			} else {
				mOutboxAdapter.display();
			}
			curPMAdapter = mOutboxAdapter;
		} else {
			mActivity.showDialog(3);
		}
	}

	/**
	 * Posts the guest title (20 with false) before start-up (29). The handler processes them in
	 * that order.
	 */
	public void guestLogin() {

		updateUI(20, false);
		updateUI(29, false);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if ((Intent.ACTION_SEARCH.equals(intent.getAction()))) {
			doSearchQuery(intent, "onNewIntent()");
		}
	}

	/**
	 * Registers this forum's account with the alarm service as soon as the bind completes, and
	 * forgets the service when it disconnects.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = (IAlarmMonitor) binder;
			try {
				service.registerAccount(forumStatus
						.getForumId(), forumStatus.getUser(), listener);
			} catch (Throwable t) {
				Log.e("Patchy",
						"Exception in call to registerAccount()", t);
			}

		}

		public void onServiceDisconnected(ComponentName compName) {
			service = null;
		}
	};
	/**
	 * Service callbacks are moved to the main thread as code 35 before any toast is shown.
	 */
	private IAlarmListener listener = new IAlarmListener() {
		public void newPmStatus(String status) {
			mActivity.updateUI(35, status);
		}
	};

	private IAlarmMonitor service = null;
	
	/**
	 * Closes the progress and splash dialogs before state is saved. Exceptions are ignored, since
	 * either dialog may never have been shown.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try {
			dismissDialog(0);
		} catch (Exception e) {
		}
		try {
			dismissDialog(99);
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}
	/**
	 * Shows the search query of the given intent in a toast.
	 * 
	 * @param intent The intent, which should contain the QUERY extra.
	 * @param entryPoint Where the search intent arrived; not used.
	 */
	private void doSearchQuery(Intent intent, String entryPoint) {
	    // get the query string from the intent
	    String query = intent.getStringExtra(SearchManager.QUERY);
	    Toast.makeText(this, query, Toast.LENGTH_SHORT).show();
	}

}
