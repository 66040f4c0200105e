/*
 * Serves as a pass-through activity opened from a notification. It stores the notification's
 * "params" string in static fields and hands the parsed JSON to a registered callback if one
 * exists. It then starts a target activity, which is either the package's launch activity or a
 * named one, with each simple JSON value copied into the intent extras, and finishes itself. When
 * no callback is registered during onCreate, the flag and params stay set until a later
 * fetchStarterNotification call delivers them.
 */
package com.zenrito.gameopsne.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.zenrito.gameopsne.GOPNotificationsManager;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationActivity extends Activity {

    private static String TAG = "GOPNotifActivity";
    public static GOPNotificationsManager.BroughtToForegroundFromNotificationCallback broughtToForegroundFromNotificationCallback;
    public static String notifParams = null;
    public static Boolean isComingFromNotification = false;

    /**
     * Consumes the pending params once: it clears the flag and the string, so a second call
     * returns false. If the string does not parse, the callback receives null.
     */
    public static boolean fetchStarterNotification(){ 
    	if(isComingFromNotification) {
            JSONObject notifParamsJSON = null;
            try{
            	notifParamsJSON = new JSONObject(notifParams);
            }catch(Exception e){
            	Log.e(TAG, "Error parsing notification params");
            }
            broughtToForegroundFromNotificationCallback.onBroughtToForegroundFromNotification(notifParamsJSON);
            
            isComingFromNotification = false;
            notifParams = null;
        	return true;
        }
    	return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "create notif activity");
        // Cleared first so that a launch without params leaves nothing pending, including params
        // left unfetched from an earlier launch.
        isComingFromNotification = false;
        // Falls back to an empty Bundle when the intent has no extras, so the getString lookups
        // below return null instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        
        if(extras.getString("params") != null)
        {
            Log.d(TAG, "notif has params: " + extras.getString("params"));

            isComingFromNotification = true;
            notifParams = extras.getString("params");

            Log.i(TAG, "Brought to foreground from notification with params: " + notifParams);
            // Without a registered callback the params stay pending for a later
            // fetchStarterNotification call.
            if(broughtToForegroundFromNotificationCallback != null) {
                fetchStarterNotification();
            }
        }
        
        try
        {
        	Intent i = null;
        	// A name such as "Game" resolves to the class named by the package name plus ".Game",
        	// so the name is relative to the package.
        	String activityName = extras.getString("activityNameToOpen");
        	
        	//activityNameToOpen was not specified in the notification. Calculate activity to open as the launch one
        	if (activityName == null) {
	            PackageManager pm = getPackageManager();
	            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
	            ComponentName name = launchIntent.getComponent();
	            // A ClassNotFoundException here skips the start but still reaches finish at the
	            // end.
	            Class<?> cls = Class.forName(name.getClassName());
	        	i = new Intent(this, cls);
        	} else {
        		//activityNameToOpen was specified in the notification. Calculate activity to open as the specified activity name
	        	Class<?> cls = Class.forName(this.getPackageName()+"."+activityName);
	        	i = new Intent(this, cls);
        	}
        	
            //If the notification has any variable...
            String paramsString = extras.getString("params");
            try
            {
            	// A null or malformed params string throws here and is caught below, so the
            	// activity still starts, just without the copied extras.
            	JSONObject paramsJson = new JSONObject(paramsString);
                Log.d(TAG, paramsJson.toString());
                
                //Insert params into the intent extras
                Iterator<?> keys = paramsJson.keys();
                while( keys.hasNext() ){
                	String key = (String)keys.next();
                	Object v = paramsJson.get(key);
                	
                	// Copies boolean, int, String, long, float and double values; for example,
                	// {"level":3,"vip":true} yields an int extra level=3 and a boolean extra
                	// vip=true. Nested objects and arrays fall to the last branch and are only
                	// logged.
                	if(v instanceof Boolean)
                		i.putExtra(key, (boolean)((Boolean)v));
                	else if (v instanceof Integer)
                		i.putExtra(key, (int)((Integer)v));
                	else if (v instanceof String)
                		i.putExtra(key, (String)v);
                	else if (v instanceof Long)
                		i.putExtra(key, (long)((Long)v));
                	else if (v instanceof Float)
                		i.putExtra(key, (float)((Float)v));
                	else if (v instanceof Double)
                		i.putExtra(key, (double)((Double)v));
                	else if (v == null)
                		Log.d(TAG, "variable " + key + " is null");
                	else
                		Log.d(TAG, "Cant detect the variable " + key);
    				
    			}
            }
            catch(Throwable t)
            {
                Log.d(TAG, "Could not read JSON: \"" + paramsString + "\"");
                t.printStackTrace();
            }
            Log.d(TAG, "startActivity intent extras: " + i.getExtras());
            startActivity(i); // Open the corresponding activity
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "destroying activity");
        // Runs whether or not the target activity was started, so this activity does not stay
        // open.
        finish(); // Close this intermediate activity
    }
}
