/* Stand-in for the Facebook SDK: reads the app id from the manifest's com.facebook.sdk.ApplicationId. */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static String applicationId;
    /**
     * This is 0 when sdkInitialize runs without an offset, while the SDK's default offset is
     * 0xface.
     */
    private static int callbackRequestCodeOffset;

    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            applicationId = String.valueOf(info.metaData.get("com.facebook.sdk.ApplicationId"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.toString());
        }
    }

    public static void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        FacebookSdk.callbackRequestCodeOffset = callbackRequestCodeOffset;
        sdkInitialize(context);
    }

    /** The request code the sign-in screen's result comes back with. */
    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
