/*
 * Drives GOPDeviceExt against a local game API server that Game.api starts and points the game at.
 * It checks three things. The registration that init posts to /v1/players/set carries an
 * advertising id, platform and package. Haxe later receives that same advertising id. A second
 * registration, triggered by a push token, sends back the player id that the reply to the first
 * one left in the "GOPDevice" preferences. The server is stopped in finally, so a failed assertion
 * does not leave it running.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenrito.gameopsne.GOPDevice;

import gameapi.GameApiServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class GOPDeviceExtTest {

	/**
	 * Reads the player id straight from the "GOPDevice" preferences, with "" as the default, so a
	 * wait can poll until the reply has been stored.
	 */
	private static String playerId() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GOPDevice", 0).getString("playerId", "");
	}

	@Test
	public void initRegistersThePlayerAndKeepsItsIdForTheNextRegistration() throws Exception {
		Game.start();
		GameApiServer api = Game.api();
		try {
			Game.Haxe haxe = new Game.Haxe();
			GOPDeviceExt.setHaxeListener(haxe);
			GOPDeviceExt.init();
			// Registration runs asynchronously, so runUntil keeps advancing the main looper until
			// the server has seen at least one request.
			Game.runUntil("the registration", () -> !api.requests("/v1/players/set").isEmpty());
			GameApiServer.Request registration = api.requests("/v1/players/set").get(0);
			String advertisingId = registration.params.get("advertising_id");
			assertNotNull(advertisingId);
			assertEquals("android", registration.params.get("platform"));
			assertEquals("com.zenrito.powerbots", registration.params.get("package"));

			GOPDeviceExt.getAdvertiseIdAsync();
			Game.runUntil("advertise_id", () -> haxe.got("advertise_id"));
			assertEquals(List.of("advertise_id " + advertisingId), haxe.events);

			// The reply to the first registration carried the player id; the next one sends it back.
			Game.runUntil("the stored player id", () -> api.requests("/v1/players/set").size() == 1 && !playerId().isEmpty());
			// Waiting for exactly one request and a stored id first makes index 1 below the token
			// request, and lets its player_id be compared with the stored preference.
			GOPDevice.setPlayerPushNotificationsToken("t");
			Game.runUntil("the token", () -> api.requests("/v1/players/set").size() == 2);
			GameApiServer.Request token = api.requests("/v1/players/set").get(1);
			assertEquals("t", token.params.get("push_notifications_token"));
			assertEquals(playerId(), token.params.get("player_id"));
			assertEquals(advertisingId, token.params.get("advertising_id"));
		} finally {
			api.stop();
		}
	}
}
