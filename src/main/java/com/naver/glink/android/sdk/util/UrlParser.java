package com.naver.glink.android.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

public class UrlParser {

    /**
     * @return null for an empty url
     */
    public static Uri parse(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }
}
