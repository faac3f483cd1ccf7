// Stand-in for Google Play services' UserRecoverableAuthException (Play services is a host app this machine
// lacks); GoogleAccountCredential catches it.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
