package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.zenrito.powerbots.MainActivity;

import gameapi.GameApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.haxe.lime.HaxeObject;
import org.robolectric.Robolectric;

/** What the tests and the start share: a fresh game process, the Haxe side, the hosts' stand-ins. */
public final class Game {

	/** The Haxe side: keeps each event sent to it as "name data". */
	public static class Haxe extends HaxeObject {
		/**
		 * Events may be added from threads other than the test's; iterate only while holding the
		 * list's lock.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public Object call2(String function, Object name, Object data) {
			events.add(name + " " + data);
			// Records first, then passes the call on, so the base behaviour still runs.
			return super.call2(function, name, data);
		}

		public boolean got(String event) {
			synchronized (events) {
				for (String e : events) {
					// Matches by name alone: the trailing space keeps "init" from matching
					// "init_success".
					if (e.equals(event) || e.startsWith(event + " ")) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/** Classes whose statics live for the whole process: reset so each test starts a new one. */
	private static final String[] PROCESS_STATE = {"org.haxe.lime.GameActivity", "co.cyrario.extension.DDHeyzap",
			"co.cyrario.extension.GOPAdsManagerExt", "co.cyrario.extension.GOPDeviceExt", "co.cyrario.extension.GOPIAP",
			"co.cyrario.extension.KiziCommonScreens", "co.cyrario.extensions.AppsFlyerExt", "com.zenrito.gameopsne.GOPAdsManager",
			"com.zenrito.gameopsne.GOPDevice", "com.zenrito.gameopsne.GOPZenritoAds", "com.zenrito.gameopsne.GOPZenritoAdsController",
			"com.zenrito.gameopsne.KCS", "com.zenrito.gameopsne.Tools", "com.zenrito.gameopsne.inappbilling.utils.IabHelper",
			"com.zenrito.gameopsne.notifications.NotificationActivity", "com.appsflyer.AppsFlyerLib",
			"com.heyzap.sdk.ads.InterstitialAd", "com.heyzap.sdk.ads.IncentivizedAd"};
	/**
	 * Snapshot of each reset static's first value, taken once, on the first call.
	 */
	private static Map<Field, Object> initial;

	/** A new process: every static of the game and its stand-ins back to its first value. */
	public static void newProcess() throws Exception {
		if (initial == null) {
			initial = new HashMap<Field, Object>();
			for (String name : PROCESS_STATE) {
				for (Field field : Class.forName(name).getDeclaredFields()) {
					// Finals are skipped: reflection cannot set a static final field, and they
					// keep their loaded value.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						initial.put(field, field.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> entry : initial.entrySet()) {
			// Objects are restored by reference, so one changed in place, such as a list added to,
			// stays changed.
			entry.getKey().set(null, entry.getValue());
		}
		// Cleared so a server address set by an earlier test's api() does not carry over.
		System.clearProperty("gameops.api");
	}

	/** Starts the game as Android starts it, in a new process. */
	public static MainActivity start() throws Exception {
		newProcess();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted during start, so the splash and the rest are in place when start
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the game API stand-in and points the game at it. */
	public static GameApiServer api() throws Exception {
		GameApiServer server = GameApiServer.start(0);
		// Call after start(), since newProcess clears this property.
		System.setProperty("gameops.api", server.url());
		return server;
	}

	/** Installs the stand-in store on the device as the store app would be. */
	public static StandInStore installStore(Application app) throws Exception {
		StandInStore store = new StandInStore(app);
		Intent bind = new Intent(StandInStore.BIND_ACTION).setPackage(StandInStore.PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = StandInStore.PACKAGE;
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		// Both are needed: the package manager has to resolve the bind intent, and bindService has
		// to hand back this store as the binder.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(StandInStore.PACKAGE, info.serviceInfo.name), store);
		return store;
	}

	/** Runs the main thread, its clock moving, until the condition holds (10 s of real time at most). */
	public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, while each pass moves the looper's clock 50 ms; the 5
		// ms sleep lets other threads run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		// Checks once more after the loop, so a timeout fails naming what was awaited.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	private Game() {}
}
