/*
 * Shows one member's nickname. The arguments pick whose profile to request, view creation finds
 * the nickname field and starts the load, and the response fills that field. A failed load lays
 * the base screen's error view over the content, and its retry calls loadArticle again.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.ui.base.BaseFragment;

/**
 * A cafe member's profile: the user's own (no user id, the profile tab) or another member's.
 */
public class ProfileFragment extends BaseFragment {
    private static final String ARG_USER_ID = "com.naver.glink.ARG_USER_ID";
    private static final String ARG_IS_WRITER = "com.naver.glink.ARG_IS_WRITER";

    private TextView nickname;

    /**
     * @param userId   null for the user's own profile
     * @param isWriter the member wrote the article the profile was opened from
     */
    public static ProfileFragment newInstance(String userId, boolean isWriter) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putBoolean(ARG_IS_WRITER, isWriter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gl_fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The field must be found before the load starts, because the response callback writes
        // into it.
        nickname = (TextView) view.findViewById(R.id.gl_profile_nickname);
        loadArticle();
    }

    @Override
    public void loadArticle() {
        String userId = getArguments().getString(ARG_USER_ID);
        // A null user id asks for the user's own member data and any other id asks for that
        // member's; for example, newInstance(null, false) from the profile tab takes the first
        // branch.
        Request<Responses.MemberResponse> request = userId == null ? GRequests.memberRequest() : GRequests.otherMemberRequest(userId);
        request.execute(getActivity(), new RequestListener<Responses.MemberResponse>() {
            @Override
            public void onSuccess(Responses.MemberResponse response) {
                // For the writer of the article the nickname is formatted into the gl_writer
                // string; for anyone else it is shown as it is.
                nickname.setText(getArguments().getBoolean(ARG_IS_WRITER)
                        ? getString(R.string.gl_writer, response.nickname) : response.nickname);
            }

            @Override
            public void onFailure(Responses.MemberResponse response, VolleyError error) {
                // A retry from this view reruns loadArticle, which reads the same arguments again.
                showErrorView(R.string.network_error);
            }
        });
    }
}
