/*
 * Edits one existing article. After the view is created it requests the article's editable data,
 * fills the subject and contents fields, and keeps the menu id from that response. Save sends the
 * fields together with the article id and that menu id. On success it pops the editor off the back
 * stack and posts the completion event; on failure it lets the user try the save again. A failed
 * load shows the base error view, and its retry reloads.
 */
package com.naver.glink.android.sdk.ui.write;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

/**
 * The article editor: loads the article to edit, saves it, goes back and posts a
 * {@link WriteCompleteEvent} on the SDK's bus.
 */
public class WriteFragment extends BaseFragment {
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    private int articleId;
    /**
     * Comes from the load response and is sent back unchanged with the save; it keeps its default
     * of 0 until a load succeeds.
     */
    private int menuId;
    private EditText subject;
    private EditText contents;
    private View saveButton;

    public static WriteFragment newInstance(int articleId) {
        WriteFragment fragment = new WriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gl_fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id is read here, before loadArticle, because both the load and the save requests use
        // it.
        articleId = getArguments().getInt(ARG_ARTICLE_ID);
        subject = (EditText) view.findViewById(R.id.gl_write_subject);
        contents = (EditText) view.findViewById(R.id.gl_write_contents);
        saveButton = view.findViewById(R.id.gl_write_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        loadArticle();
    }

    @Override
    public void loadArticle() {
        GRequests.modifyArticleRequest(articleId).execute(getActivity(), new RequestListener<Responses.WriteArticleResponse>(true) {
            @Override
            public void onSuccess(Responses.WriteArticleResponse response) {
                menuId = response.menuId;
                subject.setText(response.subject);
                contents.setText(response.contents);
                // Saving becomes possible once the fields hold the loaded article.
                saveButton.setEnabled(true);
            }

            @Override
            public void onFailure(Responses.WriteArticleResponse response, com.android.volley.VolleyError error) {
                showErrorView(R.string.network_error);
            }
        });
    }

    private void save() {
        // Disabled while the request runs so a second tap cannot send the same save twice; only
        // the failure path turns it back on.
        saveButton.setEnabled(false);
        WritingArticle article = new WritingArticle(articleId, menuId, subject.getText().toString(), contents.getText().toString());
        GRequests.saveArticleRequest(article).execute(getActivity(), new RequestListener<Responses.SaveArticleResponse>(true) {
            @Override
            public void onSuccess(Responses.SaveArticleResponse response) {
                // Back first: the article registers on the bus when it is resumed again.
                getFragmentManager().popBackStackImmediate();
                Glink.getBus().post(new WriteCompleteEvent());
            }

            @Override
            public void onFailure(Responses.SaveArticleResponse response, com.android.volley.VolleyError error) {
                // The base listener's failure handling runs first, and then the button comes back
                // for another try.
                super.onFailure(response, error);
                saveButton.setEnabled(true);
            }
        });
    }

    /**
     * Carries no data: its arrival on the bus is the whole message, received by screens registered
     * there while resumed.
     */
    public static class WriteCompleteEvent {
    }
}
