/*
 * Turns each received broadcast into an app broadcast with action
 * com.talranor.gifoji.ACTION_INTERNET and a boolean extra "internet": true when NetworkUtil
 * reports wifi or mobile, false for any other status.
 */
package com.talranor.gifoji.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talranor.gifoji.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Both branches send the same action; only the extra differs.
        Intent i = new Intent();
        try {
            int status = NetworkUtil.getConnectivityStatus(context);
            // If the lookup throws, no broadcast is sent.
            if (status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE) {

                i.setAction("com.talranor.gifoji.ACTION_INTERNET");
                i.putExtra("internet", true);
                context.sendBroadcast(i);
            } else {
                i.setAction("com.talranor.gifoji.ACTION_INTERNET");
                i.putExtra("internet", false);
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
