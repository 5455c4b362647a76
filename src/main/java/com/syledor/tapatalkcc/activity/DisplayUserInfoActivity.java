/*
 * Shows one forum user's profile as a list and, on request, a second list of that user's posts or
 * topics, with a view animator switching between the two lists. updateUI and updateDialog turn
 * incoming calls into messages for a handler created in onCreate, so all list and dialog changes
 * run on that handler's thread. The handler picks the step by message code: 8 profile ready, 1
 * topics ready, 18 posts ready, 13 error, 31 progress text. Each load opens dialog 0 first, and
 * closeProgress closes it when a result or an error arrives. mCurrentPage records which list is
 * showing, so Back can return from the second list to the profile instead of leaving the screen.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.Util;
import com.syledor.tapatalkcc.adapter.UserInfoAdapter;
import com.syledor.tapatalkcc.adapter.UserPostAdapter;
import com.syledor.tapatalkcc.adapter.UserTopicAdapter;
import com.syledor.tapatalkcc.bean.ForumStatus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DisplayUserInfoActivity extends Activity implements
        ForumActivityStatus {
    /**
     * The two values mCurrentPage takes: the profile list, or the second list of posts or topics.
     */
    public static final int USERINFOPAGE = 1;
    public static final int TOPICLISTPAGE = 2;
    private ForumStatus forumStatus;
    ListView userinfo, mSecond;
    ImageView mIconIV;
    ViewAnimator mSwitcher;
    private int mCurrentPage;
    private Handler mUIhandler;
    /**
     * Self reference used inside the anonymous handler and listeners, where a bare this would mean
     * the inner object.
     */
    DisplayUserInfoActivity mActivity;
    ProgressDialog mProgressDialog = null;
    UserTopicAdapter mTopicAdapter = null;
    UserPostAdapter mPostAdapter = null;
    UserInfoAdapter mUserAdapter = null;
    ProgressBar mPBar;
    /**
     * The user whose profile is shown, taken from the "iconusername" extra; it drives every load
     * and is the recipient of a private message.
     */
    String mIconUsername = "";

    @Override
    public ForumStatus getForumStatus() {
        return forumStatus;
    }

    /**
     * Called before a post or topic load starts, so Back already steps back while the dialog is
     * up.
     */
    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the second list is showing: the animator steps back and the
        // page becomes the profile. Any other key, or Back on the profile, gets default handling,
        // which finishes the activity on Back.
        boolean ret = false;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (mCurrentPage == TOPICLISTPAGE)) {
            mSwitcher.showPrevious();
            mCurrentPage = USERINFOPAGE;
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 // The theme must be set before super.onCreate and before any view is inflated, or the
    	 // inflated views keep the default theme.
    	 if (TapPreferenceActivity.isLightTheme(this)) {
    	        setTheme(R.style.BlueLight);
    	    }

        super.onCreate(savedInstanceState);
        mActivity = this;
        forumStatus = (ForumStatus) getIntent().getSerializableExtra(
                "forumStatus");
        // This must run before setContentView further down, because the platform rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        try {
            // Clear the platform title container before installing the custom title
            Class<?> c = Class.forName("com.android.internal.R$id");
            Field id = c.getField("title_container");
            int titlebarId = (Integer) id.get(null);

            android.view.ViewGroup titlebar = (android.view.ViewGroup) getWindow()
                    .findViewById(titlebarId);
            titlebar.removeAllViews();

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.forum_title);

            // The title reads "user @ forum" when logged in, and "guest @ forum" otherwise.
            if (forumStatus.isLogin())
                ((TextView) findViewById(R.id.custom_title_text))
                        .setText(forumStatus.getUser() + " @ "
                                + forumStatus.getforumName());
            else {
                ((TextView) findViewById(R.id.custom_title_text))
                        .setText("guest" + " @ " + forumStatus.getforumName());
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // This is null wherever the custom title was not installed; closeProgress and
        // onCreateDialog both allow for that.
        mPBar = (ProgressBar) findViewById(R.id.custom_title_bar);
        mIconUsername = getIntent().getStringExtra("iconusername");
        mUIhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Message 8: the profile has loaded. Row clicks are wired only now, so taps before
                // the profile arrives do nothing.
                if (msg.what == 8) {
                    mActivity.closeProgress();

                    userinfo.setAdapter(mUserAdapter);
                    userinfo.setOnItemClickListener(new OnItemClickListener() {
                        @SuppressWarnings("unchecked")
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int arg2, long arg3) {

                            // Rows are handled by fixed position: 2 loads the user's posts, 3 the
                            // user's topics, 4 opens a private message; other rows do nothing.
                            if (arg2 == 2) {

                                mActivity.setCurrentPage(TOPICLISTPAGE);

                                ArrayList params = new ArrayList();
                                // The name is sent as bytes in the platform default charset, while
                                // the topic load further down encodes it as UTF-8.
                                byte[] username_bype = mIconUsername
                                        .getBytes();
                                params.add(username_bype);

                                // The display name is read from the already loaded profile. The
                                // outcome is handled as message 18 or 13.
                                mPostAdapter = new UserPostAdapter(mActivity,
                                        forumStatus.getUrl(), params, mIconUsername,
                                        mUserAdapter.getUser()
                                                .getDisplay_name());
                                // Dialog 0 is reused here, so onCreateDialog does not run again
                                // and only its message text is reset by later code-31 updates.
                                mActivity.showDialog(0);

                            } else if (arg2 == 3) {

                                mActivity.setCurrentPage(TOPICLISTPAGE);

                                ArrayList params = new ArrayList();

                                byte[] username_bype = null;
                                try {
                                    // UTF-8 is requested by name, and the default charset is used
                                    // if that name is rejected.
                                    username_bype = mIconUsername.getBytes("UTF-8");

                                } catch (UnsupportedEncodingException e) {
                                    username_bype = mIconUsername.getBytes();
                                }
                                
                                params.add(username_bype);

                                // The outcome of this topic load is handled as message 1 or 13.
                                mTopicAdapter = new UserTopicAdapter(mActivity,
                                        forumStatus.getUrl(), params);

                                mActivity.showDialog(0);

                            }else if(arg2 == 4){
                            	// A private message is offered only for another user; the names
                            	// are compared without case, so row 4 on one's own profile does
                            	// nothing.
                            	if(!mIconUsername.equalsIgnoreCase(forumStatus.getUser())){
                            		Intent it = new Intent(mActivity, CreatePmActivity.class);
                                    it.putExtra("forumStatus", forumStatus);
    								it.putExtra("pmto", mIconUsername);
    								mActivity.startActivity(it);
                            	}
                            	
                            }
                        }
                    });
                    // Makes sure the profile list is in view: if the second list is current,
                    // showNext moves off it.
                    if (mSwitcher.getCurrentView() == mSecond)
                        mSwitcher.showNext();

                } else if (1 == msg.what) {
                    mActivity.closeProgress();

                    // An empty result keeps the profile in view, resets the page so Back leaves
                    // the screen, and shows a notice instead of an empty list.
                    if (mTopicAdapter.getCount() > 0) {

                        // Taps are passed to the adapter, which decides what each row opens.
                        mSecond.setOnItemClickListener(new OnItemClickListener() {

                            public void onItemClick(AdapterView<?> arg0,
                                    View arg1, int arg2, long arg3) {
                                mTopicAdapter.onItemClick(arg0, arg1, arg2, arg3);
                            }

                        });

                        mSecond.setAdapter(mTopicAdapter);

                        // Advances only when the second list is not already in view, since
                        // showNext from it would move away again.
                        if (mSwitcher.getCurrentView() != mSecond)
                            mSwitcher.showNext();
                    } else {
                        mCurrentPage = USERINFOPAGE;
                        Toast.makeText(mActivity, mActivity.getString(R.string.UserTopicAdapter_errorstring_1),
                                Toast.LENGTH_LONG).show();
                    }

                } else if (18 == msg.what) {
                    mActivity.closeProgress();

                    if (mPostAdapter.getCount() > 0) {
                        mSecond.setOnItemClickListener(new OnItemClickListener() {

                            public void onItemClick(AdapterView<?> arg0,
                                    View arg1, int arg2, long arg3) {
                                mPostAdapter.onItemClick(arg0, arg1, arg2, arg3);
                            }

                        });

                        mSecond.setAdapter(mPostAdapter);

                        if (mSwitcher.getCurrentView() != mSecond)
                            mSwitcher.showNext();
                    } else {
                        mCurrentPage = USERINFOPAGE;
                        Toast.makeText(mActivity, mActivity.getString(R.string.UserTopicAdapter_errorstring_2),
                                Toast.LENGTH_LONG).show();
                    }

                } else if (13 == msg.what) {
                    // The error map carries "errormessage" and, for server faults, "faultCode" and
                    // "methodName".
                    HashMap errormessage = (HashMap) msg.obj;
                    String message = (String) errormessage.get("errormessage");
                    // A failed topic or post load leaves the profile showing, so Back finishes.
                    mCurrentPage = mSwitcher.getCurrentView() == mSecond ? TOPICLISTPAGE : USERINFOPAGE;

                    if (errormessage.containsKey("faultCode")) {
                        int code = (Integer) errormessage.get("faultCode");
                        String mName = (String) errormessage.get("methodName");
                        mActivity.closeProgress();
                        // Fault code 18 shows the server's own message; any other code, say 5,
                        // gets the text that Util.getErrorString builds from the code and the
                        // method name.
                        if (code != 18)
                            Toast.makeText(
                                    mActivity,
                                    Util.getErrorString(mActivity, code, mName),
                                    Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mActivity, message,
                                    Toast.LENGTH_LONG).show();
                    } else {
                        mActivity.closeProgress();
                        Toast.makeText(mActivity, message, Toast.LENGTH_LONG)
                                .show();
                    }
                } else if (msg.what == 31) {

                    // Text updates are dropped until dialog 0 has been created once. Types 0 to 3
                    // pick the connecting, sending, receiving and processing texts; any other
                    // value sets an empty message.
                    if (mProgressDialog != null) {
                        int type = (Integer) msg.obj;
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

        setContentView(R.layout.userinfo);
        setupViews();

        // mUserAdapter must exist before message 8 is handled, since that case attaches it and
        // later reads its user.
        mUserAdapter = new UserInfoAdapter(mActivity, forumStatus.getUrl(),
                mIconUsername);

        // Opens the progress dialog for the profile load; closeProgress closes it when message 8
        // or 13 arrives.
        mActivity.showDialog(0);

    }

    private void setupViews() {
        mSwitcher = (ViewAnimator) findViewById(R.id.switcher);
        userinfo = (ListView) findViewById(R.id.userinfolist);
        mSecond = (ListView) findViewById(R.id.list);
        // Every fresh view setup starts on the profile page.
        mCurrentPage = USERINFOPAGE;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            // Dialog 0 is the only dialog this activity uses. It is created once and then reused
            // on later showDialog(0) calls, but the title progress bar (absent where the custom
            // title could not be installed) is shown only on that first creation.
            if (mPBar != null)
                mPBar.setVisibility(View.VISIBLE);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(mActivity
                    .getString(R.string.connecting_to_server));
            mProgressDialog.setIndeterminate(true);
            // Being cancelable lets the user close the dialog with Back.
            mProgressDialog.setCancelable(true);
            return mProgressDialog;

        default:
            return null;

        }

    }

    /**
     * Builds an identifier from the forum host and the logged-in user name: host h and user u give
     * "h.u".
     */
    public String getActivityID() {
        return getHost(forumStatus.getUrl()) + "." + forumStatus.getUser();
    }

    /**
     * A malformed URL is returned unchanged as the host, after its stack trace is printed.
     */
    private static String getHost(String url) {

        String host = url;
        URL theUrl;
        try {
            theUrl = new URL(url);
            host = theUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return host;

    }

    @Override
    public void updateUI(int type, Object param) {

        // The load type becomes the message code and the payload its object, which the handler
        // casts as each case expects: a map for 13, an Integer for 31.
        Message msg = mUIhandler.obtainMessage();
        msg.what = type;
        msg.obj = param;
        mUIhandler.sendMessage(msg);

    }

    @Override
    public void closeProgress() {
        // dismissDialog throws when dialog 0 was never shown, and mPBar may be null; the empty
        // catch absorbs both. If dismissDialog throws, the progress bar is not hidden.
        try {
            mActivity.dismissDialog(0);
            mPBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void updateDialog(int type) {
        // The type is boxed so case 31 can unbox it from msg.obj.
        Message msg = mUIhandler.obtainMessage();
        msg.what = 31;
        msg.obj = new Integer(type);
        mUIhandler.sendMessage(msg);
    }
}
