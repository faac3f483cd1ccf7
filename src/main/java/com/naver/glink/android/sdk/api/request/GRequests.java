package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.text.TextUtils;

import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.FileUtil;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 글링 API 요청정보 생성 모음<br />
 *
 * @see Response
 * @see Request
 */
public class GRequests {
    /**
     * Unlike the builders further down, this call goes to apiHost without the "/plug" prefix,
     * sends a serviceId header instead of defaultParameters(), and uses GET with a 10-second
     * timeout.
     */
    public static Request<GResponses.ConnectionsResponse> connectionsRequest() {
        Map<String, String> headers = new HashMap<>();
        headers.put("serviceId", "plug");

        Builders.Builder builder = Builders.commentBuilder(Request.Method.GET, SdkContext.getInstance().hosts.apiHost, "/gpop/v1/connections.json", null, null, GResponses.ConnectionsResponse.class).headers(headers);
        return new Request<>(builder, 10000);
    }

    /**
     * 카페 정보<br />
     *
     * @return 엔티티를 포함한 Request를 리턴
     * @see Responses.CafeResponse
     */
    public static Request<Responses.CafeResponse> cafeRequest(String langCode) {
        Map<String, String> parameters = defaultParameters();
        // Cafe info is requested without channel scope, even when a channel id is cached.
        parameters.remove("channelId");
        // cafeLangCode is added only for a non-empty langCode. The langCode from
        // defaultParameters() is sent either way.
        if (!TextUtils.isEmpty(langCode)) {
            parameters.put("cafeLangCode", langCode);
        }

        return get("/cafe", parameters, Responses.CafeResponse.class);
    }

