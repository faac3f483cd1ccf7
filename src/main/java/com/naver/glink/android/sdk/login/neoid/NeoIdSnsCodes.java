package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;

/**
 * Codes of the services a NeoId login can use.
 */
public class NeoIdSnsCodes {
    public static final String NAVER = "naver";

    /**
     * The logged-in account's service; a Naver account unless the login stored another.
     */
    public static String getSnsCode(Context context) {
        String code = context == null ? null : NeoIdSdkManager.prefs(context).getString(NeoIdSdkManager.KEY_SNS_CODE, null);
        return code != null ? code : NAVER;
    }
}
