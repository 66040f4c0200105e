/*
 * Starts the Lime game activity, calling banner.showBanner with itself before the base onCreate
 * runs.
 */
package com.zenrito.powerbots;

import android.os.Bundle;

import org.haxe.lime.GameActivity;

import unnamed.banner;

public class MainActivity extends GameActivity
{

	@Override
	protected void onCreate(Bundle state) {
	
		// This runs before super.onCreate, so the base activity setup is not done yet.
		banner.showBanner(this);
		super.onCreate (state);
		
	}


}