    /**
     * 메뉴 목록정보<br />
     *
     * @param search 검색 여부
     * @return 엔티티를 포함한 Request를 리턴
     * @see Responses.MenusResponse
     */
    public static Request<Responses.MenusResponse> menusRequest(boolean search) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("search", String.valueOf(search));
        return get("/menus", parameters, Responses.MenusResponse.class);
    }

    /**
     * 홈 정보<br />
     *
     * @return 엔티티를 포함한 Request를 리턴
     * @see Responses.HomeResponse
     */
    public static Request<Responses.HomeResponse> homeRequest() {
        Map<String, String> parameters = defaultParameters();
        return get("/home", parameters, Responses.HomeResponse.class);
    }

    /**
     * 게시글 목록<br />
     *
     * @param menuId          메뉴 id
     * @param lastArticleId   마지막으로 불러온 게시글들의 최하단 게시글 id
     * @param requestPageSize 불러올 게시글 개수
     * @return 엔티티를 포함한 Request를 리턴
     * @see Responses.ArticlesResponse
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId,
                                                                      int requestPageSize) {
        Map<String, String> parameters = defaultParameters();
        // A menuId of 0 means no menu filter, so the parameter is left out.
        if (menuId != 0) {
            parameters.put("menuId", String.valueOf(menuId));
        }
        // Any value below 0 leaves lastArticleId out and requests the first page. 0 itself is
        // sent.
        if (lastArticleId > -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        parameters.put("count", String.valueOf(requestPageSize));
        return get("/articles", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * 게시글 검색 <br />
     *
     * @param menuId          검색할범위가메뉴일때해당메뉴id
     * @param query           검색할키워드
     * @param page            페이지
     * @param requestPageSize 불러올 게시글 개수
     * @return 엔티티를 포함한 Request를 리턴
     * @see Responses.ArticlesResponse
     */
    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String query, int page,
                                                                    int requestPageSize) {
        Map<String, String> parameters = defaultParameters();
        // Here menuId is always sent, even as "0". Only a non-zero menu adds searchScope=MENU,
        // which narrows the search to that menu.
        if (menuId == 0) {
            parameters.put("menuId", String.valueOf(0));
        } else {
            parameters.put("menuId", String.valueOf(menuId));
            parameters.put("searchScope", "MENU");
        }
        parameters.put("query", query);
        parameters.put("page", String.valueOf(page));
        parameters.put("count", String.valueOf(requestPageSize));
        return get("/search", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * 게시글 정보
     *
     * @param articleId 게시글 정보를 받아올 게시글 id
     * @return 엔티티를 포함한 Request를 리턴
     */
    public static Request<GResponses.ArticleResponse> articleRequest(int articleId) {
        return get("/articles/" + articleId, defaultParameters(), GResponses.ArticleResponse.class);
    }

    /**
     * 게시글 작성시 필요한 정보를 받아오는 페이지 정보
     *
     * @return 게시글 작성시 필요한 응답데이터
     */
    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        return get("/write/article", defaultParameters(), Responses.WriteArticleResponse.class);
    }

    /**
     * 게시글 수정시 필요한 정보를 받아오는 페이지 정보
     *
     * @param articleId 수정할 게시글 id
     * @return 게시글 작성 응답데이터
     */
    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(articleId));
        return get("/modify/article", parameters, Responses.WriteArticleResponse.class);
    }

    /**
     * 게시글 작성 또는 수정
     *
     * @param article 게시글 작성 정보를 담은 {@link WritingArticle}
     * @return 저장 성공 여부, 각종 id
     */
    public static Request<Responses.SaveArticleResponse> saveArticleRequest(WritingArticle article) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("menuId", String.valueOf(article.getMenuId()));
        parameters.put("subject", article.getSubject());
        parameters.put("contents", article.getContents());
        // New articles are POSTed to /articles, and existing ones are PUT to /articles/{id}. Both
        // carry the same subject, contents and menuId.
        Request request = article.isNew() ?
                post("/articles", parameters, Responses.SaveArticleResponse.class) : put(
                "/articles/" + article.getArticleId(), parameters, Responses.SaveArticleResponse.class);
        // This overrides the 10-second timeout set in request() for saves only.
        request.setTimeoutMs(20 * 1000);
        return request;
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        return delete("/articles/" + articleId, defaultParameters(), Responses.SuccessResponse.class);
    }

    public static Request<Responses.SuccessResponse> reportArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        return post("/report/articles/" + articleId, parameters, Responses.SuccessResponse.class);
    }

    /**
     * 본인의 카페 멤버 정보
     *
     * @return 카페 멤버 응답데이터
     */
    public static Request<Responses.MemberResponse> memberRequest() {
        // Your own member info uses the singular "/member/" path. Other members are looked up
        // under "/members/{userId}".
        return get("/member/", defaultParameters(), Responses.MemberResponse.class);
    }

    /**
     * 글쓴이의 카페 멤버 정보 <br />
     *
     * @return 카페 멤버 응답데이터
     */
    public static Request<Responses.MemberResponse> otherMemberRequest(String userId) {
        Map<String, String> parameters = defaultParameters();
        // userId is concatenated into the path as given. A null userId becomes the text "null".
        return get("/members/" + userId, parameters, Responses.MemberResponse.class);
    }

    /**
     * 카페멤버가쓴게시글및댓글가져오기 <br />
     *
     * @param articleType 게시글의 타입 지정. ARTICLE=게시글, COMMENT=댓글
     * @param page        페이지 값 (-1이면 전달하지 않음)
     * @param pageString  paging 형태
     * @param userId      가져 오고자 하는 글쓴이의 ID
     * @return 카페 멤버 게시글 응답데이터
     */
    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(String articleType,
                                                                                 String page, String pageString, String userId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", articleType);
        // page is compared as the text "-1". Only that exact string suppresses the paging
        // parameter, and any other value is sent under the caller-chosen key pageString.
        if (!String.valueOf(-1).equals(page)) {
            parameters.put(pageString, page);
        }
        // The page size is fixed at 10 here and cannot be set by the caller.
        parameters.put("count", String.valueOf(10));
        return get("/members/" + userId + "/articles", parameters,
                Responses.MemberArticlesResponse.class);
    }

    /**
     * 닉네임 사용 가능 여부
     *
     * @param nickName 확인 할 닉네임
     * @return 사용가능 여부
     */
    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickName) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickName);
        return get("/nicknameAvailable", parameters, Responses.AvailableResponse.class);
    }

    /**
     * 카페 멤버 정보 수정
     *
     * @param userId              사용자의 userId
     * @param nickName            사용할 닉네임
     * @param profileUrl          프로필 이미지 url, null이면 전달하지 않음
     * @param cafeProfileImageKey 프로필 이미지 상태 (profileImageStatus)
     * @return 서버 응답데이터
     */
    public static Request<Response> membersRequest(String userId, String nickName, String profileUrl,
                                                   String cafeProfileImageKey) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickName);
        // profileImageStatus is always sent. profileImageUrl is skipped only for null, so an empty
        // string is still sent.
        parameters.put("profileImageStatus", cafeProfileImageKey);
        if (profileUrl != null) {
            parameters.put("profileImageUrl", profileUrl);
        }
        return put("/members/" + userId, parameters, Response.class);
    }

    /**
     * 통계 타입 전송
     *
     * @param statType 통계 타입
     * @return 성공 Response
     */
    static Request<Responses.SuccessResponse> statisticsRequest(String statType) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("type", statType);
        return post("/statistics", parameters, Responses.SuccessResponse.class);
    }

    /**
     * Builds the statistics POST and executes it at once. The caller gets no Request back to
     * observe.
     */
    public static void executeStaticsRequest(Activity activity, String statType) {
        Request request = statisticsRequest(statType);
        request.execute(activity, 0, null);
    }

    /**
     * 게임 통계 데이터 전송
     *
     * @param params 게임 통계 파라미터를 포함한 Map
     */
    public static Request<Responses.SuccessResponse> gameStatisticsRequest(Map<String, String> params) {
        Map<String, String> parameters = defaultParameters();
        // putAll runs after the defaults, so a caller key such as cafeId or langCode replaces the
        // default value.
        parameters.putAll(params);
        return post("/statistics/game", parameters, Responses.SuccessResponse.class);
    }

    /**
     * 비디오 재생에 필요한 정보 요청
     */
    public static Request<Responses.PlayUrlResponse> playUrlRequest(String videoId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("videoId", videoId);
        return get("/playurl/video", parameters, Responses.PlayUrlResponse.class);
    }

    /**
     * 게임 사용자 등록
     *
     * @param userId 게임 사용자 id
     * @return success
     */
    public static Request<Responses.SuccessResponse> glinkUsersRequest(String userId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("gameUserId", userId);
        Request request = post("/glinkUsers", parameters, Responses.SuccessResponse.class);
        // Of the requests built in this class, only this one turns off retrying on login errors.
        request.setRetryLoginError(false);
        return request;
    }

    /**
     * 첨부파일 업로드 요청에 필요한 auth 정보 획득
     *
     * @return auth 정보를 Json으로 받음
     */
    public static Request<Responses.AttachAuthResponse> photoKeyRequest() {
        return get("/uploader/photo/key", defaultParameters(), Responses.AttachAuthResponse.class);
    }

    /**
     * 로그아웃
     *
     * @return 성공 여부 Json
     */
    public static Request<Responses.SuccessResponse> logoutRequest() {
        return get("/logout", defaultParameters(), Responses.SuccessResponse.class);
    }

    /**
     * 이미지 업로드
     *
     * @param auth    이미지 업로드 요청 보안에 필요한 정보
     * @param imgFile 게시글에 첨부할 이미지 파일
     * @return xml로 응답받아 파싱후 형식변환을 거친다.
     */
    public static Request<GResponses.AttachImageResponse> attachImageRequest(
            Responses.AttachAuthResponse auth, File imgFile) {
        // The post-increment changes the caller's auth object, so each upload with the same auth
        // uses the next index. For example, index 3 gives "/<key>/simpleUpload/3" and leaves
        // auth.index at 4.
        String path = "/" + auth.key + "/simpleUpload/" + auth.index++;
        String query = path + "?extractAnimatedCnt=true";

        List<AbstractPart> parts = new ArrayList<>();

        parts.add(new StringPart("serviceName", "plug"));
        // The MIME type comes from the file itself via FileUtil.
        parts.add(new RenameFilePart("image", imgFile,
                ContentType.createContentType(FileUtil.getMimeType(imgFile))));

        // The upload is POSTed to uploadHost. It is a multipart body with no
        // defaultParameters(), so cafeId, channelId and langCode are not sent.
        Builders.Builder builder = Builders.commonBuilder(Request.Method.POST, SdkContext.getInstance().hosts.uploadHost, query, null,
                parts, GResponses.AttachImageResponse.class);
        XmlNetworkResponseParser parser = new XmlNetworkResponseParser();

        // The 60-second timeout and the XML parser apply only to uploads. Everything else here
        // uses the 10-second default parser.
        return new Request<>(builder, 60000, parser);
    }

    public static Request<AllMediaResponse> photosRequest(int requestPageSize, int lastArticleId,
                                                          int lastAttachId) {
        return allMediaRequest("/photos", requestPageSize, lastArticleId, lastAttachId);
    }

    public static Request<AllMediaResponse> videosRequest(int requestPageSize, int lastArticleId,
                                                          int lastAttachId) {
        return allMediaRequest("/videos", requestPageSize, lastArticleId, lastAttachId);
    }

    private static Request<AllMediaResponse> allMediaRequest(String path, int requestPageSize,
                                                             int lastArticleId, int lastAttachId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("count", String.valueOf(requestPageSize));
        // Only exactly -1 omits these cursors. Unlike articlesRequest, other negative values are
        // sent.
        if (lastArticleId != -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        if (lastAttachId != -1) {
            parameters.put("lastAttachId", String.valueOf(lastAttachId));
        }
        return get(path, parameters, AllMediaResponse.class);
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
     * Default POST Method
     *
     * @param path          상대경로 (host명 제외)
     * @param parameters    POST 요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request
     */
    private static <T extends Response> Request<T> post(String path, Map<String, String> parameters,
                                                        Class<T> responseClass) {
        return request(Request.Method.POST, path, parameters, responseClass);
    }

    /**
     * 삭제 요청 메서드
     */
    private static <T extends Response> Request<T> delete(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Request.Method.DELETE, path, parameters, responseClass);
    }

    /**
     * 수정 요청 메서드
     */
    private static <T extends Response> Request<T> put(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Request.Method.PUT, path, parameters, responseClass);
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
        // Every get/post/put/delete here goes to apiHost + "/plug" with a 10-second timeout. Only
        // saveArticleRequest changes the timeout afterwards.
        Builders.Builder builder = Builders.gBuilder(requestMethod, SdkContext.getInstance().hosts.apiHost + "/plug", path,
                parameters, null, responseClass);
        return new Request<>(builder, 10000);
    }

    /**
     * 공통적으로 필요한 queryParam은 여기서 정의한다.
     *
     * @return queryParams
     */
    static Map<String, String> defaultParameters() {
        // A new map is built on every call, so callers can add or remove keys without affecting
        // other requests.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("cafeId", String.valueOf(SdkContext.getInstance().settings.cafeId));
        // A cached channel id of -1 means no channel, and channelId is then omitted.
        if (CacheRequests.getChannelId() != -1) {
            parameters.put("channelId", String.valueOf(CacheRequests.getChannelId()));
        }
        parameters.put("timeZoneId", RequestHelper.getTimeZoneId());
        parameters.put("langCode", RequestHelper.getSystemLangCode());
        return parameters;
    }
}
