// Stand-in for Google Play services' sign-in screen (Play services is a host app this machine lacks): it
// answers the sign-in intent with the device's Google account (the first account of type com.google in
// AccountManager), or cancels when the device has none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0)
            setResult(RESULT_CANCELED);
        else
            setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra(GoogleSignInApi.EXTRA_ACCOUNT, accounts[0].name));
        finish();
    }
}
