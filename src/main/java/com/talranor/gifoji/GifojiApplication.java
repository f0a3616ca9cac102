/*
 * Configures the app's SDKs once per process, before any activity starts: analytics, Parse with
 * its local datastore and Facebook support, a public-read default ACL, a push subscription and the
 * Facebook SDK.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.Application;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;

public class GifojiApplication extends Application {
	Activity activity;

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.setLogEnabled(false);

		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		// Parse requires the local datastore to be enabled before initialize is called.
		Parse.enableLocalDatastore(this);
		Parse.initialize(this);
		Parse.initialize(this, getResources().getString(R.string.parse_app_id),
				getResources().getString(R.string.parse_client_id));
		ParseFacebookUtils.initialize(this, 100);

		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		// Objects saved later get public read, and the true flag also gives the current user
		// access to them.
		ParseACL.setDefaultACL(defaultACL, true);

		try {
			ParsePush.subscribeInBackground("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		FacebookSdk.sdkInitialize(this);
	}
}
