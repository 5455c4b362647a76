/*
 * Holds a forum URL, user name, password and login flag for subclasses; every field has a getter,
 * but only the URL and the login flag have setters.
 */
package com.syledor.tapatalkcc.activity;

import android.app.Activity;

public class ForumBaseActivity extends Activity {
	protected String mUrl = null;
	protected String mUserName = null;
	protected String mPassword = null;
	protected boolean isLogin = false;

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public String getMUrl() {
		return mUrl;
	}

	public void setMUrl(String url) {
		mUrl = url;

	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassWord() {
		return mPassword;
	}
}
