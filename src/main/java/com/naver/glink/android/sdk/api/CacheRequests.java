/*
 * Holds app-wide CacheRequest instances for cafe, channel, connection and menu data, with static
 * helpers that pick the right one. Cafe loading goes through CafeCacheRequest. It records the
 * channel code before executing, so createRequest can choose an endpoint from it. On success it
 * warns about unset notice and event menu ids, writes the channel code back to the settings, may
 * share the response with forChannelsRequest, and reloads the session if a channel change is
 * pending. Menu loading picks one of two caches by cafe mode. clearAllCaches empties all five
 * caches.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkUtils;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;

public class CacheRequests {

    /**
     * Private; it is reached only through loadCafeResponse and getCafeResponse.
     */
    private static final CafeCacheRequest cafeRequest = new CafeCacheRequest();

    /**
     * Besides its own fetches, this cache is filled by CafeCacheRequest's success path whenever
     * the requested code is not accepted directly by the settings' channel check.
     */
    public static final CacheRequest<Responses.CafeResponse> forChannelsRequest = new CacheRequest<Responses.CafeResponse>() {
        @Override
        public Request<Responses.CafeResponse> createRequest() {
            return GRequests.cafeRequest(null);
        }
    };
    public static final CacheRequest<GResponses.ConnectionsResponse> connectionsRequest = new CacheRequest<GResponses.ConnectionsResponse>() {
        @Override
        public Request<GResponses.ConnectionsResponse> createRequest() {
            return GRequests.connectionsRequest();
        }
    };
    static final CacheRequest<Responses.MenusResponse> menusRequest = new CacheRequest<Responses.MenusResponse>() {
        @Override
        public Request<Responses.MenusResponse> createRequest() {
            return Requests.menusRequest(false);
        }
    };
    static final CacheRequest<Responses.MenusResponse> gMenusRequest = new CacheRequest<Responses.MenusResponse>() {
        @Override
        public Request<Responses.MenusResponse> createRequest() {
            return GRequests.menusRequest(false);
        }
    };


    /**
     * Uses the channel code currently in the settings as the cache key.
     */
    public static void loadCafeResponse(Activity context, final RequestListener<Responses.CafeResponse> requestListener) {
        loadCafeResponse(context, GlinkUtils.getSettings().getChannelCode(), requestListener);
    }

    public static void loadCafeResponse(Activity context, final String channelCode, final RequestListener<Responses.CafeResponse> requestListener) {
        cafeRequest.executeByChannelCode(context, channelCode, requestListener);
    }

    public static Responses.CafeResponse getCafeResponse() {
        return cafeRequest.getCachedResponse();
    }

    /**
     * Returns -1 until a cafe response is cached; defaultParameters in CommentRequests builds
     * objectId from this value.
     */
    public static int getChannelId() {
        return getCafeResponse() != null ? getCafeResponse().channelId : -1;
    }

    public static void loadMenusResponse(final Activity context, final RequestListener<Responses.MenusResponse> requestListener) {
        // Keyed by channel code, so loading with a changed code cancels the running fetch and
        // misses the cache.
        getMenusRequest().execute(context, GlinkUtils.getSettings().getChannelCode(), requestListener);
    }

    private static CacheRequest<Responses.MenusResponse> getMenusRequest() {
        // Cafe mode uses the Requests variant; otherwise the GRequests variant is used.
        return GlinkUtils.isCafeMode() ? menusRequest : gMenusRequest;
    }

    /**
     * Each setCachedResponse(null) also cancels that cache's running request.
     */
    public static void clearAllCaches() {
        cafeRequest.setCachedResponse(null);
        forChannelsRequest.setCachedResponse(null);
        connectionsRequest.setCachedResponse(null);
        menusRequest.setCachedResponse(null);
        gMenusRequest.setCachedResponse(null);
    }

    private static class CafeCacheRequest extends CacheRequest<Responses.CafeResponse> {

        /**
         * Set before execute, because execute calls createRequest on a cache miss and
         * createRequest reads this field.
         */
        private String channelCode;

        private void executeByChannelCode(final Activity context, final String channelCode, final RequestListener<Responses.CafeResponse> listener) {
            this.channelCode = channelCode;
            // A new wrapper is made on every call and passed to execute. It also runs on cache
            // hits, so the toasts and settings updates below repeat for each caller, including
            // ones served from the cache.
            execute(context, channelCode, new RequestListener<Responses.CafeResponse>() {
                @Override
                public void onSuccess(Responses.CafeResponse response) {
                    // A menu id of -1 means it is not configured; a long toast warns the user.
                    if (response.noticeMenuId == -1) {
                        Toast.makeText(context, GlinkUtils.getString(R.string.not_configured_notice_menu_id), Toast.LENGTH_LONG).show();
                    }
                    if (response.eventMenuId == -1) {
                        Toast.makeText(context, GlinkUtils.getString(R.string.not_configured_event_menu_id), Toast.LENGTH_LONG).show();
                    }

                    // If the settings accept the requested code, it is stored as given.
                    if (GlinkUtils.getSettings().isNaverChannel(channelCode)) {
                        GlinkUtils.getSettings().setChannelCode(channelCode);
                    } else {
                        // Otherwise the response's channel langCode becomes the stored code. For
                        // example, a request for code "a" that returns langCode "b" retags the
                        // cache with "b", so later calls with "b" hit it and calls with "a" miss.
                        Responses.Channel channel = response.getChannel();
                        if (channel != null) {
                            GlinkUtils.getSettings().setChannelCode(channel.langCode);
                            if (!TextUtils.equals(channelCode, channel.langCode)) {
                                getCachedResponse().setTag(channel.langCode);
                            }
                        }
                        // Shares this response with the channels cache so it can be served without
                        // another request.
                        forChannelsRequest.setCachedResponse(response);
                    }

                    // Runs after the channel code is stored, so the reloaded session sees the new
                    // code.
                    if (GlinkUtils.getSettings().hasPendingChannelChange()) {
                        GlinkUtils.reloadSession();
                    }

                    // A null listener is allowed; only the side effects above then run.
                    if (listener != null) listener.onSuccess(response);
                }

                @Override
                public void onFailure(Responses.CafeResponse response, VolleyError e) {
                    if (listener != null) listener.onFailure(response, e);
                }

                @Override
                public void onFinally(Responses.CafeResponse response, VolleyError e) {
                    if (listener != null) listener.onFinally(response, e);
                }
            });
        }

        @Override
        public Request<Responses.CafeResponse> createRequest() {
            // Chooses the Requests endpoint with no code when the settings accept the code;
            // otherwise it uses the GRequests endpoint with the code.
            return GlinkUtils.getSettings().isNaverChannel(channelCode) ? Requests.cafeRequest() : GRequests.cafeRequest(channelCode);
        }
    }
}
