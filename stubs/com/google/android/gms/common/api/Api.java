// Stand-in for Google Play services' Api (Play services is a host app this machine lacks): the key of an API
// a GoogleApiClient is built with (its options are kept with it).
package com.google.android.gms.common.api;

public final class Api<O> {
}
