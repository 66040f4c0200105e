/*
 * Checks DDHeyzap's rewarded-ad flow. Fetching a tag makes that tag, and only that tag, ready.
 * Showing it sends show, audio, complete and hide events in that order and uses the ad up. Showing
 * an unfetched tag fails. Events reach only the first listener that was set.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Game;

@RunWith(RobolectricTestRunner.class)
public class DDHeyzapTest {

	@Test
	public void rewardedAdIsFetchedShownAndReportedToTheFirstListener() throws Exception {
		Game.start();
		Game.Haxe haxe = new Game.Haxe(), later = new Game.Haxe();
		DDHeyzap.setHaxeListener(haxe);
		// The second registration is expected to change nothing; the last assertion checks that
		// this listener got no events.
		DDHeyzap.setHaxeListener(later);

		assertFalse(DDHeyzap.isIncentivizedReady("reward"));
		DDHeyzap.fetchIncentivized("reward");
		assertEquals(List.of("incentivized_ready reward"), haxe.events);
		assertTrue(DDHeyzap.isIncentivizedReady("reward"));
		assertFalse(DDHeyzap.isIncentivizedReady("bonus"));

		haxe.events.clear();
		DDHeyzap.showIncentivized("reward");
		assertEquals(List.of("incentivized_show reward", "audio_started ", "audio_finished ", "incentivized_complete reward", "incentivized_hide reward"), haxe.events);
		assertFalse(DDHeyzap.isIncentivizedReady("reward"));

		haxe.events.clear();
		DDHeyzap.showIncentivized("bonus");
		assertEquals(List.of("incentivized_failed_show bonus"), haxe.events);
		assertTrue(later.events.isEmpty());
	}
}
