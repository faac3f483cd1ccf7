/*
 * Wraps each image url of an article in an ArticleMedia; from keeps the list's order and maps an
 * empty list to an empty list.
 */
package com.naver.glink.android.sdk.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * A media (image) of an article, by its url.
 */
public class ArticleMedia {
    public final String url;

    public ArticleMedia(String url) {
        this.url = url;
    }

    public static List<ArticleMedia> from(List<String> urls) {
        List<ArticleMedia> medias = new ArrayList<>();
        for (String url : urls) {
            medias.add(new ArticleMedia(url));
        }
        return medias;
    }
}
