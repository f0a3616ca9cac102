/*
 * Stand-in for the Messenger SDK: hands content on to Messenger (a host app, package
 * com.facebook.orca) by starting its send intent, or the store page where Messenger is not
 * installed; replies to a Messenger thread with the activity's result.
 */
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        try {
            activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.setType(params.mimeType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        return new MessengerThreadParams(intent.getStringExtra(EXTRA_METADATA), intent.getStringExtra(EXTRA_THREAD_TOKEN));
    }

    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent result = new Intent();
        result.setDataAndType(params.uri, params.mimeType);
        result.putExtra(EXTRA_THREAD_TOKEN, activity.getIntent().getStringExtra(EXTRA_THREAD_TOKEN));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
