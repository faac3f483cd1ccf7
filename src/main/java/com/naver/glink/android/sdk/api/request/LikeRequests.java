package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.NeoIdSnsCodes;

import java.util.HashMap;
import java.util.Map;

public class LikeRequests {
    public static final String LIKE_REACTION_TYPE = "like";

    /**
     * 좋아요 개수 정보<br />
     * 글, 해당 글에 대한 좋아요 정보를 가져옴.
     *
     * @param articleId 해당 글에 대한 좋아요 개수 정보를 요청할 id
     */
    public static Request<GResponses.LikeCountResponse> likeCountRequest(int articleId) {
        // With null, no guestToken or timestamp is sent. This response is what supplies them to
        // likeRequest and deleteLikeRequest.
        return get(contentsPath(articleId), defaultParameters(null), GResponses.LikeCountResponse.class);
    }

    /**
     * 좋아요 추가/등록 <br />
     *
     * @param articleId         좋아요 요청할 article id
     * @param likeCountResponse {@link #likeCountRequest(int)}를 통해 얻은 object
     */
    public static Request<GResponses.LikeResponse> likeRequest(int articleId, GResponses.LikeCountResponse likeCountResponse) {
        Map<String, String> parameters = defaultParameters(likeCountResponse);
        // Like and unlike both go out as GET. The intended verb travels in the _method
        // parameter.
        parameters.put("suppress_response_codes", "true");
        parameters.put("_method", "POST");
        return get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

    /**
     * 좋아요 취소 <br />
     *
     * @param articleId         좋아요 취소를 요청할 article id
     * @param likeCountResponse {@link #likeCountRequest(int)}를 통해 얻은 object
     */
    public static Request<GResponses.LikeResponse> deleteLikeRequest(int articleId, GResponses.LikeCountResponse likeCountResponse) {
        Map<String, String> parameters = defaultParameters(likeCountResponse);
        parameters.put("suppress_response_codes", "true");
        parameters.put("_method", "DELETE");
        return get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

    private static String contentsId(int articleId) {
        // The content id is cafeId_channelId_articleId. For example, cafeId 100, channel 5 and
        // article 42 give "100_5_42". With no cached channel, the -1 is embedded as "100_-1_42".
        return SdkContext.getInstance().settings.cafeId + "_" + CacheRequests.getChannelId() + "_" +
                articleId;
    }

    private static String categoryId() {
        return String.valueOf(CacheRequests.getChannelId());
    }

    static String contentsPath(int articleId) {
        return "/like_neoid/v1/services/glink/contents/" + contentsId(articleId);
    }

    /**
     * Default GET Method
     *
     * @param path          상대경로 (host명 제외)
     * @param parameters    GET 요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request
     */
    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters,
                                                       Class<T> responseClass) {
        return request(Request.Method.GET, path, parameters, responseClass);
    }

    /**
     * @param requestMethod HTTP 메서드 ({@link Request.Method})
     * @param path          상대경로 (host명 제외)
     * @param parameters    요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request
     */
    private static <T extends Response> Request<T> request(int requestMethod, String path,
                                                           Map<String, String> parameters, Class<T> responseClass) {
        Builders.Builder builder = Builders.likeBuilder(requestMethod, SdkContext.getInstance().hosts.apiHost + "/plug", path,
                parameters, null, responseClass);
        return new Request<>(builder, 10000);
    }

    /**
     * 좋아요 요청에 공통적으로 필요한 queryParam은 여기서 정의한다.
     *
     * @param likeCountResponse 각 요청별 필요한 파라미터 값이 포함된 {@link
     *                          GResponses.LikeCountResponse}
     * @return queryParams
     */

    static Map<String, String> defaultParameters(GResponses.LikeCountResponse likeCountResponse) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("consumerKey", SdkContext.getInstance().settings.consumerKey);
        String token = NeoIdSdkManager.getAccessToken();
        // token and snsCode are sent together, and only when a non-empty access token exists.
        if (!TextUtils.isEmpty(token)) {
            parameters.put("token", token);
            parameters.put("snsCode", NeoIdSnsCodes.getSnsCode(SdkContext.getContext()));
        }
        parameters.put("reactionType", LIKE_REACTION_TYPE);
        parameters.put("categoryId", categoryId());

        // Only like and unlike pass a response. They add its guestToken and timestamp, so those
        // must come from a prior likeCountRequest.
        if (likeCountResponse != null) {
            parameters.put("isPostTimeline", "false");
            parameters.put("guestToken", likeCountResponse.guestToken);
            parameters.put("timestamp", likeCountResponse.timestamp);
        }
        return parameters;
    }
}
