/*
 * Registers a new Parse user from first name, last name, email and password fields, then routes to
 * the next screen. Validation, the connectivity check and the sign-up request all happen in
 * registerUser, which is reached from the sign-up button or the Go key of the password field.
 * checkNetwork sets the offline hint's first state, and a receiver registered in onCreate and
 * removed in onDestroy updates it afterwards. The agreement text carries two clickable ranges that
 * open TermsActivity with page number 1 or 2.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignUpActivity extends Activity implements OnClickListener {
	EditText etUserSignUpEmail, etUserSignUpPassword, etUserFirstName, etUserLastName;
	Button btnUserSignup;
	TextView tvUserAlreadyHaveAccount, tvTitle, tvInternetHInt,tvAgreeHint;
	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;
	ParseUser parseUser;
	/**
	 * Hold the trimmed field values from the most recent registerUser call.
	 */
	String strFirstName, strLastName, strEmail, strPassword;
	ProgressDialog progressDialog;
	BroadcastReceiver brInternetReceiver;
	IntentFilter infInternetFilter;

	boolean userPressedKey = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sign_up);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		init();
		// Runs after init because it needs tvInternetHInt to be looked up.
		checkNetwork();
		tvTitle.setText("SIGN UP");

		brInternetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast must carry an extras bundle. A missing "internet" key reads as
				// false, which shows the offline hint.
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		// Listens only for the custom action added to the filter in init. This registration pairs
		// with the unregisterReceiver call in onDestroy.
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
		// Any status other than Wi-Fi or mobile, including unknown values, counts as offline.
		if (conn != NetworkUtil.TYPE_WIFI && conn != NetworkUtil.TYPE_MOBILE) {
			showInternetAlert(false);
		} else {
			showInternetAlert(true);
		}
	}

	private void init() {
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		// The action must be added before onCreate registers the receiver with this filter.
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		etUserFirstName = (EditText) findViewById(R.id.etUserFirstName);
		GifojiUtils.setErrorAction(etUserFirstName, null);
		etUserLastName = (EditText) findViewById(R.id.etUserLastName);
		GifojiUtils.setErrorAction(etUserLastName, null);
		etUserSignUpEmail = (EditText) findViewById(R.id.etUserSignUpEmail);
		GifojiUtils.setErrorAction(etUserSignUpEmail, null);
		etUserSignUpPassword = (EditText) findViewById(R.id.etUserSignUpPassword);
		GifojiUtils.setErrorAction(etUserSignUpPassword, null);
		ivMenu.setVisibility(View.GONE);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		tvAgreeHint= (TextView) findViewById(R.id.tvAgreeHint);
		// Called after tvAgreeHint is looked up, because it writes the spanned text into that
		// view.
		addClickListner();
		tvUserAlreadyHaveAccount = (TextView) findViewById(R.id.tvUserAlreadyHaveAccount);
		btnUserSignup = (Button) findViewById(R.id.btnUserSignup);
		btnUserSignup.setOnClickListener(this);
		tvUserAlreadyHaveAccount.setOnClickListener(this);
		llvBack.setOnClickListener(this);
		UserSignupGoAction(etUserSignUpPassword);
		// The dialog cannot be cancelled, so it stays until a branch of registerUser or its
		// callback dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
	}
	private void addClickListner() {
		// Html.fromHtml removes the markup, so the span offsets below count characters of the
		// rendered text, not of the raw resource.
		CharSequence termsText = Html.fromHtml(getResources().getString(R.string.terms_conditions));

		SpannableString ss = new SpannableString(termsText);

		ClickableSpan TermAndConditions = new ClickableSpan() {
			@Override public void onClick(View view)
			{
				Intent i=new Intent(SignUpActivity.this,TermsActivity.class);
				i.putExtra("number", 1);
				startActivity(i);

			}
		};
		ClickableSpan privacy = new ClickableSpan() {
			@Override public void onClick(View view)
			{
				Intent i=new Intent(SignUpActivity.this,TermsActivity.class);
				i.putExtra("number", 2);
				startActivity(i);

			}
		};
		// Fixed offsets into the rendered terms text, with the end excluded: 35 to 40 covers five
		// characters and 42 to 50 covers eight. Any change to the string resource needs these
		// numbers updated, or the links will cover the wrong words.
		ss.setSpan(TermAndConditions, 35, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 35, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(privacy, 42, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 42, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgreeHint.setTextColor(getResources().getColor(android.R.color.black));
		tvAgreeHint.setText(ss);
		// LinkMovementMethod is required for the ClickableSpans to receive taps. The transparent
		// highlight hides the selection flash when a link is tapped.
		tvAgreeHint.setMovementMethod(LinkMovementMethod.getInstance());
		tvAgreeHint.setHighlightColor(getResources().getColor(android.R.color.transparent));
	}


	private void UserSignupGoAction(EditText etUserSignUpPassword) {
		this.etUserSignUpPassword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking leaves only the action id, so IME flag bits do not block the Go match.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result) {
				case EditorInfo.IME_ACTION_GO:
					registerUser();
					break;
				default:
					break;
				}
				// Every editor action is consumed, not only Go.
				return true;

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUserSignup:
			registerUser();
			break;
		case R.id.tvUserAlreadyHaveAccount:
			onBackPressed();
			break;
		case R.id.llvBack:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void registerUser() {
		GifojiUtils.hideSoftKeyboard(SignUpActivity.this);
		// The fields are checked in order: first name, last name, email, then password. Only the
		// first empty one is focused and highlighted, and this method never resets a highlight.
		strFirstName = etUserFirstName.getText().toString().trim();
		strLastName = etUserLastName.getText().toString().trim();
		strEmail = etUserSignUpEmail.getText().toString().trim();
		// The password is trimmed too, so leading and trailing spaces are not sent.
		strPassword = etUserSignUpPassword.getText().toString().trim();
		if (GifojiUtils.isEmpty(strFirstName)) {
			etUserFirstName.requestFocus();
			etUserFirstName.setBackgroundResource(R.drawable.et_highlightbackground);
		} else if (GifojiUtils.isEmpty(strLastName)) {
			etUserLastName.requestFocus();
			etUserLastName.setBackgroundResource(R.drawable.et_highlightbackground);
		} else if (GifojiUtils.isEmpty(strEmail)) {
			etUserSignUpEmail.requestFocus();
			etUserSignUpEmail.setBackgroundResource(R.drawable.et_highlightbackground);
		} else if (GifojiUtils.isEmpty(strPassword)) {
			etUserSignUpPassword.requestFocus();
			etUserSignUpPassword.setBackgroundResource(R.drawable.et_highlightbackground);
		} else {

			// Shown before the connectivity check. Each outcome, including the offline branch,
			// dismisses it.
			progressDialog.show();

			// Only the not-connected status blocks the request. Any other status proceeds.
			if (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED) {
				ParseUser user = new ParseUser();
				// The email serves as both the username and the email address.
				user.setUsername(strEmail);
				user.setPassword(strPassword);
				user.setEmail(strEmail);
				user.put("firstName", strFirstName);
				user.put("lastName", strLastName);
				user.put("language_id", GifojiUtils.getDefultOrUserSelectedLanguage(getApplicationContext()));
				user.signUpInBackground(new SignUpCallback() {

					@Override
					public void done(ParseException e) {

						if (e == null) {
							// After a successful sign-up, Parse's current user is the new account.
							// The null check only guards the analytics event.
							parseUser = ParseUser.getCurrentUser();
							if (parseUser != null)
								GifojiUtils.flurryEvent("UserSignUp", parseUser.getObjectId(), "UserSignUp");
							progressDialog.dismiss();
							TextView tvMessage = null;
							AlertDialog alert = new AlertDialog.Builder(SignUpActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Gifoji").setMessage("Successfully Registered")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Goes to SplashActivity1 only when both the installed status
									// and the video status are false. For example, installed false
									// and video true, or installed true, leads to MainActivity.
									if (!MySharedPreferences.getinstalleedStatus(getApplicationContext())) {
										if (!MySharedPreferences.getVideoStatus(getApplicationContext())) {
											startActivity(new Intent(SignUpActivity.this, SplashActivity1.class));
											finish();
										} else {
											startActivity(new Intent(SignUpActivity.this, MainActivity.class));
											finish();
										}
									} else {
										startActivity(new Intent(SignUpActivity.this, MainActivity.class));
										finish();
									}
								}
							}).show();
							// The message view exists only after show(), so centering has to come
							// after it.
							tvMessage = ((TextView) alert.findViewById(android.R.id.message));
							tvMessage.setGravity(Gravity.CENTER);
						} else {
							progressDialog.dismiss();
							// e.toString() shows the exception class name followed by its message.
							GifojiUtils.showOkDialog(SignUpActivity.this, "Gifoji", e.toString());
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
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(brInternetReceiver);
	}
}
