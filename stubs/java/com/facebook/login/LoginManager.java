/*
 * Stand-in for the Facebook SDK's sign-in: starts the Facebook sign-in screen (a host, as the
 * Facebook app is) for a result. When that result comes back through CallbackManager, RESULT_OK
 * signs in the stand-in account (FacebookStandIn.account), sets the current token and profile,
 * and answers the registered callback; with no account it reports an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookStandIn;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;
    private Collection<String> permissions;

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.fetchProfileForCurrentAccessToken();
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions)),
                FacebookSdk.getCallbackRequestCodeOffset());
    }

    /** The sign-in screen's result, handed on by CallbackManager. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookSdk.getCallbackRequestCodeOffset() || callback == null)
            return false;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (FacebookStandIn.account == null || !FacebookStandIn.account.has("id")) {
            callback.onError(new FacebookException("No Facebook account is signed in on this device"));
        } else {
            String id = FacebookStandIn.account.optString("id");
            Date now = new Date();
            AccessToken token = new AccessToken(FacebookStandIn.tokenFor(id), FacebookSdk.getApplicationId(), id,
                    permissions, null, AccessTokenSource.WEB_VIEW, new Date(now.getTime() + TOKEN_LIFE_MS), now);
            AccessToken.setCurrentAccessToken(token);
            Profile.fetchProfileForCurrentAccessToken();
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
