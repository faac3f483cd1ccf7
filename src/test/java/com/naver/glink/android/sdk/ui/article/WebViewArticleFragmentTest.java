package com.naver.glink.android.sdk.ui.article;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.Glinks;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.GlinkActivity;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.server.CafeApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebViewArticleFragmentTest {
    CafeApiServer server;
    GlinkActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = new CafeApiServer(1000);
        Glinks.init(server.url());
        // The seeded article's id, writer, menu and text are what the article, edit and comment
        // tests later read back.
        server.articles.add(CafeApiServer.map("articleId", 5, "writerId", "alice", "menuId", 3, "subject", "S", "contents", "C"));
        server.members.add("alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The login is stored before the activity is built, so the first page load already reflects
     * it; null means logged out.
     */
    void open(String user) {
        NeoIdSdkManager.setLogin(user, "naver");
        Context app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(GlinkActivity.class,
                new Intent(app, GlinkActivity.class).putExtra(GlinkActivity.EXTRA_ARTICLE_ID, 5)).setup().get();
        bind();
    }

    /**
     * Drains pending main-thread work first, so fragment transactions are committed before the
     * container is looked up.
     */
    Fragment shown() {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.gl_container);
    }

    /**
     * Must be called again whenever a different fragment is shown; otherwise web and client still
     * point at the old fragment's views.
     */
    void bind() {
        web = (WebView) shown().getView().findViewById(R.id.web_view);
        client = shadowOf(web).getWebViewClient();
    }

    String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times at 10 ms intervals, roughly ten seconds, idling the main looper
        // each round so posted callbacks can run; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    String awaitUrl(final String prefix) throws Exception {
        await(() -> url().startsWith(prefix));
        return url();
    }

    void link(String url) {
        // true means the client handled the URL itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        idle();
    }

    String dialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    void awaitDialog(final int message) throws Exception {
        // Matching on the message text keeps an earlier dialog with another message from
        // satisfying the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog().equals(activity.getString(message)));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Reset before clicking, because the click can open the next dialog, and a stale reference
        // would otherwise satisfy the following awaitDialog at once.
        ShadowAlertDialog.reset();
        shown.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    void refresh() {
        // The refresh listener is read by reflection from the layout's mListener field and called
        // directly, because only a swipe gesture would fire it.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void loadsArticleWithLoginHeaderAndReloadsOnRefreshAndRetry() {
        open("alice");
        String article = server.url() + "/cafe/articles/5?";
        assertTrue(url(), url().startsWith(article) && url().contains("cafeId=1000"));
        // The login token set in open is sent as a Bearer header with the WebView's load.
        assertEquals("Bearer alice", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // Loading a blank page first makes the next assertion prove that refresh really loaded the
        // article again.
        web.loadUrl("about:blank");
        refresh();
        assertTrue(url().startsWith(article));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, refresh shows the error container with the network message
        // instead of loading, so the URL stays about:blank.
        shadowOf(cm).setActiveNetworkInfo(null);
        web.loadUrl("about:blank");
        refresh();
        View error = activity.findViewById(R.id.gl_error_message);
        assertEquals(View.VISIBLE, ((View) error.getParent()).getVisibility());
        assertEquals(activity.getString(R.string.network_error), ((TextView) error).getText().toString());
        assertEquals("about:blank", url());

        // Once connectivity is restored, the retry button reloads the article and hides the error
        // container again.
        shadowOf(cm).setActiveNetworkInfo(connected);
        activity.findViewById(R.id.gl_retry).performClick();
        assertTrue(url().startsWith(article));
        assertEquals(View.GONE, ((View) error.getParent()).getVisibility());
    }

    @Test
    public void readCommentsListsThePage() throws Exception {
        // categoryId "5" ties the comment to the seeded article, so it appears in that article's
        // comment list.
        server.comments.add(CafeApiServer.map("commentNo", 9, "parentCommentNo", 0, "categoryId", "5", "contents", "first!"));
        open("alice");
        link("glink://readComments?page=1");
        // The comments come back to the page as a javascript:listComments call whose argument
        // holds the server's comment text.
        String js = awaitUrl("javascript:listComments(");
        assertTrue(js, js.contains("first!"));
        assertTrue(server.calls.toString().contains("GET /cafe/articles/5/comments?"));
    }

    @Test
    public void likeItAsksToLogInAndToJoinThenLikesForMembers() throws Exception {
        // Logged out, liking first asks for login; confirming that prompt stores a token, then a
        // join prompt follows, and confirming it shows the ProfileFragment.
        open(null);
        link("glink://likeIt");
        awaitDialog(R.string.require_login_message);
        assertNotNull(NeoIdSdkManager.getAccessToken());
        awaitDialog(R.string.require_join_message);
        await(() -> shown() instanceof ProfileFragment);

        open("alice");
        link("glink://likeIt");
        // For alice, a member, the like goes through and the page receives liked true with count
        // 1.
        assertEquals("javascript:likeIt({\"liked\":true,\"count\":1})", awaitUrl("javascript:likeIt("));
    }

    void writeComment(String text) throws Exception {
        // Advancing the looper clock by 100 ms runs delayed UI posts before the comment box is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> activity.findViewById(R.id.gl_comment_text) != null);
        TextView box = (TextView) activity.findViewById(R.id.gl_comment_text);
        // The comment_write view stays hidden while the comment box is open, and it is visible
        // again after the save completes.
        assertEquals(View.GONE, activity.findViewById(R.id.comment_write).getVisibility());
        box.setText(text);
        activity.findViewById(R.id.gl_comment_save).performClick();
    }

    @Test
    public void commentsAreWrittenEditedAndDeleted() throws Exception {
        open("alice");
        link("glink://createComment");
        writeComment("hello");
        String js = awaitUrl("javascript:addComment(");
        assertTrue(js, js.contains("hello"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_write).getVisibility());
        // The comment id is read from the server's stored comment, so the update and delete links
        // target the right comment.
        int id = ((Number) server.comments.get(0).get("commentNo")).intValue();

        link("glink://updateComment?commentId=" + id + "&content=hello");
        writeComment("bye");
        js = awaitUrl("javascript:modifyComment(");
        assertTrue(js, js.contains("bye"));

        link("glink://deleteComment?commentId=" + id);
        // Deletion first asks for confirmation; only after the positive button does the page get
        // removeComment and the server's list become empty.
        awaitDialog(R.string.delete_confirm_message);
        assertEquals("javascript:removeComment({\"commentNo\":" + id + "})", awaitUrl("javascript:removeComment("));
        assertTrue(server.comments.isEmpty());
    }

    @Test
    public void profileNeedsLoginAndLinksRouteAndBackCloses() throws Exception {
        open(null);
        // Logged out, the profile link asks for login first; the profile then shows "bob (writer)"
        // because isWriter is true.
        link("glink://goProfile?userId=bob&isWriter=true");
        awaitDialog(R.string.require_login_message);
        await(() -> shown() instanceof ProfileFragment
                && "bob (writer)".equals(((TextView) activity.findViewById(R.id.gl_profile_nickname)).getText().toString()));
        // Back returns to the article fragment, so bind must run again before more links are sent.
        activity.onBackPressed();
        bind();

        // The cafe response is loaded and awaited first; the cafe article link after it then opens
        // article 77 in a new in-app fragment.
        CacheRequests.loadCafeResponse(activity, "ko", new Glinks.Rec<>());
        await(() -> CacheRequests.getCafeResponse() != null);
        link("http://m.cafe.naver.com/dragoncafe/77");
        assertEquals(77, shown().getArguments().getInt("com.naver.glink.ARG_ARTICLE_ID"));
        bind();
        // Other http and https links are handed to the system as ACTION_VIEW intents, while
        // about:blank is left for the WebView to load (false).
        link("http://example.com/a");
        assertEquals("http://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        link("https://example.com/b");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));

        // The first back pops to article 5; the second, with nothing left to pop, finishes the
        // activity.
        link("glink://back");
        assertEquals(5, shown().getArguments().getInt("com.naver.glink.ARG_ARTICLE_ID"));
        bind();
        link("glink://back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorCode024LogsInOnceAndReloads() throws Exception {
        open(null);
        // onPageFinished installs a find listener; reporting one match is what makes the fragment
        // log in and reload with the new token's header.
        WebView.FindListener find = found();
        find.onFindResultReceived(0, 1, true);
        await(() -> NeoIdSdkManager.getAccessToken() != null);
        String token = NeoIdSdkManager.getAccessToken();
        assertEquals("Bearer " + token, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // A second match must not log in again, so the token stays the same as after the first.
        found().onFindResultReceived(0, 1, true);
        idle();
        assertEquals(token, NeoIdSdkManager.getAccessToken());
    }

    WebView.FindListener found() {
        client.onPageFinished(web, url());
        return ReflectionHelpers.getField(web, "mFindListener");
    }

    @Test
    public void updateArticleEditsAndReloadsIt() throws Exception {
        open("alice");
        // updateArticle opens a WriteFragment filled from the server's article; saving sends the
        // new subject and returns to the article fragment, which reloads.
        link("glink://updateArticle");
        final Fragment editor = shown();
        assertTrue(editor instanceof WriteFragment);
        final TextView subject = (TextView) activity.findViewById(R.id.gl_write_subject);
        await(() -> "S".equals(subject.getText().toString()));
        subject.setText("S2");
        activity.findViewById(R.id.gl_write_save).performClick();
        await(() -> shown() instanceof WebViewArticleFragment);
        bind();
        assertEquals("S2", server.articles.get(0).get("subject"));
        assertTrue(url().startsWith(server.url() + "/cafe/articles/5?"));
        // Posting a WriteCompleteEvent on the bus also reloads the article, so a blank page is
        // replaced by the article URL.
        web.loadUrl("about:blank");
        Glink.getBus().post(new WriteFragment.WriteCompleteEvent());
        assertTrue(url().startsWith(server.url() + "/cafe/articles/5?"));
    }
}
