/*
 * Static helpers for the ad code: posting API requests, reading and caching the advertising ID,
 * counting per-placement frequency-cap usage, listing user-installed apps, and editing JSON
 * arrays. A request goes from postRequest through addCommonParams, which adds the shared fields
 * including the advertising ID, and buildUri, which turns the action into a full URL, to an
 * asynchronous POST. The advertising ID is cached in the preferences file named by TAG. Frequency
 * counts go in a separate file keyed by placement name.
 */
package com.zenrito.gameopsne;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class Tools {
   private static String TAG = "GOPTools";
   public static final String apiURLPrefix = "tools.example";
   /**
    * Sent as the string true or false in each request's is_debug field.
    */
   public static boolean isDebug = false;


   /**
    * Null until storeInstalledApps runs; each run replaces the whole list.
    */
   public static ArrayList<String> installedApps;

   /**
    * Used by the three-argument postRequest; it only logs the status code and ignores the body.
    */
   private static AsyncHttpResponseHandler defaultResponseHandler = new AsyncHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
         Log.v(TAG, "onFailure - response code: " + statusCode);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] response) {
         Log.v(TAG, "onSuccess - response code: " + statusCode);
      }
   };

   public static void addAppFrequencyCapUsage(Context context, String placement) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("ZENRITO_ADS_FREQUENCY_CAP", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      // Reads the stored count and writes it back plus one, so an unused placement goes from 0 to
      // 1. commit writes synchronously.
      editor.putInt(placement, getAppFrequencyCapUsage(context, placement) + 1);
      editor.commit();
   }

   public static RequestParams addCommonParams(RequestParams params, Context context) {
      params.put("is_debug", isDebug ? "true" : "false");
      // Whole seconds since the epoch, truncated; for example, 12345 ms becomes 12.
      params.put("timestamp", String.valueOf(new Date().getTime() / 1000));
      params.put("cross_promotion_version", "2");
      params.put("platform", "android");

      // orientation, game_placement_test_id and placement keep any value the caller already set;
      // the other fields are always overwritten.
      if (!params.has("orientation")) {
         params.put("orientation", getScreenOrientationName(context));
      }

      if (!params.has("game_placement_test_id")) {
         params.put("game_placement_test_id", GOPZenritoAdsController.gamePlacementTestId);
      }

      if (!params.has("placement")) {
         params.put("placement", GOPZenritoAdsController.placement);
      }

      // Queries Play services on every call instead of reading the cached preference, and puts
      // null when the lookup fails.
      params.put("advertising_id", getAdvertisingIdFromGms(context));
      return params;
   }

   public static String buildUri(String path) {
      Uri.Builder b = new Uri.Builder();
      // The system property gameops.api (such as http://127.0.0.1:8080) points the API elsewhere.
      Uri api = Uri.parse(System.getProperty("gameops.api", "https://" + apiURLPrefix));
      // Only the scheme and authority come from the base, and the action becomes the whole path.
      b.scheme(api.getScheme())
              .encodedAuthority(api.getEncodedAuthority())
              .path(path);

      Log.v(TAG, "build uri: " + b.build().toString());
      return b.build().toString();
   }

   public static void getAdvertisingId(Context context, Callback callback) {
      String advertisingId = getAdvertisingIdFromPref(context);
      if (advertisingId != null) {
         // A cached ID reaches the callback synchronously on the calling thread; otherwise the
         // callback runs later, after the background lookup.
         callback.callback(advertisingId);
      } else {
         storeAdvertisingId(context, callback);
      }
   }

   public static String getAdvertisingIdFromGms(Context context) {
      String id = null;

      try {
         AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
         // A null info throws here and, like any lookup exception, leaves id null.
         id = adInfo.getId();
      } catch (Exception e) {
      }

      return id;
   }

   public static String getAdvertisingIdFromPref(Context context) {
      SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      return sharedPreferences.getString("advertising_id", null);
   }

   public static int getAppFrequencyCapUsage(Context context, String placement) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("ZENRITO_ADS_FREQUENCY_CAP", Context.MODE_PRIVATE);
      return sharedPreferences.getInt(placement, 0);
   }

   public static String getScreenOrientationName(Context context) {
      int orientation = context.getResources().getConfiguration().orientation;
      return orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" :
              orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "unknown";
   }

   public static RequestHandle postRequest(Context context, String action, RequestParams params) {
      return postRequest(context, action, params, defaultResponseHandler);
   }

   public static RequestHandle postRequest(Context context, String action, RequestParams params, AsyncHttpResponseHandler responseHandler) {
      Log.v(TAG, "inside postRequest: action: " + action);
      params = addCommonParams(params, context);
      Log.v(TAG, "params: " + params);
      AsyncHttpClient client = new AsyncHttpClient();
      // Each call makes a new client, and the returned handle refers to this one request.
      return client.post(context, buildUri(action), params, responseHandler);
   }

   public static JSONArray removeFromJSONArray(JSONArray jsonArray, int position) {
      JSONArray result = new JSONArray();
      try {
         for (int i = 0; i < jsonArray.length(); i++) {
            // A position outside 0 to length-1 matches no index, so every element is copied. For
            // example, [a, b, c] with position 1 gives [a, c]. After an exception, the elements
            // copied so far are returned.
            if (i != position)
               result.put(jsonArray.get(i));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   public static JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
      Random rnd = new Random();
      // Shuffles in place from the end and returns the same array. Index i is swapped with a
      // random j from 0 to i. For length 3, i=2 picks j in 0..2, i=1 picks j in 0..1, and i=0
      // swaps with itself.
      for (int i = array.length() - 1; i >= 0; i--) {
         int j = rnd.nextInt(i + 1);
         // Simple swap
         Object temp = array.get(j);
         array.put(j, array.get(i));
         array.put(i, temp);
      }
      return array;
   }

   public static void storeAdvertisingId(final Context context, final Callback callback) {
      new AsyncTask<Void, String, String>() {
         @Override
         protected String doInBackground(Void... voids) {
            return getAdvertisingIdFromGms(context);
         }

         @Override
         protected void onPostExecute(String id) {
            // A null ID is not cached, so the next getAdvertisingId tries the lookup again, but
            // the callback still receives null.
            if (id != null) {
               context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("advertising_id", id).commit();
            }

            if (callback != null) {
               callback.callback(id);
            }
         }
      }.execute();
   }

   public static void storeInstalledApps(Context context) {
      final PackageManager pm = context.getPackageManager();
      ArrayList<String> packages = new ArrayList<String>();
      try {
         List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
         for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo info = packageInfos.get(i);
            // Keeps only packages without the system flag, stored in lower case.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
               packages.add(info.packageName.toLowerCase());
            }
         }
      } catch (Exception ex) {
         // After a failure part-way through, the packages gathered so far are still published
         // below.
         Log.e("GameDebug", ex.toString());
      }
      installedApps = packages;
   }
}
