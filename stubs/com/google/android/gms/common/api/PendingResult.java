// Stand-in for Google Play services' PendingResult (Play services is a host app this machine lacks): the
// result of a call, handed to its callback on the main thread, as Play services answers asynchronously.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
