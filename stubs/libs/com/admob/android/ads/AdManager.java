// Stand-in for the AdMob SDK's AdManager: takes the settings the app gives it and asks no ad
// server for anything.
package com.admob.android.ads;

public class AdManager {
	public static void setPublisherId(String id) {
	}

	public static void setTestDevices(String[] devices) {
	}
}
