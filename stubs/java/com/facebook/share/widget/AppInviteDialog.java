/*
 * Stand-in for the Facebook SDK's app invite dialog: hands the invite on to the Facebook app (a
 * host) by starting an intent that carries the content.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final String ACTION = "com.facebook.platform.APP_INVITE";

    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("applink_url", content.applinkUrl);
        intent.putExtra("preview_image_url", content.previewImageUrl);
        activity.startActivity(intent);
    }
}
