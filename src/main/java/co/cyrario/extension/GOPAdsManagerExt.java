/*
 * Connects the GOPAdsManager interstitial SDK to Haxe: init installs one callback object that
 * turns each ad lifecycle event into an onEvent call with a JSON payload, then queues the SDK
 * start on the callback handler. displayAd shows an interstitial for a placement on the UI thread.
 * The listener field is read when each posted task runs, so setHaxeListener can be called before
 * or after init; events raised while no listener is set are discarded.
 */
package co.cyrario.extension;

import android.os.Bundle;

import com.zenrito.gameopsne.GOPAdsManager;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class GOPAdsManagerExt extends Extension {

	static HaxeObject _haxeObject;
	static Boolean inited = false;
	
    public static void callHaxe(final String eventName, final String eventData) {

        if (null != _haxeObject) {
            Extension.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    _haxeObject.call2("onEvent", eventName , eventData);
                }
            });
        }
    }

	public static void displayAd(final String placement) {
		Extension.mainActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				GOPAdsManager.displayInterstitialAd(placement);
			}
		});		
	}
	
	public static void init() {
		if(!inited)
		{
			// Callbacks are registered before start is queued, so they are in place when the SDK
			// starts.
			GOPAdsManager.setCallbacks(new GOPAdsManager.CallbacksInterface() {
	
				@Override
				public void onHidden(String adNetwork, String placement, int closeReason) {
					callHaxe("ad_hidden", GOPAdsManagerExt.stringifyData(adNetwork, placement, null, closeReason));				
				}
	
				@Override
				public void onError(String adNetwork, String placement, String error) {
					callHaxe("ad_error", GOPAdsManagerExt.stringifyData(adNetwork, placement, error, null));
				}
	
				@Override
				public void onDoNotDisplay() {
					callHaxe("ad_notdisplayed", "");				
				}
	
				@Override
				public void onClick(String adNetwork, String placement) {
					callHaxe("ad_clicked", GOPAdsManagerExt.stringifyData(adNetwork, placement, null, null));				
				}
	
				@Override
				public void onReady(String adNetwork) {
					callHaxe("ad_ready", GOPAdsManagerExt.stringifyData(adNetwork, null, null, null));
				}
	
				@Override
				public void onShown(String adNetwork, String placement) {
					callHaxe("ad_shown", GOPAdsManagerExt.stringifyData(adNetwork, placement, null, null));				
				}	
	
			});		
			
			Extension.callbackHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	GOPAdsManager.start(Extension.mainActivity);
		        }
		    });
		    
		    // The flag is set right away rather than inside the posted task, so a second init
		    // before start has run still does nothing.
		    inited = true;			
		}

	}
	
	public static void setHaxeListener(HaxeObject haxeObject) {
		_haxeObject = haxeObject;
	}
	
	/**
	 * Builds a JSON object holding only the non-null arguments: onHidden("net", "main", 2) gives
	 * keys source, placement and whatWasClicked, while onReady("net") gives only source. The close
	 * reason from onHidden travels under the whatWasClicked key. A JSONException makes the result
	 * an empty string.
	 */
	private static String stringifyData(final String source, final String placement, final String message, final Integer whatWasClicked) {
		JSONObject jsonObject = new JSONObject();
		try {    
			if(source != null) {
				jsonObject.put("source", source);
			}
			
			if(placement != null) {
				jsonObject.put("placement", placement);
			}

			if(message != null) {
				jsonObject.put("message", message);
			}

			if(whatWasClicked != null) {
				jsonObject.put("whatWasClicked", whatWasClicked);
			}
		} catch (JSONException e) {
			return "";
		}
		return jsonObject.toString();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(!inited)
		{
		}
	}
}
