package com.syledor.tapatalkcc.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syledor.tapatalkcc.TapatalkEngine;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.PasswordCrypt;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.activity.TapPreferenceActivity;
import com.syledor.tapatalkcc.adapter.CallBackInterface;
import com.syledor.tapatalkcc.bean.ForumStatus;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.ExtraForumDataSqlHelper;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Checks the saved accounts of the favourite forums for new private messages. setupPings makes
 * AlarmManager start the service at the rate chosen in NotificationSetting; each start runs one
 * check on a thread of its own (a start that comes while a check runs joins that check), and the
 * service stops itself when the check is done. A check logs every account whose notification is
 * on into the forum (get_config, then login or authorize_user) and asks get_inbox_stat; for new
 * unread messages it posts a notification that opens the forum on its PM tab and tells the
 * listeners registered through the binder for that forum and user. The engine hands its replies
 * to the main looper, so the check thread waits for them there and must never be the main thread;
 * notifications and listeners are served on the main thread.
 */
public class NotificationAlarmService extends Service {
	static final String NOTIFICATION_FLAG = "notification_flag";
	/** Minutes between two checks, one of account_settings_check_frequency_values_push. */
	static final String CHECK_FREQUENCY = "notification_check_frequency";
	static final String DEFAULT_CHECK_FREQUENCY = "15";
	/** The notification sound's URI; "" is silent. */
	static final String RINGTONE = "notification_ringtone";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Object[]> mAccounts = new ArrayList<Object[]>();
	private final IBinder mBinder = new AlarmMonitor();
	private boolean mChecking = false;
	private int mLastStartId;

