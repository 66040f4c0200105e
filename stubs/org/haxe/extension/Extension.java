// Stand-in for the Lime engine's org.haxe.extension.Extension (the engine is a host, not part of
// this project): the statics that the engine's activity fills in, and the lifecycle calls it hands
// on to each extension.
package org.haxe.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * This lacks Lime's onLowMemory, onNewIntent and onTrimMemory hooks.
 */
public class Extension {

	public static Activity mainActivity;
	public static Context mainContext;
	public static Handler callbackHandler;

	/**
	 * Returns true to let the engine hand the result on to the next extension.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onDestroy() {}

	public void onPause() {}

	public void onRestart() {}

	public void onResume() {}

	public void onStart() {}

	public void onStop() {}
}
