// Stand-in for the AdMob SDK's AdView: a plain empty view that never receives an ad.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Always false in this stub, unlike the SDK, where it turns true once an ad has loaded.
	 */
	public boolean hasAd() {
		return false;
	}

	public void setAdListener(SimpleAdListener listener) {
	}

	public void setKeywords(String keywords) {
	}

	public void setSearchQuery(String searchQuery) {
	}
}
