/*
 * Wraps the one IabHelper that init creates. Every other method reaches that helper through
 * getInstance, so init must run first: until then getInstance gives null. Each method turns the
 * helper's listener into one of the three callback interfaces. The callback's onSuccess runs when
 * IabResult.isSuccess holds, and onFail runs otherwise. purchaseProduct answers only after the
 * activity passes its result, under request code 10001, to IabHelper.handleActivityResult.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;

import com.zenrito.gameopsne.inappbilling.utils.IabHelper;
import com.zenrito.gameopsne.inappbilling.utils.IabResult;
import com.zenrito.gameopsne.inappbilling.utils.Inventory;
import com.zenrito.gameopsne.inappbilling.utils.Purchase;

import java.util.List;

/**
 * In-app purchases through IabHelper; each operation answers its callback with onSuccess or
 * onFail.
 */
public class GOPInAppPurchase {
    /**
     * handleActivityResult ignores results under any other code, so the activity must pass its
     * onActivityResult arguments on unchanged.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    public static void consumePurchase(final String productId, final GOPPurchaseCallback callback) {
        // The purchase token is needed to consume, so the owned purchases are queried first.
        IabHelper.getInstance().queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (!result.isSuccess()) {
                    // A failed query, including the helper not being set up, ends here with a null
                    // inventory.
                    callback.onFail(result);
                    return;
                }
                // The inventory holds only purchases whose signature verified, so a purchase that
                // fails verification also takes the not-owned branch below.
                Purchase purchase = inventory.getPurchase(productId);
                if (purchase == null) {
                    callback.onFail(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Product not owned: " + productId));
                    return;
                }
                // The purchase token read from this Purchase is what the store consumes; onSuccess
                // gets the same object once the store answers OK.
                IabHelper.getInstance().consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase consumed, IabResult consumeResult) {
                        if (consumeResult.isSuccess()) {
                            callback.onSuccess(consumed);
                        } else {
                            callback.onFail(consumeResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * create replaces any earlier helper. With no billing service on the device, the callback runs
     * at once on this thread; otherwise it runs later on the main thread, after the bind and the
     * support check.
     */
    public static void init(Context context, String base64Key, boolean isDebug, final GOPInAppPurchaseCallback callback) {
        IabHelper helper = IabHelper.create(context, base64Key);
        helper.enableDebugLogging(isDebug);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onFail(result);
                }
            }
        });
    }

    /**
     * Failures found before the store screen opens answer right away: not set up, a non-OK
     * buy-intent response, or an exception while sending. The screen's own outcome answers only
     * through handleActivityResult.
     */
    public static void purchaseProduct(Activity activity, String productId, final GOPPurchaseCallback callback) {
        IabHelper.getInstance().launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A purchase whose signature fails comes with a non-success result, so it goes to
                // onFail and the Purchase object is dropped.
                if (result.isSuccess()) {
                    callback.onSuccess(purchase);
                } else {
                    callback.onFail(result);
                }
            }
        });
    }

    /**
     * Product details are asked for only after the owned-purchase query returns OK. A null or
     * empty productIds skips the details call and still succeeds.
     */
    public static void requestProductsInfo(List<String> productIds, GOPQueryInventoryAsyncCallback callback) {
        IabHelper.getInstance().queryInventoryAsync(true, productIds, inventoryListener(callback));
    }

    /**
     * Without the details step, the inventory's product list stays empty and only verified owned
     * purchases come back.
     */
    public static void restorePurchases(GOPQueryInventoryAsyncCallback callback) {
        IabHelper.getInstance().queryInventoryAsync(false, null, inventoryListener(callback));
    }

    /**
     * On failure the inventory is null, so onFail receives only the result.
     */
    private static IabHelper.QueryInventoryFinishedListener inventoryListener(final GOPQueryInventoryAsyncCallback callback) {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    callback.onSuccess(inventory);
                } else {
                    callback.onFail(result);
                }
            }
        };
    }

    public interface GOPInAppPurchaseCallback {
        void onSuccess(IabResult result);
        void onFail(IabResult result);
    }

    public interface GOPPurchaseCallback {
        void onSuccess(Purchase result);
        void onFail(IabResult result);
    }

    public interface GOPQueryInventoryAsyncCallback {
        void onSuccess(Inventory result);
        void onFail(IabResult result);
    }
}
