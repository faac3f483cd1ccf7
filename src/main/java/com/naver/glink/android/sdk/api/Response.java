package com.naver.glink.android.sdk.api;

import android.text.TextUtils;

/**
 * Base of every API answer, parsed from its JSON body. A failed call's body carries an error.
 */
public class Response {
    protected String message;
    protected Error error;
    /** Set by the code that requested it (e.g. the cache key); not part of the body. */
    private transient Object tag;

    public Object getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasErrorMessage() {
        return error != null && !TextUtils.isEmpty(error.errorMessage);
    }

    public Error getError() {
        return error;
    }

    public static class Error {
        public String errorCode;
        public String errorMessage;
    }
}
