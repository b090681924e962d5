// Stand-in for the ad service's banner view: an empty, blank view; loadAd fetches and shows nothing.
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The size and ad unit id are ignored, while the library's view uses them to request and size its
 * banner.
 */
public class AdView extends FrameLayout {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
