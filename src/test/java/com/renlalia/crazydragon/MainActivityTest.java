package com.renlalia.crazydragon;

import static org.junit.Assert.*;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startSetsCurrentActivityAndClipboard() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(c.get(), UnityPlayer.currentActivity);
        assertNotNull(NativeManager.Instance().clipboard);
        assertEquals("Crazy Dragon", c.get().getString(c.get().getApplicationInfo().labelRes));
    }
}
