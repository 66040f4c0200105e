// Stand-in for the Lime engine's org.haxe.lime.GameActivity, the activity that hosts the game:
// it fills in the Extension statics, creates the extensions that the Lime build lists, and hands
// each of them the activity's lifecycle calls.
package org.haxe.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;

/**
 * Unlike Lime's own activity, this stub loads no native library and runs no game code or view; it
 * only fills in the Extension statics and passes each lifecycle call to the four extensions.
 */
public class GameActivity extends Activity {

	public static List<Extension> extensions;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Extension.mainActivity = this;
		Extension.mainContext = this;
		Extension.callbackHandler = new Handler();
		if (extensions == null) {
			extensions = new ArrayList<Extension>();
			extensions.add(new co.cyrario.extension.GOPAdsManagerExt());
			extensions.add(new co.cyrario.extension.GOPIAP());
			extensions.add(new co.cyrario.extension.KiziCommonScreens());
			extensions.add(new co.cyrario.extensions.AppsFlyerExt());
		}
		for (Extension extension : extensions) {
			extension.onCreate(state);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Extension extension : extensions) {
			if (!extension.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		for (Extension extension : extensions) {
			extension.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		for (Extension extension : extensions) {
			extension.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (Extension extension : extensions) {
			extension.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Extension extension : extensions) {
			extension.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Extension extension : extensions) {
			extension.onStart();
		}
	}

	@Override
	protected void onStop() {
		for (Extension extension : extensions) {
			extension.onStop();
		}
		super.onStop();
	}
}
