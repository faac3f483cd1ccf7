/*
 * Deduplicates and caches one kind of request. The first caller to miss the cache starts a network
 * Request, and callers that arrive while it runs join its listener list, so every one of them gets
 * the same onSuccess/onFailure/onFinally callbacks. A successful response is stored and handed
 * straight to later callers with a matching key, with no network use. The cache key is written as
 * the tag on both the request and the response. A call with a different key cancels the running
 * request and starts a new one. Subclasses only supply createRequest.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * CacheRequest 는 다수의 View에서 요청을 할 때 중복 요청으로 인해 불필요하게 네트워크 트래픽이 발생하는 것을
 * 방지하기 위한 Request Façade 객체이다. 이 Request를 실행할 때는 {@link #execute(Activity, RequestListener)} 를
 * 호출해야 하는데, 어떤 View의 RequestListener가 응답을 받으면, 그 응답이 캐싱되고 대기 중인 다른 View들로도
 * {@link RequestListener#onSuccess(com.naver.glink.android.sdk.api.Response)} 가 호출된다.
 * 이후에 동일한 요청을 할 때는 더이상 네트워크에 요청하지 않고 캐싱된 결과를 이용한다.
 */
public abstract class CacheRequest<T extends Response> {

    /**
     * Callers waiting on pendingRequest, in arrival order; the list is emptied when a new request
     * starts and after onFinally.
     */
    private final List<RequestListener<T>> pendingListeners = new ArrayList<RequestListener<T>>();
    private Request<T> pendingRequest;
    private T cachedResponse;

    public void execute(Activity context, RequestListener<T> requestListener) {
        execute(context, null, requestListener);
    }

    /**
     * A null or empty key matches any tag; otherwise the tag must equal the key, so key "a"
     * against tag "b" is false.
     */
    private boolean isTarget(String key, Object tag) {
        return TextUtils.isEmpty(key) || TextUtils.equals((String) tag, key);
    }


    public void execute(final Activity context, final String cacheKey, final RequestListener<T> actualRequestListener) {
        // Cache hit: the listener is called synchronously inside execute and no request is made.
        if (cachedResponse != null && isTarget(cacheKey, cachedResponse.getTag())) {
            actualRequestListener.onSuccess(cachedResponse);
        } else {
            // A running request for another key is cancelled and dropped, so the branch below
            // starts one for the new key.
            if (pendingRequest != null && !isTarget(cacheKey, pendingRequest.getTag())) {
                pendingRequest.cancel();
                pendingRequest = null;
            }

            // Joining a live request: this listener only waits for its callbacks.
            if (pendingRequest != null && !pendingRequest.isCanceled()) {
                pendingListeners.add(actualRequestListener);
            } else {
                // Removes listeners left from a cancelled request before the new one starts.
                pendingListeners.clear();
                pendingListeners.add(actualRequestListener);

                pendingRequest = createRequest();
                // The key is tagged on the request so a later call with the same key passes the
                // check above and joins it.
                pendingRequest.setTag(cacheKey);
                pendingRequest.execute(context, new RequestListener<T>() {
                    @Override
                    public void onSuccess(final T response) {
                        // Tagging the response lets cache hits be matched against the key it was
                        // fetched with.
                        response.setTag(cacheKey);
                        cachedResponse = response;

                        // If any listener throws, the loop stops there: later listeners miss this
                        // callback and the exception is discarded.
                        try {
                            for (RequestListener<T> pendingListener : pendingListeners) {
                                pendingListener.onSuccess(response);
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onFailure(final T response, VolleyError e) {
                        try {
                            for (RequestListener<T> pendingListener : pendingListeners) {
                                pendingListener.onFailure(response, e);
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onFinally(final T response, VolleyError e) {
                        try {
                            for (RequestListener<T> pendingListener : pendingListeners) {
                                pendingListener.onFinally(response, e);
                            }
                        } catch (Exception ignored) {}
                        // Resets the in-flight state so the next cache miss starts a fresh
                        // request; cachedResponse is kept.
                        pendingListeners.clear();
                        pendingRequest = null;
                    }
                });
            }
        }
    }

    /**
     * Cancels and drops any running request before replacing the cache. Passing null empties the
     * cache, so the next execute goes to the network.
     */
    void setCachedResponse(T cachedResponse) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        this.cachedResponse = cachedResponse;
    }

    T getCachedResponse() {
        return cachedResponse;
    }

    /**
     * Called once for each network fetch, so it must return a new Request each time.
     */
    public abstract Request<T> createRequest();
}
