package com.naver.glink.android.sdk.ui.base;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;

/**
 * Base of the SDK's screens: registered on the SDK's bus while resumed, and an error view with a
 * retry laid over the content.
 */
public class BaseFragment extends Fragment {

    private View errorView;

    /**
     * Loads the screen's content; the error view's retry calls it.
     */
    public void loadArticle() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Glink.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Glink.getBus().unregister(this);
    }

    protected void showErrorView(int messageResId) {
        ViewGroup content = (ViewGroup) getView();
        if (content == null) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(getActivity()).inflate(R.layout.gl_error_view, content, false);
            errorView.findViewById(R.id.gl_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideErrorView();
                    loadArticle();
                }
            });
            content.addView(errorView);
        }
        ((TextView) errorView.findViewById(R.id.gl_error_message)).setText(messageResId);
        errorView.setVisibility(View.VISIBLE);
    }

    protected void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }
}
