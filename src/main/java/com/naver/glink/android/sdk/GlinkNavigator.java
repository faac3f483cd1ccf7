package com.naver.glink.android.sdk;

import android.content.Context;
import android.content.Intent;

import com.naver.glink.android.sdk.ui.GlinkActivity;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;

/**
 * Opens the SDK's screens from anywhere: in the host activity when it is open, else by starting it.
 */
public class GlinkNavigator {

    public static void showArticle(int articleId) {
        if (TabNavigator.isAttached()) {
            TabNavigator.showArticle(articleId);
            return;
        }
        Context context = GlinkUtils.getContext();
        Intent intent = new Intent(context, GlinkActivity.class)
                .putExtra(GlinkActivity.EXTRA_ARTICLE_ID, articleId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
