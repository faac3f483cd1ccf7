/*
 * Sends one API call through volley and hands its parsed answer to a RequestListener. A
 * Builders.Builder supplies the method, host, path, parameters, headers, optional multipart parts
 * and response class, and send turns these into a volleyer HttpContent queued on one app-wide
 * RequestQueue. The parser maps both success bodies and error bodies to the response class.
 * deliver is the single way out to the listener and checks the canceled flag first. A call refused
 * for the login is sent once more, with further login retries switched off.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.navercorp.volleyextensions.volleyer.http.HttpContent;
import com.navercorp.volleyextensions.volleyer.http.HttpMethod;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.stack.MultipartHttpStackWrapper;
import com.navercorp.volleyextensions.volleyer.multipart.stack.MultipartHurlStack;
import com.navercorp.volleyextensions.volleyer.request.VolleyerRequest;
import com.navercorp.volleyextensions.volleyer.response.parser.NetworkResponseParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One API call, built from a {@link Builders.Builder}: sent over HTTP by volley, its answer parsed
 * (JSON by default) and delivered to a {@link RequestListener} on the main thread.
 */
public class Request<T extends Response> {

    /** The HTTP methods, as the builders' callers number them. */
    public interface Method {
        /**
         * These values index HTTP_METHODS, so a builder's method must be 0 to 3.
         */
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    private static final HttpMethod[] HTTP_METHODS = {HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE};

    private static RequestQueue queue;
    private static Context queueContext;

    final Builders.Builder<T> builder;
    final NetworkResponseParser parser;
    int timeoutMs;
    boolean retryLoginError = true;
    private String tag;
    /**
     * Volatile because cancel may run on another thread than deliver, which volley calls on the
     * main thread.
     */
    private volatile boolean canceled;
    /**
     * The volley request of the latest send; a login retry replaces it, so cancel reaches the one
     * in flight.
     */
    private com.android.volley.Request<T> sent;

    public Request(Builders.Builder<T> builder, int timeoutMs) {
        this(builder, timeoutMs, new JsonNetworkResponseParser());
    }

    public Request(Builders.Builder<T> builder, int timeoutMs, NetworkResponseParser parser) {
        this.builder = builder;
        this.timeoutMs = timeoutMs;
        this.parser = parser;
    }

    /**
     * Host and path; a GET or DELETE adds its parameters as the query (a body carries the others).
     */
    public String getUrl() {
        String url = builder.host + builder.path;
        if (!hasQuery() || builder.parameters.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + RequestHelper.makeQueryString(builder.parameters);
    }

    public Map<String, String> getHeaders() {
        return builder.buildHeaders();
    }

    private boolean hasQuery() {
        return builder.method == Method.GET || builder.method == Method.DELETE;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * A cancelled request delivers nothing, not even onFinally.
     */
    public void cancel() {
        canceled = true;
        if (sent != null) {
            sent.cancel();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * On by default: a call the server refuses for the login (HTTP 401/403) is sent once more,
     * with the login token of that moment.
     */
    public void setRetryLoginError(boolean retryLoginError) {
        this.retryLoginError = retryLoginError;
    }

    public void execute(Activity activity, RequestListener<T> listener) {
        execute(activity, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, listener);
    }

    /**
     * @param maxRetries times a timed-out call is sent again
     * @param listener   may be null
     */
    public void execute(Activity activity, int maxRetries, RequestListener<T> listener) {
        // A request cancelled before it runs is never sent; passing the application context keeps
        // the activity out of the static queue.
        if (!canceled) {
            send(activity.getApplicationContext(), maxRetries, listener, retryLoginError);
        }
    }

    private void send(final Context context, final int maxRetries, final RequestListener<T> listener,
                      final boolean retryLogin) {
        // Headers are read again on each send, so a resend carries whatever getHeaders returns at
        // that moment.
        HttpContent content = new HttpContent(getUrl(), HTTP_METHODS[builder.method]);
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            content.addHeader(header.getKey(), header.getValue());
        }
        // When parts are set the body is multipart and built from them alone; otherwise a POST or
        // PUT sends the parameters URL-encoded as the body, e.g. "page=2&search=true", while a GET
        // or DELETE has them in the URL.
        if (builder.parts != null) {
            for (AbstractPart part : builder.parts) {
                content.addPart(part);
            }
        } else if (!hasQuery()) {
            content.setBody(RequestHelper.makeQueryString(builder.parameters).getBytes(StandardCharsets.UTF_8));
        }
        sent = new VolleyerRequest<T>(content, builder.responseClass, parser,
                new com.android.volley.Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        deliver(listener, response, null);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports HTTP 401 and 403 as AuthFailureError; the resend passes
                        // false, so a second refusal goes to the listener and this retry happens
                        // at most once.
                        if (retryLogin && error instanceof AuthFailureError) {
                            send(context, maxRetries, listener, false);
                        } else {
                            deliver(listener, parseErrorBody(error), error);
                        }
                    }
                });
        // maxRetries covers timeouts only; with volley's backoff multiplier of 1 each retry
        // doubles the timeout, e.g. 10000 ms then 20000 ms.
        sent.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // No response is served from volley's cache, so every call reaches the server.
        sent.setShouldCache(false);
        getQueue(context).add(sent);
    }

    /**
     * Lets a failure still hand the server's error body to onFailure: it is parsed with the same
     * parser into the response class, or is null when there is no body or it does not parse.
     */
    private T parseErrorBody(VolleyError error) {
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        com.android.volley.Response<T> parsed = parser.parseNetworkResponse(error.networkResponse, builder.responseClass);
        return parsed.isSuccess() ? parsed.result : null;
    }

    private void deliver(RequestListener<T> listener, T response, VolleyError error) {
        if (canceled || listener == null) {
            return;
        }
        // onFinally runs after onSuccess or onFailure even when that call throws; a cancelled
        // request or a null listener gets neither.
        try {
            if (error == null) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response, error);
            }
        } finally {
            listener.onFinally(response, error);
        }
    }

    /**
     * One queue for the app; multipart bodies go through volleyer's multipart stack.
     */
    private static synchronized RequestQueue getQueue(Context context) {
        Context app = context.getApplicationContext();
        // A different application context stops the old queue and builds a new one, which
        // Volley.newRequestQueue also starts; synchronized keeps two callers from building two
        // queues.
        if (queue == null || queueContext != app) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(app, new MultipartHttpStackWrapper(new HurlStack(), new MultipartHurlStack()));
            queueContext = app;
        }
        return queue;
    }
}
