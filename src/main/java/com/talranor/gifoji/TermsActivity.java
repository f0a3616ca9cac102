/*
 * Shows the terms or the privacy policy in a WebView under the shared header, choosing the page
 * from the "number" extra. Alongside the page it shows the app version, a loading spinner that
 * hides once the page finishes, and a no-internet hint kept current by connectivity broadcasts.
 * When offline at startup no page is loaded and only the spinner is hidden.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.util.NetworkUtil;

/**
 * Privacy Policy and Terms and Condition are Showed here
 */

public class TermsActivity extends Activity implements View.OnClickListener {
	TextView tvTitle, tvVersion;
	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;

	WebView wvTerms;
	ProgressDialog progressDialog;
	int number;
	ProgressBar pdLoading;
	BroadcastReceiver brInternetReceiver;
	IntentFilter infInternetFilter;
	TextView tvInternetHInt;

	PackageInfo pInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView and attached after it, which is the
		// order the window requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_terms);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
				TermsActivity.this));
		init();
		// Runs after init because it uses tvInternetHInt, which init looks up.
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);
	}

	/**
	 * Show / Hide Internet alert
	 * 
	 * @param connected
	 * */
	private void showInternetAlert(Boolean connected) {
		if (connected) {
			tvInternetHInt.setVisibility(View.GONE);
		} else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check internet network status
	 */
	private void checkNetwork() {
		int status = NetworkUtil.getConnectivityStatus(TermsActivity.this);
		if (status == NetworkUtil.TYPE_WIFI) {
			showInternetAlert(true);
		} else if (status == NetworkUtil.TYPE_MOBILE) {
			showInternetAlert(true);
		} else {
			showInternetAlert(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(brInternetReceiver);
	}

	/**
	 * initializing activity common component
	 * 
	 * */
	private void init() {
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setOnClickListener(this);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		try {
			// The version line is shown only when versionName parses as a float: "1.0" shows
			// "Version 1.0" and "1.10" shows "Version 1.1", while "1.2.3" throws, is caught, and
			// leaves tvVersion unchanged.
			pInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			tvVersion.setText("Version "
					+ Float.parseFloat(pInfo.versionName));
		} catch (Exception err) {
			err.printStackTrace();
		}
		// Only the value 1 selects terms; any other value, including the default 0 used when the
		// extra is missing, selects the privacy policy.
		number = getIntent().getIntExtra("number", 0);
		if (number == 1) {
			tvTitle.setText("TERMS");
		} else {
			tvTitle.setText("PRIVACY POLICY");
		}
		pdLoading = (ProgressBar) findViewById(R.id.pdLoading);
		pdLoading.setVisibility(View.VISIBLE);
		wvTerms = (WebView) findViewById(R.id.wvTerms);
		// Scripts on the loaded pages can run only because JavaScript is switched on here.
		wvTerms.getSettings().setJavaScriptEnabled(true);
		wvTerms.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner made visible above is hidden once any page, including one reached
				// through a link, finishes loading.
				pdLoading.setVisibility(View.GONE);
			}
		});
		// Connectivity is checked only once, here; later broadcasts only toggle the hint and do
		// not start the load.
		if (NetworkUtil.getConnectivityStatus(TermsActivity.this) != NetworkUtil.TYPE_NOT_CONNECTED) {
			if (number == 1) {
				wvTerms.loadUrl("http://app.example/terms.html");
			} else {
				wvTerms.loadUrl("http://app.example/privacy.html");
			}
		} else {
			// Offline, nothing will finish loading, so the spinner is hidden straight away.
			pdLoading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llvBack:
			onBackPressed();
			break;
		}
	}
}
