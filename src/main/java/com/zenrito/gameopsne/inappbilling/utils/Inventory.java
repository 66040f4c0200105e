/*
 * IabHelper fills this on its worker thread through the package-private add methods; callers then
 * read it through getPurchase and toString. Both maps keep insertion order, and a repeated product
 * id replaces the earlier entry.
 */
package com.zenrito.gameopsne.inappbilling.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product details and owned purchases, each by product id, as one query found them.
 */
public class Inventory {
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    void addProduct(JSONObject details) throws JSONException {
        // getString throws when productId is absent, and IabHelper reports that as a failed query.
        products.put(details.getString("productId"), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * The inventory as JSON text: {"products":[details, ...],"purchases":[purchase data, ...]}.
     */
    @Override
    public String toString() {
        JSONArray purchaseList = new JSONArray();
        try {
            for (Purchase purchase : purchases.values()) {
                purchaseList.put(new JSONObject(purchase.getOriginalJson()));
            }
            return new JSONObject().put("products", new JSONArray(products.values())).put("purchases", purchaseList).toString();
        } catch (JSONException e) {
            // Any JSONException yields an empty object rather than partial output.
            return "{}";
        }
    }
}
