package com.syledor.tapatalkcc;

import android.view.View;
import android.widget.TabHost;

/**
 * Tab indicators made of a view, which TabHost offers from Android 1.6 (SDK 4) on.
 */
public class TabsUtil4 {
	/**
	 * The given view replaces the tab's default label-and-icon indicator.
	 */
	public static void setTabIndicator(TabHost.TabSpec spec, View view) {
		spec.setIndicator(view);
	}
}
