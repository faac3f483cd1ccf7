/*
 * Tests the push notification service under Robolectric, and provides runStartedServices and text,
 * which the GCM test reuses. push() starts the messaging service with a title, a body and an
 * optional image URL. runStartedServices then runs it, plus any service it starts, and returns
 * what NotificationManager is showing.
 */
package com.renlalia.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.renlalia.crazydragon.Resources;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    /** Does what the device does with the services the app was asked to start: runs each until it stops itself. */
    public static List<Notification> runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets posted work issue its startService calls. The loop then drains every
        // started intent, including ones started by services run earlier in the same loop.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // An implicit intent, such as push()'s action plus package, is resolved through the
            // package manager. If no service matches, resolveService returns null and this line
            // throws.
            String name = i.getComponent() != null ? i.getComponent().getClassName()
                    : app.getPackageManager().resolveService(i, 0).serviceInfo.name;
            Service s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1).get();
            // Waits up to 1000 × 10 ms, about 10 seconds, for the service to call stopSelf, so its
            // background work has finished.
            for (int t = 0; t < 1000 && !shadowOf(s).isStoppedBySelf(); t++)
                Thread.sleep(10);
        }
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static String text(Notification n, String key) {
        // An absent extra gives the text "null" rather than null.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static List<Notification> push(String title, String body, String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body).putExtra("url", url));
        return runStartedServices();
    }

    @Test
    public void pushShowsNotificationWithItsTexts() throws Exception {
        Notification n = push("Event", "<b>Double</b> gold", null).get(0);
        assertEquals("Event", text(n, Notification.EXTRA_TITLE));
        // The body's markup is shown as styled text, so its plain string has the tags removed.
        // Without a URL no style template is set.
        assertEquals("Double gold", text(n, Notification.EXTRA_TEXT));
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void missingTitleOrBodyGetDefaultsAndClearingRemovesAll() throws Exception {
        push(null, "b", null);
        List<Notification> shown = push("t", "", null);
        // Both notifications stay shown, so each push gets its own notification. A null title
        // becomes "Game", and an empty body gets the fixed message.
        assertEquals(2, shown.size());
        assertEquals("Game", text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("missing notification body!", text(shown.get(1), Notification.EXTRA_TEXT));
        NotificationControler.clearNotifications(RuntimeEnvironment.getApplication());
        assertTrue(runStartedServices().isEmpty());
    }

    @Test
    public void urlGivesBigPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to build the URL. The
        // handler serves the bytes of the app icon as the picture.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", ex -> {
            byte[] png;
            try (InputStream in = app.getResources().openRawResource(Resources.getDrawableResource(app, "app_icon"))) {
                png = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            Notification n = push("Sale", "Now", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png").get(0);
            assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            // With a picture, the body moves into the summary text of BigPictureStyle.
            assertEquals("Now", text(n, Notification.EXTRA_SUMMARY_TEXT));
        } finally {
            server.stop(0);
        }
    }
}
