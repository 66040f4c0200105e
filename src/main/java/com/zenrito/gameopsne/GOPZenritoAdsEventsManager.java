package com.zenrito.gameopsne;

import android.content.Context;

import com.loopj.android.http.RequestParams;

/**
 * Reports the ad events to the game API, one path a kind of report; the provider tells whose ad
 * it was ("zenrito" for the cross-promotion ads, "heyzap" for the external ones).
 */
public class GOPZenritoAdsEventsManager {

    public static void reportClick(RequestParams params, Context context, String provider) {
        report(context, "/v1/events/click", params, provider);
    }

    public static void reportClose(RequestParams params, Context context, String provider) {
        report(context, "/v1/events/close", params, provider);
    }

    /**
     * Always sent with GOPZenritoAdsController.PROVIDER; callers cannot choose another provider.
     */
    public static void reportCreativeFailedToLoad(RequestParams params, Context context) {
        report(context, "/v1/events/creative_failed_to_load", params, GOPZenritoAdsController.PROVIDER);
    }

    public static void reportImpression(RequestParams params, Context context, String provider) {
        report(context, "/v1/events/impression", params, provider);
    }

    /**
     * Writes provider into the caller's params object, replacing any provider already there. The
     * caller's object is changed, not a copy.
     */
    private static void report(Context context, String path, RequestParams params, String provider) {
        params.put("provider", provider);
        Tools.postRequest(context, path, params);
    }
}
