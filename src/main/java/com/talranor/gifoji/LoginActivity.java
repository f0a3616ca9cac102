/*
 * Presents an email and password sign-in screen backed by Parse user login, with links to sign-up,
 * password recovery and two terms pages. onCreate builds the views through init, shows or hides an
 * offline hint based on current connectivity, and then keeps that hint updated from a broadcast
 * receiver that onDestroy unregisters. The sign-in button and the keyboard's Go action both lead
 * to AuthenticateUser. It validates the fields, checks connectivity, logs in asynchronously,
 * reconciles the stored language with the user record and opens the next screen. Back navigation
 * returns to FbLoginActivity when the launching intent carries an isFromSettings extra.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginActivity extends Activity implements View.OnClickListener {

	EditText etLoginEmail, etLoginPassword;
	TextView tvTitle, tvForgotPassword, tvNeedAccount, tvAgreeHint,
			tvInternetHInt;
	LinearLayout llvEmail, llvPassword, llvBack;
	ImageView ivMenu, ivSearch;
	Button btnSignIn;
	ProgressDialog progressDialog;
	/**
	 * Trimmed credentials from the most recent sign-in attempt, overwritten on each call to
	 * AuthenticateUser.
	 */
	String strUserName, strPassword;
	/**
	 * Created in onCreate and unregistered in onDestroy; the two calls must stay paired, or the
	 * activity leaks the receiver.
	 */
	BroadcastReceiver brInternetReceiver;
	IntentFilter infInternetFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
		   // Sets a process-wide default handler for every thread, before init, so that crashes
		   // during view setup also reach it.
		   Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		init();
		// Sets the hint from the current state at once, because the receiver only reacts to later
		// broadcasts.
		checkNetwork();
		// create the anonymous class for receiver
		brInternetReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the "internet" boolean reads as false and therefore shows
				// the offline hint.
				showInternetAlert(intent.getExtras().getBoolean("internet"));

			}
		};
		// register the receiver
		registerReceiver(brInternetReceiver, infInternetFilter);

	}

	private void showInternetAlert(Boolean connected) {
		if (connected) {
			tvInternetHInt.setVisibility(View.GONE);
		} else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Makes two ranges of the terms string clickable; each range opens TermsActivity with "number"
	 * 1 or 2. The offsets are fixed character positions in the text produced by Html.fromHtml, so
	 * editing that string resource can move the links. With end-exclusive spans, 35–40 covers five
	 * characters and 42–50 covers eight.
	 */
	private void addClickListner() {
		CharSequence con = Html.fromHtml(getResources().getString(
				R.string.terms_conditions));
		SpannableString ss = new SpannableString(con);
		ClickableSpan span1 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// show intent
				Intent i1 = new Intent(LoginActivity.this, TermsActivity.class);
				i1.putExtra("number", 1);
				startActivity(i1);
			}
		};
		ClickableSpan span2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent i1 = new Intent(LoginActivity.this, TermsActivity.class);
				i1.putExtra("number", 2);
				startActivity(i1);
			}
		};
		ss.setSpan(span1, 35, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 35, 40,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(span2, 42, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 42, 50,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgreeHint.setTextColor(getResources()
				.getColor(android.R.color.black));
		tvAgreeHint.setText(ss);
		tvAgreeHint.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight stops the whole link range from flashing with a colored
		// background when tapped.
		tvAgreeHint.setHighlightColor(getResources().getColor(
				android.R.color.transparent));
	}

	/**
	 * Only Wi-Fi or mobile counts as connected here, so any other status shows the hint.
	 * AuthenticateUser instead accepts anything other than TYPE_NOT_CONNECTED.
	 */
	private void checkNetwork() {
		int status = NetworkUtil.getConnectivityStatus(this);

		if (status == NetworkUtil.TYPE_WIFI
				|| status == NetworkUtil.TYPE_MOBILE) {
			showInternetAlert(true);
		} else {
			showInternetAlert(false);
		}

	}

	private void init() {
		// The filter must exist before onCreate registers the receiver, which is why it is built
		// first.
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		// add action to filter
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
		tvNeedAccount = (TextView) findViewById(R.id.tvNeedAccount);
		tvNeedAccount.setOnClickListener(this);
		llvPassword = (LinearLayout) findViewById(R.id.llvPassword);
		etLoginPassword = (EditText) findViewById(R.id.etLoginPassword);
		GifojiUtils.setErrorAction(etLoginPassword, llvPassword);
		llvEmail = (LinearLayout) findViewById(R.id.llvEmail);
		etLoginEmail = (EditText) findViewById(R.id.etLoginEmail);
		GifojiUtils.setErrorAction(etLoginEmail, llvEmail);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("LOGIN");
		tvAgreeHint = (TextView) findViewById(R.id.tvAgreeHint);
		// Needs tvAgreeHint to be assigned already, so this call must stay after the findViewById
		// above.
		addClickListner();
		llvBack = (LinearLayout) findViewById(R.id.llvBack);

		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		llvBack.setOnClickListener(this);
		btnSignIn = (Button) findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(this);
		tvForgotPassword.setOnClickListener(this);
		// The listener is attached to the field, so etLoginPassword must be assigned before this
		// call.
		logInGoAction(etLoginPassword);
		progressDialog = new ProgressDialog(this);
		// Being non-cancelable keeps the spinner up until the login callback or the offline branch
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);

	}

	private void logInGoAction(EditText etLoginPassword) {
		this.etLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Masking strips the option flags from actionId, so Go matches even when flags are
				// combined with it. The method returns true for every action, so the editor
				// consumes all of them.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_GO:
					AuthenticateUser();
				default:
					break;
				}
				return true;
			}
		});
	}

	protected void AuthenticateUser() {
		GifojiUtils.hideSoftKeyboard(LoginActivity.this);
		strUserName = etLoginEmail.getText().toString().trim();
		strPassword = etLoginPassword.getText().toString().trim();
		// The email field is checked first, so when both fields are blank only the email field is
		// focused and highlighted.
		if (GifojiUtils.isEmpty(strUserName)) {
			etLoginEmail.requestFocus();
			llvEmail.setBackgroundResource(R.drawable.et_highlightbackground);

		} else if (GifojiUtils.isEmpty(strPassword)) {
			etLoginPassword.requestFocus();
			llvPassword
					.setBackgroundResource(R.drawable.et_highlightbackground);

		} else {
			// show dialog
			progressDialog.show();
			// If the device is offline, the dialog shown just above is closed immediately and no
			// login request is made.
			if (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED) {

				ParseUser.logInInBackground(strUserName, strPassword,
						new LogInCallback() {
							public void done(ParseUser user, ParseException e) {
								if (e == null) {
									if (user != null) {
										GifojiUtils
												.flurryEvent("UserLogin",
														user.getObjectId(),
														"UserLogin");
										// When the server record has a language, a first install
										// pushes the locally chosen language up and clears the
										// flag, while a later login copies the server value into
										// local preferences. When the record has none, the local
										// language is always saved to the server.
										if (user.containsKey("language_id")) {
											if (GifojiUtils.isFirstInstalled) {
												user.put(
														"language_id",
														MySharedPreferences
																.getUserLanguage(getApplicationContext()));
												user.saveInBackground();
												GifojiUtils.isFirstInstalled = false;
											} else {
												MySharedPreferences
														.setUserLanguage(
																getApplicationContext(),
																user.getString("language_id"));
											}
										} else {
											user.put(
													"language_id",
													MySharedPreferences
															.getUserLanguage(getApplicationContext()));
											user.saveInBackground();

										}

										progressDialog.dismiss();
										// Only the combination of installed status false and video
										// status false leads to SplashActivity1; every other
										// combination opens MainActivity. Each branch calls
										// finish, so this screen is left out of the back stack.
										if (!MySharedPreferences
												.getinstalleedStatus(getApplicationContext())) {
											if (!MySharedPreferences
													.getVideoStatus(getApplicationContext())) {
												LoginActivity.this.startActivity(new Intent(
														LoginActivity.this,
														SplashActivity1.class));
												LoginActivity.this.finish();
											} else {
												LoginActivity.this.startActivity(new Intent(
														LoginActivity.this,
														MainActivity.class));
												LoginActivity.this.finish();

											}
										} else {
											LoginActivity.this.startActivity(new Intent(
													LoginActivity.this,
													MainActivity.class));
											LoginActivity.this.finish();

										}

										// Hooray! The user is logged in.
									}
								} else {
									// Login failed. Look at the ParseException
									// to see what happened.
									progressDialog.dismiss();
									// Any ParseException produces the same message, whatever its
									// cause.
									GifojiUtils.showOkDialog(
											LoginActivity.this, "Gifoji",
											"Invalid login details");
								}
							}
						});

			} else {
				progressDialog.dismiss();
				GifojiUtils.showInternetAlert(this);
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Routes taps from the views registered in init; sign-in shares AuthenticateUser with the
		// keyboard Go action.
		switch (v.getId()) {
		case R.id.btnSignIn:
			AuthenticateUser();
			break;
		case R.id.tvNeedAccount:
			Intent signUp = new Intent(LoginActivity.this, SignUpActivity.class);
			startActivity(signUp);
			break;
		case R.id.tvForgotPassword:
			Intent forgo = new Intent(LoginActivity.this, ForgotPassword.class);
			startActivity(forgo);
			break;

		case R.id.llvBack:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		Bundle bundle = getIntent().getExtras();
		// Only the presence of the key matters; its value is never read.
		if (bundle != null && bundle.containsKey("isFromSettings")) {
					try{
						// REORDER_TO_FRONT brings an existing FbLoginActivity forward instead of
						// stacking a new one, and if that start throws, a plain start is tried
						// instead.
						startActivity((new Intent(LoginActivity.this,
								FbLoginActivity.class)).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						finish();
			    	} catch (Exception e) {
				    	e.printStackTrace();
				    	startActivity(new Intent(this,
								FbLoginActivity.class));
			    		finish();
			        }
		
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(brInternetReceiver);
	}

	public void send() {
	}

}
