/*
 * Checks how GRequests builds each request's URL, query or body parameters, HTTP method, timeout
 * and headers, then runs several requests against a local CafeApiServer. setUp starts a server for
 * cafe 1000 and points Glinks at it before every test, so every URL built later is compared
 * against server.url(); tearDown stops the server. Some results depend on shared state set during
 * a test. channelId appears only after loadCafeResponse has cached a cafe response. The
 * Authorization header and what the server allows change once NeoIdSdkManager.setLogin has stored
 * a token.
 */
package com.naver.glink.android.sdk.api.request;

import static com.naver.glink.android.sdk.Glinks.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.naver.glink.android.sdk.Glinks;
import com.naver.glink.android.sdk.api.*;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.server.CafeApiServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GRequestsTest {
    CafeApiServer server;
    Activity activity;

    @Before public void setUp() throws Exception {
        // The constructor argument is the cafe id the server answers for; every cafeId=1000
        // assertion depends on it.
        server = new CafeApiServer(1000);
        // Must run before any request is built, because request URLs are taken from the base URL
        // given here.
        Glinks.init(server.url());
        // setup() runs the full lifecycle so the activity can serve as the context for execute and
        // loadCafeResponse.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() { server.stop(); }

    @Test public void listParametersFollowTheRules() throws Exception {
        // A "!name" entry asserts the parameter is absent: menuId 0 and lastArticleId -1 are
        // dropped, and channelId is missing because no cafe response is cached yet.
        has(query(GRequests.articlesRequest(0, -1, 20)), "cafeId=1000", "count=20", "!channelId", "!menuId", "!lastArticleId");
        // Zero is kept as a real lastArticleId, so only -1 means "none" here, while a nonzero
        // menuId is sent as given.
        has(query(GRequests.articlesRequest(5, 0, 10)), "menuId=5", "lastArticleId=0");
        Rec<Responses.CafeResponse> cafe = new Rec<>();
        CacheRequests.loadCafeResponse(activity, "en", cafe);
        // Blocks until the callback fires, so the cached cafe response exists before the next
        // assertion runs.
        cafe.await();
        // The same arguments as the first call now produce channelId=11, which is read from the
        // cafe response the server returned.
        has(query(GRequests.articlesRequest(0, -1, 20)), "channelId=11");
        has(query(GRequests.cafeRequest(null)), "!channelId", "!cafeLangCode");
        // Search still sends menuId 0, but searchScope is added only for a nonzero menu, as the
        // next call with 7 shows (MENU).
        has(query(GRequests.searchRequest(0, "q", 2, 10)), "menuId=0", "!searchScope");
        has(query(GRequests.searchRequest(7, "q", 2, 10)), "menuId=7", "searchScope=MENU");
        assertEquals("/plug/member/", path(GRequests.memberRequest()));
        assertEquals("/plug/members/u1", path(GRequests.otherMemberRequest("u1")));
        // A page value of "-1" drops the parameter named by the third argument ("page"), and count
        // falls back to 10.
        Request<?> r = GRequests.memberArticleRequest("ARTICLE", "-1", "page", "u1");
        assertEquals("/plug/members/u1/articles", path(r));
        has(query(r), "!page", "count=10");
        has(query(GRequests.memberArticleRequest("COMMENT", "2", "pageNo", "u1")), "pageNo=2");
        // Only -1 drops both cursor parameters; the next call shows that -2 is still sent.
        has(query(GRequests.photosRequest(10, -1, -1)), "!lastArticleId", "!lastAttachId");
        has(query(GRequests.videosRequest(10, -2, 5)), "lastArticleId=-2", "lastAttachId=5");
    }

    @Test public void writesSendBodiesWithTheirMethodsAndTimeouts() {
        // A WritingArticle with id -1 is saved with a POST to the collection; id 9 below gives a
        // PUT to /plug/articles/9.
        Request<?> save = GRequests.saveArticleRequest(new WritingArticle(-1, 3, "s", "c"));
        assertEquals(Request.Method.POST, save.builder.method);
        assertEquals(server.url() + "/plug/articles", save.getUrl());
        has(save.builder.parameters, "menuId=3", "subject=s", "contents=c");
        // Timeouts differ by request type: 20000 ms for saves, 10000 ms for deletes and 60000 ms
        // for image uploads.
        assertEquals(20000, save.timeoutMs);
        Request<?> edit = GRequests.saveArticleRequest(new WritingArticle(9, 3, "s", "c"));
        assertEquals(Request.Method.PUT, edit.builder.method);
        assertEquals("/plug/articles/9", path(edit));
        Request<?> delete = GRequests.deleteArticleRequest(9);
        assertEquals(Request.Method.DELETE, delete.builder.method);
        assertEquals(10000, delete.timeoutMs);
        // A null profile image URL omits the parameter, but an empty string is still sent with an
        // empty value.
        has(GRequests.membersRequest("u", "n", null, "K").builder.parameters, "!profileImageUrl");
        has(GRequests.membersRequest("u", "n", "", "K").builder.parameters, "profileImageUrl=");
        has(GRequests.gameStatisticsRequest(Collections.singletonMap("cafeId", "7")).builder.parameters, "cafeId=7");

        Request<?> connections = GRequests.connectionsRequest();
        assertEquals(server.url() + "/gpop/v1/connections.json", connections.getUrl());
        // This endpoint lies outside the /plug paths and carries a serviceId header of "plug".
        assertEquals("plug", connections.getHeaders().get("serviceId"));
        // Logged out, no Authorization header is set; after setLogin, a newly built request
        // carries the token as "Bearer tok".
        assertNull(GRequests.homeRequest().getHeaders().get("Authorization"));
        NeoIdSdkManager.setLogin("tok", null);
        assertEquals("Bearer tok", GRequests.homeRequest().getHeaders().get("Authorization"));
    }

    @Test public void executesAgainstTheServer() throws Exception {
        Rec<Responses.SuccessResponse> users = new Rec<>();
        // Both requests run before login and concurrently; the users request must end with
        // onFailure then onFinally, carrying the server's login-required error.
        GRequests.glinkUsersRequest("g1").execute(activity, users);
        Rec<Responses.MemberResponse> member = new Rec<>();
        GRequests.memberRequest().execute(activity, member);
        assertEquals("[failure, finally]", users.await().events.toString());
        assertEquals("login required", users.response.getError().errorMessage);
        member.await();
        // The call counts fix how often each request reaches the server: once for glinkUsers,
        // twice for the member path.
        assertEquals(1, server.calls.stream().filter(c -> c.contains("glinkUsers")).count());
        assertEquals(2, server.calls.stream().filter(c -> c.contains("/member/")).count());

        NeoIdSdkManager.setLogin("tok", null);
        Rec<Responses.AttachAuthResponse> key = new Rec<>();
        // After login the photo key request succeeds, and its response is what attachImageRequest
        // needs to build the upload.
        GRequests.photoKeyRequest().execute(activity, key);
        // The name holds a non-ASCII character and a space, so the upload exercises file name
        // encoding; the result is UTF-8 percent encoding with the space as "+".
        File image = new File(activity.getCacheDir(), "용 1.png");
        Files.write(image.toPath(), new byte[]{1, 2});
        Rec<GResponses.AttachImageResponse> upload = new Rec<>();
        Request<GResponses.AttachImageResponse> attach = GRequests.attachImageRequest(key.await().response, image);
        assertEquals(1, key.response.index);
        assertEquals(60000, attach.timeoutMs);
        attach.execute(activity, upload);
        assertEquals("[success, finally]", upload.await().events.toString());
        assertEquals("%EC%9A%A9+1.png", upload.response.fileName);

        Rec<Responses.MemberResponse> canceled = new Rec<>();
        Request<Responses.MemberResponse> request = GRequests.memberRequest();
        request.execute(activity, canceled);
        // Cancelling right after execute must suppress every callback, including finally, so the
        // recorder sees no events at all.
        request.cancel();
        assertTrue(canceled.await().events.isEmpty());
    }
}
