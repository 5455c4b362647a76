package com.syledor.tapatalkcc.alarm;

/**
 * What NotificationAlarmService's binder offers a bound screen: listeners are kept per forum id
 * and user name until they are removed.
 */
public interface IAlarmMonitor {
	public void registerAccount(String forumId, String user, IAlarmListener listener);

	/**
	 * Drops every registration of the listener.
	 */
	public void removeAccount(IAlarmListener listener);
}
