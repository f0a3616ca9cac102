/*
 * Drives the account screens under Robolectric against a live Parse backend. Each test makes its
 * own uniquely named account with emailUser or TestSupport, sets connectivity with
 * TestSupport.setOnline, builds a screen, and then types, submits and clicks through its views.
 * Results are checked on the screen (field backgrounds, visibility, dialog messages, the next
 * started activity) and on the server, by reading the user back through ParseQuery or by logging
 * in again. Flows that send mail are confirmed by polling the mail file for the address. The
 * nested Media provider answers the profile screen's media-store calls in the picture test.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.SignInTest.message;
import static com.talranor.gifoji.SignInTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.MySharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Email login, sign up, forgot password, profile and sign out. */
public class AccountsTest extends AppTestBase {

    /**
     * waitForMailTo reads this whole file on every poll and looks for a JSON "to" field; it tells
     * mails apart only by the unique address.
     */
    private static final File MAIL = new File("stubs/server/run/mail.jsonl");

    /**
     * Gives a fresh address on each call, so accounts from different tests don't clash. A reused
     * address makes sign-up fail with the server's "Account already exists" error, which the
     * sign-up test relies on.
     */
    private static String email() {
        return TestSupport.unique("user") + "@example.com";
    }

    /** An email account made through the Parse client; it stays the current user. */
    static ParseUser emailUser(String email, String languageId) throws Exception {
        // Username and email are the same address, and the password is the "secret" that the login
        // test types. signUp throws on a server error and leaves the new user logged in, which is
        // why several tests call ParseUser.logOut right after.
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("firstName", "Ada");
        user.put("lastName", "Lovelace");
        // With a null languageId the field is left unset rather than stored as null.
        if (languageId != null)
            user.put("language_id", languageId);
        user.signUp();
        return user;
    }

