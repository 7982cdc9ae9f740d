// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the host's store, kept in the app's SharedPreferences.
 */
public class StorageProvider {

    public static StorageBase getInstance(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("Tapdaq", Context.MODE_PRIVATE);
        return new StorageBase() {
            @Override
            public boolean contains(String key) {
                return preferences.contains(key);
            }

            @Override
            public String getString(String key) {
                return preferences.getString(key, null);
            }

            @Override
            public void putString(String key, String value) {
                preferences.edit().putString(key, value).apply();
            }
        };
    }
}
