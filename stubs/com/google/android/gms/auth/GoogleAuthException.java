// Stand-in for Google Play services' GoogleAuthException (Play services is a host app this machine lacks).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
