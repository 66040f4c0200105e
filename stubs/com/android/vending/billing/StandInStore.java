// Stand-in for the Play Store's billing service (a host): the store answers unpaid. Billing is
// supported, product details come from catalogue.json beside this file, nothing is owned, every
// buy flow ends with "the user cancelled", and consuming a product that is not owned fails. Only
// markOwned, which a test calls itself, makes a product owned, and the store cannot sign it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {

	public static final String PACKAGE = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Purchase data of the owned products, by purchase token. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	public StandInStore(Context context) throws IOException, JSONException {
		this.context = context;
		InputStream in = StandInStore.class.getResourceAsStream("catalogue.json");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		in.transferTo(text);
		JSONArray products = new JSONArray(text.toString(StandardCharsets.UTF_8));
		for (int i = 0; i < products.length(); i++) {
			catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
		}
	}

	/** Marks a product owned by this app, with no valid signature. For a test's own use. */
	public void markOwned(String sku) throws JSONException {
		String token = "token-" + sku + "-" + (owned.size() + 1);
		owned.put(token, new JSONObject().put("orderId", "order-" + token).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString());
	}

	/** The store's answer to a buy flow, which comes back with RESULT_CANCELED: the user cancelled. */
	public Intent buyFlowAnswer() {
		return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				if (catalogue.containsKey(sku)) {
					details.add(catalogue.get(sku).toString());
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String purchase : owned.values()) {
			try {
				skus.add(new JSONObject(purchase).getString("productId"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			data.add(purchase);
			// Every signature is empty, unlike the Play Store, which signs each purchase.
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
