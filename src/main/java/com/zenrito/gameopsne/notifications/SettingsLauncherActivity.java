/*
 * Opens the system app-details settings screen for this package when created. When that screen
 * returns, it invokes the static returnedFromSettingsCallback, if one is set, with an empty string
 * and then finishes itself.
 */
package com.zenrito.gameopsne.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.zenrito.gameopsne.Callback;

public class SettingsLauncherActivity extends Activity {
	
    private static String TAG = "GOPSettingsLauncherActivity";
	public static Callback returnedFromSettingsCallback;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request code 0 is not checked in onActivityResult, so any return from settings triggers
		// the callback.
		startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.i(TAG, "Returned from settings");
	    if(returnedFromSettingsCallback != null)
	    	returnedFromSettingsCallback.callback("");
	    finish();
	}

}
