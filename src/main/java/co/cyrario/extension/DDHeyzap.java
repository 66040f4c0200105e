/*
 * Bridges the Heyzap incentivized-ad SDK to a Haxe object: Haxe calls the static methods to fetch,
 * check and display ads by tag, and SDK status and reward callbacks return as onEvent(name, data)
 * calls. setHaxeListener registers the SDK listeners, so no events reach Haxe until it has run.
 * Fetch and display run on the main activity's UI thread, while the availability check runs on the
 * caller's thread.
 */
package co.cyrario.extension;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class DDHeyzap  {

	static HaxeObject _haxeObject;
	
    /**
     * Calls Haxe directly on whichever thread the SDK callback arrives on; events are dropped
     * while no listener is stored.
     */
    public static void callHaxe(final String eventName, final String eventData) {

        if (null != _haxeObject) {
                    _haxeObject.call2("onEvent", eventName , eventData);
        }
    }

	public static void fetchIncentivized(final String tag) {
		Extension.mainActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				IncentivizedAd.fetch(tag);
			}
		});		
	}
	
	public static boolean isIncentivizedReady(String tag) {
	
		return IncentivizedAd.isAvailable(tag);
	}

	public static void setHaxeListener(HaxeObject haxeObject) {

		
		// Once a listener is stored, later calls change nothing, so the SDK listeners are not
		// registered a second time.
		if(null == _haxeObject)
		{
			_haxeObject = haxeObject;
			setupListeners();
		}
	}

	public static void setupListeners() {
		// Audio events carry empty data; every other status event passes the ad tag as its data.
		IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {

			@Override
			public void onAudioFinished() {
				callHaxe("audio_finished","");
			}

			@Override
			public void onAudioStarted() {
				callHaxe("audio_started","");
			}

			@Override
			public void onAvailable(String tag) {
				callHaxe("incentivized_ready",tag);
			}

			@Override
			public void onClick(String tag) {
				callHaxe("incentivized_click",tag);
			}

			@Override
			public void onFailedToFetch(String tag) {
				callHaxe("incentivized_failed_fetch",tag);
			}

			@Override
			public void onFailedToShow(String tag) {
				callHaxe("incentivized_failed_show",tag);
			}

			@Override
			public void onHide(String tag) {
				callHaxe("incentivized_hide",tag);
			}

			@Override
			public void onShow(String tag) {
				callHaxe("incentivized_show",tag);
			}


		});

		IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
			@Override
			public void onComplete(String tag) {
				callHaxe("incentivized_complete",tag);
			}

			@Override
			public void onIncomplete(String tag) {
				callHaxe("incentivized_incomplete",tag);
			}
		});
	}
	

	
	public static void showIncentivized(final String tag) {
		Extension.mainActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
			IncentivizedAd.display(Extension.mainActivity, tag);
			}
		});
		
	}
	
	
	
}
