/*
 * Exposes device setup and the advertising ID to Haxe: init queues GOPDevice.init on the callback
 * handler once, and getAdvertiseIdAsync asks for the ID and reports it as an advertise_id event
 * posted back through the callback handler.
 */
package co.cyrario.extension;

import com.zenrito.gameopsne.Callback;
import com.zenrito.gameopsne.GOPDevice;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPDeviceExt {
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
	
	public static void init() {
		if(!inited)
		{
			Extension.callbackHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	GOPDevice.init(Extension.mainActivity);
		        }
		    });	    
		    
		    inited = true;			
		}
	}
	
	public static void setHaxeListener(HaxeObject haxeObject) {
		_haxeObject = haxeObject;
	}
	
	public static void getAdvertiseIdAsync() {
		GOPDevice.getAdvertisingId(new Callback() {

			// Each call builds a new callback, and this flag makes that callback forward at most
			// one ID even if the SDK invokes it more than once.
			Boolean triggered = false;
			@Override
			public void callback(String advertisingId) {
				if (!this.triggered){
					callHaxe("advertise_id", advertisingId);
					this.triggered = true;
				}
			}
		
		});
	}

}
