/*
 * Runs a forum directory search for an ACTION_SEARCH intent and lists the results from a
 * SearchAdapter. doSearchQuery turns away queries shorter than three characters. Otherwise it
 * saves the query to recent suggestions, creates the adapter and shows a titled progress dialog.
 * The results list becomes the content view only when UPDATEDIRECTORY reaches the Handler built in
 * onCreate, which also reports errors, updates the progress text and refreshes icons. Tapping a
 * row above 0 rebuilds a confirmation dialog for that row; confirming saves the forum as a
 * favourite and opens ForumNavigationActivity.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.adapter.SearchAdapter;
import com.syledor.tapatalkcc.adapter.SearchDirectoryProvider;
import com.syledor.tapatalkcc.bean.TapatalkForum;

import java.util.HashMap;
import java.util.Map;

public class SearchDirectoryActivity extends Activity {

	private SearchDirectoryActivity mActivity;
	private String queryString;
    private Handler mUIhandler;
    /**
     * Row that was last tapped; DIALOG_MESSAGE reads it both when the dialog is built and when the
     * user confirms.
     */
    private int mFocusItemPosition;
    private ListView searchForum = null;
    BaseAdapter mSearchAdapter = null;

	public static final int DIALOG_MESSAGE = 1;
	public static final int DIALOG_PROGRESS = 0;
	public static final int UPDATEICON = 2;
	public static final int UPDATEDIRECTORY = 1;
	public static final int DISPLAYERROR = 3;
	/**
	 * Kept so that a progress dialog created later still gets the title; showProgressDlg sets it.
	 */
	private String mProgressDlgTitle = "";
	ProgressDialog mProgressDialog = null;
	
	/**
	 * Posts what 31 with the status boxed in obj; the handler turns codes 0 to 3 into progress
	 * text.
	 */
	public void updateDialog(final int loadingStatus) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31; // progress dialog status update
		msg.obj = new Integer(loadingStatus);
		mUIhandler.sendMessage(msg);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		mActivity = this;
		// Created before any search starts, because updateUI and updateDialog post to mUIhandler;
		// a Handler made here handles its messages on the UI thread.
		mUIhandler = new Handler() {
			public void handleMessage(Message msg) {

				if (UPDATEDIRECTORY == msg.what) {
					// The progress dialog closes and the list is shown only once the results are
					// ready.
					mActivity.dismissDialog(DIALOG_PROGRESS);	
					searchForum.setAdapter(mSearchAdapter);		
					searchForum
							.setOnItemClickListener(new SearchOnItemClickListener());
					mActivity.setContentView(searchForum);
				} else if (DISPLAYERROR == msg.what) {
					String errormessage = (String) ((HashMap) msg.obj).get("errormessage");
					mActivity.dismissDialog(DIALOG_PROGRESS);
					Toast.makeText(mActivity, errormessage, Toast.LENGTH_LONG).show();
				} else if (31 == msg.what) { // progress dialog status update
					// Updates that arrive before the progress dialog exists are dropped; a code
					// outside 0 to 3 sets an empty message.
					if (mProgressDialog == null)
						return;
					else {
						int type = ((Integer) msg.obj).intValue();
						String message = "";
						if (type == 0)
							message = mActivity.getString(R.string.connecting_to_server);
						else if (type == 1)
							message = mActivity.getString(R.string.sending_request_to_server);
						else if (type == 2)
							message = mActivity.getString(R.string.receiving_from_server);
						else if (type == 3)
							message = mActivity.getString(R.string.processing);
						mProgressDialog.setMessage(message);
					}
				}else if (UPDATEICON == msg.what) {
					((SearchAdapter) mSearchAdapter).updateIcons();
				}
			}
		};
		// Any other action starts no search, and the activity stays without content.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(queryIntent, "onCreate()");
		} 

	}

	private void doSearchQuery(Intent queryIntent, String entryPoint) {
		searchForum = new ListView(this);
		searchForum.setOnItemClickListener(new SearchOnItemClickListener());
		queryString = queryIntent.getStringExtra(SearchManager.QUERY);
	    // For example, "ab" (length 2) is refused with a toast, and the activity finishes without
	    // searching or saving the query; "abc" goes on to the search.
	    if (queryString.length() < 3){
	    	Toast.makeText(mActivity, mActivity.getString(R.string.SearchDirectoryActivity_querystr_error), Toast.LENGTH_LONG).show();
	    	mActivity.finish();
	    }else{
		    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
		    		SearchDirectoryProvider.AUTHORITY, SearchDirectoryProvider.MODE);
		    // The query is saved before the adapter is created, so it appears in suggestions
		    // whatever the search returns.
		    suggestions.saveRecentQuery(queryString, null);
			mSearchAdapter = new SearchAdapter(mActivity,queryString);
			// The title is stored before showDialog runs, so a progress dialog built now picks it
			// up in onCreateDialog.
			mActivity.showProgressDlg(mActivity.getString(R.string.SearchDirectoryActivity_loadingsearch));
	    }
	}

	class SearchOnItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// Stored on every tap, but row 0 opens nothing.
			mFocusItemPosition = arg2;
			if (arg2 > 0) {
				try{
					// showDialog reuses a dialog that was already created, so removing it first
					// makes onCreateDialog rebuild DIALOG_MESSAGE with the newly tapped row's URL.
					mActivity.removeDialog(DIALOG_MESSAGE);
				}catch(Exception e){
					// the dialog may not have been created yet
				}
				mActivity.showDialog(DIALOG_MESSAGE);

			} 
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			// Kept in mProgressDialog so that status updates and showProgressDlg can change its
			// text and title.
			ProgressDialog progressdialog = new ProgressDialog(SearchDirectoryActivity.this);
			mProgressDialog = progressdialog;
			progressdialog.setTitle(mProgressDlgTitle);
			progressdialog.setMessage(mActivity.getString(R.string.connecting_to_server));
			progressdialog.setIndeterminate(true);	
			progressdialog.setCancelable(true);		
			progressdialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
		    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            // Returning false leaves the Back key free to close the cancelable dialog as
		            // usual.
		            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		            	// 当progressDialog被关闭的时候，要调用asyncTask的cancel方法，要传true
		                ((SearchAdapter) mSearchAdapter).cancel(true);
		            }
					return false;									
				}
		    });
			
			dialog = progressdialog;	
			break;
		case DIALOG_MESSAGE:
			// The row is read when the dialog is built, so the message shows the URL of the row
			// that was just tapped.
			TapatalkForum topicItem = (TapatalkForum) mSearchAdapter.getItem(mFocusItemPosition);			
			// Final copy so that the button listener can use it.
			final TapatalkForum link = topicItem;
			AlertDialog alertdialog = new AlertDialog.Builder(this)
					.setMessage(String.format(mActivity.getString(R.string.connect_confirm_message),topicItem.getUrl()))
					.setTitle(mActivity.getString(R.string.notice))
					.setPositiveButton(mActivity.getString(R.string.dlg_positive_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											((SearchAdapter) mSearchAdapter).saveFavoriate(mFocusItemPosition);
											
											Intent intent = new Intent();
											intent.setClass(mActivity, ForumNavigationActivity.class);
											intent.putExtra("url", link.getUrl());	
											intent.putExtra("forumName", link.getName());	
											intent.putExtra("forumId", link.getId());
											intent.putExtra("folder", link.getFolder());
											intent.putExtra("ext", link.getExt());
											intent.putExtra("admob_id", link.getAdmobId());
											mActivity.startActivity(intent);

										}
									})
					.setNegativeButton(mActivity.getString(R.string.dlg_negative_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {}
									}).create();

			dialog = alertdialog;
			break;

		}
		return dialog;
	}
	
	/**
	 * Wraps the map in a message for the UI-thread handler; msg.what selects the branch, and
	 * DISPLAYERROR expects an "errormessage" entry.
	 */
	public void updateUI(final int what, Map currentmap) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = what;
		msg.obj = currentmap;
		mUIhandler.sendMessage(msg);
	}
	
	/**
	 * Stores the title for a dialog not yet created and retitles one that already exists, then
	 * shows DIALOG_PROGRESS.
	 */
	public void showProgressDlg(String title) {
		mProgressDlgTitle = title;
		if (mProgressDialog != null)
			mProgressDialog.setTitle(mProgressDlgTitle);	
		mActivity.showDialog(DIALOG_PROGRESS);
	}

}
