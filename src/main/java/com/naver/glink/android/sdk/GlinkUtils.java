package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shortcuts to the SDK's state ({@link SdkContext}).
 */
public class GlinkUtils {

    public static SdkContext.Settings getSettings() {
        return SdkContext.getInstance().settings;
    }

    /**
     * The SDK runs on the Naver cafe itself (rather than a global channel) while its channel is the
     * Naver channel.
     */
    public static boolean isCafeMode() {
        return getSettings().isNaverChannel(getSettings().getChannelCode());
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Takes the pending channel change into the session: the caches are keyed by channel code, so
     * the next loads fetch the new channel's data.
     */
    public static void reloadSession() {
        getSettings().pendingChannelChange = false;
    }

    public static Context getContext() {
        return SdkContext.getContext();
    }

    private static final Theme THEME = new Theme();
    private static View customView;
    private static WebChromeClient.CustomViewCallback customViewCallback;

    public static Theme getTheme() {
        return THEME;
    }

    public static int getCafeId() {
        return getSettings().cafeId;
    }

    /**
     * Shows a page's full-screen view (e.g. a playing video) over the whole activity.
     */
    public static void showCustomView(Activity activity, View view, WebChromeClient.CustomViewCallback callback) {
        hideCustomView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customView = view;
        customViewCallback = callback;
    }

    /**
     * Removes the full-screen view, if one is shown, and tells its page.
     */
    public static void hideCustomView(Activity activity) {
        if (customView == null) {
            return;
        }
        if (customView.getParent() != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /**
     * The SDK's colours and how its buttons are drawn.
     */
    public static class Theme {
        public int primaryColor = 0xFF1FA84F;

        public void applyDrawable(View view, int drawableResId) {
            view.setBackgroundResource(drawableResId);
        }
    }

    /**
     * Posted on the SDK's bus when its host activity closes.
     */
    public static class CloseEvent {
    }
}
