// Stand-in for Google Play services' GoogleSignInAccount (Play services is a host app this machine lacks):
// the signed-in Google account. The device's account holds only its address, so the id is a number made
// from the address and the display name is the address's local part; there is no photo. The email is given
// only when the sign-in asked for it.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String accountName, boolean withEmail) {
        id = Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        int at = accountName.indexOf('@');
        displayName = at > 0 ? accountName.substring(0, at) : accountName;
        email = withEmail ? accountName : null;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
