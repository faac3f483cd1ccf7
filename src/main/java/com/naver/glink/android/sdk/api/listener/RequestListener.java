package com.naver.glink.android.sdk.api.listener;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.api.Response;

/**
 * Receives a request's answer on the main thread: onSuccess or onFailure, then onFinally.
 */
public abstract class RequestListener<T extends Response> {
    private final boolean showErrorMessage;

    public RequestListener() {
        this(false);
    }

    /**
     * @param showErrorMessage a failure whose answer carries an error message shows it as a toast
     *                         (unless onFailure is overridden)
     */
    public RequestListener(boolean showErrorMessage) {
        this.showErrorMessage = showErrorMessage;
    }

    public abstract void onSuccess(T response);

    /**
     * @param response the failed call's parsed body, or null
     */
    public void onFailure(T response, VolleyError error) {
        Context context = SdkContext.getContext();
        if (showErrorMessage && response != null && response.hasErrorMessage() && context != null) {
            Toast.makeText(context, response.getError().errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public void onFinally(T response, VolleyError error) {
    }
}
