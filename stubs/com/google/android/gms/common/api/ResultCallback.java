// Stand-in for Google Play services' ResultCallback (Play services is a host app this machine lacks).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
