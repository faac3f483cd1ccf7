/*
 * Tests the CacheRequest rules with a fake request that never touches the network and only
 * remembers its listener. It then tests the cafe and channel caches against a local CafeApiServer.
 */
package com.naver.glink.android.sdk.api;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.*;
import com.naver.glink.android.sdk.Glinks.Rec;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.*;
import com.naver.glink.server.CafeApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CacheRequestsTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * execute only stores the listener, so the test fires success, failure and finally by hand.
     */
    static class Sent extends Request<Response> {
        RequestListener<Response> to;

        Sent() { super(Builders.commonBuilder(0, "h", "/p", null, null, Response.class), 1); }

        @Override public void execute(Activity a, RequestListener<Response> l) { to = l; }
    }

    @Test public void cacheRequestRules() {
        final List<Sent> sent = new ArrayList<>();
        CacheRequest<Response> cache = new CacheRequest<Response>() {
            @Override public Request<Response> createRequest() {
                // The newest request goes in at index 0, so sent.get(0) is always the latest and
                // sent.get(1) the one before it.
                sent.add(0, new Sent());
                return sent.get(0);
            }
        };
        Rec<Response> a = new Rec<>(), b = new Rec<>(), hit = new Rec<>(), c = new Rec<>(), d = new Rec<>();
        cache.execute(activity, "k", a);
        // A second caller for the same key while a request is in flight joins it: one request is
        // sent, and both listeners get success and then finally. A later call for the cached key
        // gets only success, with no new request.
        cache.execute(activity, "k", b);
        Response response = new Response();
        sent.get(0).to.onSuccess(response);
        sent.get(0).to.onFinally(response, null);
        cache.execute(activity, "k", hit);
        assertEquals("[success, finally][success, finally][success]", a.events + "" + b.events + hit.events);
        assertEquals(1, sent.size());

        // Moving on to key k3 cancels the k2 request. c is then re-added under k3, and one failure
        // reaches both d and c.
        cache.execute(activity, "k2", c);
        cache.execute(activity, "k3", d);
        assertTrue(sent.get(1).isCanceled());
        cache.execute(activity, "k3", c);
        VolleyError error = new VolleyError();
        sent.get(0).to.onFailure(null, error);
        sent.get(0).to.onFinally(null, error);
        assertEquals("[failure, finally][failure, finally]", d.events + "" + c.events);

        // Clearing the cached response makes the next call for k send again, which is the fourth
        // request.
        cache.setCachedResponse(null);
        cache.execute(activity, "k", a);
        assertEquals(4, sent.size());
    }

    @Test public void cafeChannelsAndClearAll() throws Exception {
        CafeApiServer server = new CafeApiServer(1000);
        try {
            Glinks.init(server.url());
            load("ko");
            assertTrue(server.calls.get(0).startsWith("GET /cafe/cafe?"));
            // After loading ko, the channel id reads -1.
            assertEquals(-1, CacheRequests.getChannelId());

            // The unknown code xx is sent as cafeLangCode=xx and answered with channel 11, after
            // which the settings' channel code is en.
            assertEquals(11, load("xx").channelId);
            assertTrue(server.calls.get(1).contains("cafeLangCode=xx"));
            assertEquals("en", GlinkUtils.getSettings().getChannelCode());
            // en is now served from cache: the channels request gets success with no finally, and
            // the server has still seen only 2 calls.
            load("en");
            Rec<Responses.CafeResponse> channels = new Rec<>();
            CacheRequests.forChannelsRequest.execute(activity, "en", channels);
            assertEquals("[success]", channels.events.toString());
            assertEquals(2, server.calls.size());
            load("xx");
            // clearAllCaches makes the following load reach the server again, bringing the call
            // count to 4.
            CacheRequests.clearAllCaches();
            load("en");
            assertEquals(4, server.calls.size());
        } finally {
            server.stop();
        }
    }

    /**
     * If the listener already ran inside loadCafeResponse, which happens on a cache hit, that
     * response is used as it is; otherwise the test waits for finally.
     */
    Responses.CafeResponse load(String channelCode) throws InterruptedException {
        Rec<Responses.CafeResponse> rec = new Rec<>();
        CacheRequests.loadCafeResponse(activity, channelCode, rec);
        return rec.events.isEmpty() ? rec.await().response : rec.response;
    }
}
