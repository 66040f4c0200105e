/*
 * Checks that NotificationActivity, started by a notification intent, opens MainActivity and
 * finishes itself. Each key of the JSON in its "params" extra becomes an extra of the opened
 * intent. The params go to the static broughtToForegroundFromNotificationCallback if one is set.
 * Otherwise they are held, and fetchStarterNotification hands them to a callback set later. The
 * file also checks that SettingsLauncherActivity opens the app's details settings and reports its
 * return with "" before finishing. Game.newProcess resets the statics first, so held params or
 * callbacks from earlier tests cannot leak in.
 */
package com.zenrito.gameopsne.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.zenrito.powerbots.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	private static final String PARAMS = "{\"level\":3,\"gift\":\"coins\"}";

	/**
	 * Builds the activity with the given intent and runs it through setup. It checks that the
	 * activity finished itself and returns the intent it started.
	 */
	private static Intent openedBy(Intent notification) {
		Activity activity = Robolectric.buildActivity(NotificationActivity.class, notification).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void notificationOpensTheGameWithItsParams() throws Exception {
		Game.newProcess();
		List<String> received = new ArrayList<String>();
		NotificationActivity.broughtToForegroundFromNotificationCallback = params -> received.add(params.toString());

		Intent opened = openedBy(new Intent().putExtra("params", PARAMS));
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// Each params key keeps its JSON type as an extra: level as the int 3, gift as the string
		// "coins".
		assertEquals(3, opened.getIntExtra("level", 0));
		assertEquals("coins", opened.getStringExtra("gift"));
		assertEquals(List.of(PARAMS), received);
		// A notification with no extras at all still opens the game.
		assertEquals(MainActivity.class.getName(), openedBy(new Intent()).getComponent().getClassName());

		// With no callback yet, the params wait for fetchStarterNotification, once.
		NotificationActivity.broughtToForegroundFromNotificationCallback = null;
		// With activityNameToOpen set to "MainActivity", the opened component is still the
		// MainActivity class.
		opened = openedBy(new Intent().putExtra("params", PARAMS).putExtra("activityNameToOpen", "MainActivity"));
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		NotificationActivity.broughtToForegroundFromNotificationCallback = params -> received.add(params.toString());
		// The first fetch delivers the held params and returns true; the second finds nothing held
		// and returns false.
		assertTrue(NotificationActivity.fetchStarterNotification());
		assertFalse(NotificationActivity.fetchStarterNotification());
		assertEquals(List.of(PARAMS, PARAMS), received);
	}

	@Test
	public void returnFromSettingsIsReported() {
		List<String> calls = new ArrayList<String>();
		SettingsLauncherActivity.returnedFromSettingsCallback = value -> calls.add(value);
		Activity activity = Robolectric.buildActivity(SettingsLauncherActivity.class).setup().get();
		// The settings screen is started for a result, and the callback stays silent until that
		// result arrives.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.zenrito.powerbots", settings.getDataString());
		assertTrue(calls.isEmpty());
		// Even a cancelled result with no data reports "" and finishes the activity.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(""), calls);
		assertTrue(activity.isFinishing());
	}
}
