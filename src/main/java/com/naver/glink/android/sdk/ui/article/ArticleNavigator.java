/*
 * Carries out the article screen's two actions. Editing opens the editor for the article on the
 * SDK's screen stack. Deleting first asks the user, then sends the delete request and steps back
 * from the article once the request succeeds.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Fragment;
import android.content.DialogInterface;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;

/**
 * The article's own actions: editing it and deleting it.
 */
class ArticleNavigator {

    static void editArticle(Fragment fragment, int articleId) {
        TabNavigator.show(WriteFragment.newInstance(articleId));
    }

    /**
     * Deletes the article and goes back from it.
     *
     * @param confirmed false asks the user first
     */
    static void deleteArticle(final Fragment fragment, final int articleId, boolean confirmed) {
        // An unconfirmed call only shows the dialog, and the dialog's button calls this method
        // again with confirmed true, so the request is sent once, after the user agrees.
        if (!confirmed) {
            DialogHelper.show(fragment.getFragmentManager(), fragment.getString(R.string.delete_confirm_message), new DialogHelper.Callback() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteArticle(fragment, articleId, true);
                }
            });
            return;
        }
        GRequests.deleteArticleRequest(articleId).execute(fragment.getActivity(), new RequestListener<Responses.SuccessResponse>(true) {
            @Override
            public void onSuccess(Responses.SuccessResponse response) {
                // goBack pops the back stack, or finishes the host activity when the article is
                // the root screen.
                TabNavigator.goBack();
            }
        });
    }
}
