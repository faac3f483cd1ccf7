/*
 * Opens the same private preferences file that CrashStore writes, and seeds sessionIDSetting to 0
 * the first time.
 */
package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefs {

    /**
     * Wrapped SharedPreferences
     */
    public SharedPreferences prefs;

    /**
     * @param context   the context used for accessing preferences.
     */
    public UserPrefs(Context context) {
        this.prefs = context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);

        // The contains check keeps an existing value from being reset; commit writes
        // synchronously.
        if (!this.prefs.contains("sessionIDSetting")) {
            this.prefs.edit().putInt("sessionIDSetting", 0).commit();
        }
    }
}
