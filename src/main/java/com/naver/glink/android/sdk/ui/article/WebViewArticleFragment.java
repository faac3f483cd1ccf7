package com.naver.glink.android.sdk.ui.article;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkNavigator;
import com.naver.glink.android.sdk.GlinkUtils;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerLauncher;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.IntentUtils;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.UrlParser;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewArticleFragment extends BaseFragment {

    private static final String TAG = WebViewArticleFragment.class.getSimpleName();

    /**
     * Bundle key for the article id; newInstance writes it and onCreate reads it back.
     */
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    /**
     * Delay before a queued comment action runs.
     */
    private static final long MESSAGE_DELAY_MS = 100;

    /**
     * Holds the fragment only weakly, so a queued editor message does not keep a destroyed
     * fragment alive. It exists from construction, so delayed sendComment and hideCommentEditor
     * calls can run at any point after the view is created.
     */
    private FragmentHandler handler = new FragmentHandler(this);

    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    private int articleId;
    /**
     * Cached result of the metadata request made by runIfCafeMember. It is null until the first
     * gated action succeeds; after that, membership and commentWritable are read from it without
     * another request.
     */
    private Responses.ArticleMetaDataResponse articleMeta;
    private View backButton;
    private View commentWriteButton;
    private ArticleCommentController commentController;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * True from view creation until the first page either finishes or passes 50 percent progress.
     * This means the shared loading indicator appears only on the first load, and refreshes rely
     * on the swipe spinner instead.
     */
    private boolean isPageLoading;

    /**
     * Stores the id in the arguments bundle so it survives re-creation. onCreate reads it back,
     * and articleId stays 0 if no arguments are set.
     */
    public static WebViewArticleFragment newInstance(int articleId) {
        WebViewArticleFragment fragment = new WebViewArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            articleId = getArguments().getInt(ARG_ARTICLE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_web_view_article, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before loadArticle below so that onPageStarted shows the loading indicator for this
        // first load.
        isPageLoading = true;

        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ArticleChromeClient());
        webView.setWebViewClient(new ArticleWebViewClient());

        // The SDK user agent is appended to the WebView default rather than replacing it; an empty
        // value leaves the default as it is.
        String userAgent = RequestHelper.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + userAgent);
        }

        // Hide the comment editor when the page is tapped while it is shown
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Finger-down position, kept between events so ACTION_UP can tell a tap from a scroll.
            float startX;
            float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && commentController.isVisible()) {
                    // 스크롤인지 여부 판단
                    if (Math.abs(startX - event.getX()) < 5.0f && Math.abs(startY - event.getY()) < 5.0f) {
                        // Movement under 5 pixels on both axes counts as a tap. Down at (100, 200)
                        // and up at (103, 198) moves 3 and 2, so the editor hides; up at (100,
                        // 230) moves 30 and is treated as a scroll. The hide is delayed so that a
                        // glink link hit by the same tap can replace it with a show.
                        hideCommentEditor(true);
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // follows links.
                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(GlinkUtils.getTheme().primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The editor is closed right away because the page it belongs to is about to be
                // reloaded.
                hideCommentEditor(false);
                loadArticle();
            }
        });

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabNavigator.goBack();
            }
        });

        commentWriteButton = view.findViewById(R.id.comment_write);
        GlinkUtils.getTheme().applyDrawable(commentWriteButton, R.drawable.gl_ls_btn_comment_selector);
        commentWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new top-level comment on this article, which goes through the same
                // login and membership checks as comments started from the page.
                sendComment(Comment.newComment(-1, articleId), false);
            }
        });

        // Assigned before loadArticle runs and before any touch can arrive, because the touch
        // listener, onPause and the editor helpers call into it directly.
        commentController = ArticleCommentController.newInstance();

        loadArticle();
    }

    @Override
    public void onResume() {
        webView.onResume();

        // The back stack listener is detached while paused, so both buttons are reset to visible
        // here instead of keeping whatever the last listener call set.
        backButton.setVisibility(View.VISIBLE);
        commentWriteButton.setVisibility(View.VISIBLE);
        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        // A new listener is built on every resume, and onPause removes that same instance, so
        // registrations do not pile up across pause and resume cycles.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Scans the whole back stack. While any entry is named COMMENT_BACK_STACK, the
                // back and write buttons are hidden; once no such entry remains, they return.
                boolean isCommentStack = false;
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    if (TextUtils.equals(
                            fragmentManager.getBackStackEntryAt(i).getName(),
                            "com.naver.glink.COMMENT_BACK_STACK"
                    )) {
                        isCommentStack = true;
                        break;
                    }
                }
                backButton.setVisibility(isCommentStack ? View.GONE : View.VISIBLE);
                commentWriteButton.setVisibility(isCommentStack ? View.GONE : View.VISIBLE);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open editor and any full-screen custom view are dismissed before the listener is
        // removed and the WebView is paused.
        hideCommentEditor(false);
        GlinkUtils.hideCustomView(getActivity());
        getActivity().getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed on every API level except KitKat (19), where destroy is
        // skipped.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void loadArticle() {
        // Offline, the error view is shown and the swipe spinner stopped, and nothing is
        // requested.
        if (!NetworkUtils.isConnected(getActivity())) {
            showErrorView(R.string.network_error);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // When the login token needs refreshing, the load is handed to a login flow whose listener
        // calls loadArticle again after a successful login. A failed login leaves the page as it
        // is.
        if (LoginHelper.getInstance().isNeedRefreshToken(getActivity())) {
            LoginHelper.getInstance().login(getActivity(), LoggedInListener.forArticleReload(this));
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        final Request<Response> request = createArticleRequest();
        // The request object supplies only the URL and headers; the WebView fetches the page
        // itself with them.
        webView.loadUrl(request.getUrl(), request.getHeaders());
    }

    private Request<Response> createArticleRequest() {
        return Requests.articleRequest(articleId, GlinkUtils.getCafeId());
    }

    private class ArticleWebViewClient extends WebViewClient {

        /**
         * Literal text searched for in the rendered page by findAllAsync after each load that
         * reported no error.
         */
        static final String ERROR_CODE_MARKER = "\"error_code\":\"024\"";
        /**
         * Reset at each page start and set by onReceivedError, so onPageFinished shows the network
         * error view only if the current load reported an error.
         */
        int lastErrorCode = 0;
        /**
         * Prevents login loops. The first match starts a login and sets this to 1, so if the
         * reloaded page still contains the marker, no second login starts. A later page without
         * the marker resets it to 0.
         */
        int findHitCount = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            lastErrorCode = 0;
            if (isPageLoading) {
                TabNavigator.showLoading();
            }
        }

        int findCafeArticleId(String url) {
            int articleId = -1;
            // 카페 게시글 페이지
            Responses.CafeResponse cafeResponse = CacheRequests.getCafeResponse();
            if (cafeResponse != null) {
                Pattern pattern = Pattern.compile(String.format("http://(m.)?cafe.naver.com/%s/(\\d+)", cafeResponse.cafeUrl));
                Matcher matcher = pattern.matcher(url);
                if (matcher.find() && matcher.groupCount() >= 2) {
                    articleId = Integer.parseInt(matcher.group(2));
                }
            }
            return articleId;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                if (url.startsWith("glink://")) {
                    handleDeepLink(UrlParser.parse(url));
                    return true;
                } else if (url.startsWith("http://")) {
                    int articleId = findCafeArticleId(url);

                    if (articleId == -1) {
                        IntentUtils.openUrl(getActivity(), url);
                    } else {
                        TabNavigator.showArticle(articleId);
                    }
                    return true;
                } else if (url.startsWith("https://")) {
                    // https links skip the article check, so they always open outside the WebView.
                    IntentUtils.openUrl(getActivity(), url);
                    return true;
                } else if (url.startsWith("intent://")) {
                    IntentUtils.openUrl(getActivity(), url);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The code is kept until onPageFinished, which chooses between the error view and the
            // marker search.
            lastErrorCode = errorCode;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The indicator may already be hidden by onProgressChanged; hiding it again here
            // covers loads that finish without passing 50 percent progress.
            TabNavigator.hideLoading();
            isPageLoading = false;
            if (lastErrorCode == 0) {
                hideErrorView();

                // If the page contains error code 024, log in again and reload the article.
                webView.setFindListener(new WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal,
                                                     int numberOfMatches,
                                                     boolean isDoneCounting) {
                        if (numberOfMatches > 0) {
                            if (findHitCount == 0) {
                                LoginHelper.getInstance().login(getActivity(), LoggedInListener.forArticleReload(WebViewArticleFragment.this));

                                findHitCount++;
                            }
                        } else {
                            findHitCount = 0;
                        }

                        // Cleared after the first result callback, so only one search result is
                        // handled per page.
                        webView.setFindListener(null);
                    }
                });

                // Runs asynchronously; the listener set above receives the match count.
                view.findAllAsync(ERROR_CODE_MARKER);
            } else {
                showErrorView(R.string.network_error);
            }
            // The swipe spinner is stopped in both branches, whether or not the load failed.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private class ArticleChromeClient extends WebChromeClient {

        private View loadingView;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Above half progress the page is treated as usable, so the indicator can disappear
            // before onPageFinished. For example, at progress 60 the first-load indicator is
            // hidden and isPageLoading is cleared.
            if (newProgress > 50) {
                TabNavigator.hideLoading();
                isPageLoading = false;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A page asking for a new window gets a fresh WebView passed back through the
            // transport message. That WebView is not attached to any layout and has no clients set
            // in this code.
            WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The editor is closed before a full-screen custom view, such as video, covers the
            // page.
            hideCommentEditor(false);
            GlinkUtils.showCustomView(getActivity(), view, callback);
        }

        @Override
        public void onHideCustomView() {
            GlinkUtils.hideCustomView(getActivity());
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on the first request and reused after that.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                loadingView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return loadingView;
        }
    }

    /**
     * With delayed true, the comment is only queued, replacing any pending show or hide, and
     * FragmentHandler calls back here with delayed false after 100 ms. Otherwise, a logged-out
     * user gets a login prompt whose listener reloads the article and retries this comment. A
     * logged-in user goes through the membership check before the editor opens.
     */
    private void sendComment(final Comment comment, boolean delayed) {
        if (delayed) {
            handler.removeMessages(FragmentHandler.MSG_COMMENT_EDITOR);
            handler.sendMessageDelayed(Message.obtain(handler, FragmentHandler.MSG_COMMENT_EDITOR, comment), MESSAGE_DELAY_MS);
        } else if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance()
                    .builder(getActivity(), LoggedInListener.forCommentRetry(this, comment))
                    .setMessage(getResources().getString(R.string.require_login_message), null)
                    .show();
        } else {
            runIfCafeMember(new Runnable() {
                @Override
                public void run() {
                    // articleMeta is set by the time this runs, because runIfCafeMember invokes
                    // the action only once metadata is cached. Only new comments are blocked by
                    // commentWritable; editing an existing comment skips this check.
                    if (comment.isNewComment() && !articleMeta.commentWritable) {
                        DialogHelper.show(getFragmentManager(), getString(R.string.comment_write_permission_error));
                    } else {
                        commentController.show(getActivity(), comment, -1);
                    }
                }
            });
        }
    }

    /**
     * Has three paths. Without cached metadata, it requests it, stores it and calls itself again,
     * which then lands in one of the other two branches. Members get the action run directly.
     * Non-members see a join prompt that switches to the profile tab. A failed request shows the
     * server message if there is one, or else a retry toast, and the action is dropped.
     */
    private void runIfCafeMember(final Runnable action) {
        if (articleMeta == null) {
            Requests.articleMetaDataRequest(articleId).execute(getActivity(), new RequestListener<Responses.ArticleMetaDataResponse>(true) {
                @Override
                public void onSuccess(Responses.ArticleMetaDataResponse response) {
                    handleMetaSuccess(response);
                }

                @Override
                public void onFailure(Responses.ArticleMetaDataResponse response, VolleyError error) {
                    handleMetaFailure(response, error);
                }

                void handleMetaSuccess(Responses.ArticleMetaDataResponse response) {
                    articleMeta = response;
                    runIfCafeMember(action);
                }

                void handleMetaFailure(Responses.ArticleMetaDataResponse response, VolleyError error) {
                    if (response != null && response.hasErrorMessage()) {
                        DialogHelper.show(getActivity().getFragmentManager(), response.getError().errorMessage);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.retry_after_a_while_message), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (articleMeta.isCafeMember) {
            if (action != null) {
                action.run();
            }
        } else {
            DialogHelper.show(getActivity().getFragmentManager(), getActivity().getString(R.string.require_join_message), new DialogHelper.Callback() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TabNavigator.selectTab(Tab.Type.PROFILE);
                }
            });
        }
    }

    /**
     * A delayed hide uses the shared message with no payload, which FragmentHandler treats as a
     * hide. A later delayed sendComment removes it before it fires.
     */
    private void hideCommentEditor(boolean delayed) {
        if (delayed) {
            handler.removeMessages(FragmentHandler.MSG_COMMENT_EDITOR);
            handler.sendMessageDelayed(Message.obtain(handler, FragmentHandler.MSG_COMMENT_EDITOR), MESSAGE_DELAY_MS);
        } else {
            commentController.hide();
        }
    }

    /**
     * Failed results are ignored. A comment id of -1 marks a new comment, so the result is added
     * to the page; any other id updates that existing comment. The response returnValue is spliced
     * into the script call unchanged.
     */
    @Subscribe
    public void onCommentEvent(ArticleCommentController.CommentResultEvent e) {
        if (!e.response.success) {
            return;
        }
        if (e.comment.id == -1) {
            webView.loadUrl(String.format("javascript:addComment(%s)", e.response.returnValue));
        } else {
            // 댓글 수정
            webView.loadUrl(String.format("javascript:modifyComment(%s)", e.response.returnValue));
        }
    }

    @Subscribe
    public void onCloseEvent(GlinkUtils.CloseEvent e) {
        hideCommentEditor(false);
    }

    /**
     * The host names the command and the query parameters carry its arguments. Null or hostless
     * URIs are ignored, and unknown hosts are only logged.
     */
    private void handleDeepLink(final Uri uri) {
        if (uri == null) {
            return;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }

        // Every command except comment create and update schedules a delayed editor hide, while
        // those two schedule a show. Both use the same message code, so the last one queued wins.
        if (!Arrays.asList("createComment", "updateComment").contains(host)) {
            hideCommentEditor(true);
        }

        switch (host) {
            case "updateArticle":
                ArticleNavigator.editArticle(this, articleId);
                break;
            case "deleteArticle":
                ArticleNavigator.deleteArticle(this, articleId, false);
                break;
            case "readComments":
                // The link must carry a numeric page parameter, which Integer.valueOf parses.
                loadComments(Integer.valueOf(uri.getQueryParameter("page")));
                break;
            case "createComment":
                // Without refCommentId the comment is top-level (-1); a non-empty value makes it a
                // reply. targetMemberId is set only when the parameter is non-empty.
                int refCommentId = -1;
                if (!TextUtils.isEmpty(uri.getQueryParameter("refCommentId"))) {
                    refCommentId = Integer.valueOf(uri.getQueryParameter("refCommentId"));
                }

                String targetMemberId = null;
                if (!TextUtils.isEmpty(uri.getQueryParameter("targetMemberId"))) {
                    targetMemberId = uri.getQueryParameter("targetMemberId");
                }
                sendComment(Comment.newComment(-1, articleId, refCommentId, targetMemberId), true);
                break;
            case "updateComment":
                // An update link must carry a numeric commentId. Its content parameter is stored
                // on the comment before the comment is queued.
                int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
                String content = uri.getQueryParameter("content");

                Comment comment = Comment.newComment(commentId, articleId);
                comment.content = content;
                sendComment(comment, true);
                break;
            case "deleteComment":
                // Deletion waits for confirmation, and commentId is parsed only when the user
                // confirms.
                DialogHelper.show(getFragmentManager(), getString(R.string.delete_confirm_message), new DialogHelper.Callback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
                        deleteComment(Comment.newComment(commentId, articleId));
                    }
                });
                break;
            case "back":
                // 게시글 화면 닫기
                TabNavigator.goBack();
                break;
            case "joinCafe":
                // 프로필 화면으로 이동
                TabNavigator.selectTab(Tab.Type.PROFILE);
                break;
            case "login":
                // After a successful login the listener reloads the article.
                LoginHelper.getInstance().login(getActivity(), LoggedInListener.forArticleReload(this));
                break;
            case "likeIt":
                likeArticle();
                break;
            case "showArticlePhotoList":
                // 이미지 리스트 보여주기
                int index = Integer.valueOf(uri.getQueryParameter("index"));
                MediaViewerDialog.From from = MediaViewerDialog.From.ARTICLE;
                List<ArticleMedia> medias = ArticleMedia.from(uri.getQueryParameters("imgUrl"));
                MediaViewerLauncher.show(getActivity().getFragmentManager(), from, medias, index);
                break;
            case "goProfile":
                // isWriter is false unless the parameter equals "true" ignoring case, which
                // includes the case where it is missing.
                goToProfile(uri.getQueryParameter("userId"), Boolean.valueOf(uri.getQueryParameter("isWriter")));
                break;
            case "voteSuccess":
                // 투표 후, 해당 게시글로 이동
                GlinkNavigator.showArticle(articleId);
                break;
            default:
                Log.d(TAG, String.format("host: %s에 대한 처리가 없습니다.", host));
        }
    }

    /**
     * Uses the same gates as sendComment. A logged-out user is prompted, and the like is retried
     * after login; then membership is checked before the like request is sent. On success, the
     * page's likeIt function receives the returned value. On failure, a dialog appears only when
     * the server sent a message.
     */
    private void likeArticle() {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance()
                    .builder(getActivity(), LoggedInListener.forLikeIt(this))
                    .setMessage(getString(R.string.require_login_message), null)
                    .show();
            return;
        }
        runIfCafeMember(new Runnable() {
            @Override
            public void run() {
                Requests.articleLikesRequest(articleId).execute(getActivity(), new RequestListener<Responses.ArticleLikesResponse>(true) {
                    @Override
                    public void onSuccess(Responses.ArticleLikesResponse response) {
                        handleLikesSuccess(response);
                    }

                    @Override
                    public void onFailure(Responses.ArticleLikesResponse response, VolleyError error) {
                        handleLikesFailure(response, error);
                    }

                    void handleLikesSuccess(Responses.ArticleLikesResponse response) {
                        if (response.success) {
                            webView.loadUrl(String.format("javascript:likeIt(%s)", response.returnValue));
                        }
                    }

                    void handleLikesFailure(Responses.ArticleLikesResponse response, VolleyError error) {
                        if (response != null && response.hasErrorMessage()) {
                            DialogHelper.show(getFragmentManager(), response.getError().errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches one page of comments and passes the returned value to the page's listComments
     * function. An unsuccessful response leaves the page unchanged.
     */
    private void loadComments(int page) {
        Requests.commentsRequest(articleId, page).execute(getActivity(), new RequestListener<Responses.CommentsResponse>() {
            @Override
            public void onSuccess(Responses.CommentsResponse response) {
                handleCommentsSuccess(response);
            }

            void handleCommentsSuccess(Responses.CommentsResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:listComments(%s)", response.returnValue));
                }
            }
        });
    }

    /**
     * Sends the delete request and, on success, calls the page's removeComment function with the
     * returned value.
     */
    private void deleteComment(Comment comment) {
        Requests.deleteCommentRequest(comment).execute(getActivity(), new RequestListener<Responses.CommentDeleteResponse>(true) {
            @Override
            public void onSuccess(Responses.CommentDeleteResponse response) {
                handleDeleteSuccess(response);
            }

            void handleDeleteSuccess(Responses.CommentDeleteResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:removeComment(%s)", response.returnValue));
                }
            }
        });
    }

    /**
     * Login comes first. After login, the listener calls this method again, which then opens the
     * profile.
     */
    private void goToProfile(String userId, boolean isWriter) {
        // 로그인 상태가 아니면, 먼저 로그인 한다.
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance()
                    .builder(getActivity(), LoggedInListener.forProfile(this, userId, isWriter))
                    .setMessage(getString(R.string.require_login_message), null)
                    .show();
            return;
        }
        TabNavigator.showProfile(userId, isWriter);
    }

    @Subscribe
    public void onWriteComplete(WriteFragment.WriteCompleteEvent e) {
        // Any completed write reported through the event bus reloads the article so the page shows
        // the change.
        loadArticle();
    }

    /**
     * 로그인 성공 시를 대비한 콜백 리스너 구현체.
     * <p>
     * 로그인 성공 이후의 처리를 담고 있다.
     * </p>
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {

        /**
         * 로그인 후 처리할 내용.
         */
        private enum After {
            RELOAD_ARTICLE, RETRY_COMMENT, LIKE_IT, GO_PROFILE
        }

        /**
         * Fragment에 대한 약한 참조.
         */
        private final WeakReference<WebViewArticleFragment> fragmentRef;
        /**
         * Selects which follow-up onLoggedIn runs. Fields not used by that follow-up stay null or
         * false.
         */
        private final After after;
        /**
         * 코멘트 추가 및 수정 이후 처리에 사용될 코멘트.
         */
        private final Comment comment;
        /**
         * 프로필 이동 이후 처리에 사용될 회원 아이디.
         */
        private final String userId;
        /**
         * 프로필 이동 이후 처리에 사용될 글쓴이 여부.
         */
        private final boolean isWriter;

        LoggedInListener(After after, WebViewArticleFragment fragment, Comment comment) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);
            this.comment = comment;
            this.userId = null;
            this.isWriter = false;
        }

        LoggedInListener(After after, WebViewArticleFragment fragment, String userId, boolean isWriter) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);
            this.comment = null;
            this.userId = userId;
            this.isWriter = isWriter;
        }

        static LoggedInListener forArticleReload(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.RELOAD_ARTICLE, fragment, null);
        }

        static LoggedInListener forCommentRetry(WebViewArticleFragment fragment, Comment comment) {
            return new LoggedInListener(After.RETRY_COMMENT, fragment, comment);
        }

        static LoggedInListener forLikeIt(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.LIKE_IT, fragment, null);
        }

        static LoggedInListener forProfile(WebViewArticleFragment fragment, String userId, boolean isWriter) {
            return new LoggedInListener(After.GO_PROFILE, fragment, userId, isWriter);
        }

        /**
         * Does nothing if login failed or if the fragment was collected or detached from its
         * activity. RETRY_COMMENT reloads the article and reopens the comment editor right away,
         * without the delay.
         */
        @Override
        public void onLoggedIn(boolean loginSuccess) {
            if (!loginSuccess) {
                return;
            }
            WebViewArticleFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (after) {
                case RELOAD_ARTICLE:
                    fragment.loadArticle();
                    break;
                case RETRY_COMMENT:
                    fragment.loadArticle();
                    fragment.sendComment(comment, false);
                    break;
                case LIKE_IT:
                    fragment.likeArticle();
                    break;
                case GO_PROFILE:
                    fragment.goToProfile(userId, isWriter);
                    break;
            }
        }
    }

    /**
     * 약한 참조를 사용하여 Fragment 내부에 static하게 Handler를 사용.
     */
    private static class FragmentHandler extends Handler {
        /**
         * The only message code. obj null means hide the editor, and a Comment means show the
         * editor for that comment.
         */
        public final static int MSG_COMMENT_EDITOR = 1;
        private final WeakReference<WebViewArticleFragment> fragmentRef;

        FragmentHandler(WebViewArticleFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMENT_EDITOR: {
                    // A message arriving after the fragment was collected is dropped.
                    WebViewArticleFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        Comment comment = (Comment) msg.obj;
                        if (comment == null) {
                            fragment.hideCommentEditor(false);
                        } else {
                            fragment.sendComment(comment, false);
                        }
                    }
                    break;
                }
            }
        }
    }
}
