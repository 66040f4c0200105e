// Stand-in for the Heyzap SDK's incentivized (rewarded video) ads (see HeyzapAds): a shown ad
// plays its sound, is watched to the end and then hides.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {

	static final HeyzapAds.Ads ads = new HeyzapAds.Ads();
	static HeyzapAds.OnIncentiveResultListener resultListener;

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		ads.listener = listener;
	}

	public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
		resultListener = listener;
	}

	public static void fetch(String tag) {
		ads.fetch(tag);
	}

	public static boolean isAvailable(String tag) {
		return ads.fetched.contains(HeyzapAds.Ads.tag(tag));
	}

	public static void display(Activity activity, String tag) {
		if (!ads.show(activity, tag)) {
			return;
		}
		String shown = HeyzapAds.Ads.tag(tag);
		if (ads.listener != null) {
			ads.listener.onAudioStarted();
			ads.listener.onAudioFinished();
		}
		// A shown ad always completes here; Heyzap reports onIncomplete when the user skips.
		if (resultListener != null) {
			resultListener.onComplete(shown);
		}
		if (ads.listener != null) {
			ads.listener.onHide(shown);
		}
	}
}
