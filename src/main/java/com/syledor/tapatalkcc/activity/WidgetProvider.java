/*
 * Keeps home-screen widgets that each show one favourite forum: a user name, "@" plus the forum
 * name, an icon, and taps that open the forum. Each widget's forum name, icon URL and two counts
 * are saved as one "###"-joined string in a private SharedPreferences file, keyed by the widget
 * id. Adding a widget writes that entry and deleting one removes it. The update paths read the
 * entry back to rebuild the RemoteViews, and the per-forum updates scan every entry for a matching
 * first field. For the icon, a downloaded bitmap comes first, then the favourite's stored icon,
 * then the app icon.
 */
package com.syledor.tapatalkcc.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WidgetProvider extends AppWidgetProvider {

	static private HashMap notificationMap = new HashMap();

	private static HashMap forumMap = new HashMap();

	public static final String PREFERENCE = "com.syledor.tapatalkcc.activity.WidgetProvider.prefernece";

	private static final String TAG = "WidgetProvider";

	/**
	 * The widget host passes the ids to refresh. Each id gets its own thread running updateWidget,
	 * so three ids start three independent threads.
	 */
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(TAG, "onUpdate 1");

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			Log.d(TAG, "wjw onUpdate 2 appWidgetIds[" + i + "] = "
					+ appWidgetIds[i]);

			final int appWidgetId = appWidgetIds[i];
			// The update downloads the forum's icon, which the broadcast thread must not wait for.
			new Thread() {
				public void run() {
					updateWidget(context, appWidgetManager, appWidgetId);
				}
			}.start();
		}

		Log.d(TAG, "onUpdate 3");

	}

	/**
	 * Removing each deleted widget's preference entry also stops the forum-name scans in
	 * WidgetItem from finding and redrawing it.
	 */
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		Log.d(TAG, "onDeleted");

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			
			final int appWidgetId = appWidgetIds[i];
			WidgetItem.deleteWidget(context, appWidgetId);
		}

	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled");
	}

	/**
	 * Both counts start at zero. The WidgetItem constructor draws and saves the widget on its own
	 * thread, so this returns before the widget shows any content.
	 */
	static void addWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, TapatalkForum theForum) {
		Log.d(TAG, "addWidget 1");
		WidgetItem.addWidget(context, appWidgetId, theForum.getName(),
				theForum.getIconUrl(), 0, 0);
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {

		Log.d(TAG, "updateWidget 2");

		WidgetItem.updateWidget(context, appWidgetManager, appWidgetId);

	}

	/**
	 * Forwards the forum name, and every widget whose stored forum name equals it gets a
	 * WidgetItem built from its entry.
	 */
	public static void updateWidtet(Context context,
			AppWidgetManager appWidgetManager, String forumName,
			int unreadCount, int type) {

		Log.d(TAG, "updateWidget 3");

		WidgetItem.updateWidtet(context, appWidgetManager, forumName,
				unreadCount, type);
	}

	/**
	 * Forwards to the icon update, where a non-empty iconUrl replaces the stored one for every
	 * widget showing that forum.
	 */
	public static void updateWidtet(Context context,
			AppWidgetManager appWidgetManager, String forumName,
			String iconUrl) {

		Log.d(TAG, "updateWidget 4");

		WidgetItem.updateWidget(context, appWidgetManager, forumName, iconUrl);
	}

	/**
	 * Each instance stands for one widget id during one add or update. The constructors do all the
	 * work, and the static methods only choose which constructor to run for which ids.
	 */
	public static class WidgetItem {

		// separator between the fields stored in the widget preference string
		private static String WIDGETITEMTAG = "###";
		// splits a stored string at each separator that no further '#' follows, so a '#' inside
		// the forum name or icon URL (even at its end) stays in that field
		private static String WIDGETITEMFIELDS = WIDGETITEMTAG + "(?!#)";
		
		/**
		 * Set from the download result, or to null when there is no URL. Icon selection reads it
		 * before falling back to the favourite's icon.
		 */
		Bitmap mIcon = null;
		
		private AppWidgetManager mAppWidgetManager = null;
		
		Context mContext;
		
		int mAppWidgetId;
		
		String mForumName;
		
		String mIconUrl;
		
		private int mPrivateMessages;
		
		private int mPosts;

		/**
		 * Fields are set before the thread starts, and the thread reads them. The preference entry
		 * is committed only after the views are pushed, so a per-forum scan that runs before the
		 * thread finishes does not find this widget.
		 */
		private WidgetItem(Context context, int appWidgetId,
				String forumName, String iconUrl, int privateMsgCount, int posts) {
			
			mContext = context;
			
			mAppWidgetId = appWidgetId;
			
			mForumName = forumName;
			
			mIconUrl = iconUrl;
			
			mPrivateMessages = privateMsgCount;
			
			mPosts = posts;
			
			new Thread() {
				public void run() {

					if (mIconUrl != null) {
						String filePath = Util.returnBitMap(mIconUrl, null);
						mIcon = Util.getRemotePic(filePath, 40, 40);
					} else
						mIcon = null;
					String mUsername = ""; 
					
					RemoteViews views = new RemoteViews(
							mContext.getPackageName(), R.layout.appwidget_provider);

					// The database name and version come from string resources. parseInt throws if
					// the version resource is not a number.
					FavoriateSqlHelper db = new FavoriateSqlHelper(mContext,
							mContext.getString(R.string.database_name), null,
							Integer.parseInt(mContext
									.getString(R.string.database_version)));

					// Null when the forum name is not among the favourites. The icon branch below
					// checks for null before it uses the object.
					TapatalkForum favoriateForum = db.getFavoriate(mForumName);
					
					mUsername = Util.getUsernameByForum(mContext,
							favoriateForum);
					
					// A null user name shows the guest string in its place.
					views.setTextViewText(
							R.id.appwidget_username,
							(mUsername != null) ? mUsername : mContext.getString(R.string.forumnavigateactivity_guest));
					views.setTextViewText(R.id.appwidget_forumname, "@" + mForumName);

					// The order is: the downloaded icon if non-null, otherwise the favourite's
					// stored icon if present, otherwise the app icon drawable.
					if (mIcon == null && favoriateForum != null && favoriateForum.getIcon() != null) {
						views.setImageViewBitmap(R.id.headicon, favoriateForum
								.getIcon());
					} else if (mIcon != null) {
						views.setImageViewBitmap(R.id.headicon, mIcon);
					} else{
						views.setImageViewResource(R.id.headicon, R.drawable.appicon);
					}
					
					// One PendingIntent goes on all three views, so a tap on the icon, the name or
					// the body opens the same screen.
					PendingIntent mIntent = getStartIntent(mForumName);
					
					views.setOnClickPendingIntent(R.id.headicon, mIntent);
					
					views.setOnClickPendingIntent(R.id.appwidget_forumname, mIntent);
					
					views.setOnClickPendingIntent(R.id.appwidget_main, mIntent);

					views.setViewVisibility(R.id.appwidget_main, View.VISIBLE);

					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(mContext);
					appWidgetManager.updateAppWidget(mAppWidgetId, views);

					SharedPreferences pref = mContext
							.getSharedPreferences(
									PREFERENCE,
									Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = pref.edit();
					// The key is the widget id in decimal. For example, widget 42 showing forum
					// "Foo" with icon URL "u" stores "Foo###u###0###0" under "42".
					editor.putString("" + mAppWidgetId, getPreferenceString());
					editor.commit();
				};
			}.start();
		}
		
		/**
		 * Redraws a widget from its saved entry for onUpdate. Nothing happens when the id has no
		 * entry or an empty one. Unlike the add path, it does not write the entry back.
		 */
		private WidgetItem(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
			
			mContext = context;
			
			mAppWidgetManager = appWidgetManager;
			
			mAppWidgetId = appWidgetId;
			
			SharedPreferences pref = mContext
					.getSharedPreferences(PREFERENCE,
							Context.MODE_PRIVATE);
			String mPrefString = pref.getString(mAppWidgetId + "", null);
			
			if (mPrefString != null && mPrefString.length() > 0) {
				
				// A normal entry "Foo###u###3###7" splits into "Foo", "u", "3" and "7". A forum
				// named "C#" is stored as "C####u..." and still splits back to "C#".
				String[] fields = mPrefString.split(WIDGETITEMFIELDS);
				// Fields come back in the order getPreferenceString writes them: forum name, icon
				// URL, private messages, posts. A value with fewer than four fields makes the
				// lookup throw, and a non-numeric count makes parseInt throw.
				mForumName = fields[0];
				// The icon URL was written with append, so a null URL comes back as the text
				// "null". A field read here is never null.
				mIconUrl = fields[1];
				mPrivateMessages = Integer.parseInt(fields[2]);
				mPosts = Integer.parseInt(fields[3]);	
				
				// This runs on the caller's thread; onUpdate calls it on a thread of its own, off
				// the broadcast thread.
				if (mIconUrl != null) {
					String filePath = Util.returnBitMap(mIconUrl, null);
					mIcon = Util.getRemotePic(filePath, 40, 40);
				} else
					mIcon = null;
				String mUsername = ""; 
				
				RemoteViews views = new RemoteViews(
						mContext.getPackageName(), R.layout.appwidget_provider);

				FavoriateSqlHelper db = new FavoriateSqlHelper(mContext,
						mContext.getString(R.string.database_name), null,
						Integer.parseInt(mContext
								.getString(R.string.database_version)));

				TapatalkForum favoriateForum = db.getFavoriate(mForumName);
				
				mUsername = Util.getUsernameByForum(mContext,
						favoriateForum);
				
				views.setTextViewText(
						R.id.appwidget_username,
						(mUsername != null) ? mUsername : context.getString(R.string.forumnavigateactivity_guest));
				views.setTextViewText(R.id.appwidget_forumname, "@" + mForumName);

				if (mIcon == null && favoriateForum != null && favoriateForum.getIcon() != null) {
					views.setImageViewBitmap(R.id.headicon, favoriateForum
							.getIcon());
				} else if (mIcon != null) {
					views.setImageViewBitmap(R.id.headicon, mIcon);
				} else{
					views.setImageViewResource(R.id.headicon, R.drawable.appicon);
				}
				
				PendingIntent mIntent = getStartIntent(mForumName);
				
				views.setOnClickPendingIntent(R.id.headicon, mIntent);
				
				views.setOnClickPendingIntent(R.id.appwidget_forumname, mIntent);
				
				views.setOnClickPendingIntent(R.id.appwidget_main, mIntent);
				
				views.setViewVisibility(R.id.appwidget_main, View.VISIBLE);

				AppWidgetManager widgetManager = AppWidgetManager
						.getInstance(mContext);
				widgetManager.updateAppWidget(mAppWidgetId, views);
			}
		}
		
		/**
		 * Only loads the saved fields into the new item. It does not touch the views or the
		 * preference file.
		 */
		private WidgetItem(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int unreadCount, int type) {
			
			mContext = context;
			
			mAppWidgetManager = appWidgetManager;
			
			mAppWidgetId = appWidgetId;
			
			SharedPreferences pref = mContext
					.getSharedPreferences(PREFERENCE,
							Context.MODE_PRIVATE);
			String mPrefString = pref.getString(mAppWidgetId + "", null);
			
			if (mPrefString != null && mPrefString.length() > 0) {
				
				String[] fields = mPrefString.split(WIDGETITEMFIELDS);
				mForumName = fields[0];
				mIconUrl = fields[1];
				mPrivateMessages = Integer.parseInt(fields[2]);
				mPosts = Integer.parseInt(fields[3]);	
			}
		}
		
		/**
		 * Reloads the saved entry and then, on a thread, rebuilds only the icon, the click intents
		 * and the visibility. After that it rewrites the entry so the new icon URL persists.
		 */
		private WidgetItem(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String iconUrl) {
			
			mContext = context;
			
			mAppWidgetManager = appWidgetManager;
			
			mAppWidgetId = appWidgetId;
			
			SharedPreferences pref = mContext
					.getSharedPreferences(PREFERENCE,
							Context.MODE_PRIVATE);
			String mPrefString = pref.getString(mAppWidgetId + "", null);
			
			if (mPrefString != null && mPrefString.length() > 0) {
				
				String[] fields = mPrefString.split(WIDGETITEMFIELDS);
				mForumName = fields[0];
				mIconUrl = fields[1];
				mPrivateMessages = Integer.parseInt(fields[2]);
				mPosts = Integer.parseInt(fields[3]);
				
				// A null or empty iconUrl keeps the saved URL.
				if (iconUrl != null && iconUrl.length() > 0) {
					mIconUrl = iconUrl;
				}
				
				new Thread() {
					public void run() {

						RemoteViews views = new RemoteViews(
								mContext.getPackageName(), R.layout.appwidget_provider);
						
						if (mIconUrl != null) {
							String filePath = Util.returnBitMap(mIconUrl, null);
							mIcon = Util.getRemotePic(filePath, 40, 40);
						} else
							mIcon = null;

						FavoriateSqlHelper db = new FavoriateSqlHelper(mContext,
								mContext.getString(R.string.database_name), null,
								Integer.parseInt(mContext
										.getString(R.string.database_version)));

						TapatalkForum favoriateForum = db.getFavoriate(mForumName);
						
						if (mIcon == null && favoriateForum != null && favoriateForum.getIcon() != null) {
							views.setImageViewBitmap(R.id.headicon, favoriateForum
									.getIcon());
						} else if (mIcon != null) {
							views.setImageViewBitmap(R.id.headicon, mIcon);
						} else 
							views.setImageViewResource(R.id.headicon, R.drawable.appicon);
						
						PendingIntent mIntent = getStartIntent(mForumName);
						
						views.setOnClickPendingIntent(R.id.headicon, mIntent);
						
						views.setOnClickPendingIntent(R.id.appwidget_forumname, mIntent);
						
						views.setOnClickPendingIntent(R.id.appwidget_main, mIntent);

						views.setViewVisibility(R.id.appwidget_main, View.VISIBLE);

						AppWidgetManager widgetManager = AppWidgetManager
								.getInstance(mContext);
						widgetManager.updateAppWidget(mAppWidgetId, views);

						SharedPreferences pref = mContext
								.getSharedPreferences(
										PREFERENCE,
										Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = pref.edit();
						editor.putString("" + mAppWidgetId, getPreferenceString());
						editor.commit();
					};
				}.start();
			}
		}
	    
	    /**
	     * Removing a key that is not present leaves the file unchanged. commit writes the change
	     * before returning.
	     */
	    public static void deleteWidget(Context context,int appWidgetId) {
	    	
	    	final SharedPreferences.Editor editor = context
	        						 .getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
	        						 .edit();
	    	editor.remove(appWidgetId+"");
	    	editor.commit();
	    }
		
	    /**
	     * The counts saved for a new widget are always zero. The constructor draws and saves it on
	     * its own thread.
	     */
	    public static void addWidget(Context context, int appWidgetId,
	    		                     String forumName, String iconUrl,
	    		                           int privateMessages, int posts) {
	    	
	    	new WidgetItem(context, appWidgetId, forumName, iconUrl, 0, 0);
	    }
	    
	    public static void updateWidget(Context context,
	    			AppWidgetManager appWidgetManager, int appWidgetId) {
	    	
	    	new WidgetItem(context, appWidgetManager, appWidgetId);
	    }
	    
	    /**
	     * Every key in this preference file is a widget id written by this class, which is why
	     * parseInt on the key and the String cast on its value hold. All widgets showing the same
	     * forum are updated, not only the first one found.
	     */
	    public static void updateWidtet(Context context,
    			AppWidgetManager appWidgetManager, String forumName, int unreadCount, int type) {
	    	
	    	SharedPreferences mPref = context.getSharedPreferences(
	    			PREFERENCE,
					Context.MODE_PRIVATE);
	    	Map<String,?> keys = mPref.getAll();
	    	Set<String> mAppWidgetIds = keys.keySet();
	    	
	    	Iterator <String> itr = mAppWidgetIds.iterator();   
			while (itr.hasNext()) {
				String mAppWidgetId = itr.next();
				String mPreferenceString = (String)keys.get(mAppWidgetId);
				if(mPreferenceString != null && mPreferenceString.length() > 0) {
					if (mPreferenceString != null) {
						// The forum is matched against the stored forum name field as a whole.
						if (mPreferenceString.split(WIDGETITEMFIELDS)[0].equals(forumName)) {
							
							new WidgetItem(context, appWidgetManager, Integer.parseInt(mAppWidgetId), unreadCount, type);
						}
					}
				}
			}
	    }
	    
	    /**
	     * Same scan as the count update, but each match is redrawn with the given icon URL and its
	     * entry is saved again.
	     */
	    public static void updateWidget(Context context,
    			AppWidgetManager appWidgetManager, String forumName, String iconUrl) {
	    	
	    	SharedPreferences mPref = context.getSharedPreferences(
	    			PREFERENCE,
					Context.MODE_PRIVATE);
	    	Map<String,?> keys = mPref.getAll();
	    	Set<String> mAppWidgetIds = keys.keySet();
	    	
	    	Iterator <String> itr = mAppWidgetIds.iterator();   
			while (itr.hasNext()) {
				String mAppWidgetId = itr.next();
				String mPreferenceString = (String)keys.get(mAppWidgetId);
				if(mPreferenceString != null && mPreferenceString.length() > 0) {
					if (mPreferenceString != null) {
						if (mPreferenceString.split(WIDGETITEMFIELDS)[0].equals(forumName)) {
							
							new WidgetItem(context, appWidgetManager, Integer.parseInt(mAppWidgetId), iconUrl);
						}
					}
				}
			}
	    }

		public String getForumName() {
			return mForumName;
		}

		public int getPrivateMsgsCount() {
			return mPrivateMessages;
		}

		public int getPosts() {
			return mPosts;
		}
		
		Bitmap getIcon() {
			return mIcon;
		}
		
		/**
		 * Writes the fields in the order the split readers expect: name, icon URL, private
		 * messages, posts. String.valueOf and append turn a null name or URL into the text "null".
		 */
		final String getPreferenceString() {
			StringBuilder stringBuilder = new StringBuilder(String.valueOf(mForumName));
			stringBuilder.append(WIDGETITEMTAG);
			stringBuilder.append(mIconUrl);
			stringBuilder.append(WIDGETITEMTAG);
			stringBuilder.append(mPrivateMessages);
			stringBuilder.append(WIDGETITEMTAG);
			stringBuilder.append(mPosts);
			return stringBuilder.toString();
		}
		
		/**
		 * A favourite with a URL opens ForumNavigationActivity with its name, URL and id.
		 * Otherwise it opens EntryActivity. A null favourite id makes intValue throw.
		 */
		final PendingIntent getStartIntent(String forumName) {
			FavoriateSqlHelper db = new FavoriateSqlHelper(mContext, mContext
					.getString(R.string.database_name), null, Integer
					.parseInt(mContext.getString(R.string.database_version)));
			
			TapatalkForum forumItem = db.getFavoriate(forumName);
		
			if (forumItem != null && forumItem.getUrl() != null) {

				Intent intentOne = new Intent(mContext,
						ForumNavigationActivity.class);
				intentOne.putExtra("forumName", forumItem.getName());
				intentOne.putExtra("url", forumItem.getUrl());
				intentOne.putExtra("forumId", forumItem.getId().intValue());

				mContext.getSharedPreferences(
								"com.syledor.tapatalkcc.activity.ForumNavigationActivity",
								Context.MODE_PRIVATE);
				// With SINGLE_TOP, an instance already on top of the task receives the intent
				// instead of being started again.
				intentOne.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// unique data so every widget keeps its own pending intent
				intentOne.setData(Uri.parse("custom://"
						+ SystemClock.elapsedRealtime()));

				// The widget id is the request code, so each widget keeps its own PendingIntent.
				// FLAG_UPDATE_CURRENT replaces the extras of an existing match.
				return PendingIntent.getActivity(mContext, mAppWidgetId, intentOne,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Intent intentOne = new Intent(mContext,
						EntryActivity.class);
				intentOne.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK);
				// Every fallback uses request code 0 and the same intent, so all such widgets
				// share one PendingIntent.
				return PendingIntent.getActivity(mContext, 0, intentOne,
						PendingIntent.FLAG_UPDATE_CURRENT);

			}
		}
	}

}
