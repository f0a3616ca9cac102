/*
 * Robolectric tests of FbLoginActivity against a Parse server at localhost:1337. They cover the
 * app_version check and the settings stored from it, and Facebook sign-in for new, clashing,
 * email-less and returning users. They also cover Skip and the agreement links. FacebookStandIn is
 * driven by two helpers: account() sets the profile that sign-in will return, and signIn() answers
 * the started login intent with RESULT_OK. rest() sends master-key requests straight to the server
 * for set-up and for checks the client cannot make, such as seeing that a user was deleted.
 * Background work by the activity is awaited through TestSupport.waitFor rather than assumed
 * finished.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookStandIn;
import com.facebook.login.LoginManager;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** FbLoginActivity: app settings, Facebook sign-in, Skip and the links. */
public class SignInTest extends AppTestBase {

    /**
     * Polls until the latest AlertDialog is showing with the given title, then returns it.
     * String.valueOf turns a null title into "null", so an untitled dialog never matches.
     */
    static AlertDialog waitForDialog(final String title) {
        TestSupport.waitFor("dialog " + title, 20, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The class name of the next screen the activity opened. */
    static String next(Activity activity, String what) {
        return TestSupport.nextStarted(activity, what).getComponent().getClassName();
    }

    static String message(AlertDialog d) {
        // Reads the message text through the dialog's shadow.
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Queries users with a URL-encoded where clause such as {"objectId":"<id>"}; an empty results
     * array means the row is gone.
     */
    static void waitForUserGone(final String objectId) {
        TestSupport.waitFor("the user's deletion", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // with the master key: the deletion also ends the signed-in user's own session
                return rest("GET", "users?where=" + URLEncoder.encode("{\"objectId\":\"" + objectId + "\"}", "UTF-8"), null)
                        .getJSONArray("results").length() == 0;
            }
        });
    }

    /**
     * Waits for a showing dialog that contains etFacebookEmail, which tells the email dialog apart
     * from any other dialog shown.
     */
    private static Dialog emailDialog() {
        TestSupport.waitFor("the email dialog", 20, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.etFacebookEmail) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Context ctx() {
        return TestSupport.context();
    }

    private static JSONObject account(boolean withEmail) throws Exception {
        String id = TestSupport.unique("fb");
        JSONObject a = new JSONObject().put("id", id).put("first_name", "Fay").put("last_name", "Book")
                .put("name", "Fay Book").put("picture", "http://localhost:1337/media/fb_profile.jpg");
        if (withEmail)
            a.put("email", id + "@example.com");
        FacebookStandIn.account = a;
        return a;
    }

    /** Taps the Facebook button; the Facebook screen then closes with its result, as on a device. */
    private static FbLoginActivity signIn(FbLoginActivity activity) {
        activity.findViewById(R.id.llvSignInFacebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_SIGN_IN, facebook.getAction());
        // receiveResult delivers RESULT_OK and null data to the activity's result handling for the
        // intent it started.
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK, null);
        return activity;
    }

    private static FbLoginActivity signIn() {
        // setup() takes the activity through create, start and resume before the tap.
        return signIn(Robolectric.buildActivity(FbLoginActivity.class).setup().get());
    }

    /** A REST call with the master key, for a test's own set-up; body null makes it a GET. */
    static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "gifoji-app-id");
        c.setRequestProperty("X-Parse-Master-Key", "gifoji-master-key");
        // When body is null, the method argument is ignored and the connection keeps its default
        // GET.
        if (body != null) {
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // getInputStream sends the request and throws IOException on an error status, so a failed
        // set-up call fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** The Parse user an earlier Facebook sign-in left, made through REST. */
    static String facebookUser(String id, JSONObject fields) throws Exception {
        // Adds authData.facebook with the id and the token FacebookStandIn.tokenFor gives that id.
        // A later sign-in with the same account then lands on this user, and the method returns
        // the new objectId.
        return rest("POST", "users", fields.put("authData", new JSONObject().put("facebook", new JSONObject().put("id", id)
                .put("access_token", FacebookStandIn.tokenFor(id)))).toString()).getString("objectId");
    }

    private static void lowerVersionName() {
        // The shadow package manager reports version 0.5, low enough that the tests below see the
        // "Update Available" dialog.
        shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo(ctx().getPackageName()).versionName = "0.5";
    }

    @Test
    public void appSettingsAreStoredSwipeGifFetchedAndOptionalUpdateOffered() throws Exception {
        TestSupport.setOnline(true);
        lowerVersionName();
        FbLoginActivity activity = Robolectric.buildActivity(FbLoginActivity.class).setup().get();
        AlertDialog update = waitForDialog("Update Available");
        assertEquals("A new version of Gifoji is available.", message(update));
        // On an optional update, the positive button reads Later and the negative button opens the
        // store page.
        assertEquals("Later", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("market://details?id=com.talranor.gifoji", TestSupport.nextStarted(activity, "the store page").getDataString());

        // Each of these values is stored from the server's settings during the activity's
        // start-up.
        assertEquals("http://media.gifoji.com:1337/media/", MySharedPreferences.getShareUrl(activity));
        assertEquals("Check out this Gifoji!", MySharedPreferences.getShareMessage(activity));
        assertEquals("Beta features on", MySharedPreferences.getEnableText(activity));
        assertEquals("This image comes from a web search.", MySharedPreferences.getGoogleImagesText(activity));
        assertEquals("http://media.gifoji.com:1337/media", MySharedPreferences.getMediaUrl(activity));
        assertEquals("swipe_hint.gif", MySharedPreferences.getSwipeHintGifName(activity));
        final File gif = new File(GifojiUtils.PATH, "swipe_hint.gif");
        // Waits until the swipe hint file holds more than 100 bytes, so an empty or partly written
        // file does not count.
        TestSupport.waitFor("the swipe gif", 20, new Callable<Boolean>() {
            public Boolean call() {
                return gif.length() > 100;
            }
        });
    }

    @Test
    public void requiredUpdateOffersOnlyUpdate() throws Exception {
        TestSupport.setOnline(true);
        lowerVersionName();
        // Takes the objectId of the first app_version row to form the path
        // classes/app_version/<id> that the PUT calls use.
        String row = "classes/app_version/" + rest("GET", "classes/app_version", null).getJSONArray("results").getJSONObject(0).getString("objectId");
        AlertDialog update;
        FbLoginActivity activity;
        // The finally block resets isrequired to false even if building the activity or waiting
        // for the dialog fails, so later tests again see an optional update.
        try {
            rest("PUT", row, "{\"isrequired\":true}");
            activity = Robolectric.buildActivity(FbLoginActivity.class).setup().get();
            update = waitForDialog("Update Available");
        } finally {
            rest("PUT", row, "{\"isrequired\":false}");
        }
        assertEquals("This version is no longer supported. Please update Gifoji.", message(update));
        // A required update hides the negative button, leaving only the positive button, which
        // opens the store.
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.talranor.gifoji", TestSupport.nextStarted(activity, "the store page").getDataString());
    }

    @Test
    public void newFacebookUserIsFilledInAndSentOn() throws Exception {
        // Offline, tapping sign-in shows the internet hint and a "No Internet" dialog.
        TestSupport.setOnline(false);
        JSONObject a = account(true);
        FbLoginActivity activity = Robolectric.buildActivity(FbLoginActivity.class).setup().get();
        activity.findViewById(R.id.llvSignInFacebook).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInternetHInt).getVisibility());
        assertEquals("Please check your internet connection.", message(waitForDialog("No Internet")));

        TestSupport.setOnline(true);
        // Back online, sign-in moves on to SplashActivity1. The server user then holds the names
        // and email from the account, English as its language, and a non-empty profile_pic taken
        // from the picture URL.
        signIn(activity);
        assertEquals(SplashActivity1.class.getName(), next(activity, "the next screen"));
        assertTrue(activity.isFinishing());

        ParseUser user = ParseQuery.getQuery(ParseUser.class).whereEqualTo("facebookId", a.getString("id")).getFirst();
        assertEquals("Fay", user.getString("firstName"));
        assertEquals("Book", user.getString("lastName"));
        assertEquals(a.getString("email"), user.getEmail());
        assertEquals(TestSupport.languageId("English"), user.getString("language_id"));
        assertTrue(user.getParseFile("profile_pic").getData().length > 0);
    }

