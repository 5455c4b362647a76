/*
 * Base activity that shares a UI Handler, list views, an adapter and a progress dialog with its
 * subclasses. updateUI and updateDialog only post messages to mUIhandler, so a subclass must
 * assign the handler before either is called.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;

public class NetworkBaseActivity extends Activity {
	protected static final int REFRESH = 0;
	protected static final int SEARCH = 1;
	public static final int DIALOG_PROGRESS = 0;
	public static final int DISPLAYERROR = 3;
	public static final int UPDATECATEGORY = 0;
	public static final int UPDATEDIRECTORY = 1;
	public static final int UPDATEICON = 2;
    protected TapatalkNetworkActivity mActivity;
    protected Handler mUIhandler;
    protected ListView lv = null;// 用来显示
    protected ListView networkItemList = null;
    BaseAdapter mNetworkAdapter = null;
    

    protected String mProgressDlgTitle = "";
    
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}    
	
	/**
	 * Wraps the map in a message; msg.what selects the handler branch, for example DISPLAYERROR,
	 * which reads an "errormessage" entry.
	 */
	public void updateUI(final int what, Map currentmap) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = what;
		msg.obj = currentmap;
		mUIhandler.sendMessage(msg);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Posts what 31 with the status boxed in obj; the handler in FavoriateForumActivity turns
	 * codes 0 to 3 into progress text.
	 */
	public void updateDialog(final int loadingStatus) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31; // progress dialog status update
		msg.obj = new Integer(loadingStatus);
		mUIhandler.sendMessage(msg);
	}
	
	/**
	 * Retitles a progress dialog that already exists, then shows DIALOG_PROGRESS through the
	 * mActivity field.
	 */
	public void showProgressDlg(String title) {
		mProgressDlgTitle = title;
		if (mProgressDialog != null)
			mProgressDialog.setTitle(mProgressDlgTitle);	
		mActivity.showDialog(DIALOG_PROGRESS);
	}
	/**
	 * Assigned when a subclass builds its progress dialog; while it is null, status updates are
	 * dropped.
	 */
	ProgressDialog mProgressDialog = null;
}
