/*
 * Robolectric tests for the contact, about, terms and privacy, and sub screens, plus the crash
 * handler and the connectivity hint. Each test builds an activity through a controller and taps
 * views with performClick. It then reads the result from the shadow activity's started intents,
 * the shadow WebView's last loaded URL or the visibility of views. Online state is set before a
 * screen is built, since the offline terms screen loads no URL. Tests that change process-wide
 * state, such as the default uncaught-exception handler and a Robolectric system property, put it
 * back in a finally block.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Contact us, about us, terms and privacy, the plain sub screen, the network hint and the crash log. */
public class InfoScreensTest extends AppTestBase {

    /**
     * Reads the text of the view with this id; it fails with ClassCastException if that view is
     * not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the background drawable was created from, so tests compare ids like
     * R.drawable.et_highlightbackground instead of drawable instances.
     */
    private static int highlight(View field) {
        return shadowOf(field.getBackground()).getCreatedFromResId();
    }

    /** The mail the chooser carries, from the screen's next started activity. */
    private static Intent mail(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next chooser; with nothing started it returns null and getAction throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail itself travels as the chooser's EXTRA_INTENT; the checks below pin its
        // recipient, subject and type, so callers only check body and attachment.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Gifoji Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message/rfc822", mail.getType());
        return mail;
    }

