package com.pridanor.rocketskates.app.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.data.AppState;

/**
 * Writes AppState's values into the user preferences.
 */
public class Local {

    /**
     * The last skate's address and name, and the names of the skates connected, newest first,
     * joined with commas.
     */
    public static void storeDevice(Context context) {
        prefs(context).edit()
                .putString(ActonRApp.Preference.LAST_MAC_ADDRESS, AppState.lastDeviceAddr)
                .putString(ActonRApp.Preference.LAST_DEV_NAME, AppState.lastDeviceName)
                .putString(ActonRApp.Preference.CONNECTED_SKATES, TextUtils.join(",", AppState.connectedSkates))
                .apply();
    }

    public static void storeLoginToken(Context context) {
        prefs(context).edit().putString(ActonRApp.Preference.SAVED_TOKEN, AppState.loginToken).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
    }
}
