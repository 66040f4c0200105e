/*
 * Holds one shared helper, made by create and read through getInstance. Setup binds the service,
 * and the service field then gates every other operation. startSetup must finish before queries,
 * buys or consumes; otherwise they fail with IABHELPER_NOT_SET_UP. Failures found before any store
 * call reach the listener at once on the caller's thread, not on the main thread. A buy is split
 * across two calls: launchPurchaseFlow records the request code and listener, and
 * handleActivityResult matches the later activity result against them.
 */
package com.zenrito.gameopsne.inappbilling.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, checks that billing is
 * supported, queries product details and owned purchases, runs the buy flow and consumes
 * purchases. Store calls run on a worker thread and listeners are called on the main thread. A
 * purchase counts only when its signature verifies against the app's base64 public key.
 */
public class IabHelper {
    /**
     * 0, 3 and 8 are store response codes; the negative codes are produced by this helper itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * inBackground uses this code for any Exception thrown by a store call.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    private static final String TAG = "IabHelper";
    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Every query, buy and consume uses this item type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * null until create runs; each create replaces it.
     */
    private static IabHelper instance;

    private final Context context;
    private final String signatureBase64;
    /**
     * Posts worker results back to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so store calls run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean debugLogging = false;
    /**
     * Set on connect and cleared on disconnect. null is what isSetUp and launchPurchaseFlow read
     * as "not set up".
     */
    private IInAppBillingService service;
    /**
     * Track one pending buy flow; a new launch replaces the listener of any earlier one.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    private IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context; bindService and getPackageName use it, not the context
        // passed in.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Makes the helper that getInstance returns from then on.
     */
    public static IabHelper create(Context context, String base64PublicKey) {
        instance = new IabHelper(context, base64PublicKey);
        return instance;
    }

