/*
 * Signs a user in with Facebook through Parse, fills in their Parse user record, and then opens
 * either a splash screen or the main screen. A tap on the sign-in layout starts the Parse Facebook
 * login. New users then follow fetchDetails, the duplicate-email check, FacebookSignUpProcess, an
 * optional downloadImage, update, checkEmail and finally navigateToMainActivity. Returning users
 * only have language_id reconciled before checkEmail. The profile fields, pictureUri, file and
 * accessToken are written by trackers and async callbacks and read later by update. onCreate also
 * starts a remote version check and registers two receivers, which onDestroy unregisters.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Async callbacks from Parse, Ion, the Graph API and AsyncTask hand control to each other, so the
 * fields below carry state between steps rather than between method calls.
 */
public class FbLoginActivity extends Activity implements View.OnClickListener {

	boolean isFacebookbuttonClicked;
	/**
	 * Filled by fetchDetails and read by FacebookSignUpProcess and update. Only userName starts as
	 * an empty string; the rest stay null until the Graph response contains their key.
	 */
	String firstName, lastName, id, email, userName = "";
	/**
	 * Set by profileTracker to an 800x800 picture URI and cleared by downloadImage when the
	 * download yields no bytes; update attaches profile_pic only while this is non-empty.
	 */
	Uri pictureUri;
	CallbackManager callbackManager;
	ProgressDialog progressDialog;
	LinearLayout llvSignInFacebook;
	/**
	 * Written only by accessTokenTracker; the login callback needs it to be non-null for a new
	 * user, otherwise the new account is deleted.
	 */
	AccessToken accessToken;
	AccessTokenTracker accessTokenTracker;
	ProfileTracker profileTracker;
	TextView tvNoFbAccount, tvAgreeHint, tvSkip, tvInternetHInt;
	BroadcastReceiver brInternetReceiver, brLogoutReceiver;
	IntentFilter infInternetFilter, infLogoutFilter;
	/**
	 * Built in downloadImage.onPostExecute and stored as profile_pic by update; it is only read
	 * after its save callback fires.
	 */
	ParseFile file;
	PackageInfo pInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fb_login);
		// The version check is asynchronous and touches only preferences and a dialog, so it can
		// start before the views are bound.
		checkVersion();
		// init must come before checkNetwork, because showInternetAlert uses tvInternetHInt, which
		// init looks up.
		init();
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

		checkNetwork();
		// The receivers are created here and registered on the next lines; registering first would
		// pass null receivers.
		addReceivers();
		registerReceiver(brInternetReceiver, infInternetFilter);
		registerReceiver(brLogoutReceiver, infLogoutFilter);
		callbackManager = CallbackManager.Factory.create();
		// Keeps accessToken in step with the SDK's current token, so that the login callback can
		// hand it to fetchDetails.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				accessToken = currentAccessToken;
			}
		};

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// Refreshes the profile for the current token; the picture URI is taken only if a
				// current profile already exists at this moment.
				Profile.fetchProfileForCurrentAccessToken();
				if (Profile.getCurrentProfile() != null) {
					pictureUri = Profile.getCurrentProfile().getProfilePictureUri(800, 800);
				}

			}
		};
	}

	// -------------------------------------check internet ----------------------------------------------------------

	private void addReceivers() {
		brInternetReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the boolean extra "internet". A missing key reads as false, which shows
				// the no-internet hint.
				showInternetAlert(intent.getExtras().getBoolean("internet"));

			}
		};
		brLogoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A logout broadcast closes this screen.
				finish();
			}
		};
	}


	/**
	 * Reads the first app_version row, caches its share and media settings in preferences, fetches
	 * the swipe gif if needed, and shows an update dialog when the remote version is newer.
	 */
	private void checkVersion() {
		final AlertDialog.Builder altUpdate = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("app_version");
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(final ParseObject parseobject, ParseException parseexception) {
				if (parseexception == null) {
					MySharedPreferences.setShareUrl(getApplicationContext(), parseobject.getString("share_url"));
					MySharedPreferences.setShareMessage(getApplicationContext(), parseobject.getString("share_message"));
					MySharedPreferences.setEnableText(getApplicationContext(), parseobject.getString("btesting"));
					// A period is appended to the stored Google images message.
					MySharedPreferences.setGoogleImagesText(getApplicationContext(), parseobject.getString("google_images_message") + ".");
					MySharedPreferences.setMediaUrl(getApplicationContext(), parseobject.getString("app_media_url"));
					MySharedPreferences.setSwipeHintGifName(getApplicationContext(), parseobject.getString("gif_swipe_name"));
					final String gifSwipeName = parseobject.getString("gif_swipe_name");
					final ParseFile file = (ParseFile) parseobject.get("gif_swipe");
					// The gif is downloaded only when getExistingFilePath returns an empty result for
					// this name, so a copy already on disk is kept.
					if (file != null && TextUtils.isEmpty(GifojiUtils.getExistingFilePath(gifSwipeName))) {
						final File root = new File(GifojiUtils.PATH);
						if (!root.exists()) root.mkdirs();
						// Ion streams the file into GifojiUtils.PATH under the name from
						// gif_swipe_name; the callback only logs and ignores any error.
						Ion.with(FbLoginActivity.this).load(file.getUrl()).write(new File(GifojiUtils.PATH + "/" + gifSwipeName)).setCallback(new FutureCallback<File>() {
							@Override
							public void onCompleted(Exception e, File file) {
								GifojiUtils.UpdateLog("swipe hint gif downloaded from parseat    " + GifojiUtils.FormatMilliseconds(System.currentTimeMillis()));
							}
						});
					}

					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Versions are compared as floats: for example, remote "2.1" against installed
					// "2.0" gives 2.1 > 2.0, so the dialog is shown. Equal or lower values show
					// nothing.
					if (Float.parseFloat(parseobject.getString("android_app_version")) > Float.parseFloat(pInfo.versionName)) {

						altUpdate.setTitle("Update Available");

						// A required update offers only an Update button, which opens the store
						// page built from google_play_store_column.
						if (parseobject.getBoolean("isrequired")) {
							altUpdate.setMessage(parseobject.getString("required_message"));
							altUpdate.setPositiveButton("Update", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + parseobject.getString("google_play_store_column")));
									startActivity(intent);
								}
							});
						} else {
							// An optional update adds a Later button that only dismisses the
							// dialog.
							altUpdate.setMessage(parseobject.getString("opitional_message"));
							altUpdate.setPositiveButton("Later", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();

								}
							});
							altUpdate.setNegativeButton("Update", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + parseobject.getString("google_play_store_column")));
									startActivity(intent);
								}
							});
						}

						altUpdate.show();
					}
				}
			}
		});

	}

	private void checkNetwork() {
		int connectionStatus = NetworkUtil.getConnectivityStatus(this);
		// Only Wi-Fi or mobile status counts as connected; any other status shows the hint.
		if (connectionStatus == NetworkUtil.TYPE_WIFI || connectionStatus == NetworkUtil.TYPE_MOBILE) {
			showInternetAlert(true);
		} else {
			showInternetAlert(false);
		}

	}

	private void showInternetAlert(Boolean connected) {
		if (connected) {
			tvInternetHInt.setVisibility(View.GONE);
		} else {
			tvInternetHInt.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------------ Fetching Facebook Profile info-----------------------------------------

	public void fetchDetails(AccessToken accessToken) {
		// Each failure branch below dismisses this progress dialog, and on success update
		// dismisses it after saving.
		progressDialog.show();
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				// A field is overwritten only when its key is present, so a missing key leaves the
				// value the field already held.
				if (object != null) {
					if (object.has("first_name"))
						firstName = object.optString("first_name");
					if (object.has("last_name"))
						lastName = object.optString("last_name");
					if (object.has("id"))
						id = object.optString("id");
					if (object.has("email"))
						email = object.optString("email");
					if (object.has("name"))
						userName = object.optString("name");

					// When Facebook supplies an email, _User is searched for it. Any match deletes
					// the just-created current user and tells them the email is taken.
					if (email != null && !email.isEmpty()) {
						ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
						query.whereEqualTo("email", email);
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(final List<ParseObject> list, ParseException e) {
								if (e == null) {
									if (list.size() > 0) {
										ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
											@Override
											public void done(ParseException e) {
												if (e == null) {
													progressDialog.dismiss();
													GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", "You are already registered with this email id. So please use another email id to Sign up or log in with the existing email id");
												} else {
													Log.e("error is", e.getMessage());
													progressDialog.dismiss();
													GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", e.getMessage());
												}
											}
										});
									} else {
										FacebookSignUpProcess();
									}
								} else {
									// A failed query also deletes the new current user before
									// showing the error.
									ParseUser.getCurrentUser().deleteInBackground();
									progressDialog.dismiss();
									GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", e.getMessage());
								}
							}
						});
					} else {
						// Without an email the sign-up proceeds, and checkEmail later asks for an
						// address.
						FacebookSignUpProcess();
					}
				} else {
					Log.e("response is ", response.toString());
					progressDialog.dismiss();
					GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", "Something went wrong. Please try again");
				}
			}
		});
		request.executeAsync();

	}

	/**
	 * Logs the fetched details, then either downloads the profile picture (which ends in update)
	 * or calls update directly.
	 */
	private void FacebookSignUpProcess() {
		final StringBuilder details = new StringBuilder();
		details.append("Facebook user details:\n");
		details.append("firstName  " + firstName + "\n");
		details.append("user id    " + id + "\n");
		details.append("email      " + email + "\n");
		details.append("name       " + userName + "\n");
		if (pictureUri == null || TextUtils.isEmpty(pictureUri.toString().trim()))
			details.append("Usr doesn't have profile pic\n");
		Log.e("status ", "fetching done successfully" + details);

		GifojiUtils.UpdateLog(details + "at    " + GifojiUtils.FormatMilliseconds(System.currentTimeMillis()));
		if (pictureUri != null && !TextUtils.isEmpty(pictureUri.toString().trim()))
			new downloadImage(pictureUri.toString()).execute();
		else {
			Log.e("user doesn't have", "pic");
			update();
		}
	}

	/**
	 * With a current user that has no email key, shows a dialog that cannot be dismissed and asks
	 * for one. Otherwise it goes straight to navigation. A null user does nothing.
	 */
	private void checkEmail() {
		final ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			if (!user.containsKey("email")) {
				final Dialog dlgFEmail = new Dialog(this, R.style.dialog_theme);
				dlgFEmail.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlgFEmail.setContentView(R.layout.validate_email);
				dlgFEmail.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				dlgFEmail.setCancelable(false);
				dlgFEmail.setCanceledOnTouchOutside(false);
				dlgFEmail.getWindow().setGravity(Gravity.CENTER);
				@SuppressWarnings("deprecation")
				final EditText etFacebookEmail = (EditText) dlgFEmail.findViewById(R.id.etFacebookEmail);
				final Button btnUpdate = (Button) dlgFEmail.findViewById(R.id.btnUpdate);
				btnUpdate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// handle keyboard
						GifojiUtils.hideSoftKeyboard(FbLoginActivity.this);
						String email = etFacebookEmail.getText().toString();
						if (GifojiUtils.isEmpty(email)) {
							etFacebookEmail.requestFocus();
							etFacebookEmail.setError("Please enter email address");
						} else if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
							etFacebookEmail.requestFocus();
							etFacebookEmail.setError("Please enter valid  email address");
						} else {
							checkEmailifExists(user, email, dlgFEmail, btnUpdate);
						}

					}
				});
				Button btnCancel = (Button) dlgFEmail.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel deletes the whole user record and closes the dialog, leaving the
						// user on this screen.
						user.deleteInBackground(new DeleteCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									Log.e("deleted", "yes");
								}
							}
						});
						dlgFEmail.dismiss();

					}
				});

				dlgFEmail.show();
			} else
				navigateToMainActivity(false);

		}

	}

	/**
	 * Saves the typed email on the user only if no _User row already holds it, then navigates.
	 */
	private void checkEmailifExists(final ParseUser user, final String email, final Dialog dlgFEmail, final Button btnUpdate) {
		// Disabled while the query runs, which blocks double submits. Each failure path turns it
		// back on.
		btnUpdate.setEnabled(false);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
		query.whereEqualTo("email", email);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					// Only zero matches are accepted. Any existing row, including one for this
					// same user, is treated as taken.
					if (list.size() == 0) {

						user.put("email", email);
						user.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									dlgFEmail.dismiss();
									navigateToMainActivity(false);
								} else {
									// A failed save closes the dialog, so the user stays on this
									// screen with no email stored.
									dlgFEmail.dismiss();
									btnUpdate.setEnabled(true);
									GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", "Error " + e.toString());
								}
							}
						});
					} else {
						GifojiUtils.showOkDialog(FbLoginActivity.this, "Email Address Already Exists", "This email address already exists in our database. Request Password or use a different email address.");
						btnUpdate.setEnabled(true);
					}
				} else {
					dlgFEmail.dismiss();
					btnUpdate.setEnabled(true);
					GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", "Error " + e.toString());
				}
			}
		});
	}

	/**
	 * Copies the collected Facebook fields, picture file and language onto the current ParseUser
	 * and saves it. A null current user leaves everything unchanged.
	 */
	private void update() {
		final ParseUser parseuser = ParseUser.getCurrentUser();
		if (parseuser != null) {
			parseuser.put("firstName", firstName);
			parseuser.put("lastName", lastName);
			parseuser.put("facebookId", id);
			if (email != null && !email.isEmpty()) {
				parseuser.put("email", email);
			}
			// pictureUri is cleared when the download came back empty, so an empty file is never
			// attached here.
			if (pictureUri != null && !TextUtils.isEmpty(pictureUri.toString().trim()))
				parseuser.put("profile_pic", file);
			parseuser.put("language_id", GifojiUtils.getDefultOrUserSelectedLanguage(getApplicationContext()));
			parseuser.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						progressDialog.dismiss();
						// checkEmail runs only after the save, so it sees the email stored above
						// and prompts only when Facebook gave none.
						checkEmail();
					} else {
						progressDialog.dismiss();
						Log.e("error in updating", e.toString());
						GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Downloads the picture off the main thread and re-encodes it as PNG bytes; onPostExecute
	 * uploads those bytes as a ParseFile and then calls update.
	 */
	private class downloadImage extends AsyncTask<String, byte[], byte[]> {
		private String profile_url;

		downloadImage(String profile_url) {
			this.profile_url = profile_url;
		}

		@Override
		protected byte[] doInBackground(String... strings) {
			// An empty array is the failure signal that onPostExecute checks.
			byte[] b = new byte[0];
			try {
				URL url = new URL(profile_url);
				InputStream in = url.openConnection().getInputStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
				b = stream.toByteArray();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// update() runs whether or not the file upload succeeded. A failed download leaves
			// the user without a picture.
			if (result.length == 0) pictureUri = null;
			file = new ParseFile("pic.png", result);
			// update runs in the save callback, so the file is saved before the user record refers
			// to it.
			file.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					update();
				}
			});

		}
	}

	/**
	 * Binds the views, the click handlers and the two intent filters. onCreate needs these before
	 * it checks the network and registers the receivers.
	 */
	private void init() {
		infLogoutFilter = new IntentFilter();
		infLogoutFilter.addAction("com.package.ACTION_LOGOUT");
		infInternetFilter = new IntentFilter();
		tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
		infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");

		tvAgreeHint = (TextView) findViewById(R.id.tvAgreeHint);
		addClickListner();
		// A non-cancelable progress dialog keeps the user from dismissing it while the async
		// sign-up chain runs.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		tvNoFbAccount = (TextView) findViewById(R.id.tvNoFbAccount);
		tvNoFbAccount.setText(" Click Here!");
		tvNoFbAccount.setTextColor(Color.parseColor("#ff5e3a"));

		tvSkip = (TextView) findViewById(R.id.tvSkip);
		tvSkip.setOnClickListener(this);

		llvSignInFacebook = (LinearLayout) findViewById(R.id.llvSignInFacebook);
		llvSignInFacebook.setOnClickListener(this);

		tvNoFbAccount.setOnClickListener(this);
	}

	private void addClickListner() {

		// Turns the terms string resource into text with two clickable ranges, each opening
		// TermsActivity with "number" set to 1 or 2.
		Spanned s = Html.fromHtml(getResources().getString(R.string.terms_conditions));
		SpannableString ss = new SpannableString(s);
		ClickableSpan span1 = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				Intent i1 = new Intent(FbLoginActivity.this, TermsActivity.class);
				i1.putExtra("number", 1);
				startActivity(i1);
			}

		};
		ClickableSpan span2 = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				Intent i1 = new Intent(FbLoginActivity.this, TermsActivity.class);
				i1.putExtra("number", 2);
				startActivity(i1);
			}

		};
		// Offsets 35–40 and 42–50 index the rendered text after HTML parsing. They must be changed
		// with the string resource, and setSpan throws IndexOutOfBoundsException if that text is
		// shorter than 50 characters.
		ss.setSpan(span1, 35, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.GRAY), 35, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ss.setSpan(span2, 42, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.GRAY), 42, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAgreeHint.setTextColor(Color.GRAY);
		tvAgreeHint.setText(ss);
		// Without LinkMovementMethod the ClickableSpans would receive no taps.
		tvAgreeHint.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight stops the link from flashing a colored background when tapped.
		tvAgreeHint.setHighlightColor(getResources().getColor(android.R.color.transparent));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the Facebook login result to ParseFacebookUtils so that the LogInCallback in
		// onClick can fire.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llvSignInFacebook:

				final List<String> permissions = Arrays.asList("public_profile", "user_friends", "email");
				// Any status other than not-connected starts the login.
				if (NetworkUtil.getConnectivityStatus(this) != NetworkUtil.TYPE_NOT_CONNECTED) {
					ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
						@Override
						public void done(final ParseUser user, ParseException err) {
							if (user != null) {
								isFacebookbuttonClicked = true;
								// Only new users go through the Graph fetch and profile save;
								// returning users skip straight to the language and email steps.
								if (user.isNew()) {
									if (accessToken != null) {
										fetchDetails(accessToken);
									} else {
										ParseUser.getCurrentUser().deleteInBackground();
										GifojiUtils.showOkDialog(FbLoginActivity.this, "Gifoji", "Something went wrong. Please try again");
									}
								} else {
									// On a first install, the local language replaces the stored
									// one on the server. Otherwise the server value is copied into
									// local preferences.
									if (!TextUtils.isEmpty(user.getString("language_id"))) {
										if (GifojiUtils.isFirstInstalled) {
											user.put("language_id", GifojiUtils.getDefultOrUserSelectedLanguage(getApplicationContext()));
											user.saveInBackground();
											GifojiUtils.isFirstInstalled = false;
										} else
											MySharedPreferences.setUserLanguage(getApplicationContext(), user.getString("language_id"));
									} else {
										// A user with no language_id gets the local default saved
										// to the server.
										user.put("language_id", GifojiUtils.getDefultOrUserSelectedLanguage(getApplicationContext()));
										user.saveInBackground();
									}
									checkEmail();
								}

							} else {
								Log.e("facebook login utiis", err.toString());
							}
						}
					});
				} else {
					progressDialog.dismiss();
					GifojiUtils.showInternetAlert(this);
				}

				break;
			case R.id.tvNoFbAccount:
				Intent login = new Intent(this, LoginActivity.class);
				startActivity(login);
				break;
			case R.id.tvSkip:
				navigateToMainActivity(true);
				break;
		}
	}

	/**
	 * fromSkip is true only from Skip, which also stores the default language. This method always
	 * finishes this activity.
	 */
	private void navigateToMainActivity(boolean fromSkip) {

		// Three outcomes: not installed and no video status opens SplashActivity1; not installed
		// with video status opens MainActivity, storing the default language if fromSkip is set;
		// installed opens MainActivity.
		if (!MySharedPreferences.getinstalleedStatus(getApplicationContext())) {
			if (!MySharedPreferences.getVideoStatus(getApplicationContext())) {
				startActivity(new Intent(this, SplashActivity1.class));
				finish();

			} else {
				if (fromSkip)
					MySharedPreferences.setUserLanguage(getApplicationContext(), GifojiUtils.getDefultOrUserSelectedLanguage(getApplicationContext()));

				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		} else {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch stops that from crashing teardown, but it also skips the tracker
		// stops that follow it.
		try {
			unregisterReceiver(brInternetReceiver);
			unregisterReceiver(brLogoutReceiver);
			accessTokenTracker.stopTracking();
			profileTracker.stopTracking();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
