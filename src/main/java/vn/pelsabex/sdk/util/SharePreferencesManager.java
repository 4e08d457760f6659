package vn.pelsabex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's string store, kept in one SharedPreferences file. PelsaBexSDK.init hands it the
 * context; a null value removes the key.
 */
public class SharePreferencesManager {
    private static final String PREFS_NAME = "pelsabex_sdk";
    private static final SharePreferencesManager instance = new SharePreferencesManager();
    private SharedPreferences preferences;

    public static SharePreferencesManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    public void setValue(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
