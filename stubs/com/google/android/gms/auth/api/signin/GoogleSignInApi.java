// Stand-in for Google Play services' sign-in API (Play services is a host app this machine lacks). The
// sign-in intent opens SignInActivity, which signs in the device's Google account; the result is read back
// from the intent it answers with. Signing out ends the client's connection.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ACCOUNT = "account";
    static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInActivity.class)
                .putExtra(EXTRA_EMAIL, options != null && options.email);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (account == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        return new GoogleSignInResult(new GoogleSignInAccount(account, data.getBooleanExtra(EXTRA_EMAIL, false)),
                new Status(Status.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        client.disconnect();
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
