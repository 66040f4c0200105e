/*
 * Singleton that registers this device as a player with the game server. init loads any stored
 * player id, then asks for the advertising id asynchronously; only a non-null id leads to a post
 * to /v1/players/set. A player_id in the reply is kept in memory and in preferences, so later
 * launches send it back. setPlayerPushNotificationsToken reuses the same post to add a push token
 * and needs init to have set the activity first.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GOPDevice {
    private static GOPDevice _instance;
    private static String TAG = "GOPDevice";

    private Activity activity = null;
    /**
     * Empty string after init when the server has never returned an id.
     */
    private String playerId = null;
    private String playerAdvertisingId = null;

    private void _getAdvertisingId(final Callback callback) {
        // Before init there is no activity, so the callback is never invoked.
        if (activity != null) {
            Tools.getAdvertisingId(activity, callback);
        }
    }

    private void _init(Activity activity) {
        this.activity = activity;

        final SharedPreferences sharedPreferences = this.activity.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        playerId = sharedPreferences.getString("playerId", "");

        _getAdvertisingId(new Callback(){
            public void callback(String advertisingId){
                // A null advertising id means the player is not registered at this point.
                if (advertisingId != null) {
                    playerAdvertisingId = advertisingId;
                    RequestParams params = new RequestParams();
                    _setPlayerData(params);
                }
            }
        });
    }

    /**
     * Adds to the caller's params rather than fresh ones, so extras such as a push token go out
     * with the player data; ids that are null or empty are left out.
     */
    private void _setPlayerData(RequestParams params) {
        params.put("platform", "android");
        params.put("package", activity.getApplicationContext().getPackageName());
        if (playerId != null && !playerId.isEmpty()) {
            params.put("player_id", playerId);
        }
        if (playerAdvertisingId != null && !playerAdvertisingId.isEmpty()) {
            params.put("advertising_id", playerAdvertisingId);
        }

        Tools.postRequest(activity, "/v1/players/set", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] error, byte[] content, Throwable e) {
                Log.w(TAG, "Failed to connect to server");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String responseString = new String(responseBytes);
                try {
                    SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    JSONObject jsonObject = new JSONObject(responseString);

                    if (jsonObject.has("player_id")) {
                        playerId = jsonObject.getString("player_id");
                        // Stored so the next init sends the same player id.
                        sharedPreferences.edit().putString("playerId", playerId).commit();
                    } else {
                        Log.w(TAG, "player JSON have no player_id");
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing player JSON");
                }
            }
        });
    }

    public static void getAdvertisingId(final Callback callback) {
        instance()._getAdvertisingId(callback);
    }

    public static void init(Activity activity) {
        instance()._init(activity);
    }

    public static GOPDevice instance() {
        if (_instance == null) {
            _instance = new GOPDevice();
        }
        return _instance;
    }

    /**
     * Sends the token plus the current player and advertising ids in one post.
     */
    public static void setPlayerPushNotificationsToken(String token) {
        RequestParams params = new RequestParams();
        params.put("push_notifications_token", token);
        instance()._setPlayerData(params);
    }
}
