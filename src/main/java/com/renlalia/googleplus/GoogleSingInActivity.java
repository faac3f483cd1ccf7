/*
 * Lives only for one sign-in. Creating it builds and connects the client and starts the sign-in
 * screen at once, and the matching result closes it.
 */
package com.renlalia.googleplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The screen GooglePlusPlugin.Login starts: runs Google sign-in (email, profile and the plug-in's contacts
 * scope), hands the client and the result to GooglePlusPlugin.OnLoginFinished, then finishes.
 */
public class GoogleSingInActivity extends Activity {

	/**
	 * Lets onActivityResult pick out the sign-in result among other results.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1000;

	/**
	 * Kept so that the same client that started the sign-in is passed on with its result.
	 */
	private GoogleApiClient mGoogleClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(GooglePlusPlugin.Instance().CONTANCTS_READONLY)
				.build();
		mGoogleClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, options)
				.build();
		mGoogleClient.connect();
		startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleClient), REQUEST_CODE_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// The result is read from data and handed on before finish for any result code,
			// including a cancelled sign-in.
			GooglePlusPlugin.Instance().OnLoginFinished(mGoogleClient, Auth.GoogleSignInApi.getSignInResultFromIntent(data));
			finish();
		}
	}
}
