/*
 * Configuration screen shown when a widget is placed. It lists the favourite forums through
 * WidgetSelectorAdapter, and tapping a row binds the widget id from the launching intent to that
 * forum. It then returns RESULT_OK with the id and closes. A handler shows load errors, or
 * installs the list as the content view once the favourites are updated.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.adapter.WidgetSelectorAdapter;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetSelectorActivity extends NetworkBaseActivity {

	/**
	 * Static so the static addWidget can read it. It stays 0 when the intent has no extras, and is
	 * INVALID_APPWIDGET_ID when the extras lack the id.
	 */
	static int mAppWidgetId = 0;
	
	private WidgetSelectorActivity mActivity;
	public static final int DIALOG_DELETE = 1;

	public static final int UPDATEFAVORIATE = 4;

	public static final int DIALOG_ADDWIDGET = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mActivity.setTitle(getString(R.string.widgetselector_title));

		mUIhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// DISPLAYERROR is the load-failure message. It must carry a HashMap with an
				// "errormessage" entry.
				if (DISPLAYERROR == msg.what) {
					// loading failed: close the progress dialog and show the error
					HashMap hashMap = (HashMap) msg.obj;
					String errorMessage = (String) hashMap.get("errormessage");
					mActivity.dismissDialog(DIALOG_PROGRESS);
					Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG)
							.show();
				} else if (UPDATEFAVORIATE == msg.what) {
					// Reinstalls the list and its click listener, makes the list the visible
					// content, and warns when no rows remain.
					mActivity.networkItemList.setAdapter(mNetworkAdapter);
					networkItemList
							.setOnItemClickListener(new WidgetOnItemClickListener());
					mActivity.setContentView(networkItemList);
					if (mNetworkAdapter.getCount() == 0) {

						Toast.makeText(
								mActivity,
								mActivity
										.getString(R.string.no_widget_message),
								Toast.LENGTH_LONG).show();
					}
				}

			}
		};
		
		mNetworkAdapter = new WidgetSelectorAdapter(mActivity);
		
		// finish only schedules the close, so the rest of onCreate still runs for an empty list.
		if (mNetworkAdapter.getCount() == 0) {

			Toast.makeText(mActivity,
					mActivity.getString(R.string.no_widget_message),
					Toast.LENGTH_LONG).show();
			finish();
		}
		
		networkItemList = new ListView(this);
		networkItemList.setAdapter(mNetworkAdapter);
		networkItemList
				.setOnItemClickListener(new WidgetOnItemClickListener());
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		}
		((WidgetSelectorAdapter) mNetworkAdapter).refresh();
	}
	
	/**
	 * The row position is used directly as an index into the favourites list, so the adapter rows
	 * must keep that list's order. An out-of-range index throws.
	 */
	public static void addWidget(int i, final Activity context) {
		final FavoriateSqlHelper db = new FavoriateSqlHelper(context,
				context.getString(R.string.database_name), null, Integer
						.parseInt(context.getString(R.string.database_version)));

		ArrayList<TapatalkForum> mList = db.getFavoriate();

		TapatalkForum theForum = mList.get(i);
		
		context.getSharedPreferences(
						"com.syledor.tapatalkcc.activity.ForumNavigationActivity",
						MODE_PRIVATE);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		WidgetProvider.addWidget(context, appWidgetManager, mAppWidgetId, theForum);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		// The widget host keeps the new widget only if it receives RESULT_OK with the same id.
		context.setResult(RESULT_OK, resultValue);

	}

	class WidgetOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
				addWidget(i, mActivity);
				// The activity closes right away so the result goes back to the host. The widget
				// finishes drawing on the thread that addWidget started.
				finish();
		}
	}

	
}
