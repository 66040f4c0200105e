/*
 * Bridges AppsFlyer install attribution to a Haxe game on Android. onCreate sets the AppsFlyer
 * key, sends launch tracking and, once per process, registers a listener that merges install
 * conversion data into a static JSON object and pushes it to Haxe as a "conversion_event". Haxe
 * receives events through the HaxeObject stored by setConversionListener; if the data arrived
 * before that object was set, it is replayed on registration. afPurchase sends a named revenue
 * event.
 */
package co.cyrario.extensions;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerExt extends Extension {

	private static String appID = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Static guard, so the conversion listener is registered only once per process even when
     * onCreate runs again.
     */
    private static Boolean inited = false;
    /**
     * Stays null until the first conversion callback; later callbacks merge into it, and a
     * repeated key overwrites its earlier value.
     */
    static JSONObject _conversionData;
    /**
     * Stays null until setConversionListener runs; until then callHaxe drops events.
     */
    static HaxeObject _haxeObject;
    
	public static void afInit(String appsFlyerId) {
        AppsFlyerLib.setAppsFlyerKey(appsFlyerId);
    }
    
    public static void afPurchase(String revenue, String currency, String eventName) {
    	// An empty currency leaves whatever currency code was set before in place.
    	if (!"".equals(currency)) {
    		AppsFlyerLib.setCurrencyCode(currency);
    	}
        AppsFlyerLib.sendTrackingWithEvent(Extension.mainActivity.getApplicationContext(), eventName, revenue);
    }
    
    public static void callHaxe(String event, String data) {
    	if (_haxeObject != null) {
    		// Calls the Haxe-side method onEvent with the event name and its string payload.
    		_haxeObject.call2("onEvent", event, data);
    	}
    }
    
    public static String getConversionData() {
    	if (_conversionData == null) {
    		return null;
    	}
    	return _conversionData.toString();
    }
    
    public static void setConversionListener (HaxeObject callback) {
    	_haxeObject = callback;
    	// Replays conversion data that arrived before Haxe registered, so it is not lost.
    	if (_conversionData != null) {
    		callHaxe("conversion_event", getConversionData());
    	}
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
    	afInit(appID);
    	// Runs on every onCreate, outside the once-only guard below.
    	AppsFlyerLib.sendTracking(Extension.mainActivity.getApplicationContext());
        if (!inited) {
        	inited = true;
	        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
				public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
					try {
						if (_conversionData == null) {
							_conversionData = new JSONObject();
						}
			    	    for (String key : conversionData.keySet()) {
			    	    	_conversionData.put(key, conversionData.get(key));
			    	    }
			    	    callHaxe("conversion_event", getConversionData());
			    	} catch (JSONException e) {
			    		// On a JSON error the Haxe side gets no event for this batch.
			    		Log.i("AppsFlyerExt", e.getMessage());
			    	}
				}
				public void onInstallConversionFailure(String errorMessage) {
					Log.d("AppsFlyerExt", "error getting conversion data: " + errorMessage);
				}
				public void onAppOpenAttribution(Map<String, String> attributionData) { }
				public void onAttributionFailure(String errorMessage) { }
	        };
	        AppsFlyerLib.registerConversionListener(Extension.mainActivity, conversionListener);
        }
    }
    
    @Override
    public void onPause () {
    	super.onPause();
    }
    
    @Override
    public void onResume () {
    	super.onResume();
    }
}
