// Part of the device stand-in: Robolectric records the activities an activity starts but runs none. This
// runs the ones started from an activity of this app (and what they start in turn), and hands a finished
// activity's result back to its starter's onActivityResult, as Android does. Intents for other apps
// (no class of this app) are printed and left unanswered; a permission request goes to Device.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class StartedActivities {
    /** Runs what {@code from} started; returns whether anything ran. */
    public static boolean run(Activity from) {
        boolean ran = false;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            if (Device.askPermission(from, intent, started.requestCode))
                continue;
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null) {
                System.out.println("started (no activity here): " + intent);
                continue;
            }
            Activity to = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            run(to);
            if (started.requestCode >= 0 && to.isFinishing())
                shadowOf(from).receiveResult(intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            ran = true;
        }
        return ran;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