	/**
	 * Schedules the checks at the chosen rate, the first one a period from now, or cancels them
	 * when notifications are off. Calling it again replaces the earlier schedule.
	 */
	public static void setupPings(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent check = PendingIntent.getService(context, 0, new Intent(context,
				NotificationAlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.cancel(check);
		if (settings.getBoolean(NOTIFICATION_FLAG, false)) {
			long period = Long.parseLong(settings.getString(CHECK_FREQUENCY, DEFAULT_CHECK_FREQUENCY)) * 60 * 1000;
			alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + period, period, check);
		}
	}

	/**
	 * The notification rule that FavoriateForumAdapter shows, less the global flag: the forum id's
	 * entry, else the forum URL's entry, else on.
	 */
	static boolean isAccountChecked(SharedPreferences settings, TapatalkForum forum) {
		if (settings.contains(forum.getId() + "|notification")) {
			return settings.getBoolean(forum.getId() + "|notification", false);
		}
		if (settings.contains(forum.getUrl() + "|notification")) {
			return settings.getBoolean(forum.getUrl() + "|notification", false);
		}
		return true;
	}

	/**
	 * The user name saved for the forum, under its id or else its URL, or null.
	 */
	static String getSavedUser(SharedPreferences accounts, TapatalkForum forum) {
		String user = accounts.getString(forum.getId() + "|username", null);
		if (user == null || user.length() == 0) {
			user = accounts.getString(forum.getUrl() + "|username", null);
		}
		return user == null || user.length() == 0 ? null : user;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			mLastStartId = startId;
			if (mChecking) {
				return START_NOT_STICKY;
			}
			mChecking = true;
		}
		new Thread("NotificationAlarmService") {
			public void run() {
				try {
					checkAccounts();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mHandler.post(new Runnable() {
						public void run() {
							synchronized (NotificationAlarmService.this) {
								mChecking = false;
								stopSelf(mLastStartId);
							}
						}
					});
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * One check, on the check thread.
	 */
	private void checkAccounts() throws Exception {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (!settings.getBoolean(NOTIFICATION_FLAG, false)) {
			return;
		}
		SharedPreferences accounts = getSharedPreferences(ForumNavigationActivity.PREFERENCE, MODE_PRIVATE);
		String database = getString(R.string.database_name);
		int version = Integer.parseInt(getString(R.string.database_version));
		ArrayList<TapatalkForum> favourites = new FavoriateSqlHelper(this, database, null, version).getFavoriate();
		ExtraForumDataSqlHelper extra = new ExtraForumDataSqlHelper(this, database, null, version);
		String deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		for (TapatalkForum forum : favourites) {
			String user = getSavedUser(accounts, forum);
			if (user == null || !isAccountChecked(settings, forum)) {
				continue;
			}
			// The password is read as ForumNavigationActivity.onCreate reads it: encrypted with the
			// device id, or the stored text itself when that does not decrypt.
			String stored = accounts.getString(forum.getId() + "|password", null);
			if (stored == null || stored.length() == 0) {
				stored = accounts.getString(forum.getUrl() + "|password", null);
			}
			String password = "";
			if (stored != null && stored.length() > 0) {
				PasswordCrypt pc = new PasswordCrypt();
				pc.setPassword(deviceId);
				password = pc.decrypt(stored);
			}
			if ((password == null || password.length() == 0) && stored != null) {
				password = stored;
			}
			if (password == null || password.length() == 0) {
				continue;
			}
			checkAccount(extra.getExtraData(forum), user, password, settings);
		}
	}

	private void checkAccount(final TapatalkForum forum, final String user, String password,
			final SharedPreferences settings) throws Exception {
		ForumStatus status = new ForumStatus();
		status.setUrl(ForumNavigationActivity.FORUM_URL);
		status.setforumId(forum.getId() + "");
		status.setActionId(forum.getId() + "");
		status.setforumName(forum.getName());
		status.setFolder(forum.getFolder());
		status.setExt(forum.getExt());
		status.admob_id = forum.getAdmobId();
		status.setUser(user);
		status.setPassword(password);
		String url = status.getUrl();
		url = (url.endsWith("/") ? url : url + "/") + status.getFolder() + "/mobiquo." + status.getExt();
		Replies replies = new Replies();
		TapatalkEngine engine = new TapatalkEngine(status.getActivityID(), url, replies,
				TapPreferenceActivity.getSFR(this), status);

		Object config = replies.ask(engine, "get_config", new ArrayList());
		if (!(config instanceof HashMap)) {
			return;
		}
		status.setConfig((HashMap) config);
		String login = status.getAuthroizeUserFunction();
		Object answer = replies.ask(engine, login, status.getLoginParams());
		if (!(answer instanceof HashMap)
				|| !ForumStatus.flag(((HashMap) answer).get(login.equals("login") ? "result" : "authorize_result"))) {
			return;
		}
		status.setLogin(true);
		Object stat = replies.ask(engine, "get_inbox_stat", new ArrayList());
		if (!(stat instanceof HashMap) || ((HashMap) stat).get("inbox_unread_count") == null) {
			return;
		}
		final int unread = Integer.parseInt(((HashMap) stat).get("inbox_unread_count").toString().trim());

		// "New": get_inbox_stat gives only a count, so a check keeps two times per forum. Every
		// check sets last_run_time; a check that finds no unread PM also sets
		// last_read_pm_time (PMs read up to then) to the same value. Unread PMs are new when
		// last_read_pm_time >= last_run_time: the check before found none unread, or the forum
		// was opened since (ForumNavigationActivity sets last_run_time to last_read_pm_time, so
		// PMs still unread after a visit are told of once more), or no check has run yet. A
		// check that finds unread PMs sets last_run_time past last_read_pm_time, so they are told
		// of only once, and more PMs that come while some stay unread are not told of again.
		String runKey = forum.getId() + "|tapatalk_service_last_run_time";
		String readKey = forum.getId() + "|tapatalk_service_last_read_pm_time";
		long now = System.currentTimeMillis();
		long lastRun = settings.getLong(runKey, 0);
		long lastRead = settings.getLong(readKey, 0);
		boolean isNew = unread > 0 && lastRead >= lastRun;
		if (unread > 0) {
			settings.edit().putLong(runKey, Math.max(now, lastRead + 1)).commit();
		} else {
			long time = Math.max(now, lastRun);
			settings.edit().putLong(readKey, time).putLong(runKey, time).commit();
		}
		if (!isNew) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				notifyNewPms(forum, user, unread, settings);
			}
		});
	}

	/**
	 * Posts the notification for the account and tells its listeners; on the main thread.
	 */
	private void notifyNewPms(TapatalkForum forum, String user, int unread, SharedPreferences settings) {
		String forumId = forum.getId() + "";
		int id = (forumId + user).hashCode();
		Intent open = new Intent(this, ForumNavigationActivity.class);
		open.putExtra("forumId", forum.getId().intValue());
		open.putExtra("url", forum.getUrl());
		open.putExtra("forumName", forum.getName());
		if (forum.getFolder() != null && forum.getFolder().length() > 0) {
			open.putExtra("folder", forum.getFolder());
		}
		if (forum.getExt() != null && forum.getExt().length() > 0) {
			open.putExtra("ext", forum.getExt());
		}
		if (forum.getAdmobId() != null && forum.getAdmobId().length() > 0) {
			open.putExtra("admob_id", forum.getAdmobId());
		}
		open.putExtra("viewpm", true);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent content = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = user + " @ " + forum.getName();
		String text = getString(R.string.notification_privatemessage, unread);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.stat_sms)
				.setTicker(getString(R.string.New_PM_Message_1))
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(unread)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(content)
				.setAutoCancel(true);
		String ringtone = settings.getString(RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		if (ringtone != null && ringtone.length() > 0) {
			builder.setSound(Uri.parse(ringtone));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());

		ArrayList<IAlarmListener> listeners = new ArrayList<IAlarmListener>();
		synchronized (mAccounts) {
			for (Object[] account : mAccounts) {
				if (forumId.equals(account[0]) && user.equals(account[1])) {
					listeners.add((IAlarmListener) account[2]);
				}
			}
		}
		for (IAlarmListener listener : listeners) {
			listener.newPmStatus(title + ": " + text);
		}
	}

	/**
	 * The binder a screen gets from bindService: keeps its listener with the forum id and user
	 * (one registration per listener).
	 */
	private class AlarmMonitor extends Binder implements IAlarmMonitor {
		public void registerAccount(String forumId, String user, IAlarmListener listener) {
			synchronized (mAccounts) {
				removeAccount(listener);
				mAccounts.add(new Object[] { forumId, user, listener });
			}
		}

		public void removeAccount(IAlarmListener listener) {
			synchronized (mAccounts) {
				for (Iterator<Object[]> it = mAccounts.iterator(); it.hasNext();) {
					if (it.next()[2] == listener) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Lets the check thread wait for the engine's replies, which come on the main looper.
	 */
	private static class Replies implements CallBackInterface {
		private final LinkedBlockingQueue<ArrayList> mReplies = new LinkedBlockingQueue<ArrayList>();

		/**
		 * Sends the call and returns the decoded reply, or null when it failed or took too long.
		 */
		Object ask(TapatalkEngine engine, String method, ArrayList params) throws InterruptedException {
			engine.call(method, params);
			ArrayList result = mReplies.poll(3 * Util.timeout, TimeUnit.MILLISECONDS);
			if (result == null || !Boolean.TRUE.equals(result.get(2))) {
				return null;
			}
			return result.get(1);
		}

		public void callBack(ArrayList result) {
			mReplies.offer(result);
		}

		public boolean isOpCancel() {
			return false;
		}

		public void setOpCancel(boolean value) {
		}

		public void updateSubclassDialog(int mode) {
		}
	}
}
