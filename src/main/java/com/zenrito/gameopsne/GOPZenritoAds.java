/*
 * Singleton wrapper over GOPZenritoAdsController for the internal ads. init must run first, since
 * every other method uses the activity it stores; it installs a status listener that turns
 * controller events into CallbacksInterface calls, then starts the controller. requestCampaigns
 * fetches the campaign list from /v1/ads into the controller and signals onLoaded. requestAd loads
 * a static interstitial, and displayAd opens the ad activity for a placement.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

public class GOPZenritoAds {
    private static GOPZenritoAds _instance;
    private Activity activity;
    private CallbacksInterface callbacks;

    private boolean _displayAd(String placement) {
        GOPZenritoAdsController.openAdActivity(activity.getApplicationContext(), placement);
        // Returns true whatever the controller does.
        return true;
    }

    private void _init(Activity activity, final CallbacksInterface callbacks, boolean isDebug) {
        Log.w("GOPZenritoAds", "Init");
        this.callbacks = callbacks;
        this.activity = activity;
        GOPZenritoAdsController.setOnStatusListener(new GOPZenritoAdsController.OnStatusListener() {
            public void onAdClicked(String placement) {
                Log.w("GOPZenritoAds", "onAdClicked");
                callbacks.onClick(placement);
                // A click also counts as hiding the ad, with close reason 0.
                callbacks.onHidden(placement, 0);
            }
            public void onAdClosed(String placement) {
                Log.w("GOPZenritoAds", "onAdClosed");
                // A plain close reports close reason 1, which lets listeners tell it from a click.
                callbacks.onHidden(placement, 1);
            }
            public void onAdError(String placement, String error) {
                Log.w("GOPZenritoAds", "onAdError: " + error);
                callbacks.onError(placement, error);
            }
            public void onAdReady() {
                Log.w("GOPZenritoAds", "onAdReady");
                callbacks.onReady();
            }
            public void onAdStarted(String placement) {
                Log.w("GOPZenritoAds", "onAdStarted");
                callbacks.onShown(placement);
            }
        });
        // The controller is started only after its listener is in place.
        GOPZenritoAdsController.init(activity.getApplicationContext(), isDebug);
    }

    private boolean _requestAd() {
        GOPZenritoAdsController.requestAd(activity, GOPZenritoAdsController.AD_TYPE.STATIC_INTERSTITIAL);
        return true;
    }

    private void _requestCampaigns() {
        Log.w("GOPZenritoAds", "requestCampaigns");
        RequestParams params = new RequestParams();
        params.put("package", activity.getApplicationContext().getPackageName());
        // Sends the enum's ordinal as text, so reordering AD_TYPE changes the value sent.
        params.put("type", Integer.toString(GOPZenritoAdsController.AD_TYPE.STATIC_INTERSTITIAL.ordinal()));
        // Reads Tools.isDebug, not the isDebug passed to init.
        params.put("is_debug", Tools.isDebug ? "true" : "false");
        params.put("source_app", activity.getApplicationContext().getPackageName());

        Tools.postRequest(activity, "/v1/ads", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] error, byte[] content, Throwable e) {
                Log.w("GOPZenritoAds", "Failed to connect to server");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                try {
                    Log.w("GOPZenritoAds", "requestCampaigns onSuccess");
                    String responseString = new String(responseBytes);
                    Log.w("GOPZenritoAds", "server response: " + responseString);
                    // Replaces the controller's whole ad list; onLoaded fires only after a
                    // successful parse.
                    GOPZenritoAdsController.ads = new JSONArray(responseString);
                    callbacks.onLoaded();
                } catch (JSONException e) {
                    // On a parse error onLoaded is not called, so no ad is requested from this
                    // response.
                    Log.w("GOPZenritoAds", "Error reading JSON response");
                }
            }
        });
    }

    public static boolean displayAd(String placement) {
        return instance()._displayAd(placement);
    }

    public static void init(Activity activity, CallbacksInterface callbacks, boolean isDebug) {
        instance()._init(activity, callbacks, isDebug);
    }

    public static GOPZenritoAds instance() {
        if (_instance == null) {
            _instance = new GOPZenritoAds();
        }
        return _instance;
    }

    public static boolean requestAd() {
        return instance()._requestAd();
    }

    public static void requestCampaigns() {
        instance()._requestCampaigns();
    }

    /**
     * Methods are called from the controller's status listener; closeReason is 0 after a click and
     * 1 after a close.
     */
    public interface CallbacksInterface {
        void onLoaded();
        void onReady();
        void onShown(String placement);
        void onHidden(String placement, int closeReason);
        void onClick(String placement);
        void onError(String placement, String error);
    }
}
