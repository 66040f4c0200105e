package com.zenrito.powerbots;

import android.app.Dialog;

import org.haxe.extension.Extension;
import org.haxe.lime.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testing.Game;

/**
 * The start: Android (here Robolectric, its host) launches MainActivity, and this prints what the
 * started app shows. Run it with: mvn -B -q test -Dtest=LaunchMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

	@Test
	public void launch() throws Exception {
		// Routes the log to stdout so the app's log lines show among the printed ones.
		ShadowLog.stream = System.out;
		MainActivity activity = Game.start();
		System.out.println("== started " + activity.getClass().getName() + ", finishing: " + activity.isFinishing());
		// Lists each extension the start registered with the engine, in order.
		for (Extension extension : GameActivity.extensions) {
			System.out.println("== extension created and given onCreate: " + extension.getClass().getName());
		}
		Dialog splash = ShadowDialog.getLatestDialog();
		// Null-checked so the printout still works if no dialog was shown.
		System.out.println("== splash dialog showing: " + (splash != null && splash.isShowing()));
	}
}
