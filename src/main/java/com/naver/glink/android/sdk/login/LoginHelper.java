/*
 * Manages the user's login through the NeoId sign-in. login stores the returned token with
 * NeoIdSdkManager and records its expiry time in private preferences, and isLogin and
 * isNeedRefreshToken read these back. The inner Builder shows a confirmation dialog whose login
 * button calls login.
 */
package com.naver.glink.android.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.NeoIdSignIn;
import com.naver.glink.android.sdk.login.neoid.NeoIdSnsCodes;

/**
 * The user's login: signs in with the NeoId service and keeps its token in {@link NeoIdSdkManager}.
 */
public class LoginHelper {
    private static final LoginHelper INSTANCE = new LoginHelper();
    /**
     * This preferences file holds only the expiry time; the token itself lives in
     * NeoIdSdkManager's own preferences.
     */
    private static final String PREFS = "com.naver.glink.login";
    private static final String KEY_EXPIRES_AT = "expiresAt";

    public static LoginHelper getInstance() {
        return INSTANCE;
    }

    public boolean isLogin(Activity activity) {
        return NeoIdSdkManager.getAccessToken() != null;
    }

    /**
     * A login whose token has expired must be renewed; a token of unknown expiry is kept.
     */
    public boolean isNeedRefreshToken(Activity activity) {
        // With no stored expiry the default Long.MAX_VALUE is never reached, so the answer is
        // false; e.g. a token stored with expiresInMs 3600000 needs refresh from one hour after
        // login.
        return isLogin(activity) && System.currentTimeMillis() >= prefs(activity).getLong(KEY_EXPIRES_AT, Long.MAX_VALUE);
    }

    public void login(final Activity activity, final Glink.OnLoggedInListener listener) {
        NeoIdSignIn.login(activity, new NeoIdSignIn.Callback() {
            @Override
            public void onLoggedIn(String accessToken, long expiresInMs) {
                // A null token means the sign-in failed: nothing is stored and the listener hears
                // false.
                if (accessToken != null) {
                    NeoIdSdkManager.setLogin(accessToken, NeoIdSnsCodes.NAVER);
                    // Expiry is saved as an absolute wall-clock time so isNeedRefreshToken can
                    // later compare it to currentTimeMillis.
                    prefs(activity).edit().putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInMs).apply();
                }
                if (listener != null) {
                    listener.onLoggedIn(accessToken != null);
                }
            }
        });
    }

    /**
     * Asks before logging in.
     */
    public Builder builder(Activity activity, Glink.OnLoggedInListener listener) {
        return new Builder(activity, listener);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An inner, non-static class because it calls the outer login; setMessage must come before
     * show, or the dialog has no message.
     */
    public class Builder {
        private final Activity activity;
        private final Glink.OnLoggedInListener listener;
        private String message;
        private DialogInterface.OnClickListener cancelListener;

        Builder(Activity activity, Glink.OnLoggedInListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * @param cancelListener called when the user declines; may be null
         */
        public Builder setMessage(String message, DialogInterface.OnClickListener cancelListener) {
            this.message = message;
            this.cancelListener = cancelListener;
            return this;
        }

        public AlertDialog show() {
            return new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.gl_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button signs in with the Builder's listener; the
                            // negative button only runs cancelListener.
                            login(activity, listener);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, cancelListener)
                    .show();
        }
    }
}
