/*
 * Lets a user ask for a password reset email by typing the address of their account. The trimmed
 * email is looked up in the Parse user table. When a row matches and its username contains ".com",
 * the reset request is sent through ParseUser; otherwise an OK dialog says why nothing was sent.
 * One progress dialog, built once in init, is shown before the lookup and dismissed on every
 * completion path, including the offline one. A receiver registered in onCreate and unregistered
 * in onDestroy toggles a no-internet hint as connectivity changes.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ForgotPassword extends Activity implements View.OnClickListener
{

	EditText etLoginEmail;
	ProgressDialog progressDialog;
	Button btnPassword;
	/**
	 * Holds the trimmed address from the last submit; the Parse callbacks read it after
	 * changePassword has already returned.
	 */
	String strEmail = "";

	TextView tvTitle;
	ImageView ivMenu;
	ImageView ivSearch;
	LinearLayout llvBack, llvForgotPassword;

	TextView tvBackLogin;
	BroadcastReceiver brInternetReceiver;
	IntentFilter infInternetFilter;
	TextView tvInternetHInt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the header layout
		// can only be set after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_forgot_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

		// init must run first because it creates infInternetFilter and finds tvInternetHInt, which
		// checkNetwork and registerReceiver below both use.
		init();
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(ForgotPassword.this));
		// Sets the hint once from the current state, since the receiver only reacts to later
		// broadcasts.
		checkNetwork();
		brInternetReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Reads a boolean extra named "internet"; a missing key reads as false, which
				// shows the hint.
				showInternetAlert(intent.getExtras().getBoolean("internet"));
			}
		};
		registerReceiver(brInternetReceiver, infInternetFilter);

	}

	private void showInternetAlert(Boolean connected)
	{
		if (connected)
		{
			tvInternetHInt.setVisibility(View.GONE);
		}
		else
		{
			tvInternetHInt.setVisibility(View.VISIBLE);

		}
	}

	private void checkNetwork()
	{
		int status = NetworkUtil.getConnectivityStatus(this);

		// Only Wi-Fi or mobile count as connected here; any other status from NetworkUtil shows
		// the hint.
		if ((status == NetworkUtil.TYPE_WIFI) || (status == NetworkUtil.TYPE_MOBILE))
		{
			showInternetAlert(true);

		}
		else
		{
			showInternetAlert(false);
		}
	}

	private void init()
	{
		infInternetFilter = new IntentFilter();
		// Only broadcasts sent with this action string reach brInternetReceiver.
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("FORGOT PASSWORD");

		tvBackLogin = (TextView) findViewById(R.id.tvbacklogin);
		tvBackLogin.setOnClickListener(this);

		llvBack = (LinearLayout) findViewById(R.id.llvBack);

		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setVisibility(View.GONE);

		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);

		btnPassword = (Button) findViewById(R.id.btngetPassword);
		btnPassword.setOnClickListener(this);
		llvBack.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);

		llvForgotPassword = (LinearLayout) findViewById(R.id.llvForgotPassword);
		etLoginEmail = (EditText) findViewById(R.id.etLoginEmail);
		GifojiUtils.setErrorAction(etLoginEmail, llvForgotPassword);
		ForGotGoAction(etLoginEmail);
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
	}

	private void ForGotGoAction(EditText etEmail)
	{
		etLoginEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Masking keeps only the action bits, so IME flags combined into actionId don't
				// stop the GO match.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result)
				{
				case EditorInfo.IME_ACTION_GO:
					changePassword();
					break;

				}
				// Returning true consumes every editor action, including ones other than GO, so
				// the keyboard's default handling never runs.
				return true;
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btngetPassword:
			changePassword();
			break;

		case R.id.tvbacklogin:
			onBackPressed();
			break;

		case R.id.llvBack:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	private void changePassword()
	{
		strEmail = etLoginEmail.getText().toString().trim();
		GifojiUtils.hideSoftKeyboard(this);

		// Empty input makes no network call; it focuses the field and swaps the container
		// background to the highlight drawable.
		if (GifojiUtils.isEmpty(strEmail))
		{
			etLoginEmail.requestFocus();
			llvForgotPassword.setBackgroundResource(R.drawable.et_highlightbackground);
		}
		else
		{
			progressDialog.show();
			// Unlike checkNetwork, this treats any status other than TYPE_NOT_CONNECTED as online.
			if (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED)
			{
				ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
				query.whereEqualTo("email", strEmail);
				// The callback runs later with the first user row whose email equals the input,
				// which is why the email and dialog are read from fields.
				query.getFirstInBackground(new GetCallback<ParseObject>()
				{

					@Override
					public void done(ParseObject object, ParseException e)
					{
						if (object != null)
						{
							// The username decides the path: one containing ".com" goes on to the
							// reset request and leaves the dialog open for requestChangePassword
							// to close, any other gets the Facebook message.
							if (object.getString("username").contains(".com"))
							{
								requestChangePassword(strEmail, progressDialog);
							}
							else
							{
								progressDialog.dismiss();
								GifojiUtils.showOkDialog(ForgotPassword.this, "Gifoji", "Logged in through facebook so unable to process your request");
							}
						}
						else
						{
							// No matching row lands here, and the message carried by e is shown.
							progressDialog.dismiss();
							GifojiUtils.showOkDialog(ForgotPassword.this, "Gifoji", e.getLocalizedMessage());
						}

					}

				});

			}

			else
			{
				progressDialog.dismiss();
				GifojiUtils.showInternetAlert(ForgotPassword.this);
			}
		}
	}

	/**
	 * Receives the dialog that changePassword showed and dismisses it once the reset call
	 * finishes, on success or error.
	 */
	private void requestChangePassword(final String strEmail, final ProgressDialog progressDialog)
	{
		ParseUser.requestPasswordResetInBackground(strEmail, new RequestPasswordResetCallback()
		{

			@Override
			public void done(ParseException e)
			{
				if (e == null)
				{
					// The analytics event is logged only on success, before the dialog closes.
					GifojiUtils.flurryEvent("ForgotPassword", strEmail, "ForgotPassword");

					progressDialog.dismiss();
					GifojiUtils.showOkDialog(ForgotPassword.this, "Gifoji", "Link sent to your mail");
				}
				else
				{
					progressDialog.dismiss();
					GifojiUtils.showOkDialog(ForgotPassword.this, "Gifoji", e.getLocalizedMessage());
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(brInternetReceiver);
	}
}
