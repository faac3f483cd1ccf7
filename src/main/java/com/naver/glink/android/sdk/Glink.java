package com.naver.glink.android.sdk;

import com.squareup.otto.Bus;

/**
 * The SDK's entry: its event bus and the callbacks it hands to the app.
 */
public class Glink {

    private static final Bus BUS = new Bus();

    /**
     * The one bus of the SDK: screens register while they are resumed, editors post their results.
     */
    public static Bus getBus() {
        return BUS;
    }

    public interface OnLoggedInListener {
        void onLoggedIn(boolean loginSuccess);
    }
}
