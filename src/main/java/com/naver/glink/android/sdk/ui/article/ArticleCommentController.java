/*
 * Opens a comment editor over the activity's content and saves what the user writes. show adds a
 * CommentEditorFragment under android.R.id.content as the back stack entry BACK_STACK, handing it
 * the Comment and the member level, and hide or a successful save pops that entry. Saving sends
 * CommentRequests.saveRequest. On success it posts a CommentResultEvent on Glink's bus, carrying
 * the response as JSON and the comment.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.model.Comment;

/**
 * The comment editor over the article: writes a new comment, a reply or an edit, saves it and posts
 * a {@link CommentResultEvent} on the SDK's bus. It sits on the back stack as {@link #BACK_STACK}.
 */
public class ArticleCommentController {
    static final String BACK_STACK = "com.naver.glink.COMMENT_BACK_STACK";

    private FragmentManager fragmentManager;
    private CommentEditorFragment editor;

    public static ArticleCommentController newInstance() {
        return new ArticleCommentController();
    }

    public boolean isVisible() {
        // isAdded turns false once the back stack entry is popped, even by the back button, while
        // editor stays set.
        return editor != null && editor.isAdded();
    }

    /**
     * @param cafeMemberLevel the writer's member level, or -1 when unknown
     */
    public void show(Activity activity, Comment comment, int cafeMemberLevel) {
        // Removing any previous editor first keeps at most one on screen.
        hide();
        fragmentManager = activity.getFragmentManager();
        editor = new CommentEditorFragment();
        editor.comment = comment;
        editor.cafeMemberLevel = cafeMemberLevel;
        fragmentManager.beginTransaction().add(android.R.id.content, editor).addToBackStack(BACK_STACK).commit();
    }

    public void hide() {
        if (editor != null) {
            // Inclusive popping removes the BACK_STACK entry itself and anything added above it.
            fragmentManager.popBackStack(BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            editor = null;
        }
    }

    public static class CommentResultEvent {
        public final Result response;
        public final Comment comment;

        CommentResultEvent(Result response, Comment comment) {
            this.response = response;
            this.comment = comment;
        }
    }

    /**
     * The save's answer: whether it succeeded, and the saved comment as JSON for the page.
     */
    public static class Result {
        public final boolean success;
        public final String returnValue;

        Result(boolean success, String returnValue) {
            this.success = success;
            this.returnValue = returnValue;
        }
    }

    public static class CommentEditorFragment extends Fragment {
        private static final Gson GSON = new Gson();
        private Comment comment;
        private int cafeMemberLevel;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.gl_comment_editor, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final EditText text = (EditText) view.findViewById(R.id.gl_comment_text);
            // The editor starts with the comment's current text, which is empty for a new comment
            // whose content is null.
            text.setText(comment.content);
            view.findViewById(R.id.gl_comment_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is written into the shared Comment before saving, so the
                    // posted event's comment holds it.
                    comment.content = text.getText().toString();
                    save();
                }
            });
        }

        private void save() {
            CommentRequests.saveRequest(comment, cafeMemberLevel).execute(getActivity(), new RequestListener<CommentRequests.CommentPostResponse>(true) {
                @Override
                public void onSuccess(CommentRequests.CommentPostResponse response) {
                    // The user may have left the editor while the request ran; popping only while
                    // it is still added avoids asking a detached fragment for its fragment
                    // manager, which is then null.
                    if (isAdded()) {
                        getFragmentManager().popBackStack(BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    // Posted even when the editor is gone, so listeners get the result either way;
                    // returnValue is the response's result serialized by gson.
                    Glink.getBus().post(new CommentResultEvent(new Result(response.success, GSON.toJson(response.result)), comment));
                }
            });
        }
    }
}
