/*
 * Exercises GOPIAP's billing calls through StandInStore, which Game.installStore binds as the
 * billing service. Each outcome is read from the events GOPIAP sends to a Game.Haxe listener. The
 * tests cover product lookups, restore, a cancelled purchase and consume. They also cover the
 * failure paths: a request before init, init with no store installed, and an owned product whose
 * signature is empty.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.StandInStore;
import com.zenrito.powerbots.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class GOPIAPTest {

	private final Game.Haxe haxe = new Game.Haxe();

	/**
	 * Waits for the event, then returns the text after "name " in the first entry that has it, so
	 * "init_fail Billing service unavailable on device." gives "Billing service unavailable on
	 * device.". If only a bare "name" arrived, got() is true but no entry matches, and null is
	 * returned. The list is locked while iterating because it is a synchronized list that other
	 * threads add to.
	 */
	private String event(String name) throws InterruptedException {
		Game.runUntil(name, () -> haxe.got(name));
		synchronized (haxe.events) {
			for (String e : haxe.events) {
				if (e.startsWith(name + " ")) {
					return e.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	/**
	 * The store is installed before GOPIAP.init because init is where the billing service gets
	 * bound.
	 */
	private StandInStore startWithStore() throws Exception {
		Game.start();
		StandInStore store = Game.installStore(RuntimeEnvironment.getApplication());
		GOPIAP.setHaxeListener(haxe);
		GOPIAP.init("not-a-real-key");
		return store;
	}

	@Test
	public void productsRestoreAndPurchaseRunThroughTheStore() throws Exception {
		StandInStore store = startWithStore();
		event("init_success");

		GOPIAP.requestProducts("coins_100,coins_500");
		// Both SKUs are in the store's catalogue, and getSkuDetails answers in the order asked, so
		// index 0 is coins_100 and index 1 is coins_500.
		JSONObject products = new JSONObject(event("product_request_success"));
		assertEquals(2, products.getJSONArray("products").length());
		assertEquals("coins_100", products.getJSONArray("products").getJSONObject(0).getString("productId"));
		assertEquals("$3.99", products.getJSONArray("products").getJSONObject(1).getString("price"));

		GOPIAP.restorePurchases();
		// StandInStore owns nothing unless markOwned is called, so restore comes back with both
		// lists empty.
		assertEquals("{\"products\":[],\"purchases\":[]}", event("restore_purchases_request_success"));

		MainActivity activity = (MainActivity) GOPIAP.mainActivity;
		GOPIAP.purchaseProduct("coins_100");
		// purchaseProduct starts the store's buy PendingIntent for a result. Its request code is
		// reused below to feed the answer back.
		ShadowActivity.IntentSenderRequest buyFlow = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals("coins_100", shadowOf(((RoboIntentSender) buyFlow.intentSender).getPendingIntent()).getSavedIntent().getStringExtra("sku"));
		// The store's answer comes back as Android delivers it: through MainActivity and the engine's extensions.
		shadowOf(activity).callOnActivityResult(buyFlow.requestCode, Activity.RESULT_CANCELED, store.buyFlowAnswer());
		assertTrue(event("purchase_fail").startsWith("User cancelled."));

		GOPIAP.consumeProduct("coins_100");
		// Nothing was bought, so consuming coins_100 fails with a not-owned message.
		assertTrue(event("consume_fail").startsWith("Product not owned: coins_100"));
	}

	@Test
	public void requestsBeforeInitAndInitWithNoStoreInstalledFail() throws Exception {
		Game.start();
		GOPIAP.setHaxeListener(haxe);
		// Without init, the product request fails.
		GOPIAP.requestProducts("coins_100");
		event("product_request_fail");
		// No store was installed in this test, so the bind finds no billing service and init
		// fails.
		GOPIAP.init("not-a-real-key");
		assertTrue(event("init_fail").startsWith("Billing service unavailable on device."));
	}

	@Test
	public void anOwnedProductWhoseSignatureDoesNotVerifyIsNotOwned() throws Exception {
		StandInStore store = startWithStore();
		// markOwned gives the purchase an empty signature, which does not verify against the key
		// passed to init. Restore therefore lists nothing, and consuming the product finds it not
		// owned.
		store.markOwned("coins_500");
		event("init_success");
		GOPIAP.restorePurchases();
		assertEquals("{\"products\":[],\"purchases\":[]}", event("restore_purchases_request_success"));
		GOPIAP.consumeProduct("coins_500");
		assertTrue(event("consume_fail").startsWith("Product not owned: coins_500"));
	}
}
