package com.zenrito.gameopsne;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
    private static final String TAG = "GOPCommon";

    public static boolean getIsInForeground(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isInForeground", false);
    }

    /**
     * Every extra is copied under its own key; a value that cannot be put is logged and skipped. A
     * "parameters" extra holding JSON text overwrites its raw string with the parsed object. A
     * JSON error in that parse is printed and the object built so far is still returned. An intent
     * with no extras gives an empty object.
     */
    public static JSONObject getParametersFromIntent(Intent intent) {
        JSONObject jsonObject = new JSONObject();

        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String parameters = intent.getStringExtra("parameters");
        try {
            for (String key : bundle.keySet()) {
                try {
                    jsonObject.put(key, bundle.get(key));
                } catch (Exception e) {
                    Log.i(TAG, "skipping parameter: " + key);
                }
            }
            if (parameters != null) {
                jsonObject.put("parameters", new JSONObject(parameters));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Matches className against the part after "$" in each nested class name, e.g. "R$drawable"
     * matches "drawable". Returns 0 when no nested class matches, and -1 when any exception
     * occurs, including a missing package R class or a missing field.
     */
    public static int getResourseIdByName(String basePackageName, String className, String resName) {
        int resourceId = 0;
        try {
            // Looks up the resource id by reflection on the nested classes of <package>.R
            for (int i = 0; i < Class.forName(basePackageName + ".R").getClasses().length; i++) {
                if (Class.forName(basePackageName + ".R").getClasses()[i].getName().split("\\$")[1].equals(className)) {
                    if (Class.forName(basePackageName + ".R").getClasses()[i] != null) {
                        Field field = Class.forName(basePackageName + ".R").getClasses()[i].getField(resName);
                        resourceId = field.getInt(Class.forName(basePackageName + ".R").getClasses()[i]);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            resourceId = -1;
        }
        return resourceId;
    }

    public static void listResources(String basePackageName) {
        try {
            for (int i = 0; i < Class.forName(basePackageName + ".R").getClasses().length; i++) {
                Field[] fields = Class.forName(basePackageName + ".R").getClasses()[i].getFields();
                for (int j = 0; j < fields.length; j++){
                    Log.d("Resources", Class.forName(basePackageName + ".R").getClasses()[i].getName()+"::"+fields[j].getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean setIsInForeground(Context context, boolean newIsInForeground) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isInForeground", newIsInForeground);
        return editor.commit();
    }
}
