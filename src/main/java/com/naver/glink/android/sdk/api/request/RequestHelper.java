package com.naver.glink.android.sdk.api.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.naver.glink.android.sdk.SdkContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Values that requests carry about the device and app.
 */
public class RequestHelper {

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getSystemLangCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return "k1=v1&k2=v2", URL-encoded in UTF-8; a null value is sent empty
     */
    public static String makeQueryString(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app as the SDK names it to its pages: "package/version (Android release; model)", or null
     * before the SDK is bound to the app.
     */
    public static String getUserAgent() {
        Context context = SdkContext.getContext();
        if (context == null) {
            return null;
        }
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return String.format("%s/%s (Android %s; %s)", context.getPackageName(), version,
                Build.VERSION.RELEASE, Build.MODEL);
    }
}
