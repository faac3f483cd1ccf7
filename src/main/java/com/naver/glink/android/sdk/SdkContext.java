package com.naver.glink.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.naver.glink.android.sdk.configure.SdkBuildPhase;

/**
 * The SDK's state in this process: the app context, the hosts it talks to, its settings and build
 * phase. Hosts are settings: nothing here names a server, the app (or a test) sets them.
 */
public class SdkContext {
    private static SdkContext instance;

    public final Hosts hosts = new Hosts();
    public final Settings settings = new Settings();
    public SdkBuildPhase buildPhase = SdkBuildPhase.REAL;
    private Context context;

    public static synchronized SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    /**
     * Binds the SDK to the app; the hosts and settings start empty.
     */
    public static synchronized SdkContext init(Context context) {
        instance = new SdkContext();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static class Hosts {
        /** glink API, comments and likes */
        public String apiHost;
        /** image upload */
        public String uploadHost;
        /** video play log; null when the app sends none */
        public String playLogHost;
    }

    public static class Settings {
        /** The Korean channel is the Naver cafe itself; other channels are the global community's. */
        static final String NAVER_CHANNEL_CODE = "ko";

        public int cafeId;
        public String consumerKey;
        private String channelCode;
        boolean pendingChannelChange;

        public String getChannelCode() {
            return channelCode;
        }

        /**
         * Changing a channel that was already set leaves a pending change until the session is
         * reloaded ({@link GlinkUtils#reloadSession()}).
         */
        public void setChannelCode(String channelCode) {
            if (this.channelCode != null && !TextUtils.equals(this.channelCode, channelCode)) {
                pendingChannelChange = true;
            }
            this.channelCode = channelCode;
        }

        public boolean isNaverChannel(String channelCode) {
            return NAVER_CHANNEL_CODE.equals(channelCode);
        }

        public boolean hasPendingChannelChange() {
            return pendingChannelChange;
        }
    }
}
