package com.crittercism.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.CrashData;

/**
 * Store information about the last crash.
 */
public final class CrashStore {

    /**
     * The last crash, or null if none.
     */
    public static CrashData lastCrash = null;

    /**
     * Persist information about the last crash.
     */
    public static void saveCrashState(Context context, CrashData lastCrash) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE).edit();

        boolean crashed = (lastCrash != null);

        editor.putBoolean("crashedOnLastLoad", crashed);

        if (crashed) {
            // store relevant crash info
            editor.putString("crashName", lastCrash.getName());
            editor.putString("crashReason", lastCrash.getReason());
            editor.putLong("crashDate", lastCrash.getTimeOccurred().getTime());
        }

        editor.commit();
    }
}
