/*
 * Stand-in for Google Play services (not rebuilt here): reads the sign-in screen's result: an
 * "account_id" extra is the signed-in account, else the sign-in failed with the "status" extra.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final int SIGN_IN_FAILED = 12500;
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("account_id");
        if (id == null) {
            int status = data == null ? SIGN_IN_FAILED : data.getIntExtra("status", SIGN_IN_FAILED);
            return new Task<GoogleSignInAccount>(null, new ApiException(status));
        }
        signedIn = new GoogleSignInAccount(id);
        return new Task<GoogleSignInAccount>(signedIn, null);
    }
}
