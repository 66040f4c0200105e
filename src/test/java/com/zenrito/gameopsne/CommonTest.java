/*
 * Checks helpers in Common and Tools directly on the application context, without starting the
 * game. They read intent extras into JSON, look up resource ids by name, keep a foreground flag
 * for a context, and shuffle a JSON array.
 */
package com.zenrito.gameopsne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void commonHelpersWorkOnTheBuiltApp() throws Exception {
		Intent intent = new Intent().putExtra("source", "push").putExtra("parameters", "{\"level\":3}");
		// Each extra becomes a key. The "parameters" extra, a JSON string, comes back as a nested
		// object, and an intent with no extras gives an empty object.
		JSONObject parameters = Common.getParametersFromIntent(intent);
		assertEquals("push", parameters.getString("source"));
		assertEquals(3, parameters.getJSONObject("parameters").getInt("level"));
		assertEquals(0, Common.getParametersFromIntent(new Intent()).length());

		assertEquals(R.drawable.star_on, Common.getResourseIdByName("com.zenrito.gameopsne", "drawable", "star_on"));
		// The two failures are told apart: an unknown resource type in an existing package gives
		// 0, while an unknown package gives -1.
		assertEquals(0, Common.getResourseIdByName("com.zenrito.gameopsne", "no_such_type", "star_on"));
		assertEquals(-1, Common.getResourseIdByName("com.no.such.app", "drawable", "star_on"));

		Context context = RuntimeEnvironment.getApplication();
		// Setting the flag returns true here, and the value reads back as set, both true and
		// false.
		assertTrue(Common.setIsInForeground(context, true));
		assertTrue(Common.getIsInForeground(context));
		Common.setIsInForeground(context, false);
		assertFalse(Common.getIsInForeground(context));
	}

	@Test
	public void shuffleKeepsEveryElement() throws Exception {
		JSONArray array = new JSONArray(List.of(1, 2, 3, 4, 5, 6, 7, 8));
		JSONArray shuffled = Tools.shuffleJsonArray(array);
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < shuffled.length(); i++) {
			values.add(shuffled.getInt(i));
		}
		// Sorting the shuffled values makes the check independent of the random order: all eight
		// survive, each exactly once.
		Collections.sort(values);
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), values);
	}
}
