// Stand-in for the Heyzap SDK's interstitial ads (see HeyzapAds).
package com.heyzap.sdk.ads;

import android.app.Activity;

/**
 * Here onHide follows onShow at once, not when a user closes the ad.
 */
public class InterstitialAd {

	static final HeyzapAds.Ads ads = new HeyzapAds.Ads();

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		ads.listener = listener;
	}

	public static void fetch() {
		ads.fetch(null);
	}

	public static void display(Activity activity, String tag) {
		if (ads.show(activity, tag) && ads.listener != null) {
			ads.listener.onHide(HeyzapAds.Ads.tag(tag));
		}
	}
}
