/*
 * Second splash screen, reached from SplashActivity when neither the installed flag nor the video
 * flag is set. It shows a no-internet hint, first from the current connectivity and afterwards
 * from connectivity broadcasts, and its Watch Video button replaces this screen with
 * VideoActivity. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talranor.gifoji.util.NetworkUtil;

/*
* Common splash activity class
*/
public class SplashActivity1 extends Activity{
	BroadcastReceiver brInternetReceiver;
	IntentFilter  infInternetFilter;
	TextView tvInternetHInt;
	Button btnWatchVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash_activity1);
		// Replaces the process-wide default handler, as every activity here does on creation.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(SplashActivity1.this));
		// init has to come first: checkNetwork needs tvInternetHInt and registerReceiver needs
		// infInternetFilter, and init sets up both.
		init();
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "internet" extra decides visibility: true hides the hint, false shows it.
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);
	}

	/**
	 * Show / Hide Internet alert
	 * @param connected
	 * */
	private void showInternetAlert(Boolean connected) {
		if(connected) {
			tvInternetHInt.setVisibility(View.GONE);
		}
		else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check internet network status
	 */
	private void checkNetwork() {
		int status = NetworkUtil.getConnectivityStatus(SplashActivity1.this);
		// WIFI and MOBILE both hide the hint; every other status shows it.
		if(status==NetworkUtil.TYPE_WIFI) {
			showInternetAlert(true);
		}
		else if(status==NetworkUtil.TYPE_MOBILE){
			showInternetAlert(true);
		} else {
			showInternetAlert(false);
		}
	}

	
	/**
	 * initializing activity common component
	 * */
	@SuppressWarnings("deprecation")
	private void init() {
		infInternetFilter = new IntentFilter();
	    tvInternetHInt=(TextView)findViewById(R.id.tvInternetHInt);
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		// finish() after starting VideoActivity removes this screen, so Back from the video does
		// not return here.
		btnWatchVideo = (Button) findViewById(R.id.btnWatchVideo);
		btnWatchVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity1.this, VideoActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(brInternetReceiver);
	}
}
