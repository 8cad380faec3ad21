/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): login. The login screen is started
 * for a result; its result decides the outcome: cancel, an "error" extra, or a "user_id" with the
 * "granted" permissions, which becomes the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null || data.hasExtra("error") || data.getStringExtra("user_id") == null) {
                    callback.onError(new FacebookException(data == null ? "no login result" : "" + data.getStringExtra("error")));
                } else {
                    ArrayList<String> granted = data.getStringArrayListExtra("granted");
                    AccessToken token = new AccessToken(data.getStringExtra("user_id"),
                            granted == null ? new ArrayList<String>() : granted);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
                return true;
            }
        });
    }

    /**
     * Permissions are passed on unchecked, while the Facebook SDK throws FacebookException when
     * any of them is a publish permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Only the current token is cleared here, while the Facebook SDK's logOut also clears the
     * current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
