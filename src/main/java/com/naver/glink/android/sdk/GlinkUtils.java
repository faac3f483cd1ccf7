package com.naver.glink.android.sdk;

import android.content.Context;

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
}