    /**
     * Sets the text directly, without key events; text-change listeners still fire, and the login
     * test relies on that to clear a highlight.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fires the editor action that the keyboard's Go key sends, so the screen's own editor-action
     * handling submits the form.
     */
    private static void go(Activity activity, int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Robolectric records which drawable resource a background was inflated from. Comparing that
     * id tells the highlighted state (et_highlightbackground) from the normal one without looking
     * at pixels.
     */
    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Polls through TestSupport.waitFor with the limit 20 until the file holds "to":"<email>"
     * exactly as JSON writes it; a mail to any other address does not count.
     */
    private static void waitForMailTo(final String email) {
        TestSupport.waitFor("the reset mail", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MAIL.exists() && new String(Files.readAllBytes(MAIL.toPath())).contains("\"to\":\"" + email + "\"");
            }
        });
    }

    /**
     * Offline, the hint shows and Go only raises the No Internet dialog; once online, the same Go
     * logs in. The test expects MainActivity to open, the login screen to finish, the session to
     * be on that account, and the account's language_id (Hindi here) to be copied into the
     * preferences. The installed flag is set before the screen is built, and with it the test
     * expects MainActivity next.
     */
    @Test
    public void emailLoginTakesTheUsersLanguageAndOpensMain() throws Exception {
        String email = email(), hindi = TestSupport.languageId("Hindi");
        emailUser(email, hindi);
        ParseUser.logOut();
        MySharedPreferences.setinstalleedStatus(TestSupport.context(), true);
        TestSupport.setOnline(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInternetHInt).getVisibility());
        type(activity, R.id.etLoginEmail, email);
        type(activity, R.id.etLoginPassword, "secret");
        go(activity, R.id.etLoginPassword);
        waitForDialog("No Internet");

        TestSupport.setOnline(true);
        go(activity, R.id.etLoginPassword);
        assertEquals(MainActivity.class.getName(), SignInTest.next(activity, "main"));
        assertTrue(activity.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(hindi, MySharedPreferences.getUserLanguage(activity));
    }

    @Test
    public void loginHighlightsEmptyFieldsAndRejectsAWrongPassword() throws Exception {
        TestSupport.setOnline(true);
        String email = email();
        emailUser(email, null);
        ParseUser.logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With nothing typed, the first click must mark the email row.
        click(activity, R.id.btnSignIn);
        assertEquals(R.drawable.et_highlightbackground, background(activity, R.id.llvEmail));
        type(activity, R.id.etLoginEmail, email);
        // Typing alone, without another click, restores the normal background.
        assertEquals(R.drawable.custom_background, background(activity, R.id.llvEmail));
        click(activity, R.id.btnSignIn);
        assertEquals(R.drawable.et_highlightbackground, background(activity, R.id.llvPassword));
        type(activity, R.id.etLoginPassword, "wrong");
        // A wrong password brings the server's rejection as a dialog and leaves no current user
        // and no started screen.
        click(activity, R.id.btnSignIn);
        assertEquals("Invalid login details", message(waitForDialog("Gifoji")));
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a screen opened with other extras than the settings flag still goes back
        Intent other = new Intent(TestSupport.context(), LoginActivity.class).putExtra("email", email);
        activity = Robolectric.buildActivity(LoginActivity.class, other).setup().get();
        click(activity, R.id.llvBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpSavesTheUserAndOpensTheNextScreen() throws Exception {
        TestSupport.setOnline(false);
        String email = email();
        // Offline first: the hint is shown at start and Go yields only the No Internet dialog.
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInternetHInt).getVisibility());
        type(activity, R.id.etUserFirstName, "Grace");
        type(activity, R.id.etUserLastName, "Hopper");
        type(activity, R.id.etUserSignUpEmail, email);
        type(activity, R.id.etUserSignUpPassword, "cobol1");
        go(activity, R.id.etUserSignUpPassword);
        waitForDialog("No Internet");

        TestSupport.setOnline(true);
        click(activity, R.id.btnUserSignup);
        AlertDialog done = waitForDialog("Gifoji");
        assertEquals("Successfully Registered", message(done));
        // The next screen is checked only after OK is pressed on the success dialog.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity1.class.getName(), SignInTest.next(activity, "the next screen"));

        // Logging out and in again reads the account back from the server, which checks that each
        // field was saved; language_id is expected to be the English id although no language was
        // entered.
        ParseUser.logOut();
        ParseUser user = ParseUser.logIn(email, "cobol1");
        assertEquals(email, user.getUsername());
        assertEquals(email, user.getEmail());
        assertEquals("Grace", user.getString("firstName"));
        assertEquals("Hopper", user.getString("lastName"));
        assertEquals(TestSupport.languageId("English"), user.getString("language_id"));
    }

    @Test
    public void signUpHighlightsEmptyFieldsInOrderAndShowsTheServersError() throws Exception {
        TestSupport.setOnline(true);
        String taken = email();
        emailUser(taken, null);
        ParseUser.logOut();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Each round clicks with one more field filled. The click must highlight and focus the
        // first field still empty, in the order first name, last name, email, password.
        int[] fields = {R.id.etUserFirstName, R.id.etUserLastName, R.id.etUserSignUpEmail, R.id.etUserSignUpPassword};
        String[] values = {"Grace", "Hopper", taken, "cobol1"};
        for (int i = 0; i < fields.length; i++) {
            click(activity, R.id.btnUserSignup);
            assertEquals(R.drawable.et_highlightbackground, background(activity, fields[i]));
            assertTrue(activity.findViewById(fields[i]).hasFocus());
            type(activity, fields[i], values[i]);
        }
        // With every field filled and a taken address, the dialog must contain the server's
        // duplicate-username error, and no screen may open.
        click(activity, R.id.btnUserSignup);
        assertTrue(message(waitForDialog("Gifoji")).contains("Account already exists for this username."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsTheResetLink() throws Exception {
        String email = email();
        emailUser(email, null);
        ParseUser.logOut();
        // emailUser runs before going offline, since it talks to the server directly.
        TestSupport.setOnline(false);
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInternetHInt).getVisibility());
        type(activity, R.id.etLoginEmail, email);
        go(activity, R.id.etLoginEmail);
        waitForDialog("No Internet");

        TestSupport.setOnline(true);
        click(activity, R.id.btngetPassword);
        assertEquals("Link sent to your mail", message(waitForDialog("Gifoji")));
        // Besides the dialog, the test also waits for the reset mail to arrive for this exact
        // address.
        waitForMailTo(email);
    }

    @Test
    public void forgotPasswordHighlightsEmptyAndRefusesFacebookAndUnknownAccounts() throws Exception {
        TestSupport.setOnline(true);
        String fbEmail = email();
        // A Facebook-linked user whose profile JSON carries an email; a reset request for that
        // address must be refused with a message.
        SignInTest.facebookUser(TestSupport.unique("fb"), new JSONObject().put("email", fbEmail));
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        click(activity, R.id.btngetPassword);
        assertEquals(R.drawable.et_highlightbackground, background(activity, R.id.llvForgotPassword));

        type(activity, R.id.etLoginEmail, fbEmail);
        click(activity, R.id.btngetPassword);
        AlertDialog refused = waitForDialog("Gifoji");
        assertEquals("Logged in through facebook so unable to process your request", message(refused));
        refused.dismiss();

        // For a never-registered address, the screen shows the Parse query's own "no results"
        // error text.
        type(activity, R.id.etLoginEmail, email());
        click(activity, R.id.btngetPassword);
        assertEquals("no results found for query", message(waitForDialog("Gifoji")));
    }

    /** The device's media store: the gallery holds one picture; a file the camera will write is scanned in. */
    public static class Media extends ContentProvider {
        /**
         * Holds the last argument passed to call. It is static because Robolectric creates the
         * provider instance, while the test reads the value after the profile screen has used it.
         */
        static String scanned;

        public boolean onCreate() {
            return true;
        }

        /**
         * Whatever method is asked for, records its argument and answers with a fixed image URI
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        /**
         * Ignores the URI, projection and selection, so every query, including the one for the
         * picked media/7 item, yields the single DATA row pointing at beach.jpg.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/beach.jpg"});
            return cursor;
        }

        /**
         * The remaining operations return null or 0 and change nothing.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Takes the next started intent off Robolectric's queue and checks that it is a crop request
     * on a file URI of the given path; each call consumes one started activity.
     */
    private static Intent cropOf(Activity activity, String path) {
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(new File(path)), crop.getData());
        return crop;
    }

    /**
     * Covers the whole profile flow in one screen instance: fields filled from the current user,
     * both picture sources feeding the crop screen, the cropped image shown and uploaded with
     * changed names, and the change-password mail.
     */
    @Test
    public void profileShowsTheUserAndSavesNamesAndAPicture() throws Exception {
        TestSupport.setOnline(true);
        String email = email();
        final ParseUser user = emailUser(email, null);
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ada", text(activity, R.id.etProfileFirstName));
        assertEquals("Lovelace", text(activity, R.id.etProfileLastName));
        assertEquals(email, text(activity, R.id.etProfileEmail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvChangePassword).getVisibility());

        // the gallery's picture goes to the crop screen
        Robolectric.setupContentProvider(Media.class, "media");
        click(activity, R.id.ivProfilePic);
        // Item 0 of the picture-source dialog is the gallery; item 1, below, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI media/7 resolves through Media.query to /sdcard/DCIM/beach.jpg, which is
        // the path the crop must use.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        cropOf(activity, "/sdcard/DCIM/beach.jpg");

        // so does the camera's, and the crop's result is shown and saved
        click(activity, R.id.ivProfilePic);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // By now the screen has passed its photo path to Media.call. That path must be a file
        // directly in external storage, named img, then digits, then .jpg.
        assertTrue(Media.scanned.matches(Environment.getExternalStorageDirectory() + "/img[0-9]+\\.jpg"));
        // The camera answers with no data intent, so the screen must fall back on the path it
        // scanned.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = cropOf(activity, Media.scanned);
        Bitmap cropped = Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888);
        // The crop returns a 280x280 bitmap in the "data" extra; the screen must then show the
        // remove option and an image 155 pixels wide.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRemove).getVisibility());
        assertEquals(155, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivProfilePic)).getDrawable()).getBitmap().getWidth());

        type(activity, R.id.etProfileFirstName, "Augusta");
        type(activity, R.id.etProfileLastName, "King");
        // Go on the last-name field saves. The server copy is then read back to check both names
        // and that profile_pic holds bytes.
        go(activity, R.id.etProfileLastName);
        AlertDialog updated = waitForDialog("Gifoji");
        assertEquals("Profile updated successfully", message(updated));
        updated.dismiss();
        ParseUser saved = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        assertEquals("Augusta", saved.getString("firstName"));
        assertEquals("King", saved.getString("lastName"));
        assertTrue(saved.getParseFile("profile_pic").getData().length > 0);

        // Change password sends a reset link; this message ends with a period, unlike the one on
        // the forgot-password screen.
        click(activity, R.id.tvChangePassword);
        assertEquals("Link sent to your mail.", message(waitForDialog("Gifoji")));
        waitForMailTo(email);
    }

    @Test
    public void profileRemovesASavedPictureAndHighlightsEmptyNames() throws Exception {
        TestSupport.setOnline(true);
        // The picture is saved on the user before the screen opens, so the screen must load it.
        // tvRemove turning visible is the sign that it has.
        final ParseUser user = emailUser(email(), null);
        ParseFile pic = new ParseFile("pic.png", Files.readAllBytes(new File("src/main/res/drawable/empty_profile.png").toPath()));
        pic.save();
        user.put("profile_pic", pic);
        user.save();
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestSupport.waitFor("the picture", 20, new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.tvRemove).getVisibility() == View.VISIBLE;
            }
        });

        // Removal is confirmed first on the server and then on the screen, where the remove option
        // must disappear.
        click(activity, R.id.tvRemove);
        AlertDialog sure = waitForDialog("Gifoji");
        assertEquals("Are you sure you want to delete photo?", message(sure));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the picture removed", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).get("profile_pic") == null;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.tvRemove).getVisibility());

        type(activity, R.id.etProfileFirstName, "");
        click(activity, R.id.btnSaveProfile);
        assertEquals(R.drawable.et_highlightbackground, background(activity, R.id.etProfileFirstName));
        type(activity, R.id.etProfileFirstName, "Ada");
        // A single space counts as empty for the last name too.
        type(activity, R.id.etProfileLastName, " ");
        click(activity, R.id.btnSaveProfile);
        assertEquals(R.drawable.et_highlightbackground, background(activity, R.id.etProfileLastName));
        type(activity, R.id.etProfileLastName, "L");
        // The now valid save is tried offline: only the No Internet dialog appears, and the server
        // keeps the old last name.
        TestSupport.setOnline(false);
        click(activity, R.id.btnSaveProfile);
        waitForDialog("No Internet");
        assertEquals("Lovelace", ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).getString("lastName"));
    }

    @Test
    public void profileShowsTheServersErrorsOnceTheSessionHasEnded() throws Exception {
        TestSupport.setOnline(true);
        ParseUser user = emailUser(email(), null);
        ParseFile pic = new ParseFile("pic.png", Files.readAllBytes(new File("src/main/res/drawable/empty_profile.png").toPath()));
        pic.save();
        user.put("profile_pic", pic);
        user.save();
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestSupport.waitFor("the picture", 20, () -> activity.findViewById(R.id.tvRemove).getVisibility() == View.VISIBLE);
        // From here on the server rejects the user's session token; both the remove and the save
        // actions must show that error.
        TestSupport.endSession(user);

        click(activity, R.id.tvRemove);
        waitForDialog("Gifoji").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid session token", message(waitForDialog("Gifoji")));
        // A failed removal keeps the remove option visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRemove).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(activity, R.id.btnSaveProfile);
        assertEquals("Invalid session token", message(waitForDialog("Gifoji")));
        // progressDialog is read directly to check that the error path hides it.
        assertFalse(activity.progressDialog.isShowing());

        // opening the screen again shows no picture rather than crashing
        final ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A fresh screen with the ended session must show the empty-picture state and still fill
        // the names from the current user.
        TestSupport.waitFor("the empty picture", 20, () -> again.findViewById(R.id.tvRemove).getVisibility() == View.GONE);
        assertEquals("Ada", text(again, R.id.etProfileFirstName));
    }

    @Test
    public void signOutFromTheMenuLogsOutEverywhereAfterOk() throws Exception {
        TestSupport.setOnline(true);
        emailUser(email(), null);
        // A Facebook access token is set as well, so the test can check that sign-out clears it
        // along with the Parse user.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "a", "u", null, null, null, null, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.ivMenu);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llvSignOut).getVisibility());
        menu.findViewById(R.id.llvProfile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity, R.id.ivMenu);
        menu.findViewById(R.id.llvSignOut).performClick();
        AlertDialog sure = waitForDialog("Gifoji");
        assertEquals("Are you sure to log out?", message(sure));
        // Cancel must close the confirmation and keep both the user and the screen.
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sure.isShowing());
        assertNotNull(ParseUser.getCurrentUser());
        assertFalse(activity.isFinishing());

        menu.findViewById(R.id.llvSignOut).performClick();
        // OK must log out of both Parse and Facebook and open FbLoginActivity.
        waitForDialog("Gifoji").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(FbLoginActivity.class.getName(), SignInTest.next(activity, "sign-in"));
        assertTrue(activity.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void menuOffersNeitherSignOutNorProfileWithoutEmail() throws Exception {
        TestSupport.setOnline(true);
        // For the account TestSupport.signUp gives here, both the sign-out row and the profile row
        // must be hidden.
        ParseUser user = TestSupport.signUp("noemail");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.ivMenu);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.llvSignOut).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llvProfile).getVisibility());
    }
}
