/*
 * Drives MainActivity's menu dialog under Robolectric and checks which rows a signed-in and a
 * signed-out user see, and what each row starts. openMenu clicks the menu icon and takes the
 * newest dialog. tap builds on it: it clicks a row, checks that the dialog closed and returns the
 * next intent the activity's shadow recorded. screen reads that intent's target class. Each tap
 * reopens the menu because every row click dismisses it. The first test signs up a named user and
 * stores a share URL before MainActivity starts, because the invite email's assertions expect
 * both.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.MainTabsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.facebook.share.widget.AppInviteDialog;
import com.parse.ParseUser;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's menu: its screens, pages, invites and sign-out. */
public class MenuTest extends AppTestBase {
    /**
     * Stored through MySharedPreferences before MainActivity starts; the invite email's body must
     * contain it.
     */
    static final String SHARE_URL = "http://media.gifoji.com:1337/media/";

    /**
     * The menu is a Dialog, not a view of the activity, so it is found through
     * ShadowDialog.getLatestDialog. Asserting isShowing makes a click that opened nothing fail
     * here rather than in a later findViewById.
     */
    private static Dialog openMenu(MainActivity main) {
        main.findViewById(R.id.ivMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** Taps a menu item, which closes the menu, and gives the intent it started. */
    private static Intent tap(MainActivity main, int item) {
        Dialog menu = openMenu(main);
        menu.findViewById(item).performClick();
        assertFalse(menu.isShowing());
        // getNextStartedActivity removes the intent it returns, so each tap takes the intent its
        // own click caused and no later tap reads a stale one.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // An intent with no component would throw here. The rate and social rows start view
        // intents, so they are checked by their data string instead.
        return intent.getComponent().getClassName();
    }

    @Test
    public void menuOpensEachScreenPageAndInviteThenSignsOut() throws Exception {
        // The user is signed up against the backend, so the network is switched on first.
        TestSupport.setOnline(true);
        ParseUser user = new ParseUser();
        user.setUsername(TestSupport.unique("menu"));
        user.setPassword("secret");
        user.setEmail(TestSupport.unique("menu") + "@example.com");
        user.put("firstName", "Sam");
        user.put("lastName", "Lee");
        user.signUp();
        MySharedPreferences.setShareUrl(TestSupport.context(), SHARE_URL);
        MainActivity main = startMain(true).get();

        Dialog menu = openMenu(main);
        // Signed in, both the sign-out and profile rows are visible; the signed-out test expects
        // GONE for the same two.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llvSignOut).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llvProfile).getVisibility());
        main.findViewById(R.id.ivMenu).performClick(); // toggles it shut
        assertFalse(menu.isShowing());

        assertEquals(SettingsActivity.class.getName(), screen(tap(main, R.id.llvSettings)));
        assertEquals(ProfileActivity.class.getName(), screen(tap(main, R.id.llvProfile)));
        assertEquals(AboutUs.class.getName(), screen(tap(main, R.id.llvAboutUs)));
        assertEquals(ContactUsActivity.class.getName(), screen(tap(main, R.id.llvContactUs)));
        // The intro row adds a boolean extra, "intro", set to true; the false default passed to
        // getBooleanExtra makes a missing extra fail.
        Intent intro = tap(main, R.id.llvIntroVideo);
        assertEquals(IntroVideoActivity.class.getName(), screen(intro));
        assertTrue(intro.getBooleanExtra("intro", false));
        // The rate and social rows start view intents whose data strings are compared in full.
        // With no Facebook app installed, the page opens as a web address; the signed-out test
        // installs one and expects the app's own scheme.
        assertEquals("market://details?id=com.talranor.gifoji", tap(main, R.id.llvRateUs).getDataString());
        assertEquals("https://www.facebook.com/examplepage", tap(main, R.id.ivFacebook).getDataString());
        assertEquals("https://twitter.com/examplepage", tap(main, R.id.ivTwitter).getDataString());

        // The email row wraps its message in a chooser, so the real intent is read from
        // EXTRA_INTENT. Its subject names the signed-up user as first name then last name.
        Intent chooser = tap(main, R.id.ivEmail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Sam Lee invited you to try Gifoji - Express your feelings with animated Gifojis",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(SHARE_URL));

        // The invite row starts the app-invite dialog; its app link and preview image arrive as
        // string extras.
        Intent invite = tap(main, R.id.llvInvite);
        assertEquals(AppInviteDialog.ACTION, invite.getAction());
        assertEquals("https://fb.me/YOUR_APP_LINK_ID", invite.getStringExtra("applink_url"));
        assertEquals("https://cdn.example/preview.jpg", invite.getStringExtra("preview_image_url"));

        // Sign-out asks for confirmation first. Clicking the positive button of the newest
        // AlertDialog confirms it. After that, sign-in starts, the main screen finishes and
        // ParseUser has no current user.
        openMenu(main).findViewById(R.id.llvSignOut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FbLoginActivity.class.getName(), screen(TestSupport.nextStarted(main, "sign-in")));
        assertTrue(main.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signedOutMenuHidesSignOutAndProfile() throws Exception {
        // Registers a package under the Facebook app's name with the shadow PackageManager, so the
        // Facebook row uses its in-app link form.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(TestSupport.context().getPackageManager()).installPackage(facebook);
        // No user is signed up in this test, so the menu is the signed-out one.
        MainActivity main = startMain(true).get();

        Dialog menu = openMenu(main);
        assertEquals(View.GONE, menu.findViewById(R.id.llvSignOut).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llvProfile).getVisibility());
        // This test closes the menu with its cross button instead of the menu icon.
        menu.findViewById(R.id.ivMenuCross).performClick();
        assertFalse(menu.isShowing());

        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplepage", tap(main, R.id.ivFacebook).getDataString());
        // With no signed-in name, the email subject is a generic invitation line.
        Intent email = tap(main, R.id.ivEmail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Gifoji for Messenger Invitation - Express your feelings with animated Gifojis",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
