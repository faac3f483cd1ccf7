// Stands in for the NeoId sign-in service (its login screen and token server): each login issues a
// new access token, valid for EXPIRES_IN_MS, answered on the main thread like the service's callback.
package com.naver.glink.android.sdk.login.neoid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class NeoIdSignIn {
    public static final long EXPIRES_IN_MS = 60 * 60 * 1000;

    public interface Callback {
        void onLoggedIn(String accessToken, long expiresInMs);
    }

    public static void login(Activity activity, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoggedIn(UUID.randomUUID().toString(), EXPIRES_IN_MS);
            }
        });
    }
}
