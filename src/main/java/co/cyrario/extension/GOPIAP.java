/*
 * Wraps GOPInAppPurchase for Haxe: init stores the key and builds the five callback objects that
 * turn SDK results into onEvent calls, and the request, restore, purchase and consume methods run
 * the matching SDK call on the UI thread with those callbacks. Success events carry the result
 * object's toString output and failure events its message. The callback fields stay null until
 * init has run, so earlier calls pass null callbacks. Activity results go to the IabHelper
 * instance when one exists.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.util.Log;

import com.zenrito.gameopsne.GOPInAppPurchase;
import com.zenrito.gameopsne.inappbilling.utils.IabHelper;
import com.zenrito.gameopsne.inappbilling.utils.IabResult;
import com.zenrito.gameopsne.inappbilling.utils.Inventory;
import com.zenrito.gameopsne.inappbilling.utils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPIAP extends Extension {
	
	static HaxeObject _haxeObject;
	
    /**
     * Events are posted to Extension.callbackHandler; the listener is read when the task runs, and
     * nothing is posted while it is null.
     */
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

	static Boolean inited = false;
    static String b64Key;
    
    /**
     * Created once by init and shared by every later call, so each request type always reports
     * through the same pair of event names.
     */
    static GOPInAppPurchase.GOPInAppPurchaseCallback initCallback;
    static GOPInAppPurchase.GOPQueryInventoryAsyncCallback productRequestCallback;
    static GOPInAppPurchase.GOPQueryInventoryAsyncCallback restorePurchasesCallback;
    static GOPInAppPurchase.GOPPurchaseCallback purchaseCallback;
    static GOPInAppPurchase.GOPPurchaseCallback consumeCallback;

    public static void init(String key) {
		
		if(!inited) {
			b64Key = key;
			initCallback = new GOPInAppPurchase.GOPInAppPurchaseCallback() {
				
				@Override
				public void onSuccess(IabResult result) {
					callHaxe("init_success", "");
				}
				
				@Override
				public void onFail(IabResult result) {
					callHaxe("init_fail", result.getMessage());
				}
			};
			
			productRequestCallback = new GOPInAppPurchase.GOPQueryInventoryAsyncCallback() {
				
				@Override
				public void onSuccess(Inventory result) {
					callHaxe("product_request_success", result.toString());
				}
				
				@Override
				public void onFail(IabResult result) {
					callHaxe("product_request_fail", result.getMessage());
				}
			};
			
			restorePurchasesCallback = new GOPInAppPurchase.GOPQueryInventoryAsyncCallback() {		
				@Override
				public void onSuccess(Inventory result) {
					callHaxe("restore_purchases_request_success", result.toString());
				}
				
				@Override
				public void onFail(IabResult result) {
					callHaxe("restore_purchases_request_fail", result.getMessage());					
				}
			};
			
			purchaseCallback = new GOPInAppPurchase.GOPPurchaseCallback() {
				
				@Override
				public void onSuccess(Purchase result) {
					callHaxe("purchase_success", result.toString());
				}
				
				@Override
				public void onFail(IabResult result) {
					callHaxe("purchase_fail", result.getMessage());
				}
			};
			
			consumeCallback = new GOPInAppPurchase.GOPPurchaseCallback() {
				
				@Override
				public void onSuccess(Purchase result) {
					callHaxe("consume_success", result.toString());
				}
				
				@Override
				public void onFail(IabResult result) {
					callHaxe("consume_fail", result.getMessage());
				}
			};
			
			// This call runs on the caller's thread, and inited is set only after it returns: if
			// it throws, a later init can try again, and once the flag is set, any later key is
			// ignored.
			GOPInAppPurchase.init(mainContext, b64Key, false, initCallback);
			inited = true;
		}
	}
	
	public static void requestProducts(final String ids) {

		// Splits without trimming: "a,b" gives [a, b], "a, b" gives [a, " b"], trailing empty
		// entries are dropped, and an empty string yields one empty ID.
		final List<String> prodList  = new ArrayList<String>(Arrays.asList(ids.split(",")));
		mainActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try {
					GOPInAppPurchase.requestProductsInfo(prodList, productRequestCallback);
				} catch (Exception e) {
					// A request that throws, e.g. before init, still answers Haxe with a fail event.
					Log.d("IAP", e.toString());
					callHaxe("product_request_fail", e.toString());
				}
			}
		});
		
		
	}
	
	public static void restorePurchases() {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// As in the other actions, a thrown exception is logged and reported under the
				// same fail event the SDK callback uses, so Haxe sees a single failure path.
				try {
					GOPInAppPurchase.restorePurchases(restorePurchasesCallback);
				} catch (Exception e) {
					Log.d("IAP", e.toString());
					callHaxe("restore_purchases_request_fail", e.toString());
				}
			}
		});
		
	}
	
	public static void purchaseProduct(final String productId) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					GOPInAppPurchase.purchaseProduct(mainActivity, productId, purchaseCallback);
				} catch (Exception e) {
					Log.d("IAP", e.toString());
					callHaxe("purchase_fail", e.toString());
				}
			}
		});
	}
	
	public static void consumeProduct(final String productId) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					GOPInAppPurchase.consumePurchase(productId, consumeCallback);
				} catch (Exception e) {
					Log.d("IAP", e.toString());
					callHaxe("consume_fail", e.toString());
				}
			}
		});
	}
	
	public static void setHaxeListener(HaxeObject haxeObject) {
		
		_haxeObject = haxeObject;	
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		// When an IabHelper instance exists, the negation of its handleActivityResult result is
		// returned; otherwise the base Extension handles the result.
		return (IabHelper.getInstance() != null) ? !IabHelper.getInstance().handleActivityResult(requestCode, responseCode, intent) : super.onActivityResult(requestCode, responseCode, intent);
	}
}
