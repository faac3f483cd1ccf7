/*
 * Drives the GCM intent service the way the platform does. A broadcast with the app's category
 * reaches the receiver, and the services it starts are then run to completion by
 * runStartedServices from MessageServiceTest. Results are read from two places: the notifications
 * left in NotificationManager, and the calls recorded in UnityPlayer.messages as {object, method,
 * message} triples.
 */
package com.renlalia.gcm;

import static com.renlalia.message.MessageServiceTest.runStartedServices;
import static com.renlalia.message.MessageServiceTest.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMIntentServiceTest {
    /**
     * Extras come as name, value pairs, so an odd count throws on the missing value. The returned
     * list holds every notification still shown after the started services have run.
     */
    private static List<Notification> broadcast(String action, String... extras) throws Exception {
        Intent intent = new Intent(action).addCategory("com.renlalia.gb.crazydragon");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return runStartedServices();
    }

    private static String[] lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void messageShowsNotificationAndTellsUnityThenClearRemovesIt() throws Exception {
        List<Notification> shown = broadcast("com.google.android.c2dm.intent.RECEIVE",
                "content_title", "Raid", "content_text", "Boss is here", "ticker", "Raid!");
        assertEquals(1, shown.size());
        assertEquals("Raid", text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("Boss is here", text(shown.get(0), Notification.EXTRA_TEXT));
        assertEquals("Raid!", String.valueOf(shown.get(0).tickerText));
        assertEquals("GCMReceiver", lastMessage()[0]);
        assertEquals("OnMessage", lastMessage()[1]);
        // The Unity message is a JSON text holding the push's extras, so only one field is
        // checked, as a substring.
        assertTrue(lastMessage()[2].contains("\"content_text\":\"Boss is here\""));

        // An activity is set before clearing. The clear is proven by no notification remaining
        // once the services it starts have run.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityGCMNotificationManager.clearAllNotifications();
        assertTrue(runStartedServices().isEmpty());
    }

    @Test
    public void disabledNotificationsStillTellUnity() throws Exception {
        // The flag is static, so the finally block restores it even when an assertion fails;
        // otherwise later tests would run with notifications off.
        Util.notificationsEnabled = false;
        try {
            assertTrue(broadcast("com.google.android.c2dm.intent.RECEIVE", "content_title", "Quiet").isEmpty());
            assertEquals("OnMessage", lastMessage()[1]);
        } finally {
            Util.notificationsEnabled = true;
        }
    }

    @Test
    public void registrationAndErrorsGoToUnity() throws Exception {
        // An error extra takes precedence over unregistered, which takes precedence over
        // registration_id. This follows the order of checks in
        // GCMBaseIntentService.onHandleIntent.
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
        assertArrayEquals(new String[] {"GCMReceiver", "OnRegistered", "reg-42"}, lastMessage());
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg-42");
        assertArrayEquals(new String[] {"GCMReceiver", "OnUnregistered", "reg-42"}, lastMessage());
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        assertArrayEquals(new String[] {"GCMReceiver", "OnError", "SERVICE_NOT_AVAILABLE"}, lastMessage());
    }
}
