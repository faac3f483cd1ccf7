// Stand-in for Google Play services' Status (Play services is a host app this machine lacks): the outcome
// of a call; codes of zero and below are success.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }
}
