/*
 * Checks the dialogs that KiziCommonScreens and KCS show on the main activity: the start splash,
 * the back dialog and the rate dialog. The paused main looper is advanced with idle, and images
 * are compared by the resource id each drawable was created from. Shows are posted to the main
 * thread, so each show is followed by idle(0) before ShadowDialog.getLatestDialog is read. Rate
 * outcomes reach Haxe as "rate N" events, with -1 when the dialog is left without rating.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.zenrito.gameopsne.KCS;
import com.zenrito.gameopsne.R;
import com.zenrito.powerbots.MainActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class KiziCommonScreensTest {

	/**
	 * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
	 * only what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns the drawable resource id the ImageView's image was built from, so image swaps can be
	 * compared with R.drawable constants.
	 */
	private static int imageOf(Dialog dialog, int id) {
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void splashShowsOncePerProcessAndHidesAfterItsTimeout() throws Exception {
		Game.start();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Still showing at 9900 ms and hidden by 10100 ms, which pins the splash timeout to that
		// window.
		idle(9900);
		assertTrue(splash.isShowing());
		idle(200);
		assertFalse(splash.isShowing());

		// A second activity in the same process shows no splash of its own.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Starting a second activity in the same process posts no new dialog, so the latest dialog
		// is still the first splash.
		idle(0);
		assertEquals(splash, ShadowDialog.getLatestDialog());

		// An explicit showSplash does create a new dialog, and KCS.hideSplash closes it well
		// before its 5000 ms timeout.
		KiziCommonScreens.showSplash(5000);
		idle(0);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(splash, again);
		assertTrue(again.isShowing());
		KCS.hideSplash();
		assertFalse(again.isShowing());
	}

	@Test
	public void backDialogPlaysClosesAndExits() throws Exception {
		MainActivity activity = Game.start();
		KiziCommonScreens.showBackDialog();
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.background_back_home_page_sad, imageOf(dialog, R.id.main_back_dialog_bg));
		// Play swaps the sad background for the normal one, then the dialog closes after a delay
		// between 900 and 1000 ms.
		dialog.findViewById(R.id.main_back_play_btn).performClick();
		assertEquals(R.drawable.background_back_home_page, imageOf(dialog, R.id.main_back_dialog_bg));
		idle(900);
		assertTrue(dialog.isShowing());
		idle(100);
		assertFalse(dialog.isShowing());

		KiziCommonScreens.showBackDialog();
		idle(0);
		dialog = ShadowDialog.getLatestDialog();
		// Close dismisses the dialog without finishing the activity; the exit button below does
		// finish it.
		dialog.findViewById(R.id.main_back_close_btn).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		KiziCommonScreens.showBackDialog();
		idle(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.main_back_exit_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogSendsTheStarsAndOpensTheStoreOrTheThanks() throws Exception {
		MainActivity activity = Game.start();
		Game.Haxe haxe = new Game.Haxe();
		KiziCommonScreens.setHaxeListener(haxe);

		Dialog dialog = showRateDialog();
		// The rate button starts unclickable until a star is picked.
		assertFalse("rate needs a star first", dialog.findViewById(R.id.btn_rate_us).isClickable());
		dialog.findViewById(R.id.star2).performClick();
		// Picking star 2 turns it on, leaves star 3 off, and switches the rate button to its on
		// image.
		assertEquals(R.drawable.star_on, imageOf(dialog, R.id.star2));
		assertEquals(R.drawable.star_off, imageOf(dialog, R.id.star3));
		assertEquals(R.drawable.rate_us_btn_on, imageOf(dialog, R.id.btn_rate_us));
		// A two-star rating sends "rate 2" but keeps the dialog open. Its feedback button then
		// opens the contact page and closes the dialog.
		dialog.findViewById(R.id.btn_rate_us).performClick();
		assertEquals(List.of("rate 2"), haxe.events);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.rate_us_feedback_btn).performClick();
		assertEquals("http://site.example/contact", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		dialog = showRateDialog();
		dialog.findViewById(R.id.star5).performClick();
		// Five stars use the happy drawable. Rating then opens the Play Store page for the app's
		// package and closes the dialog.
		assertEquals(R.drawable.happy_star_on, imageOf(dialog, R.id.star5));
		dialog.findViewById(R.id.btn_rate_us).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.zenrito.powerbots", store.getDataString());
		assertFalse(dialog.isShowing());

		showRateDialog().findViewById(R.id.close_dialog_btn).performClick();
		showRateDialog().onBackPressed();
		// Both the close button and the back press report -1, after the two ratings above.
		assertEquals(List.of("rate 2", "rate 5", "rate -1", "rate -1"), haxe.events);
	}

	/**
	 * Shows the rate dialog, runs the posted work, and checks that the dialog is showing before
	 * returning it.
	 */
	private static Dialog showRateDialog() {
		KiziCommonScreens.showRateDialog();
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
