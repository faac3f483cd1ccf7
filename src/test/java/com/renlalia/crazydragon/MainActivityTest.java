/*
 * Checks MainActivity's start-up wiring and how it passes Android callbacks on to Unity and to
 * registered listeners. Results are read from static state: UnityPlayer.currentActivity and
 * UnityPlayer.messages, whose entries hold the target object, method name and message text.
 * NativeManager and CallbackEventManager are shared singletons reached through Instance(), so the
 * registration made here is undone in finally to keep later tests unaffected.
 */
package com.renlalia.crazydragon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the message text, the third element, of the most recent entry sent to Unity.
     */
    static String lastUnityMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    @Test
    public void startSetsCurrentActivityAndClipboardAndHidesBarsOnlyWithSoftKeys() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(act, UnityPlayer.currentActivity);
        assertSame(act.getSystemService(android.content.Context.CLIPBOARD_SERVICE), NativeManager.Instance().clipboard);
        assertFalse(act.mIsSoftKeys);
        // With the default display, the real height equals the usable height, so no soft keys are
        // detected and navigation stays visible.
        assertEquals(0, act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Making the real height 96 px taller than the usable height makes a newly built activity
        // detect soft keys and set both the hide-navigation and fullscreen flags.
        display.setRealHeight(act.getResources().getDisplayMetrics().heightPixels + 96);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(act.mIsSoftKeys);
        int flags = act.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }

    @Test
    public void permissionResultReachesUnityAsJson() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeManager.Instance().requestPermission(Manifest.permission.CAMERA, "Perm", "OnPermission");
        shadowOf(Looper.getMainLooper()).idle();
        // Permission requests made through NativeManager use request code 10000.
        assertEquals(10000, shadowOf(act).getLastRequestedPermission().requestCode);

        // A denied result (-1) is sent to the object and method given in the request, as JSON
        // holding the permission, a show flag and the raw result.
        act.onRequestPermissionsResult(10000, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        String[] msg = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("Perm", msg[0]);
        assertEquals("OnPermission", msg[1]);
        assertEquals("{\"permission\":\"android.permission.CAMERA\", \"show\":false, \"result\":-1}", msg[2]);

        int sent = UnityPlayer.messages.size();
        // Results for other request codes, and results with empty arrays, send nothing to Unity.
        act.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertEquals("other request codes are not answered", sent, UnityPlayer.messages.size());
        act.onRequestPermissionsResult(10000, new String[0], new int[0]);
        assertEquals("an interrupted request is not answered", sent, UnityPlayer.messages.size());
    }

    @Test
    public void activityResultAndDestroyReachRegisteredCallbacks() {
        final List<String> seen = new ArrayList<>();
        CallbackEvent event = new CallbackEvent() {
            public void onDestroy() { seen.add("destroy"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
        };
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        CallbackEventManager.Instance().register(event);
        // Registering the same listener twice still yields exactly one call per event, as the
        // final assertion shows.
        CallbackEventManager.Instance().register(event);
        try {
            c.get().onActivityResult(5, -1, new Intent("done"));
            // destroy reaches onDestroy after the earlier onActivityResult, which fixes the order
            // in seen.
            c.pause().stop().destroy();
        } finally {
            CallbackEventManager.Instance().unregister(event);
        }
        assertEquals("[result 5 -1 done, destroy]", seen.toString());
    }
}
