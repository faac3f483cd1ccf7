/*
 * Shared helpers for the glink SDK tests. init points the SDK at a test host, sets cafe id 1000
 * and consumer key ck, and clears the request caches so no test sees another's cached answers.
 * query and path pull parts out of a request's URL. has asserts on parameter maps, and Rec records
 * listener callbacks in order.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;

import org.robolectric.RuntimeEnvironment;

import java.util.*;

public class Glinks {
    public static SdkContext init(String host) {
        SdkContext sdk = SdkContext.init(RuntimeEnvironment.getApplication());
        sdk.hosts.apiHost = host;
        sdk.hosts.uploadHost = host + "/upload";
        sdk.settings.cafeId = 1000;
        sdk.settings.consumerKey = "ck";
        CacheRequests.clearAllCaches();
        return sdk;
    }

    public static Map<String, String> query(Request<?> request) {
        Uri uri = Uri.parse(request.getUrl());
        Map<String, String> map = new HashMap<>();
        // getQueryParameter returns the first value, so a repeated name keeps only that value.
        for (String name : uri.getQueryParameterNames()) map.put(name, uri.getQueryParameter(name));
        return map;
    }

    /**
     * Each entry is either name=value, checked for equality, or !name, checked for absence; the
     * entry itself is the failure message. Only the first '=' splits the entry, so values that
     * hold other characters compare whole.
     */
    public static void has(Map<String, String> map, String... entries) {
        for (String e : entries) {
            if (e.startsWith("!")) assertFalse(e, map.containsKey(e.substring(1)));
            else assertEquals(e, e.substring(e.indexOf('=') + 1), map.get(e.substring(0, e.indexOf('='))));
        }
    }

    public static String path(Request<?> request) {
        return Uri.parse(request.getUrl()).getPath();
    }

    public static class Rec<T extends Response> extends RequestListener<T> {
        public final List<String> events = new ArrayList<>();
        public T response;

        /**
         * Success and failure both keep the response, and events keeps the call order so tests can
         * compare the sequence as a string.
         */
        @Override public void onSuccess(T r) { response = r; events.add("success"); }
        @Override public void onFailure(T r, VolleyError e) { response = r; events.add("failure"); }
        @Override public void onFinally(T r, VolleyError e) { events.add("finally"); }

        /**
         * Runs queued main-looper tasks for up to 500 rounds of 10 ms (about 5 s) until finally
         * arrives. It returns even on timeout, so callers still check the events.
         */
        public Rec<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !events.contains("finally"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }
}
