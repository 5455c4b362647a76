package com.syledor.tapatalkcc.alarm;

/**
 * Told by NotificationAlarmService, on the main thread, when a check finds new unread private
 * messages for the forum and user it was registered with.
 */
public interface IAlarmListener {
	/**
	 * @param status a text to show, e.g. "me @ Sample Forum: 2 unread private messages"
	 */
	public void newPmStatus(String status);
}
