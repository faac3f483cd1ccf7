/*
 * Shows one media's url in an alert dialog titled with its position. Only the urls, the index and
 * the origin screen go into the arguments. Next builds a fresh dialog through MediaViewerLauncher
 * for the following index, so the chain of dialogs walks the list one entry at a time.
 */
package com.naver.glink.android.sdk.ui.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.response.ArticleMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * One media of a list: its position and url, and Next to the following one.
 */
public class MediaViewerDialog extends DialogFragment {
    private static final String ARG_FROM = "com.naver.glink.ARG_FROM";
    private static final String ARG_URLS = "com.naver.glink.ARG_URLS";
    private static final String ARG_INDEX = "com.naver.glink.ARG_INDEX";

    /**
     * The screen the medias come from.
     */
    public enum From {
        ARTICLE
    }

    static MediaViewerDialog newInstance(From from, List<ArticleMedia> medias, int index) {
        // Only each media's url is kept, as a string list that the Bundle can store.
        ArrayList<String> urls = new ArrayList<>();
        for (ArticleMedia media : medias) {
            urls.add(media.url);
        }
        MediaViewerDialog dialog = new MediaViewerDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FROM, from);
        args.putStringArrayList(ARG_URLS, urls);
        args.putInt(ARG_INDEX, index);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> urls = getArguments().getStringArrayList(ARG_URLS);
        // index must lie within the url list, or urls.get throws; the title counts from one, so
        // index 0 of 3 urls reads "1 / 3".
        final int index = getArguments().getInt(ARG_INDEX);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle((index + 1) + " / " + urls.size())
                .setMessage(urls.get(index))
                .setNegativeButton(android.R.string.ok, null);
        // Next appears only while a later url exists: with 3 urls, indexes 0 and 1 get it and
        // index 2 does not.
        if (index + 1 < urls.size()) {
            builder.setPositiveButton(R.string.gl_next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MediaViewerLauncher.show(getFragmentManager(), (From) getArguments().getSerializable(ARG_FROM),
                            ArticleMedia.from(urls), index + 1);
                }
            });
        }
        return builder.create();
    }
}
