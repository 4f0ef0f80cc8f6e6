package com.zalratia.sleepsounds.relaxmelodies;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's purchase state. It is activated only after the app store reports the full version
 * paid (MainActivity.requestPurchase); the activation is kept in SharedPreferences.
 */
public class Device {
    private static final String PREFERENCES = "device";
    private static final String ACTIVATED = "activated";
    private static Device instance;
    private final SharedPreferences preferences;

    private Device(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Device getInstant(Context context) {
        if (instance == null) {
            instance = new Device(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isActivated() {
        return preferences.getBoolean(ACTIVATED, false);
    }

    void activate() {
        preferences.edit().putBoolean(ACTIVATED, true).apply();
    }
}
