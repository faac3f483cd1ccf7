// Stand-in for Firebase Analytics (firebase-core is not served): records and prints what is logged.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /** What was logged, in order: {event name, parameters}; a screen is logged as "screen_view". */
    public final List<Object[]> logged = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        logEvent("screen_view", params);
    }

    public void logEvent(String name, Bundle params) {
        logged.add(new Object[] {name, params});
        System.out.println("FirebaseAnalytics " + name + " " + params);
    }
}
