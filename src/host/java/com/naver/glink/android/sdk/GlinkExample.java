// README example of the glink SDK's request layer: points the SDK's hosts at the cafe API stand-in on
// this machine, loads the cafe response twice (from the server, then from the cache), loads the
// menus, and prints a built request's URL and parameters; then opens the article screen and feeds it
// a deep link, printing what its page was asked to load and run. Run: ./start com.naver.glink.android.sdk.GlinkExample
package com.naver.glink.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.NeoIdSnsCodes;
import com.naver.glink.android.sdk.ui.GlinkActivity;
import com.naver.glink.server.CafeApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GlinkExample {

    @Test
    public void run() throws Exception {
        // The server is stopped in the finally block, so it also stops when a step throws.
        CafeApiServer server = new CafeApiServer(1000);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The hosts and settings are set right after init and before the first request, so
            // every load below goes to the local server.
            SdkContext sdk = SdkContext.init(activity);
            sdk.hosts.apiHost = server.url();
            sdk.hosts.uploadHost = server.url() + "/upload";
            sdk.settings.cafeId = server.cafeId;
            sdk.settings.setChannelCode("en");

            // Two rounds of the same load: when the server's call list has grown, the first new
            // call is printed; otherwise the answer came without a request.
            for (int i = 1; i <= 2; i++) {
                int before = server.calls.size();
                Responses.CafeResponse cafe = await(listener -> CacheRequests.loadCafeResponse(activity, listener));
                System.out.printf("cafe response %d: cafeId=%d cafeUrl=%s channelId=%d channel=%s (%s)%n", i, cafe.cafeId,
                        cafe.cafeUrl, cafe.channelId, cafe.getChannel().langCode,
                        server.calls.size() > before ? "from the server: " + server.calls.get(before) : "from the cache, no request");
            }

            // The menus load goes through the same await() as the cafe load.
            Responses.MenusResponse menus = await(listener -> CacheRequests.loadMenusResponse(activity, listener));
            for (Responses.Menu menu : menus.menus) {
                System.out.printf("menu %d: %s%n", menu.menuId, menu.menuName);
            }

            // This request is only built and never sent; the code prints its URL and parameters.
            Request<Responses.ArticlesResponse> articles = GRequests.articlesRequest(3, -1, 20);
            Uri url = Uri.parse(articles.getUrl());
            // replaceFirst drops everything from the first '?', so the path is printed on its own
            // and each query parameter is printed below it.
            System.out.println("articles request: GET " + articles.getUrl().replaceFirst("\\?.*", ""));
            for (String name : url.getQueryParameterNames()) {
                System.out.printf("  %s = %s%n", name, url.getQueryParameter(name));
            }

            // The article screen in the SDK's host activity, for a logged-in user, then a deep link from its page.
            server.comments.add(CafeApiServer.map("commentNo", 1, "parentCommentNo", 0, "categoryId", "1", "contents", "first!"));
            // The login is set before the activity is built, so the article screen is set up for
            // that user.
            NeoIdSdkManager.setLogin("alice", NeoIdSnsCodes.NAVER);
            // Article id 1 names the article the screen opens; the comment added above is what the
            // server holds for it.
            GlinkActivity host = Robolectric.buildActivity(GlinkActivity.class,
                    new Intent(activity, GlinkActivity.class).putExtra(GlinkActivity.EXTRA_ARTICLE_ID, 1)).setup().get();
            WebView web = (WebView) host.findViewById(R.id.web_view);
            System.out.println("article page: " + shadowOf(web).getLastLoadedUrl() + " headers " + shadowOf(web).getLastAdditionalHttpHeaders());
            System.out.println("deep link: glink://readComments?page=1");
            // Calls the page's WebViewClient directly, as the WebView would when the page
            // navigates to this link.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "glink://readComments?page=1");
            // Runs the main looper in steps of 10 ms, at most 1000 times (about 10 seconds), until
            // the last loaded URL is a "javascript:" one; after that the last URL is printed
            // whatever it is.
            for (int i = 0; i < 1000 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("page asked to run: " + shadowOf(web).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    /**
     * Lets await() take any lambda that starts a load with the listener it is given.
     */
    interface Load<T extends Response> {
        void start(RequestListener<T> listener);
    }

    /** Starts the load and runs the main looper until it answers. */
    static <T extends Response> T await(Load<T> load) throws InterruptedException {
        // The reference is typed Object because it holds either the response or the VolleyError,
        // and it stays null until one arrives.
        AtomicReference<Object> answer = new AtomicReference<>();
        load.start(new RequestListener<T>() {
            @Override
            public void onSuccess(T response) {
                answer.set(response);
            }

            @Override
            public void onFailure(T response, VolleyError error) {
                answer.set(error);
            }
        });
        // Listeners are called from the main looper, so it is idled here, for up to 1000 steps of
        // 10 ms, until an answer is set.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Both a timeout (null) and a failure (a VolleyError) end here in an AssertionError that
        // names the value.
        if (!(answer.get() instanceof Response)) {
            throw new AssertionError("no answer: " + answer.get());
        }
        // The cast cannot be checked against T, only against Response as above.
        @SuppressWarnings("unchecked") T response = (T) answer.get();
        return response;
    }
}
