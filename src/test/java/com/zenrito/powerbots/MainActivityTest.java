/*
 * Checks what starting MainActivity does. It logs a banner naming the activity and points
 * Extension's static activity and context at it. It creates GOPAdsManagerExt, GOPIAP,
 * KiziCommonScreens and AppsFlyerExt in that order in GameActivity.extensions. It gives them
 * onCreate, which the showing splash and the AppsFlyerLib log bear out. It then checks that an
 * activity result is handed along the extension list and goes no further than an extension that
 * returns false.
 */
package com.zenrito.powerbots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;
import org.haxe.lime.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** An extension that keeps the results it is handed and answers as it is told. */
	static class Answering extends Extension {
		/**
		 * What every onActivityResult call returns; false is the answer that should stop the
		 * hand-on.
		 */
		final boolean answer;
		/**
		 * Request codes received, in the order they arrived.
		 */
		final List<Integer> results = new ArrayList<Integer>();

		Answering(boolean answer) {
			this.answer = answer;
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			results.add(requestCode);
			return answer;
		}
	}

	@Test
	public void startCreatesTheExtensionsAndHandsOnActivityResultsUntilOneAnswersFalse() throws Exception {
		MainActivity activity = Game.start();

		assertTrue(ShadowLog.getLogsForTag("banner").get(0).msg.contains("MainActivity"));
		assertEquals(activity, Extension.mainActivity);
		assertEquals(activity, Extension.mainContext);
		List<String> created = new ArrayList<String>();
		for (Extension extension : GameActivity.extensions) {
			created.add(extension.getClass().getSimpleName());
		}
		assertEquals(List.of("GOPAdsManagerExt", "GOPIAP", "KiziCommonScreens", "AppsFlyerExt"), created);
		// KiziCommonScreens and AppsFlyerExt were given onCreate: the splash shows, tracking was sent.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash's content view holds an ImageView as its first child.
		assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		assertFalse(ShadowLog.getLogsForTag("AppsFlyerLib").isEmpty());

		Answering first = new Answering(false), second = new Answering(true);
		// Both are appended after the created extensions. Because first answers false, second must
		// never see the result.
		GameActivity.extensions.add(first);
		GameActivity.extensions.add(second);
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
		assertEquals(List.of(7), first.results);
		assertTrue(second.results.isEmpty());
	}
}