    @Test
    public void contactUsHighlightsEmptyFieldsAndMailsSupport() throws Exception {
        // The signed-up user's first and last name are what the contact screen prefills: the check
        // below expects "Ada Byron", first name, a space, last name.
        ParseUser user = new ParseUser();
        user.setUsername(TestSupport.unique("contact"));
        user.setPassword("secret");
        user.put("firstName", "Ada");
        user.put("lastName", "Byron");
        user.signUp();
        ActivityController<ContactUsActivity> controller = Robolectric.buildActivity(ContactUsActivity.class).setup();
        ContactUsActivity contact = controller.get();
        EditText name = (EditText) contact.findViewById(R.id.etName);
        EditText description = (EditText) contact.findViewById(R.id.etDescription);
        assertEquals("Ada Byron", name.getText().toString());

        // A name of just a space counts as empty, so submit highlights the name field instead of
        // mailing.
        name.setText(" ");
        contact.findViewById(R.id.btnSubmit).performClick();
        assertEquals(R.drawable.et_highlightbackground, highlight(name));
        // With the name filled in, the still-empty description is highlighted next, and no chooser
        // is started.
        name.setText("Ada Byron");
        contact.findViewById(R.id.btnSubmit).performClick();
        assertEquals(R.drawable.et_highlightbackground, highlight(description));
        assertNull(shadowOf(contact).getNextStartedActivity());

        description.setText("More cats please");
        // The controller keeps the same activity instance, so this checks that the lifecycle
        // callbacks leave the fields alone; it does not test restoring state after recreation.
        controller.pause().stop().restart().start().resume(); // away and back: the text stays
        contact.findViewById(R.id.btnSubmit).performClick();
        Intent mail = mail(contact);
        // The body is four "Label : value" lines joined by \n; the untouched spinner gives Feature
        // Request, and no log is attached.
        assertEquals("Name : Ada Byron\nCategory : Feature Request\nDevice Model : " + GifojiUtils.getDeviceName()
                + "\nDescription : More cats please", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // The GO action on the description submits like the button; the earlier chooser was
        // already consumed, so mail() reads the new one.
        description.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(mail(contact).getStringExtra(Intent.EXTRA_TEXT).endsWith("Description : More cats please"));
    }

    @Test
    public void crashIsLoggedHandedOnAndAttachedToABugReport() throws Exception {
        // Marks external storage as mounted so the log file can be written under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-slot array lets the anonymous handler record the throwable, since a captured local
        // must be effectively final.
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the activity is built; the test expects the app's crash handler, set up
        // with the screen, to log the crash and then pass it to this handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
            // A unique message ties the handed-on throwable and the log line to this run, not to a
            // log left by an earlier one.
            final String marker = TestSupport.unique("boom");
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException(marker);
                }
            });
            worker.start();
            // The uncaught handler runs on the worker before it dies, so after join the handler
            // has already run.
            worker.join();
            assertEquals(marker, handedOn[0].getMessage());
            File log = new File(Environment.getExternalStorageDirectory(), "Gifoji_Log.txt");
            String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains("Crash in ContactUsActivity"));
            assertTrue(logged, logged.contains("IllegalStateException: " + marker));

            System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the shadow passes no row view
            ((Spinner) contact.findViewById(R.id.spnCategory)).setSelection(3);
            // Lets the main looper run the selection callback, so position 3 is in place as the
            // category; the mail below is expected to read Bug Report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ((EditText) contact.findViewById(R.id.etName)).setText("Ada");
            ((EditText) contact.findViewById(R.id.etDescription)).setText("It crashed");
            contact.findViewById(R.id.btnSubmit).performClick();
            Intent mail = mail(contact);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Category : Bug Report"));
            // With Bug Report chosen, the crash log is attached as a file Uri.
            assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Restored even when an assertion fails, so later tests get the JVM's default handler
            // and the shadow's spinner selection.
            Thread.setDefaultUncaughtExceptionHandler(original);
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void aboutUsShowsVersionLoadsPageAndOpensTermsAndPrivacy() {
        TestSupport.setOnline(true);
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("ABOUT US", text(about, R.id.tvTitle));
        assertEquals("Version 1.0", text(about, R.id.tvVersion));
        assertEquals("http://app.example/aboutus.html", shadowOf((WebView) about.findViewById(R.id.wvAboutUs)).getLastLoadedUrl());

        about.findViewById(R.id.btnTerms).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // The number extra picks the page: 1 for terms here and 2 for privacy below, matching the
        // terms() helper's titles and URLs.
        assertEquals(1, terms.getIntExtra("number", 0));
        about.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(2, shadowOf(about).getNextStartedActivity().getIntExtra("number", 0));
    }

    /**
     * Builds TermsActivity with the number extra, which decides its title and URL.
     */
    private static TermsActivity terms(int number) {
        Intent intent = new Intent(TestSupport.context(), TermsActivity.class).putExtra("number", number);
        return Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
    }

    @Test
    public void termsAndPrivacyLoadOnlineOnly() {
        TestSupport.setOnline(true);
        TermsActivity terms = terms(1);
        assertEquals("TERMS", text(terms, R.id.tvTitle));
        assertEquals("Version 1.0", text(terms, R.id.tvVersion));
        assertEquals("http://app.example/terms.html", shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        TermsActivity privacy = terms(2);
        assertEquals("PRIVACY POLICY", text(privacy, R.id.tvTitle));
        assertEquals("http://app.example/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.wvTerms)).getLastLoadedUrl());

        // Offline, the screen loads no URL, hides the loading spinner and shows the internet hint
        // instead.
        TestSupport.setOnline(false);
        TermsActivity offline = terms(1);
        assertNull(shadowOf((WebView) offline.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        assertEquals(View.GONE, offline.findViewById(R.id.pdLoading).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvInternetHInt).getVisibility());
    }

    @Test
    public void subScreenShowsItsNameAndBackCloses() {
        // The name extra becomes the sub screen's title.
        Intent intent = new Intent(TestSupport.context(), SubActivity.class).putExtra("name", "Cats");
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        assertEquals("Cats", text(sub, R.id.tvTitle));
        sub.findViewById(R.id.llvBack).performClick();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void connectivityChangeTogglesTheHintOnEveryOpenScreen() {
        TestSupport.setOnline(true);
        // All six screens stay open together, so one broadcast must reach each of them.
        Activity[] screens = {
                Robolectric.buildActivity(SplashActivity1.class).setup().get(),
                Robolectric.buildActivity(VideoActivity.class).setup().get(),
                Robolectric.buildActivity(LanguageActivity.class).setup().get(),
                Robolectric.buildActivity(AboutUs.class).setup().get(),
                Robolectric.buildActivity(ForgotPassword.class).setup().get(),
                terms(1)};
        // Starts online, so the first pass, false, is a real change; true then flips it back, so
        // each check follows a change rather than a leftover state.
        for (boolean online : new boolean[] {false, true}) {
            TestSupport.setOnline(online);
            // The system connectivity broadcast is expected to be relayed as the app's own
            // internet action, which the check below reads.
            TestSupport.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the main looper so both the system broadcast and the relayed one are delivered
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals("com.talranor.gifoji.ACTION_INTERNET", last.getAction());
            // Defaulting to !online makes a missing "internet" extra fail the assertion.
            assertEquals(online, last.getBooleanExtra("internet", !online));
            for (Activity screen : screens)
                assertEquals(screen.getClass().getSimpleName(), online ? View.GONE : View.VISIBLE,
                        screen.findViewById(R.id.tvInternetHInt).getVisibility());
        }
    }
}
