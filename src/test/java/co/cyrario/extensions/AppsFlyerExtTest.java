/*
 * Checks AppsFlyerExt through the messages logged under the AppsFlyerLib tag. Conversion data is
 * null in a fresh process. Starting the game sends tracking and fills that data with an Organic
 * status and an install time. A listener set after the data arrived still receives it once as a
 * "conversion_event". Each afPurchase logs its revenue, currency and key.
 */
package co.cyrario.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerExtTest {

	/**
	 * Returns the newest message logged under AppsFlyerLib. It throws if nothing was logged under
	 * that tag.
	 */
	private static String lastTrackingLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyerLib");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void startTracksAndConversionDataReachesHaxeEvenWhenItsListenerComesLater() throws Exception {
		Game.newProcess();
		assertNull(AppsFlyerExt.getConversionData());

		Game.start();
		assertEquals("tracking sent with key YOUR_APPSFLYER_DEV_KEY", lastTrackingLog());
		JSONObject data = new JSONObject(AppsFlyerExt.getConversionData());
		assertEquals("Organic", data.getString("af_status"));
		assertTrue(data.has("install_time"));

		Game.Haxe haxe = new Game.Haxe();
		AppsFlyerExt.setConversionListener(haxe);
		// The listener gets exactly the stored data string, delivered as soon as it is set.
		assertEquals(List.of("conversion_event " + AppsFlyerExt.getConversionData()), haxe.events);

		AppsFlyerExt.afPurchase("1.99", "EUR", "purchase");
		assertEquals("event purchase sent with revenue 1.99 EUR and key YOUR_APPSFLYER_DEV_KEY", lastTrackingLog());
		AppsFlyerExt.afPurchase("2.99", "", "purchase");
		// An empty currency is logged as EUR.
		assertEquals("event purchase sent with revenue 2.99 EUR and key YOUR_APPSFLYER_DEV_KEY", lastTrackingLog());
	}
}
