/*
 * Exercises GOPAdsManagerExt end to end against the Game harness's GameApiServer. The API is
 * started before each test and stopped after it. init makes both the cross-promotion source and
 * the HeyzapInterstitial source ready. displayAd picks a source by placement, and the test checks
 * the Haxe events (recorded as "name json" strings), the started activities and the requests
 * posted to /v1/events paths. Each step waits with Game.runUntil for the condition its description
 * names. The expected campaigns 101, 102 and 103 come from the server's data, as the assertions
 * read it.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.zenrito.gameopsne.GOPZenritoAds;
import com.zenrito.gameopsne.GOPZenritoAdsActivity;
import com.zenrito.gameopsne.GOPZenritoAdsController;
import com.zenrito.gameopsne.R;
import com.zenrito.gameopsne.Tools;

import gameapi.GameApiServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.haxe.extension.Extension;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class GOPAdsManagerExtTest {

	private GameApiServer api;
	/**
	 * Records every event sent to Haxe.
	 */
	private Game.Haxe haxe;
	private Application app;

	@Before
	public void startGameWithAds() throws Exception {
		Game.start();
		api = Game.api();
		app = RuntimeEnvironment.getApplication();
		haxe = new Game.Haxe();
	}

	@After
	public void stopApi() {
		api.stop();
	}

	private void initAds() throws Exception {
		// The listener is registered before init so the ad_ready events are recorded.
		GOPAdsManagerExt.setHaxeListener(haxe);
		GOPAdsManagerExt.init();
		Game.runUntil("both ads ready", () -> haxe.got("ad_ready {\"source\":\"ZenritoAds\"}") && haxe.got("ad_ready {\"source\":\"HeyzapInterstitial\"}"));
	}

	/** Haxe asks for an ad at the placement; the cross-promotion ad's activity is started and shown. */
	private GOPZenritoAdsActivity showInternalAd(String placement) throws Exception {
		// Cleared so callers can read this ad's first event at index 0.
		haxe.events.clear();
		GOPAdsManagerExt.displayAd(placement);
		// The ad activity is started from the application context, so the application's shadow
		// sees it.
		Game.runUntil("the ad activity", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GOPZenritoAdsActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start, resume and visible, which is what shows
		// the ad.
		GOPZenritoAdsActivity ad = Robolectric.buildActivity(GOPZenritoAdsActivity.class, intent).setup().get();
		Game.runUntil("ad_shown", () -> haxe.got("ad_shown"));
		return ad;
	}

	@Test
	public void internalAdShowsReportsAndCloses() throws Exception {
		initAds();
		GOPZenritoAdsActivity ad = showInternalAd("level_end");
		assertNotNull(((ImageView) ad.findViewById(R.id.adImageView)).getDrawable());
		assertEquals("ad_shown {\"source\":\"ZenritoAds\",\"placement\":\"level_end\"}", haxe.events.get(0));
		Game.runUntil("the impression report", () -> !api.requests("/v1/events/impression").isEmpty());
		GameApiServer.Request impression = api.requests("/v1/events/impression").get(0);
		assertEquals("101", impression.params.get("campaign_id"));
		assertEquals("zenrito", impression.params.get("provider"));
		// One impression raises campaign 101's frequency cap count from 0 to 1.
		assertEquals(1, Tools.getAppFrequencyCapUsage(app, "101"));

		ad.findViewById(R.id.closeAdBtn).performClick();
		assertTrue(ad.isFinishing());
		Game.runUntil("ad_hidden", () -> haxe.got("ad_hidden"));
		// A close through the button is reported to Haxe with whatWasClicked 1.
		assertTrue(haxe.got("ad_hidden {\"source\":\"ZenritoAds\",\"placement\":\"level_end\",\"whatWasClicked\":1}"));
		Game.runUntil("the close report", () -> !api.requests("/v1/events/close").isEmpty());
		assertEquals("close_button", api.requests("/v1/events/close").get(0).params.get("method"));
	}

	@Test
	public void tapOnTheImageOpensTheStoreAndATransparentPixelCloses() throws Exception {
		initAds();
		GOPZenritoAdsActivity ad = showInternalAd("level_end");
		ad.findViewById(R.id.adImageView).performClick();
		Intent store = shadowOf(ad).getNextStartedActivity();
		// The store intent's data must begin with a link for the target app whose referrer carries
		// campaign 101.
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.example.robotrace&referrer=utm_source%3Dcom.zenrito.powerbots%26utm_medium%3D101"));
		Game.runUntil("ad_clicked and its report", () -> haxe.got("ad_clicked") && !api.requests("/v1/events/click").isEmpty());
		assertEquals("com.example.robotrace", api.requests("/v1/events/click").get(0).params.get("target_app"));

		ad = showInternalAd("level_end");
		ImageView image = ad.findViewById(R.id.adImageView);
		long now = SystemClock.uptimeMillis();
		// A touch at the image's corner (0,0), which the test expects to be a transparent pixel,
		// is consumed and closes the ad.
		assertTrue(image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
		assertTrue(ad.isFinishing());
		Game.runUntil("the close report", () -> !api.requests("/v1/events/close").isEmpty());
		// Index 0 is taken as this ad's report, so the click on the first ad must not have sent a
		// close report.
		assertEquals("empty_pixel", api.requests("/v1/events/close").get(0).params.get("method"));
	}

	@Test
	public void externalPlacementShowsHeyzapAndAnotherWordShowsNothing() throws Exception {
		initAds();
		haxe.events.clear();
		GOPAdsManagerExt.displayAd("main_menu");
		Game.runUntil("ad_hidden", () -> haxe.got("ad_hidden"));
		// main_menu goes to the external interstitial, reported under placement "default"; it is
		// shown and then hidden with whatWasClicked 0.
		assertEquals("ad_shown {\"source\":\"HeyzapInterstitial\",\"placement\":\"default\"}", haxe.events.get(0));
		assertEquals("ad_hidden {\"source\":\"HeyzapInterstitial\",\"placement\":\"default\",\"whatWasClicked\":0}", haxe.events.get(1));
		Game.runUntil("the impression report", () -> !api.requests("/v1/events/impression").isEmpty());
		assertEquals("heyzap", api.requests("/v1/events/impression").get(0).params.get("provider"));

		// "pause" maps to no ad: Haxe hears ad_notdisplayed and no activity starts.
		GOPAdsManagerExt.displayAd("pause");
		Game.runUntil("ad_notdisplayed", () -> haxe.got("ad_notdisplayed"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Registers the package with the shadow package manager, so the ads code sees the app as
	 * installed.
	 */
	private void install(String packageName) {
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
	}

	@Test
	public void campaignsOfInstalledAppsAndCappedCampaignsAreSkipped() throws Exception {
		install("com.example.robotrace");
		// 102's cap of 1 is reached; 103's cap of 0 means no cap at all.
		Tools.addAppFrequencyCapUsage(app, "102");
		for (int i = 0; i < 5; i++) {
			Tools.addAppFrequencyCapUsage(app, "103");
		}
		initAds();
		showInternalAd("level_end");
		Game.runUntil("the impression report", () -> !api.requests("/v1/events/impression").isEmpty());
		// 101 is skipped for its installed app and 102 for its reached cap, which leaves 103
		// despite five uses.
		assertEquals("103", api.requests("/v1/events/impression").get(0).params.get("campaign_id"));
	}

	@Test
	public void unreachableApiShowsNothingFirstAndFallsBackToHeyzapTwoMinutesAfterTheLastAd() throws Exception {
		// With the API down before init, only the external interstitial becomes ready.
		api.stop();
		GOPAdsManagerExt.setHaxeListener(haxe);
		GOPAdsManagerExt.init();
		Game.runUntil("Heyzap ready", () -> haxe.got("ad_ready"));
		haxe.events.clear();
		GOPAdsManagerExt.displayAd("level_end");
		Game.runUntil("the failed request", () -> ShadowLog.getLogsForTag("GOPAdsManager").stream().anyMatch(l -> l.msg.equals("On Get Ad Source Error")));
		// The failed ad-source request only logs; Haxe hears nothing and no activity starts.
		assertTrue(haxe.events.toString(), haxe.events.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Stores a last-ad time 120 seconds back, in seconds since the epoch. For example, now =
		// 1,000,000 s stores 999,880. This lets displayAd fall back to the external interstitial.
		app.getSharedPreferences("GOPAdsManager", 0).edit().putLong("last_ad_timestamp", System.currentTimeMillis() / 1000 - 120).commit();
		GOPAdsManagerExt.displayAd("level_end");
		Game.runUntil("the Heyzap ad", () -> haxe.got("ad_shown"));
		assertTrue(haxe.got("ad_shown {\"source\":\"HeyzapInterstitial\",\"placement\":\"default\"}"));
	}

	@Test
	public void anAdWhoseImagesFailIsReportedAndNotShown() throws Exception {
		// Only campaign 102 is left, and its close button image is missing on the server.
		install("com.example.robotrace");
		install("com.example.puzzlebots");
		GOPAdsManagerExt.setHaxeListener(haxe);
		GOPAdsManagerExt.init();
		Game.runUntil("ad_error", () -> haxe.got("ad_error"));
		// The asset failure during init reaches Haxe with an empty placement.
		assertTrue(haxe.got("ad_error {\"source\":\"ZenritoAds\",\"placement\":\"\",\"message\":\"Error loading ad asset\"}"));
		Game.runUntil("the failure report", () -> !api.requests("/v1/events/creative_failed_to_load").isEmpty());
		assertEquals("102", api.requests("/v1/events/creative_failed_to_load").get(0).params.get("campaign_id"));

		haxe.events.clear();
		// With the ad's images failed, displayAd reports an error and starts no activity.
		GOPAdsManagerExt.displayAd("level_end");
		Game.runUntil("ad_error", () -> haxe.got("ad_error"));
		assertTrue(haxe.events.get(0).startsWith("ad_error {\"source\":\"ZenritoAds\",\"placement\":\"level_end\",\"message\":\"Error opening ad activity"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anInvalidCampaignIsReportedOnTheMainThread() throws Exception {
		initAds();
		// Notes, for each event sent to Haxe, whether it was sent from the main thread.
		List<Boolean> fromMainThread = Collections.synchronizedList(new ArrayList<Boolean>());
		// Handler.post and sendMessage both go through sendMessageAtTime, so this records, for
		// every event, whether it was sent from the main looper's thread.
		Extension.callbackHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				fromMainThread.add(Looper.myLooper() == Looper.getMainLooper());
				return super.sendMessageAtTime(message, uptimeMillis);
			}
		};
		haxe.events.clear();
		// The campaign list now holds one entry with no package name.
		GOPZenritoAdsController.ads = new JSONArray("[{\"campaign_id\":\"104\"}]");
		GOPZenritoAdsController.nextAdMetadata = null;
		GOPZenritoAds.requestAd();
		// Two events are expected: first the JSON error for the missing key, then the no-ad error.
		Game.runUntil("two ad errors", () -> haxe.events.size() == 2);
		assertEquals("ad_error {\"source\":\"ZenritoAds\",\"placement\":\"\",\"message\":\"No value for package_name\"}", haxe.events.get(0));
		assertEquals("ad_error {\"source\":\"ZenritoAds\",\"placement\":\"\",\"message\":\"No Cross Promotion Ad\"}", haxe.events.get(1));
		// Both events must have been sent from the main thread.
		assertEquals(List.of(true, true), fromMainThread);
	}
}
