// Stand-in for the Lime engine's org.haxe.lime.HaxeObject, the handle of a Haxe object that Java
// calls back into. Here a call is logged, so a run shows the events sent to Haxe.
package org.haxe.lime;

import android.util.Log;

public class HaxeObject {

	public Object call2(String function, Object arg0, Object arg1) {
		Log.i("HaxeObject", function + "(" + arg0 + ", " + arg1 + ")");
		// This always returns null, where Lime returns the Haxe function's result.
		return null;
	}
}
