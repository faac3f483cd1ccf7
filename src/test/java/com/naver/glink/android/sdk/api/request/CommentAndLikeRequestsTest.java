package com.naver.glink.android.sdk.api.request;

import static com.naver.glink.android.sdk.Glinks.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.*;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.model.Comment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentAndLikeRequestsTest {

    @Before public void setUp() { Glinks.init("http://api"); }

    @Test public void saveBuildsNewOrUpdateWithMentionParentAndLevel() {
        // A new comment with level -1 uses the create endpoint; with no parent, no comment number
        // and no level, the extension and both comment numbers are left out.
        Comment comment = Comment.newComment(-1, 42);
        comment.content = "hi";
        Request<?> save = CommentRequests.saveRequest(comment, -1);
        assertEquals("http://api/plug/cbox/v2_neo_create_json.json", save.getUrl());
        has(save.builder.parameters, "contents=hi", "objectId=1000_-1", "categoryId=42", "snsCode=naver",
                "!extension", "!parentCommentNo", "!commentNo");

        // With comment number 5, parent 7 and mention id abc, the update endpoint is used. The
        // mention goes into the URL as mentions[abc]=Abe with the brackets percent-encoded, the
        // content gains the @abc prefix, and level 3 becomes the extension JSON.
        comment = Comment.newComment(5, 42, 7, "abc");
        comment.mentionNickname = "Abe";
        comment.content = "yo";
        save = CommentRequests.saveRequest(comment, 3);
        assertEquals(Request.Method.POST, save.builder.method);
        assertEquals("http://api/plug/cbox/v2_neo_update_json.json?mentions%5Babc%5D=Abe", save.getUrl());
        has(save.builder.parameters, "contents=@abc yo", "parentCommentNo=7", "commentNo=5", "extension={\"cafeMemberLevel\":3}");
    }

    @Test public void listRepliesAndDeleteParameters() {
        // Top-level lists sort by new with 10 per page and add current only for a value other than
        // -1. Replies sort by old, page by number, and add parentCommentNo only when it is not -1.
        has(query(CommentRequests.commentsRequest(42, -1)), "sort=new", "pageSize=10", "!current");
        has(query(CommentRequests.commentsRequest(42, 9)), "current=9");
        has(query(CommentRequests.repliesRequest(42, -1, 2)), "sort=old", "page=2", "!parentCommentNo");
        has(query(CommentRequests.repliesRequest(42, 7, 1)), "parentCommentNo=7");
        CommentsResponse.CommonComment comment = new CommentsResponse.CommonComment();
        comment.commentNo = 3;
        // Delete posts the comment number with resultType=comment to the delete endpoint.
        Request<?> delete = CommentRequests.deleteRequest(42, comment);
        assertEquals("/plug/cbox/v2_neo_delete_json.json", path(delete));
        has(delete.builder.parameters, "commentNo=3", "resultType=comment");
    }

    @Test public void commentsResponseHelpers() {
        CommentsResponse.Result r = new Gson().fromJson("{'commentList':[{'replyCount':25,"
                + "'contents':'@abc a &lt;b&gt; &#39;c&#39;','mentions':{'abc':'Abe'},"
                + "'extension':'{&quot;cafeMemberLevel&quot;:4}'},{'replyCount':20,'extension':'bad'},{}]}",
                CommentsResponse.Result.class);
        List<CommentsResponse.CommonComment> list = r.commentList;
        // Reply counts of 25, 20 and none give last pages 3, 2 and 0, which fits rounding
        // replyCount/10 up.
        assertEquals("320", "" + list.get(0).getLastRepliesPage() + list.get(1).getLastRepliesPage() + list.get(2).getLastRepliesPage());
        // Contents are HTML-unescaped; the editing form also drops the leading @abc mention.
        assertEquals("@abc a <b> 'c'", list.get(0).getContents());
        assertEquals("a <b> 'c'", list.get(0).getContentsForEditing());
        // The level is read from the escaped extension JSON (4); a bad or missing extension gives
        // -1.
        assertEquals("4-1-1", "" + list.get(0).getCafeMemberLevel() + list.get(1).getCafeMemberLevel() + list.get(2).getCafeMemberLevel());

        // With no page model the result counts as last. A page size of 3, equal to the three
        // comments, is not last, while 10 is. Once a parent is set, a prevPage of 1 means not last
        // and 0 means last.
        assertTrue(r.isLastRequest());
        r.pageModel = new CommentsResponse.Page();
        r.pageModel.pageSize = 3;
        assertFalse(r.isLastRequest());
        r.pageModel.pageSize = 10;
        assertTrue(r.isLastRequest());
        r.parent = list.get(0);
        r.pageModel.prevPage = 1;
        assertFalse(r.isLastRequest());
        r.pageModel.prevPage = 0;
        assertTrue(r.isLastRequest());
    }

    @Test public void likesCarryTokenAndCountResponse() {
        Request<?> count = LikeRequests.likeCountRequest(42);
        // The count path joins 1000, -1 and the content id 42; without a login, no token, sns code
        // or guest token is sent.
        assertEquals("/plug/like_neoid/v1/services/glink/contents/1000_-1_42", path(count));
        has(query(count), "consumerKey=ck", "categoryId=-1", "!token", "!snsCode", "!guestToken");

        // After setLogin, token and sns code come from the login, and guestToken and timestamp
        // come from the count response. A like is sent with _method=POST and an unlike with
        // _method=DELETE.
        NeoIdSdkManager.setLogin("tok", "line");
        GResponses.LikeCountResponse countResponse = new GResponses.LikeCountResponse();
        countResponse.guestToken = "g";
        countResponse.timestamp = "t";
        Request<?> like = LikeRequests.likeRequest(42, countResponse);
        has(query(like), "token=tok", "snsCode=line", "_method=POST", "guestToken=g", "timestamp=t", "isPostTimeline=false");
        has(query(LikeRequests.deleteLikeRequest(42, countResponse)), "_method=DELETE");
    }

    @Test public void playLogNeedsItsHostAndSendsOneParameter() {
        SdkContext sdk = SdkContext.getInstance();
        // With no playLogHost set, no request is built and the result is null.
        assertNull(VideoPlayLogRequests.sendPlayLogRequest("v"));
        sdk.hosts.playLogHost = "http://log";
        Request<?> log = VideoPlayLogRequests.sendPlayLogRequest("v");
        assertEquals("http://log/pc.nhn", log.getUrl());
        // The log sends a single parameter p, whose JSON holds the video id and the sid.
        assertEquals("[p]", log.builder.parameters.keySet().toString());
        String p = log.builder.parameters.get("p");
        assertTrue(p, p.contains("\"vid\":\"v\"") && p.contains("\"sid\":\"2027\""));
    }
}
