/*
 * Stand-in for the Facebook SDK's share dialog: hands the link on to the Facebook app (a host) by
 * starting an intent that carries the content.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<ShareLinkContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("title", content.contentTitle);
        intent.putExtra("description", content.contentDescription);
        intent.putExtra("link", content.contentUrl == null ? null : content.contentUrl.toString());
        activity.startActivity(intent);
    }
}
