/*
 * Shows the back, rate-us and splash screens from the KCS SDK for a Haxe game. Each screen is
 * opened from a task posted to Extension.callbackHandler, and any exception is logged under the
 * trace tag instead of propagating. The rate dialog reports its outcome to Haxe as a rate event,
 * and onCreate shows the splash automatically the first time it runs.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrito.gameopsne.KCS;
import com.zenrito.gameopsne.interfaces.RateUsCallbacks;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class KiziCommonScreens extends Extension {

	static HaxeObject _haxeObject;
	static Boolean seenSplash = false;
	
	/**
	 * Unlike GOPIAP's callHaxe, this calls Haxe immediately on the thread that raised the rating
	 * callback.
	 */
	public static void callHaxe(String eventName, String eventData ) {

		if(null != _haxeObject)
		{
			_haxeObject.call2("onEvent", eventName, eventData );
		}
	}

	public static void setHaxeListener(HaxeObject haxeObject) {

		_haxeObject = haxeObject;
	}

	public static void showBackDialog() {
		Extension.callbackHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	try
	    		{
					KCS.showBackDialog(mainContext);
	    		} catch(Exception e) {
	    			Log.i("trace", e.getMessage());
	    		}
	        }
	    });
	}
	
	public static void showRateDialog() {
		Extension.callbackHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	try
	    		{
					KCS.showRateUsDialog(mainContext, new RateUsCallbacks() {
			            @Override
			            public void onUserRateAppCallBack(int rating) {
							// The rating arrives as decimal text, so 4 becomes "4", while "-1"
							// marks the callback for a user who gave no rating.
							callHaxe("rate", Integer.toString(rating));
			            }
			
			            @Override
			            public void onUserDidntRateCallback() {
							callHaxe("rate", "-1");
			            }
			        });
	    		} catch(Exception e) {
	    			Log.i("trace", e.getMessage());
	    		}
	        }
	    });		
	}
	
	public static void showSplash(int timeout) {
		Extension.callbackHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	try
	    		{
					KCS.showSplash(mainContext, timeout);
	    		} catch(Exception e) {
	    			Log.i("trace", e.getMessage());
	    		}
	        }
	    });		
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always reports the result as handled, whatever the request code.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is static, so the splash appears once per process even if the activity is
		// created again.
		if(!seenSplash)
		{
			showSplash(10000);
			seenSplash = true;
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}
}
