/*
 * Tests HttpRequest against a local Collector server. A JSON POST carries the body plus the
 * platform, version and app-id headers, and execute returns the status and body for both 2xx and
 * 5xx answers. A port with nothing listening yields status -1, with the connection error kept.
 */
package com.crittercism.internal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Test
    public void postsHeadersAndBodyAndReadsAnswerOrErrorBody() throws Exception {
        Collector collector = new Collector();
        try {
            URL url = new URL(collector.url());
            JSONObject json = new JSONObject(Collections.singletonMap("n", 1));
            // reply and status are set before each execute so that request receives them.
            collector.reply = "thanks";
            HttpResponse ok = HttpRequest.createJsonPost(url, "app-1", json).execute();
            // take blocks until the Collector has recorded the request, so the body and headers
            // are only checked after they arrive.
            Collector.Request got = collector.received.take();
            assertEquals("{\"n\":1}", got.body);
            assertEquals("application/json", got.headers.getFirst("Content-type"));
            assertEquals("android", got.headers.getFirst("CRPlatform"));
            assertEquals("5.8.2", got.headers.getFirst("CRVersion"));
            assertEquals("app-1", got.headers.getFirst("CRAppId"));
            assertEquals(200, ok.statusCode);
            assertEquals("thanks", new String(ok.body, UTF_8));

            // A 500 still comes back with its body rather than as an error.
            collector.status = 500;
            collector.reply = "broken";
            HttpResponse failed = HttpRequest.createJsonPost(url, "app-1", json).execute();
            assertEquals(500, failed.statusCode);
            assertEquals("broken", new String(failed.body, UTF_8));
            // An empty reply gives a zero-length body array, not null.
            collector.reply = "";
            assertEquals(0, HttpRequest.createJsonPost(url, "app-1", json).execute().body.length);
        } finally {
            collector.stop();
        }
    }

    @Test
    public void unreachableHostGivesAnError() throws Exception {
        int port;
        // Port 0 binds any free port; closing the socket at once leaves that port with no
        // listener, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpResponse response = new HttpRequest("POST", new URL("http://127.0.0.1:" + port + "/"),
                new byte[1], "text/plain", "app-1").execute();
        // -1 marks a request that got no HTTP status; the cause is kept in error.
        assertEquals(-1, response.statusCode);
        assertTrue(response.error instanceof ConnectException);
    }
}
