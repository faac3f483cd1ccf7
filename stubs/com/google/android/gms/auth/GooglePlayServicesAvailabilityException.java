// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (Play services is a host app this
// machine lacks); GoogleAccountCredential catches it.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
