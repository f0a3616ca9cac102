/*
 * Shows an About screen with a web page loaded into a WebView, the app's version name, two buttons
 * that open TermsActivity, and a hint that is visible while there is no connectivity. onCreate
 * sets up the custom title bar and calls init, which wires the views and starts the page load. It
 * then sets the hint from the current connectivity and registers a receiver for the app's internet
 * broadcast, so the hint follows later changes until onDestroy unregisters it.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranor.gifoji.util.NetworkUtil;

public class AboutUs extends Activity implements OnClickListener {

	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;
	TextView tvTitle, tvVersion, tvInternetHInt;
	Button btnTerms, btnPrivacy;
	WebView wvAboutUs;
	ProgressDialog progressDialog;
	IntentFilter infInternetFilter;
	BroadcastReceiver brInternetReceiver;

	String version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and the header layout is attached
		// only after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_about_us);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);
		// This replaces the default handler for every thread in the process, not only for this
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

		init();
		
		// This runs after init because init looks up tvInternetHInt, which showInternetAlert
		// changes.
		checkNetwork();

		brInternetReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The state comes from the boolean extra "internet". A missing key reads as false,
				// which shows the hint.
				showInternetAlert(intent.getExtras().getBoolean("internet"));

			}
		};
		// This registration pairs with the unregisterReceiver call in onDestroy.
		registerReceiver(brInternetReceiver, infInternetFilter);

	}

	private void showInternetAlert(Boolean connected) {
		if (connected) {
			tvInternetHInt.setVisibility(View.GONE);
		} else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}
	}

	private void checkNetwork() {
		int conn = NetworkUtil.getConnectivityStatus(this);
		// Only Wi-Fi and mobile count as connected. Any other status from NetworkUtil shows the
		// hint.
		if ((conn == NetworkUtil.TYPE_WIFI || conn == NetworkUtil.TYPE_MOBILE)) {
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

	public void init() {
		
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		// The receiver hears only broadcasts sent with exactly this action string.
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("ABOUT US");
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);

		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setOnClickListener(this);
		tvVersion = (TextView) findViewById(R.id.tvVersion);

		// A failed lookup is only logged. version then stays null and tvVersion keeps its layout
		// text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pInfo.versionName;
			tvVersion.setText("Version " + version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		btnTerms = (Button) findViewById(R.id.btnTerms);
		btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
		btnTerms.setOnClickListener(this);
		btnPrivacy.setOnClickListener(this);
		wvAboutUs = (WebView) findViewById(R.id.wvAboutUs);
		// The dialog must exist before the WebViewClient callbacks below call show or dismiss on
		// it.
		progressDialog();
		wvAboutUs = (WebView) findViewById(R.id.wvAboutUs);
		wvAboutUs.getSettings().setJavaScriptEnabled(true);
		wvAboutUs.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				progressDialog.show();
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();

			}

		});

		// This first load does not show the dialog. Only navigations through
		// shouldOverrideUrlLoading do.
		wvAboutUs.loadUrl("http://app.example/aboutus.html");
	}

	private void progressDialog() {
		progressDialog = new ProgressDialog(this);
		// The dialog is cancelable so the user can dismiss it while a page is still loading.
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTerms:
			// sendIntent puts its argument under the extra "number": Terms sends 1 and Privacy
			// sends 2.
			sendIntent(1);
			break;
		case R.id.btnPrivacy:
			sendIntent(2);
			break;
		case R.id.llvBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void sendIntent(int i) {
		Intent intent = new Intent(this, TermsActivity.class);
		intent.putExtra("number", i);
		startActivity(intent);

	}
}
