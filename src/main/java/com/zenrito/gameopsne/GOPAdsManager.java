/*
 * Singleton that decides, per interstitial request, whether to show an internal Zenrito ad, a
 * Heyzap ad or nothing. start must run first: it stores the activity, starts both networks and
 * maps their events onto one CallbacksInterface, whose methods are called without a null check, so
 * setCallbacks must come before any event. displayInterstitialAd bumps per-placement counters and
 * posts them with the seconds since the last shown ad to the server. The reply's "source" picks
 * the network. A failed or unusable reply falls back to Heyzap only under _onGetAdSourceError's
 * rule. Every shown ad, from either network, passes through _onAdShown, which updates the counters
 * and saves the timestamp the next request reads.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GOPAdsManager {
    private static GOPAdsManager _instance;
    private static String TAG = "GOPAdsManager";

    private Activity activity = null;
    private CallbacksInterface callbacks = null;
    /**
     * Total ads shown in this process; kept only in memory, so it restarts at 0 on each launch.
     */
    private int ads_shown = 0;
    /**
     * Placement of the most recent display call; _onAdShown credits the shown ad to this
     * placement.
     */
    private String lastDisplayAdForPlacement = null;
    /**
     * Display requests per placement, counted on each request whether or not an ad is then shown.
     */
    private Map<String, Integer> placement_impression = new HashMap<String, Integer>();
    /**
     * Shown ads per placement; each request creates a 0 entry first, so _onAdShown can add 1 to
     * it.
     */
    private Map<String, Integer> placement_ads_shown = new HashMap<String, Integer>();

    private Boolean isInitiated = false;
    /**
     * Passed to GOPZenritoAds only inside _start, so setDebug takes effect only if called before
     * start.
     */
    private Boolean _isDebug = false;

    private void _displayExternalAd(String placement, String heyzapTag)
    {
        Log.v(TAG, "Showing Heyzap Ad");
        lastDisplayAdForPlacement = placement;

        InterstitialAd.display(activity, heyzapTag);
        // Fetches again right after display so another Heyzap ad is loading for the next request.
        InterstitialAd.fetch();
    }

    private void _displayInternalAd(String placement)
    {
        Log.v(TAG, "Showing Zenrito Ad");
        lastDisplayAdForPlacement = placement;

        GOPZenritoAds.displayAd(placement);
    }

    private void _displayInterstitialAd(String placement, String heyzapTag) {
        Log.w(TAG, "Asking server which kind of ad to choose");
        // This preferences file, named by TAG, holds the server's test id and the last ad
        // timestamp.
        final SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("package", activity.getApplicationContext().getPackageName());
        // Empty string when the server has never assigned a test id; the fallback rule treats
        // empty as "no test".
        String gamePlacementTestId = sharedPreferences.getString("game_placement_test_id", "");
        params.put("game_placement_test_id", gamePlacementTestId);
        params.put("placement", placement);
        params.put("advertising_id", Tools.getAdvertisingIdFromPref(activity.getApplicationContext()));

        // The first request for a placement gives 1 and each later one adds 1, so the third
        // request sends 3.
        if (!placement_impression.containsKey(placement)) {
            placement_impression.put(placement, 1);
        } else {
            placement_impression.put(placement, placement_impression.get(placement) + 1);
        }

        params.put("placement_impression", placement_impression.get(placement));
        
        // Creates the 0 entry _onAdShown relies on when it adds 1 to this placement's count.
        if (!placement_ads_shown.containsKey(placement)) {
            placement_ads_shown.put(placement, 0);
        }
        params.put("placement_ads_shown", placement_ads_shown.get(placement));
        params.put("ads_shown", ads_shown);

        // With no saved timestamp, now is stored and 0 is sent; with 1000 saved and now 1150, 150
        // is sent.
        Long secondsFromLastAd = 0L;
        Long epoch_now = System.currentTimeMillis()/1000L;
        Long epoch_last = sharedPreferences.getLong("last_ad_timestamp", 0L);
        if (epoch_last == 0) {
            sharedPreferences.edit().putLong("last_ad_timestamp", epoch_now).commit();
        } else {
            secondsFromLastAd = epoch_now - epoch_last;
        }
        params.put("seconds_from_last_ad", secondsFromLastAd.toString());

        // Final copies so the asynchronous handler sees the values as they were when the request
        // was built.
        final long currentSecondsFromLastAd = secondsFromLastAd;
        final String currentPlacement = placement;
        final String currentGamePlacementTestId = gamePlacementTestId;
        final String currentHeyzapTag = heyzapTag;
        Tools.postRequest(activity, "/v1/placements/get_ad_source", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] error, byte[] content, Throwable e) {
                Log.w(TAG, "Failed to connect to server");
                _onGetAdSourceError(currentPlacement, currentGamePlacementTestId, currentSecondsFromLastAd, currentHeyzapTag);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String responseString = new String(responseBytes);
                try {
                    // Changes are committed only when parsing gets through; a JSONException skips
                    // the commit.
                    SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                    Log.v(TAG, "Got response from server");
                    Log.d(TAG, responseString);
                    JSONObject jsonObject = new JSONObject(responseString);

                    if (jsonObject.has("game_placement_test_id")) {
                        String gamePlacementTestId = jsonObject.getString("game_placement_test_id");
                        editor.putString("game_placement_test_id", gamePlacementTestId);
                        // Also published to the controller so internal ads carry the same test id.
                        GOPZenritoAdsController.gamePlacementTestId = gamePlacementTestId;
                    }

                    if (jsonObject.has("source")) {
                        Log.d(TAG, "Source: " + jsonObject.getString("source"));
                        // "internal" shows a Zenrito ad, "external" a Heyzap ad; any other value
                        // tells the game not to display.
                        if (jsonObject.getString("source").equals("internal")) {
                            _displayInternalAd(currentPlacement);
                        } else if(jsonObject.getString("source").equals("external")) {
                            _displayExternalAd(currentPlacement, currentHeyzapTag);
                        } else {
                            callbacks.onDoNotDisplay();
                        }
                    } else {
                        Log.v(TAG, "Returned placement JSON does not contain 'source'");
                        // The fallback checks the test id captured before the request, not one
                        // this reply may have just set.
                        _onGetAdSourceError(currentPlacement, currentGamePlacementTestId, currentSecondsFromLastAd, currentHeyzapTag);
                    }

                    editor.commit();
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing placement JSON");
                    _onGetAdSourceError(currentPlacement, currentGamePlacementTestId, currentSecondsFromLastAd, currentHeyzapTag);
                }
            }
        });
    }

    /**
     * Runs when either network reports an ad shown; the saved timestamp feeds seconds_from_last_ad
     * on the next request.
     */
    private void _onAdShown() {
        ads_shown += 1;
        placement_ads_shown.put(lastDisplayAdForPlacement, placement_ads_shown.get(lastDisplayAdForPlacement) + 1);
        Long epoch_now = System.currentTimeMillis()/1000L;
        final SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_ad_timestamp", epoch_now);

        editor.commit();
    }

    private void _onGetAdSourceError(String placement, String gamePlacementTestId, long secondsFromLastAd, String heyzapTag) {
        Log.w(TAG, "On Get Ad Source Error");
        // Heyzap is shown only if at least 120 seconds have passed and no test id is stored; 90
        // seconds, or the 0 sent on a first request, shows nothing.
        if (secondsFromLastAd >= 120 && gamePlacementTestId.isEmpty()) {
            _displayExternalAd(placement, heyzapTag);
        }
    }

    private void _setCallbacks(CallbacksInterface callbacks) {
        this.callbacks = callbacks;
    }

    private void _setDebug(Boolean isDebug) {
        _isDebug = isDebug;
    }

    private void _start(Activity activity) {
        // A second start logs a warning and returns, keeping the first activity and listeners.
        if (isInitiated) {
            Log.w(TAG, "already initiated");
            return;
        }
        isInitiated = true;
        this.activity = activity;
        // Zenrito events are forwarded under the network name "ZenritoAds".
        GOPZenritoAds.init(activity, new GOPZenritoAds.CallbacksInterface() {
            public void onClick(String placement) {
                callbacks.onClick("ZenritoAds", placement);
            }
            public void onError(String placement, String error) {
                callbacks.onError("ZenritoAds", placement, error);
            }
            public void onHidden(String placement, int closeReason) {
                Log.d(TAG, "GOPZenritoAds onHide");
                callbacks.onHidden("ZenritoAds", placement, closeReason);
                // Requests the next internal ad as soon as one is hidden.
                GOPZenritoAds.requestAd();
            }
            public void onLoaded() {
                // Once the campaign list has loaded, an ad is requested right away.
                GOPZenritoAds.requestAd();
            }
            public void onReady() {
                callbacks.onReady("ZenritoAds");
            }
            public void onShown(String placement) {
                Log.d(TAG, "GOPZenritoAds onShow");
                _onAdShown();

                callbacks.onShown("ZenritoAds", placement);
            }
        }, _isDebug);
        GOPZenritoAds.requestCampaigns();
        HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", activity);
        // Heyzap events are reported to the events manager with this app's package as source_app,
        // then forwarded as "HeyzapInterstitial".
        InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
            public void onAudioFinished() {}

            public void onAudioStarted() {}

            public void onAvailable(String tag) {
                callbacks.onReady("HeyzapInterstitial");
            }

            public void onClick(String tag) {
                Log.d(TAG, "InterstitialAd onClick");
                RequestParams params = new RequestParams();
                params.put("source_app", activity.getApplicationContext().getPackageName());
                GOPZenritoAdsEventsManager.reportClick(params, activity.getApplicationContext(), "heyzap");

                callbacks.onClick("HeyzapInterstitial", tag);
            }

            public void onFailedToFetch(String tag) {
                callbacks.onError("HeyzapInterstitial", tag, "Failed to fetch ad");
            }

            public void onFailedToShow(String tag) {
                callbacks.onError("HeyzapInterstitial", tag, "Failed to show ad");
            }

            public void onHide(String tag) {
                Log.d(TAG, "InterstitialAd onHide");
                RequestParams params = new RequestParams();
                params.put("source_app", activity.getApplicationContext().getPackageName());
                GOPZenritoAdsEventsManager.reportClose(params, activity.getApplicationContext(), "heyzap");

                // Heyzap hides always report close reason 0.
                callbacks.onHidden("HeyzapInterstitial", tag, 0);
            }

            public void onShow(String tag) {
                Log.d(TAG, "InterstitialAd onShow");
                RequestParams params = new RequestParams();
                params.put("source_app", activity.getApplicationContext().getPackageName());
                GOPZenritoAdsEventsManager.reportImpression(params, activity.getApplicationContext(), "heyzap");
                _onAdShown();

                callbacks.onShown("HeyzapInterstitial", tag);
            }
        });
        // First fetch, so a Heyzap ad is loading before any display request.
        InterstitialAd.fetch();
    }

    public static void displayInterstitialAd(String placement) {
        // Passes a null Heyzap tag as is; only the two-argument form replaces null with the
        // placement.
        instance()._displayInterstitialAd(placement, null);
    }

    public static void displayInterstitialAd(String placement, String heyzapTag) {
        // A null tag falls back to the placement name, so "level_end" is used for both.
        if (heyzapTag == null) {
            heyzapTag = placement;
        }
        instance()._displayInterstitialAd(placement, heyzapTag);
    }

    public static GOPAdsManager instance() {
        if (_instance == null) {
            _instance = new GOPAdsManager();
        }
        return _instance;
    }

    public static void setCallbacks(CallbacksInterface callbacks) {
        instance()._setCallbacks(callbacks);
    }

    public static void setDebug(Boolean isDebug) {
        instance()._setDebug(isDebug);
    }

    public static void start(Activity activity) {
        instance()._start(activity);
    }

    /**
     * adNetwork is "ZenritoAds" or "HeyzapInterstitial"; closeReason is 0 after a Zenrito click
     * and 1 after a Zenrito close, and always 0 for Heyzap.
     */
    public interface CallbacksInterface {
        void onClick(String adNetwork, String placement);
        void onDoNotDisplay();
        void onError(String adNetwork, String placement, String error);
        void onHidden(String adNetwork, String placement, int closeReason);
        void onReady(String adNetwork);
        void onShown(String adNetwork, String placement);
    }
}
