// Stand-in for the Google Analytics for Android tracker: takes the calls the app makes and sends
// nothing anywhere.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	public void stop() {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
