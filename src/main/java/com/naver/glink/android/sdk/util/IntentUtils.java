package com.naver.glink.android.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * Hands links to the other apps of the device.
 */
public class IntentUtils {
    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * An intent:// link starts the intent it describes; any other link is viewed (e.g. in a browser).
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = url.startsWith("intent://")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.w(TAG, "cannot open " + url, e);
        }
    }
}
