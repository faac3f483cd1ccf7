package com.naver.glink.android.sdk.api.request;

import static com.naver.glink.android.sdk.Glinks.path;
import static com.naver.glink.android.sdk.Glinks.query;
import static org.junit.Assert.*;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.naver.glink.android.sdk.Glinks;
import com.naver.glink.android.sdk.Glinks.Rec;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.server.CafeApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GRequestsTest {
    CafeApiServer server;
    Activity activity;

    @Before public void setUp() throws Exception {
        server = new CafeApiServer(1000);
        Glinks.init(server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() { server.stop(); }

    @Test public void listParametersFollowTheRules() throws Exception {
        Map<String, String> q = query(GRequests.articlesRequest(0, -1, 20));
        assertEquals("1000", q.get("cafeId"));
        assertTrue(q.containsKey("timeZoneId") && q.containsKey("langCode"));
        assertFalse(q.containsKey("channelId") || q.containsKey("menuId") || q.containsKey("lastArticleId"));
        q = query(GRequests.articlesRequest(5, 0, 10));
        assertEquals("5", q.get("menuId"));
        assertEquals("0", q.get("lastArticleId"));

        new Rec<Responses.CafeResponse>() {{ CacheRequests.loadCafeResponse(activity, "en", this); }}.await();
        assertEquals("11", query(GRequests.articlesRequest(0, -1, 20)).get("channelId"));
        q = query(GRequests.cafeRequest(null));
        assertFalse(q.containsKey("channelId") || q.containsKey("cafeLangCode"));
        assertEquals("ja", query(GRequests.cafeRequest("ja")).get("cafeLangCode"));

        q = query(GRequests.searchRequest(0, "q", 2, 10));
        assertEquals("0", q.get("menuId"));
        assertNull(q.get("searchScope"));
        q = query(GRequests.searchRequest(7, "q", 2, 10));
        assertEquals("MENU", q.get("searchScope"));
        assertEquals("/plug/member/", path(GRequests.memberRequest()));
        assertEquals("/plug/members/u1", path(GRequests.otherMemberRequest("u1")));
        Request<?> r = GRequests.memberArticleRequest("ARTICLE", "-1", "page", "u1");
        assertEquals("/plug/members/u1/articles", path(r));
        assertFalse(query(r).containsKey("page"));
        assertEquals("10", query(r).get("count"));
        assertEquals("2", query(GRequests.memberArticleRequest("COMMENT", "2", "pageNo", "u1")).get("pageNo"));
        assertFalse(query(GRequests.photosRequest(10, -1, -1)).containsKey("lastArticleId"));
        q = query(GRequests.videosRequest(10, -2, 5));
        assertEquals("-2", q.get("lastArticleId"));
        assertEquals("5", q.get("lastAttachId"));
    }

    @Test public void writesSendBodiesWithTheirMethodsAndTimeouts() {
        Request<?> save = GRequests.saveArticleRequest(new WritingArticle(-1, 3, "s", "c"));
        assertEquals(Request.Method.POST, save.builder.method);
        assertEquals("/plug/articles", path(save));
        assertEquals("3", save.builder.parameters.get("menuId"));
        assertEquals("c", save.builder.parameters.get("contents"));
        assertEquals(20000, save.timeoutMs);
        Request<?> edit = GRequests.saveArticleRequest(new WritingArticle(9, 3, "s", "c"));
        assertEquals(Request.Method.PUT, edit.builder.method);
        assertEquals(server.url() + "/plug/articles/9", edit.getUrl());
        Request<?> delete = GRequests.deleteArticleRequest(9);
        assertEquals(Request.Method.DELETE, delete.builder.method);
        assertEquals(10000, delete.timeoutMs);
        assertFalse(GRequests.membersRequest("u", "n", null, "K").builder.parameters.containsKey("profileImageUrl"));
        assertEquals("", GRequests.membersRequest("u", "n", "", "K").builder.parameters.get("profileImageUrl"));
        assertEquals("7", GRequests.gameStatisticsRequest(Collections.singletonMap("cafeId", "7")).builder.parameters.get("cafeId"));
    }

    @Test public void headersAndUpload() {
        Request<?> connections = GRequests.connectionsRequest();
        assertEquals(server.url() + "/gpop/v1/connections.json", connections.getUrl());
        assertEquals("plug", connections.getHeaders().get("serviceId"));
        assertNull(GRequests.homeRequest().getHeaders().get("Authorization"));
        NeoIdSdkManager.setLogin("tok", null);
        assertEquals("Bearer tok", GRequests.homeRequest().getHeaders().get("Authorization"));

        Responses.AttachAuthResponse auth = new Responses.AttachAuthResponse();
        auth.key = "k";
        auth.index = 3;
        Request<?> upload = GRequests.attachImageRequest(auth, new File("a.png"));
        assertEquals(server.url() + "/upload/k/simpleUpload/3?extractAnimatedCnt=true", upload.getUrl());
        assertEquals(4, auth.index);
        assertEquals(60000, upload.timeoutMs);
        assertTrue(upload.parser instanceof XmlNetworkResponseParser);
    }

    @Test public void executesAgainstTheServer() throws Exception {
        Rec<Responses.SuccessResponse> users = new Rec<>();
        GRequests.glinkUsersRequest("g1").execute(activity, users);
        Rec<Responses.MemberResponse> member = new Rec<>();
        GRequests.memberRequest().execute(activity, member);
        users.await();
        member.await();
        assertEquals("[failure, finally]", users.events.toString());
        assertTrue(users.error instanceof AuthFailureError);
        assertEquals("login required", users.response.getError().errorMessage);
        assertEquals(1, server.calls.stream().filter(c -> c.contains("glinkUsers")).count());
        assertEquals(2, server.calls.stream().filter(c -> c.contains("/member/")).count());

        NeoIdSdkManager.setLogin("tok", null);
        Rec<Responses.AttachAuthResponse> key = new Rec<>();
        GRequests.photoKeyRequest().execute(activity, key);
        File image = new File(activity.getCacheDir(), "용 1.png");
        Files.write(image.toPath(), new byte[]{1, 2});
        Rec<GResponses.AttachImageResponse> upload = new Rec<>();
        GRequests.attachImageRequest(key.await().response, image).execute(activity, upload);
        assertEquals("[success, finally]", upload.await().events.toString());
        assertEquals("%EC%9A%A9+1.png", upload.response.fileName);

        Rec<Responses.MemberResponse> canceled = new Rec<>();
        Request<Responses.MemberResponse> request = GRequests.memberRequest();
        request.execute(activity, canceled);
        request.cancel();
        assertTrue(canceled.await().events.isEmpty());
    }
}
