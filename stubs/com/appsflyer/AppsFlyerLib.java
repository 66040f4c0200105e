// Stand-in for the AppsFlyer SDK (an attribution service, a host): it keeps the key and the
// currency, logs each tracking call instead of sending it, and once tracking has been sent answers
// the registered conversion listener with this install's data: an organic install and its time.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerLib {

	private static final String TAG = "AppsFlyerLib";
	private static String key;
	private static String currency = "USD";
	private static Context trackedContext;
	private static AppsFlyerConversionListener listener;

	public static void setAppsFlyerKey(String appsFlyerKey) {
		key = appsFlyerKey;
	}

	public static void setCurrencyCode(String currencyCode) {
		currency = currencyCode;
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "tracking sent with key " + key);
		trackedContext = context;
		answerListener();
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String revenue) {
		Log.i(TAG, "event " + eventName + " sent with revenue " + revenue + " " + currency + " and key " + key);
	}

	public static void registerConversionListener(Context context, AppsFlyerConversionListener conversionListener) {
		listener = conversionListener;
		answerListener();
	}

	private static void answerListener() {
		if (listener == null || trackedContext == null) {
			return;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("af_status", "Organic");
		try {
			long installed = trackedContext.getPackageManager().getPackageInfo(trackedContext.getPackageName(), 0).firstInstallTime;
			data.put("install_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(installed)));
		} catch (Exception e) {
			Log.w(TAG, "no install time: " + e);
		}
		AppsFlyerConversionListener answered = listener;
		listener = null;
		answered.onInstallConversionDataLoaded(data);
	}
}
