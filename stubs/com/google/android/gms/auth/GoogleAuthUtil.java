// Stand-in for Google Play services' GoogleAuthUtil (Play services is a host app this machine lacks). Play
// services gets an OAuth token for a Google account on the device from Google's account server, which can't
// be reached from here: for a device account the request ends in the network error Play services reports
// when offline (an IOException); a name that is no Google account on the device is a bad user name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
            if (account.name.equals(accountName))
                throw new IOException("NetworkError");
        throw new GoogleAuthException("BadUsername");
    }
}