    @Test
    public void facebookEmailHeldByAnotherAccountDeletesTheNewUser() throws Exception {
        TestSupport.setOnline(true);
        JSONObject a = account(true);
        // AccountsTest.emailUser sets up another user holding the same email, and the logout
        // leaves no current user before the Facebook sign-in.
        AccountsTest.emailUser(a.getString("email"), null);
        ParseUser.logOut();

        FbLoginActivity activity = signIn();
        AlertDialog d = waitForDialog("Gifoji");
        assertTrue(message(d).startsWith("You are already registered with this email id."));
        // The current user still reports the new user's objectId after the clash, and the server
        // row for it must disappear; no next screen is started.
        waitForUserGone(ParseUser.getCurrentUser().getObjectId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookAccountWithoutEmailIsAskedForOne() throws Exception {
        TestSupport.setOnline(true);
        account(false);
        String taken = TestSupport.unique("taken") + "@example.com";
        AccountsTest.emailUser(taken, null);
        ParseUser.logOut();
        MySharedPreferences.setinstalleedStatus(ctx(), true);

        FbLoginActivity activity = signIn();
        Dialog dialog = emailDialog();
        EditText email = (EditText) dialog.findViewById(R.id.etFacebookEmail);
        View update = dialog.findViewById(R.id.btnUpdate);
        // Update with an empty field sets one error, and a malformed address sets another. The
        // expected text includes a double space and must match exactly.
        update.performClick();
        assertEquals("Please enter email address", String.valueOf(email.getError()));
        email.setText("not-an-email");
        update.performClick();
        assertEquals("Please enter valid  email address", String.valueOf(email.getError()));
        email.setText(taken);
        update.performClick();
        // An address another user already holds shows "Email Address Already Exists". The email
        // dialog stays open with Update still enabled, so the user can try again.
        waitForDialog("Email Address Already Exists");
        assertTrue(dialog.isShowing());
        assertTrue(update.isEnabled());

        // A mixed-case address with a hyphenated subdomain must pass validation and is stored
        // exactly as typed.
        String mine = TestSupport.unique("mine") + "@Mail.my-host.example.com";
        email.setText(mine);
        update.performClick();
        assertEquals(MainActivity.class.getName(), next(activity, "main"));
        assertFalse(dialog.isShowing());
        assertEquals(mine, ParseUser.getCurrentUser().fetch().getEmail());
    }

    @Test
    public void cancellingTheEmailDialogDeletesTheUser() throws Exception {
        TestSupport.setOnline(true);
        account(false);
        FbLoginActivity activity = signIn();
        Dialog dialog = emailDialog();
        // Cancel closes the dialog, and the newly created user is then deleted from the server.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        waitForUserGone(ParseUser.getCurrentUser().getObjectId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returningFacebookUserReconcilesTheLanguage() throws Exception {
        TestSupport.setOnline(true);
        JSONObject a = account(true);
        String hindi = TestSupport.languageId("Hindi"), english = TestSupport.languageId("English");
        // The returning user's row holds Hindi, and signing in copies that into the device
        // language instead of keeping the device's value.
        String userId = facebookUser(a.getString("id"), new JSONObject().put("email", a.getString("email")).put("language_id", hindi));
        MySharedPreferences.setVideoStatus(ctx(), true);
        GifojiUtils.isFirstInstalled = false;

        FbLoginActivity activity = signIn();
        assertEquals(MainActivity.class.getName(), next(activity, "main"));
        assertEquals(hindi, MySharedPreferences.getUserLanguage(ctx()));
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());

        // first start after install: the device's choice goes to the user
        ParseUser.logOut();
        MySharedPreferences.setUserLanguage(ctx(), english);
        GifojiUtils.isFirstInstalled = true;
        activity = signIn();
        assertEquals(MainActivity.class.getName(), next(activity, "main"));
        // The sign-in clears isFirstInstalled, and the English choice reaches the server in the
        // background, so the row is polled.
        assertFalse(GifojiUtils.isFirstInstalled);
        final ParseQuery<ParseUser> mine = ParseQuery.getQuery(ParseUser.class).whereEqualTo("objectId", userId);
        final String englishId = english;
        TestSupport.waitFor("the language saved", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return englishId.equals(mine.getFirst().getString("language_id"));
            }
        });
    }

    @Test
    public void skipStoresTheDefaultLanguageAndLinksOpenTheirScreens() throws Exception {
        TestSupport.setOnline(true);
        MySharedPreferences.setVideoStatus(ctx(), true);
        FbLoginActivity activity = Robolectric.buildActivity(FbLoginActivity.class).setup().get();
        TextView terms = (TextView) activity.findViewById(R.id.tvAgreeHint);
        Spanned text = (Spanned) terms.getText();
        // Spans are found by character ranges 35–40 and 42–50 of the agreement text, and changing
        // that text moves them. The first span opens TermsActivity with number 1, the second with
        // number 2.
        text.getSpans(35, 40, ClickableSpan.class)[0].onClick(terms);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1, page.getIntExtra("number", 0));
        text.getSpans(42, 50, ClickableSpan.class)[0].onClick(terms);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("number", 0));
        // The "no Facebook account" text opens LoginActivity.
        activity.findViewById(R.id.tvNoFbAccount).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Skip stores English as the language, opens MainActivity and finishes, leaving neither a
        // Parse user nor a Facebook access token.
        activity.findViewById(R.id.tvSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestSupport.languageId("English"), MySharedPreferences.getUserLanguage(ctx()));
        assertTrue(activity.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
