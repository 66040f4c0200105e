/*
 * Parses the purchase data once. It keeps the raw text for output, plus the product id and token
 * that IabHelper uses to key and consume the purchase.
 */
package com.zenrito.gameopsne.inappbilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase data (JSON text).
 */
public class Purchase {
    private final String originalJson;
    private final String sku;
    private final String token;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.originalJson = purchaseData;
        // productId is required and throws JSONException when missing. purchaseToken is optional
        // and becomes an empty string when absent.
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