    public static IabHelper getInstance() {
        return instance;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds to the store's billing service; with no store on the device the setup fails at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The intent names the action and the store's package, so an empty result means no
        // matching billing service is installed.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("billing service connected");
                // Assigned before the support check is queued so the worker thread sees it. It
                // stays set even when billing turns out unsupported.
                service = IInAppBillingService.Stub.asInterface(binder);
                // Setup succeeds only when isBillingSupported returns 0. If the call throws, the
                // listener gets -1001.
                inBackground(new StoreCall() {
                    @Override
                    public IabResult call() throws Exception {
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
                    }
                }, listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("billing service disconnected");
                // Later operations fail with IABHELPER_NOT_SET_UP until onServiceConnected runs
                // again.
                service = null;
            }
        };
        // Binding is asynchronous: the listener hears nothing until onServiceConnected.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the details of the given
     * products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // When not set up, the listener is answered synchronously with a null inventory.
        if (!isSetUp(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                listener.onQueryInventoryFinished(result, null);
            }
        })) {
            return;
        }
        // Filled on the worker thread and read by the listener on the main thread only after the
        // worker has finished.
        final Inventory inventory = new Inventory();
        inBackground(new StoreCall() {
            @Override
            public IabResult call() throws Exception {
                int response = queryPurchases(inventory);
                // A failed purchase query skips the details call. For example, if getPurchases
                // returns 6, the result is 6 and the inventory handed on is null.
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inventory, skus);
                }
                return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
            }
        }, new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A partly filled inventory is discarded on any failure.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Asks the store for the product's buy intent and starts it; the store's answer comes back
     * through the activity's onActivityResult and handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Answers synchronously with a null purchase, as isSetUp does for the other operations.
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        try {
            // Unlike the other store calls, this one runs on the calling thread.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            // Bundle.getInt returns 0 for an absent key, so a bundle without RESPONSE_CODE counts
            // as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the intent starts, so handleActivityResult can match the result
            // against both the code and the listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            logDebug("launching buy intent for " + sku);
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clearing the listener makes handleActivityResult return false for this code
            // afterwards.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Reads the store's answer to the buy flow. Returns true when the result was the buy flow's
     * and has been handled, false when it belongs to someone else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no flow is pending, either because none was launched or because it
        // was already answered. This also covers results that arrive under the default code 0
        // before any launch.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before answering, so a repeated delivery of the same result returns false and
        // each flow is answered at most once.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // RESPONSE_CODE is read as any Number, so both Integer and Long values work. An absent or
        // non-numeric value counts as OK. Example: a Long 1 with RESULT_OK becomes response 1 and
        // takes the "Problem purchasing item" branch.
        Object responseExtra = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
        int response = responseExtra instanceof Number ? ((Number) responseExtra).intValue() : BILLING_RESPONSE_RESULT_OK;
        // RESULT_OK with response 0 parses and verifies the purchase. RESULT_OK with any other
        // code reports that code. RESULT_CANCELED always gives -1005, whatever the code. Any other
        // resultCode gives -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Parsed before verification so a failed check can still name the product. Null or
                // malformed data throws and is reported as IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(purchaseData);
                if (!verifyPurchase(purchaseData, signature)) {
                    // The unverified purchase is still handed over, but with a non-success result.
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + "."), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
                }
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        // Every result matched above returns true, errors included.
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // When not set up, the listener is answered synchronously, as in queryInventoryAsync.
        if (!isSetUp(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        })) {
            return;
        }
        inBackground(new StoreCall() {
            @Override
            public IabResult call() throws Exception {
                int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
            }
        }, new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // The listener gets the purchase it passed in, on success and on failure alike.
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Runs a store call on the worker thread and hands its result to done on the main thread; a
     * call that throws gives IABHELPER_REMOTE_EXCEPTION.
     */
    private void inBackground(final StoreCall call, final OnIabSetupFinishedListener done) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    result = call.call();
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during store call: " + e);
                }
                final IabResult finished = result;
                // Each submitted call leads to exactly one post, whether it returned or threw an
                // Exception.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        done.onIabSetupFinished(finished);
                    }
                });
            }
        });
    }

    /**
     * Answers onNotSetUp on the caller's thread; callers return as soon as this is false.
     */
    private boolean isSetUp(OnIabSetupFinishedListener onNotSetUp) {
        if (service == null) {
            onNotSetUp.onIabSetupFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."));
            return false;
        }
        return true;
    }

    /**
     * Adds the owned purchases whose signature verifies; the others are left out.
     */
    private int queryPurchases(Inventory inventory) throws Exception {
        // Pages through owned purchases with the store's continuation token, starting from null.
        // Example: if the first page returns a token and the second returns none, getPurchases is
        // called twice.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-OK page stops the loop. Purchases added from earlier pages are dropped,
            // because the caller discards the inventory on failure.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Without either list the response is malformed and yields IABHELPER_BAD_RESPONSE.
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // The two lists run in parallel: the i-th signature belongs to the i-th purchase
                // data.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    // Inventory keys purchases by product id, so a later entry for the same
                    // product replaces an earlier one.
                    inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed; not adding: " + purchaseDataList.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
        // Nothing is asked of the store when there are no product ids.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // putStringArrayList needs an ArrayList, hence the copy of the List.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String product : detailsList) {
            // A malformed entry, or one without productId, throws; inBackground turns that into
            // IABHELPER_REMOTE_EXCEPTION.
            inventory.addProduct(new JSONObject(product));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True when the signature is the SHA1withRSA signature of the purchase data under the app's
     * public key; any missing part or unreadable key fails.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null || signature.isEmpty() || signatureBase64 == null) {
            return false;
        }
        try {
            // The public key is decoded and parsed on every call; a key that does not parse throws
            // and the check returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // The signature arrives as base64 and is decoded before checking.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * The work inBackground runs on the worker thread; it may throw because inBackground converts
     * exceptions into a result.
     */
    private interface StoreCall {
        IabResult call() throws Exception;
    }

    /**
     * Also serves internally as the completion callback for queries and consumes run through
     * inBackground.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The argument order is purchase first, then result, unlike OnIabPurchaseFinishedListener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
