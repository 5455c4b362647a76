package com.syledor.tapatalkcc.activity;

import com.syledor.tapatalkcc.bean.ForumStatus;

/**
 * What a forum screen offers the adapters that work for it.
 */
public interface ForumActivityStatus {
	public ForumStatus getForumStatus();

	/**
	 * What data holds depends on actionType, and it may be null.
	 */
	public void updateUI(int actionType, Object data);

	public void updateDialog(int type);

	public void closeProgress();
}
