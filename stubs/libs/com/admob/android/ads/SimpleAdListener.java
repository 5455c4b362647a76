// Stand-in for the AdMob SDK's SimpleAdListener: the callbacks an ad view would make, doing
// nothing by default. The stand-in AdView never calls them.
package com.admob.android.ads;

public class SimpleAdListener {
	public void onFailedToReceiveAd(AdView adView) {
	}

	public void onFailedToReceiveRefreshedAd(AdView adView) {
	}

	public void onReceiveAd(AdView adView) {
	}

	public void onReceiveRefreshedAd(AdView adView) {
	}
}
