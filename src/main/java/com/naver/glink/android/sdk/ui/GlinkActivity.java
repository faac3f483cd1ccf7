/*
 * Hosts the SDK's screens. onCreate attaches the TabNavigator to this activity and onDestroy
 * detaches it. Back presses go to the navigator, and finishing posts a CloseEvent on the SDK bus
 * before the activity closes.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkUtils;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;

/**
 * The SDK's host activity: its screens live in one container ({@link TabNavigator}). It opens on
 * the article of {@link #EXTRA_ARTICLE_ID}, or on the profile tab.
 */
public class GlinkActivity extends Activity {
    public static final String EXTRA_ARTICLE_ID = "com.naver.glink.EXTRA_ARTICLE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gl_activity);
        TabNavigator.attach(this);
        // The first screen is chosen only when there is no saved state, not on recreation; an
        // intent without the extra yields -1 and opens the profile tab.
        if (savedInstanceState == null) {
            int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, -1);
            if (articleId != -1) {
                TabNavigator.showArticle(articleId);
            } else {
                TabNavigator.selectTab(Tab.Type.PROFILE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never reaches Activity's default handling; the navigator decides what back does.
        TabNavigator.goBack();
    }

    @Override
    public void finish() {
        Glink.getBus().post(new GlinkUtils.CloseEvent());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        TabNavigator.detach(this);
        super.onDestroy();
    }
}
