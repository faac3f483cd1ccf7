package com.naver.glink.android.sdk.ui.viewer;

import android.app.FragmentManager;

import com.naver.glink.android.sdk.api.response.ArticleMedia;

import java.util.List;

public class MediaViewerLauncher {

    /**
     * Shows the medias one at a time, from the one at index.
     */
    public static void show(FragmentManager fragmentManager, MediaViewerDialog.From from, List<ArticleMedia> medias, int index) {
        MediaViewerDialog.newInstance(from, medias, index).show(fragmentManager, MediaViewerDialog.class.getSimpleName());
    }
}
