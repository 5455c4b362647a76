/*
 * Handles a search launch: when started with ACTION_SEARCH it reads the query and rejects one
 * under three characters. An accepted query is published through the static ForumStatus.isSearch
 * and searchQuery fields and saved to the recent-suggestions provider, and onCreate then finishes
 * the activity. Other code reaches it through ForumActivityStatus. updateUI posts results to
 * mUIhandler, so the result list or an error toast is applied on the main thread. showProgressDlg,
 * closeProgress and onCreateDialog all work on the one DIALOG_PROGRESS dialog.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.adapter.SearchPostAdapter;
import com.syledor.tapatalkcc.adapter.SearchPostProvider;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.util.HashMap;

public class SearchPostActivity extends Activity implements ForumActivityStatus
{
    private ForumStatus forumStatus;

    public static final int DIALOG_PROGRESS = 0;

    private SearchPostActivity mActivity;

    /**
     * Message codes for updateUI; the handler acts only on UPDATEPOST and DISPLAYERROR and ignores
     * any other value.
     */
    public static final int UPDATEPOST = 1;

    public static final int DISPLAYERROR = 3;

    private Handler mUIhandler;

    private ListView searchPost = null;

    SearchPostAdapter mSearchAdapter = null;

    private String mProgressDlgTitle = "";

    ProgressDialog mProgressDialog = null;

    private String queryString;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Taken from the static current status once at creation, so getForumStatus and
        // getActivityID report the forum that was active when this activity started.
        forumStatus = ForumStatus.currentForumStatus;
        // Must be set before doSearchQuery, which uses mActivity for the toast and finish on a
        // short query.
        mActivity = this;
        
        if (Intent.ACTION_SEARCH.equals(action))
        {
            doSearchQuery(intent, "onCreate()");
        }
        finish();

        // Built in onCreate on the main thread, so handleMessage runs there; an updateUI call
        // before this line has run would find mUIhandler null.
        mUIhandler = new Handler() {
            public void handleMessage(Message msg)
            {
                if (msg.what == UPDATEPOST)
                {
                    mActivity.dismissDialog(DIALOG_PROGRESS);
                    searchPost.setAdapter(mSearchAdapter);
                    searchPost.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                    	@Override
                    	public void onItemClick(AdapterView<?> parent, View view, int position,
                    			long id)
                    	{
                    		mSearchAdapter.onItemClick(parent, view, position, id);
                    	}
                    });
                    mActivity.setContentView(searchPost);
                }
                else if (DISPLAYERROR == msg.what)
                {
                    // DISPLAYERROR expects msg.obj to be a HashMap whose "errormessage" entry is a
                    // String; any other object fails the casts.
                    HashMap errmsg = (HashMap) msg.obj;
                    String showerrmsg = (String) errmsg.get("errormessage");
                    mActivity.dismissDialog(DIALOG_PROGRESS);
                    Toast.makeText(mActivity, showerrmsg, Toast.LENGTH_LONG).show();
                }
            }
        };
       
    }

    private void doSearchQuery(Intent intent, String messageName)
    {
        searchPost = new ListView(this);
        queryString = intent.getStringExtra(SearchManager.QUERY);
        // A query shorter than three characters shows a toast and finishes; it is neither searched
        // nor saved. A missing QUERY extra gives null and fails on length().
        if (queryString.length() < 3)
        {
            Toast.makeText(mActivity, mActivity.getString(R.string.SearchDirectoryActivity_querystr_error), Toast.LENGTH_LONG)
                    .show();
            mActivity.finish();
            return;
        }
        // Only a query of three or more characters gets here, e.g. "abc" passes while "ab" stops
        // above.
        ForumStatus.isSearch = true;
        ForumStatus.searchQuery = queryString;
        // SearchSuggestion
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SearchPostProvider.AUTHORITY, SearchPostProvider.MODE);
        suggestions.saveRecentQuery(queryString, null);
    }

    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog pdialog = null;
        switch (id)
        {
            case DIALOG_PROGRESS:
                pdialog = new ProgressDialog(this);
                // Kept so showProgressDlg can retitle the existing dialog; since showDialog is
                // what first creates it, the first showProgressDlg call finds it null and that
                // title is not applied.
                mProgressDialog = pdialog;
                pdialog.setMessage(mActivity.getString(R.string.connecting_to_server));
                pdialog.setIndeterminate(true);
                pdialog.setCancelable(true);
                pdialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Back cancels the search adapter's task; returning false lets the
                        // cancelable dialog still handle the key and close.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        {
                            mSearchAdapter.cancel(true);
                        }
                        return false;
                    }
                });
                return pdialog;
        }
        return null;
    }


    public void updateUI(int actionType, Object result)
    {
        // obtainMessage takes a pooled Message and sendMessage queues it for the main-thread
        // handler, so callers may use this from any thread.
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = result;

        mUIhandler.sendMessage(msg);
    }

    public void showProgressDlg(String msg)
    {
        mProgressDlgTitle = msg;
        if (mProgressDialog != null)
        {
            mProgressDialog.setTitle(mProgressDlgTitle);
        }
        mActivity.showDialog(DIALOG_PROGRESS);
    }

    public void closeProgress()
    {
        mActivity.dismissDialog(DIALOG_PROGRESS);
    }

    

    public ForumStatus getForumStatus()
    {
        return forumStatus;
    }

	public String getActivityID() {
		// Joins the value ThreadActivity.getHost returns for the forum URL and the user name with
		// a dot: host h and user u give "h.u".
		return ThreadActivity.getHost(forumStatus.getUrl()) + "." + forumStatus.getUser();
	}

	@Override
	public void updateDialog(int type) {
		
	}

}
