/*
 * Checks that FirebaseManager, the singleton Unity calls, keeps one installation token and
 * forwards each kind of log to Firebase Analytics. Each log becomes an event whose Bundle carries
 * the call's arguments under fixed keys. Every log call is followed at once by last(), which reads
 * the newest entry of the analytics instance's logged list, so each check must come right after
 * the call it tests.
 */
package com.renlalia.firebasemanager;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseManagerTest {
    /**
     * Each logged entry is an {event name, parameters} pair. The newest one is checked by name and
     * its Bundle returned, so a call that logged nothing, or logged a different event, fails here.
     */
    private static Bundle last(String event) {
        Object[] e = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).logged.get(
                FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).logged.size() - 1);
        assertEquals(event, e[0]);
        return (Bundle) e[1];
    }

    @Test
    public void tokenIsKeptForTheInstallation() {
        String token = FirebaseManager.Instance().GetToken();
        assertFalse(token.isEmpty());
        assertEquals(token, FirebaseManager.Instance().GetToken());
    }

    @Test
    public void logsReachAnalyticsWithTheirParameters() {
        // The activity is set before SetupFireBaseSDK and the logs, because last() gets the
        // analytics instance through UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseManager fm = FirebaseManager.Instance();
        fm.SetupFireBaseSDK();
        fm.FirebaseLogEvent("battle", "win", "stage3", 7);
        Bundle p = last("battle");
        assertEquals("win", p.getString("action"));
        assertEquals("stage3", p.getString("label"));
        assertEquals(7, p.getLong("value"));

        fm.FirebaseLogScreen("Shop", "ShopScreen");
        assertEquals("Shop", last("screen_view").getString("screen_name"));
        // The last argument names the event: "timing" here, and "item" and "purchase" below. The
        // first argument, "load", is not among the keys checked.
        fm.FirebaseLogTiming("load", 1500, "map", "first", "timing");
        p = last("timing");
        assertEquals(1500, p.getLong("interval"));
        assertEquals("map", p.getString("name"));
        fm.FirebaseLogItem("t1", "Gem", "gem_10", "currency", 0.99, 2, "item");
        p = last("item");
        assertEquals("gem_10", p.getString("item_sku"));
        assertEquals(2, p.getLong("item_quantity"));
        fm.FirebaseLogTransaction("t1", "store", 1.98, 0.2, 0, "purchase");
        p = last("purchase");
        assertEquals("store", p.getString("item_affiliation"));
        assertEquals(1.98, p.getDouble("item_revenue"), 0);
    }
}
