/*
 * Wraps Firebase Analytics for calls coming from Unity: SetupFireBaseSDK creates the analytics
 * instance and each logging method packs its arguments into a Bundle and logs an event. All
 * analytics work is posted to the current Unity activity's UI thread, so the instance assignment
 * and later log calls run in the order they were made. Log methods need SetupFireBaseSDK called
 * first, because mAnalytics is only assigned there.
 */
package com.renlalia.firebasemanager;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class FirebaseManager {
    static private String TAG = "FirebaseManager";
    private final static FirebaseManager mInstance = new FirebaseManager();
    /**
     * Null until the setup runnable runs; stays null if getInstance throws, since the exception is
     * only printed.
     */
    private FirebaseAnalytics mAnalytics;

    public static FirebaseManager Instance() {
        return mInstance;
    }

    public FirebaseManager() {

    }

    public void SetupFireBaseSDK() {
        GetToken();
        // The activity is read once so the runnable uses the same one whose UI thread it was
        // posted to.
        final Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Obtain the FirebaseAnalytics instance.
                    mAnalytics = FirebaseAnalytics.getInstance(activity);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public String GetToken() {
        // Returns the instance ID token synchronously, which may be null while no token has been
        // issued yet.
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void FirebaseLogScreen(final String title, final String screenClass) {
        final Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAnalytics.setCurrentScreen(activity, title, screenClass);
            }
        });
    }

    public void FirebaseLogEvent(final String category, final String action, final String label, final long value) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The category becomes the event name and the other three values become
                // parameters; e.g. ("shop","buy","gem",5) logs event shop with action=buy,
                // label=gem, value=5.
                Bundle params = new Bundle();
                params.putString("action", action);
                params.putString("label", label);
                params.putLong("value", value);

                mAnalytics.logEvent(category, params);
            }
        });

    }

    public void FirebaseLogTiming(final String category, final long interval, final String name, final String label, final String eventName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike FirebaseLogEvent, the event name is passed separately and category
                // travels as a parameter next to the interval.
                Bundle params = new Bundle();
                params.putString("category", category);
                params.putLong("interval", interval);
                params.putString("name", name);
                params.putString("label", label);

                mAnalytics.logEvent(eventName, params);
            }
        });

    }


    public void FirebaseLogItem(final String transID, final String name, final String sku, final String category, final double price,
                                final long quantity, final String eventName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All six values go under item_-prefixed keys, with price as a double and quantity
                // as a long.
                Bundle params = new Bundle();
                params.putString("item_trans_id", transID);
                params.putString("item_name", name);
                params.putString("item_sku", sku);
                params.putString("item_category", category);
                params.putDouble("item_price", price);
                params.putLong("item_quantity", quantity);

                mAnalytics.logEvent(eventName, params);
            }
        });


    }

    public void FirebaseLogTransaction(final String transID, final String affiliation, final double revenue, final double tax,
                                       final double shipping, final String eventName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same item_trans_id key as FirebaseLogItem, so an item and its
                // transaction can share one ID.
                Bundle params = new Bundle();
                params.putString("item_trans_id", transID);
                params.putString("item_affiliation", affiliation);
                params.putDouble("item_revenue", revenue);
                params.putDouble("item_tax", tax);
                params.putDouble("item_shipping", shipping);

                mAnalytics.logEvent(eventName, params);
            }
        });

    }
}
