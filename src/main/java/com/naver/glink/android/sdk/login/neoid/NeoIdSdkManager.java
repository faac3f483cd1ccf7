package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.content.SharedPreferences;

import com.naver.glink.android.sdk.SdkContext;

/**
 * The Naver ID (NeoId) login's token, as the SDK keeps it in its preferences. The sign-in itself is
 * a service outside this code: whatever logs the user in stores the token here.
 */
public class NeoIdSdkManager {
    private static final String PREFS = "com.naver.glink.neoid";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    static final String KEY_SNS_CODE = "snsCode";

    /**
     * @return null when logged out (or before the SDK is bound to the app)
     */
    public static String getAccessToken() {
        Context context = SdkContext.getContext();
        return context == null ? null : prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Stores a login: the token and the code of the account's service; a null token logs out.
     */
    public static void setLogin(String accessToken, String snsCode) {
        prefs(SdkContext.getContext()).edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_SNS_CODE, accessToken == null ? null : snsCode)
                .apply();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
