package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.Comment;

import java.util.Map;

/**
 * Cafe-mode API 요청정보 생성 모음: the calls of the SDK running on the Naver cafe itself (its
 * Naver channel), built like {@link GRequests}' but under apiHost + "/cafe", without a channel.
 *
 * @see Response
 * @see Request
 */
public class Requests {

    /**
     * 카페 정보
     */
    public static Request<Responses.CafeResponse> cafeRequest() {
        return get("/cafe", defaultParameters(), Responses.CafeResponse.class);
    }

    /**
     * 메뉴 목록정보
     *
     * @param search 검색 여부
     */
    public static Request<Responses.MenusResponse> menusRequest(boolean search) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("search", String.valueOf(search));
        return get("/menus", parameters, Responses.MenusResponse.class);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters,
                                                       Class<T> responseClass) {
        return request(Request.Method.GET, path, parameters, responseClass);
    }

    private static <T extends Response> Request<T> request(int requestMethod, String path,
                                                           Map<String, String> parameters, Class<T> responseClass) {
        Builders.Builder<T> builder = Builders.gBuilder(requestMethod, SdkContext.getInstance().hosts.apiHost + "/cafe", path,
                parameters, null, responseClass);
        return new Request<>(builder, 10000);
    }

    /**
     * GRequests' parameters without channelId: the Naver cafe has no channel.
     */
    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = GRequests.defaultParameters();
        parameters.remove("channelId");
        return parameters;
    }

    /**
     * The article's page, shown in a WebView with these headers (the login token).
     */
    public static Request<Response> articleRequest(int articleId, int cafeId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("cafeId", String.valueOf(cafeId));
        return get("/articles/" + articleId, parameters, Response.class);
    }

    /**
     * What the user may do on the article: write comments, and whether they are a member
     */
    public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
        return get("/articles/" + articleId + "/meta", defaultParameters(), Responses.ArticleMetaDataResponse.class);
    }

    public static Request<Responses.ArticleLikesResponse> articleLikesRequest(int articleId) {
        return request(Request.Method.POST, "/articles/" + articleId + "/likes", defaultParameters(),
                Responses.ArticleLikesResponse.class);
    }

    public static Request<Responses.CommentsResponse> commentsRequest(int articleId, int page) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("page", String.valueOf(page));
        return get("/articles/" + articleId + "/comments", parameters, Responses.CommentsResponse.class);
    }

    public static Request<Responses.CommentDeleteResponse> deleteCommentRequest(Comment comment) {
        return request(Request.Method.DELETE, "/articles/" + comment.articleId + "/comments/" + comment.id,
                defaultParameters(), Responses.CommentDeleteResponse.class);
    }
}
