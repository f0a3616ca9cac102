/*
 * Stand-in for the Facebook SDK's sign-in: signs in the stand-in account (FacebookStandIn.account)
 * with no screen of its own, sets the current token and profile, and answers the registered
 * callback on the main looper, as the real sign-in answers after its own screen closes.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookStandIn;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.fetchProfileForCurrentAccessToken();
    }

    private void logIn(final Collection<String> permissions) {
        final FacebookCallback<LoginResult> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (FacebookStandIn.account == null || !FacebookStandIn.account.has("id")) {
                    if (answer != null)
                        answer.onError(new FacebookException("No Facebook account is signed in on this device"));
                    return;
                }
                String id = FacebookStandIn.account.optString("id");
                Date now = new Date();
                AccessToken token = new AccessToken(FacebookStandIn.tokenFor(id), FacebookSdk.getApplicationId(), id,
                        permissions, null, AccessTokenSource.WEB_VIEW, new Date(now.getTime() + TOKEN_LIFE_MS), now);
                AccessToken.setCurrentAccessToken(token);
                Profile.fetchProfileForCurrentAccessToken();
                if (answer != null)
                    answer.onSuccess(new LoginResult(token));
            }
        });
    }
}
