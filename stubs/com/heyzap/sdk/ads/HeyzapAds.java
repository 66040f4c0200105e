// Stand-in for the Heyzap ad SDK (an ad service, a host): no ad is fetched from anywhere. A fetch
// makes a tag's ad available; showing an available ad reports onShow and then onHide, showing
// anything else reports onFailedToShow.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class HeyzapAds {

	static final String DEFAULT_TAG = "default";

	public interface OnStatusListener {
		void onShow(String tag);
		void onClick(String tag);
		void onHide(String tag);
		void onFailedToShow(String tag);
		void onAvailable(String tag);
		void onFailedToFetch(String tag);
		void onAudioStarted();
		void onAudioFinished();
	}

	public interface OnIncentiveResultListener {
		void onComplete(String tag);
		void onIncomplete(String tag);
	}

	/**
	 * This only logs: the activity is ignored and no SDK is started, unlike Heyzap.
	 */
	public static void start(String publisherId, Activity activity) {
		Log.i("HeyzapAds", "started for " + publisherId);
	}

	/** The ads of one kind: the tags fetched and not yet shown, and the kind's listener. */
	static class Ads {
		final Set<String> fetched = new HashSet<String>();
		OnStatusListener listener;

		static String tag(String tag) {
			return tag == null ? DEFAULT_TAG : tag;
		}

		void fetch(String tag) {
			fetched.add(tag(tag));
			// The ad is reported available at once; Heyzap reports this only after a network
			// fetch.
			if (listener != null) {
				listener.onAvailable(tag(tag));
			}
		}

		/** Returns whether the tag's ad was shown; onHide is left to the caller. */
		boolean show(Activity activity, String tag) {
			Log.i("HeyzapAds", "display " + tag(tag) + " on " + activity);
			if (!fetched.remove(tag(tag))) {
				if (listener != null) {
					listener.onFailedToShow(tag(tag));
				}
				return false;
			}
			if (listener != null) {
				listener.onShow(tag(tag));
			}
			return true;
		}
	}
}
