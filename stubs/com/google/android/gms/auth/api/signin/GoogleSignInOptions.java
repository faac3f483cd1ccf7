// Stand-in for Google Play services' GoogleSignInOptions (Play services is a host app this machine lacks):
// what a sign-in asks for. DEFAULT_SIGN_IN asks for the id and the profile; the email only when requested.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<Scope>());

    final boolean email;
    final List<Scope> scopes;

    private GoogleSignInOptions(boolean email, List<Scope> scopes) {
        this.email = email;
        this.scopes = scopes;
    }

    public static final class Builder {
        private boolean email;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, scopes);
        }
    }
}
