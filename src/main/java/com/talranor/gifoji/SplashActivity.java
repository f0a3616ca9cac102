/*
 * Shows the splash screen, prepares local data and then, after a five-second delay, sends the user
 * to the next screen. onCreate runs init (which opens the database, trims the file cache and, on a
 * first online launch, clears that cache and records device details), shows or hides a no-internet
 * hint, and registers a receiver that keeps the hint in step with connectivity broadcasts. A
 * delayed task then chooses among MainActivity, FbLoginActivity and SplashActivity1, using
 * connectivity, the current Parse user and two preference flags. onDestroy unregisters the
 * receiver and cancels that task.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/*
* Common splash activity class
*/
public class SplashActivity extends Activity{
	/**
	 * Runs the delayed routing task posted in onCreate; onDestroy clears its queue.
	 */
	Handler mHandler;

	DatabaseConnection objDatabaseConnection;
	BroadcastReceiver brInternetReceiver;
	IntentFilter  infInternetFilter;
	TextView tvInternetHInt;
	/**
	 * Written by getDeviceDetails; being static, it keeps the last id read across activity
	 * instances.
	 */
	public static String installationId;

	List<ParseObject> lstObjects = new ArrayList<ParseObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		// The default handler is process-wide, so installing it here replaces any handler another
		// activity set earlier.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(SplashActivity.this));
		// init must run before checkNetwork and registerReceiver, because it looks up
		// tvInternetHInt and builds infInternetFilter, which both of those use.
		init();
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts matching infInternetFilter carry a boolean "internet" extra: true
				// hides the hint and false shows it.
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);
		// Connectivity is checked again when the task fires, 5000 ms later, so the route follows
		// the network state at that moment, not the state found by checkNetwork.
		mHandler.postDelayed(new Runnable() {

			public void run() {
				// While offline the user goes straight to MainActivity, whatever the login state.
				if (NetworkUtil.getConnectivityStatus(SplashActivity.this) ==  NetworkUtil.TYPE_NOT_CONNECTED){
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				} else {
					ParseUser user = ParseUser.getCurrentUser();
				    if (user != null) {
				    	// A signed-in user with no "email" key is deleted in the background and
				    	// sent back to login; the new activity starts without waiting for the
				    	// delete to finish.
				    	if(!user.containsKey("email")){
				    		user.deleteInBackground();
				    		Intent i = new Intent(SplashActivity.this, FbLoginActivity.class);
							startActivity(i);
							finish();
				    	} else {
				    		// SplashActivity1 is chosen only when both flags read false; if either
				    		// is true the user goes to MainActivity, e.g. installed status false
				    		// with video status true leads to MainActivity.
				    		if (!MySharedPreferences.getinstalleedStatus(getApplicationContext())) {
								if (!MySharedPreferences.getVideoStatus(getApplicationContext())) {
									startActivity(new Intent(
											SplashActivity.this,
											SplashActivity1.class));
									finish();
								} else {
									startActivity(new Intent(
											SplashActivity.this,
											MainActivity.class));
									finish();
								}
							} else {
								startActivity(new Intent(
										SplashActivity.this,
										MainActivity.class));
								finish();
							}
				    	}
				    } else {
				    	// No current Parse user means login comes first.
				    	startActivity(new Intent(
								SplashActivity.this, FbLoginActivity.class));
						finish();
				    }
				}
			}
		}, 5000);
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
		// Only WIFI and MOBILE count as connected; any other status shows the hint.
		int status = NetworkUtil.getConnectivityStatus(SplashActivity.this);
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
		mHandler = new Handler();
		infInternetFilter = new IntentFilter();
	    tvInternetHInt=(TextView)findViewById(R.id.tvInternetHInt);
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		// All four steps share one try, so a throw from createDataBase also skips the analytics
		// event and checkFileSize; the exception is printed and onCreate carries on.
		try{
			objDatabaseConnection = DatabaseConnection.getInstance(SplashActivity.this);
			objDatabaseConnection.createDataBase();
			GifojiUtils.flurryNoParamsEvent("AppOpened");
			checkFileSize();
		} catch(Exception e){
			e.printStackTrace();
		}
		// On each launch where the installed flag reads false and the device is online, the cache
		// directory is deleted (after checkFileSize has already run) and device details are sent.
		if (!MySharedPreferences.getinstalleedStatus(getApplicationContext())) {
			if(NetworkUtil.getConnectivityStatus(SplashActivity.this) != NetworkUtil.TYPE_NOT_CONNECTED) {
				try{
					File dir = new File(GifojiUtils.PATH);
					GifojiUtils.deleteDirectory(dir);
				} catch(Exception e){
					e.printStackTrace();
				}
				getDeviceDetails();
			}
		}
	}
	
	/**
	 * Deletes the oldest cached files once the cache grows past the size limit
	 */
	private void checkFileSize() {
		File dir = new File(GifojiUtils.PATH);
		Long size = GifojiUtils.getDirSize(dir);
		// Trimming only starts when getDirSize reports more than 100000000 for the cache
		// directory.
		if (size > 100000000L) {
			File[] files = dir.listFiles();
			// Sorts by lastModified in ascending order, so index 0 is the oldest file; files with
			// equal times compare as 0.
			Arrays.sort(files, new Comparator() {
				public int compare(Object o1, Object o2) {

					if (((File) o1).lastModified() > ((File) o2)
							.lastModified()) {
						return 1;
					} else if (((File) o1).lastModified() < ((File) o2)
							.lastModified()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			int count = 0;
			// With more than 20 files the 19 oldest are deleted, otherwise every file is: 30 files
			// leaves 11, while 12 files leaves none.
			if(files.length>20){
				count = 19;
			} else {
				count = files.length;
			}
			for(int i=0; i<count; i++){
				File deleteFile = files[i];
				// The exists check skips entries that are already gone by the time the loop
				// reaches them.
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
			}
		}
	}
	
	/**
	 * Get Device Details and save to user side
	 */
	public static void getDeviceDetails() {
		// The installation id is kept in installationId and sent as both device_unique_id and
		// device_token_id. Nothing is saved when it is null, and the save result is ignored.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installationId = installation.getInstallationId();
		String strManufacturer = android.os.Build.MANUFACTURER;
		String strModel = android.os.Build.MODEL;
		String strVersion = "andorid OS "+ android.os.Build.VERSION.RELEASE;
		if (installationId != null) {
			ParseObject deviceDetails = new ParseObject("DeviceDetails");
			deviceDetails.put("device_unique_id", installationId);
			deviceDetails.put("device_token_id", installationId);
			deviceDetails.put("model", strModel);
			deviceDetails.put("os_version", strVersion);
			deviceDetails.put("manufacture", strManufacturer);
			deviceDetails.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registerReceiver call in onCreate; clearing the handler
		// cancels a routing task still pending, so a destroyed splash does not start another
		// screen.
		unregisterReceiver(brInternetReceiver);
		mHandler.removeCallbacksAndMessages(null);
	}
}
