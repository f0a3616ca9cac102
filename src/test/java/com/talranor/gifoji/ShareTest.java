/*
 * Robolectric tests of CustomGifojiDetails pages: the share dialog, sending to Messenger, web
 * search results and the Messenger reply flow. GifPages seeds image rows, caches gif files and
 * opens the pager. The helpers here register apps with the shadow package manager and read the
 * latest dialog or the clipboard. Tests append web URLs to the static GifojiUtils.arrGifUrls list
 * after the loaded images, so pager positions past the server images show web results. Recent and
 * google_images rows are checked against the server, and Recent rows are polled because they are
 * written in the background.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.GifPages.file;
import static com.talranor.gifoji.GifPages.pager;
import static com.talranor.gifoji.GifPages.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.messenger.MessengerUtils;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** CustomGifojiDetails: the share dialog (Facebook, Twitter, Copy URL) and Send to Messenger. */
public class ShareTest extends AppTestBase {

    /**
     * Hands the given intent to GifPages.open for the details activity.
     */
    private static Activity open(Intent extras) {
        return GifPages.open(CustomGifojiDetails.class, extras);
    }

    /**
     * Registers a package under Messenger's package name, so any check for an installed Messenger
     * finds it.
     */
    static void installMessenger() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MessengerUtils.PACKAGE_NAME;
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = MessengerUtils.PACKAGE_NAME;
        shadowOf(TestSupport.context().getPackageManager()).installPackage(messenger);
    }

    /** An installed app that takes image sends. */
    static void addImageApp(String pkg) {
        // The resolve info is keyed to an ACTION_SEND intent of type image/jpeg, so only queries
        // matching that intent find the app. The activity name is derived from the package, e.g.
        // com.example.gallery gives com.example.gallery.ShareActivity.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = pkg + ".ShareActivity";
        shadowOf(TestSupport.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
    }

    static String message() {
        // Reads the message of the most recent AlertDialog, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void press(int button) {
        // The main looper is idled after the click so that work posted by the button runs before
        // the test continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String clip(Activity a) {
        // Only the text of the first item of the primary clip is read.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void tapInShareDialog(View page, int id) {
        // Checks both that the share dialog is showing and that tapping a target inside it
        // dismisses it.
        page.findViewById(R.id.llvShare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(id).performClick();
        assertFalse(share.isShowing());
    }

    static void waitRecent(String image, String user) {
        // Waits until exactly one Recent row joins the image and the user; a duplicate row makes
        // the count 2, so the wait then runs out.
        TestSupport.waitFor("the Recent row", 20, () -> GifPages.count("Recent", "image_id", image, "user_id", user) == 1);
    }

    @Test
    public void shareWaitsForTheGifThenHandsItToFacebookTwitterAndTheClipboard() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_08", "actor_09");
        String web = "http://localhost:1337/web/happy-cat.gif"; // a web result after them
        GifojiUtils.arrGifUrls.add(web);
        File gif = GifPages.cache("actor_08.gif");
        GifPages.cache("actor_09.gif");
        Activity a = open(new Intent().putExtra("position", 0));
        View page = GifPages.page(a, 0);
        // The page's gif has not finished loading yet, so Share only shows the wait message
        // instead of the dialog.
        page.findViewById(R.id.llvShare).performClick();
        assertEquals("Please wait until image to be downloaded", message());
        GifPages.finishLoading(page);

        tapInShareDialog(page, R.id.ivFacebook);
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION, fb.getAction());
        assertEquals("http://media.gifoji.com:1337/media/actor_08.gif", fb.getStringExtra("link"));
        assertEquals("Check out this Gifoji!", fb.getStringExtra("description"));

        // With only a gallery app able to take images, the Twitter tap opens Twitter's store page.
        // Once Twitter's own package takes images, the started intent wraps, in EXTRA_INTENT, a
        // send aimed at Twitter with the cached gif as its stream.
        addImageApp("com.example.gallery");
        tapInShareDialog(page, R.id.ivTwitter);
        assertEquals("market://details?id=com.twitter.android", shadowOf(a).getNextStartedActivity().getDataString());
        addImageApp("com.twitter.android");
        tapInShareDialog(page, R.id.ivTwitter);
        Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(gif, file((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)));

        pager(a).setCurrentItem(1);
        View second = GifPages.page(a, 1);
        GifPages.finishLoading(second);
        tapInShareDialog(second, R.id.ivCopyUrl);
        // Copy URL puts the high-quality media address on the clipboard, which differs from the
        // share-prefix link that Facebook receives.
        assertEquals("http://www.gif-media.example/media/nmedia/output/actor_09_high.gif", clip(a));
        assertEquals("Image link copied to clipboard. You can share it anywhere.", message());

        // Position 2 is the web URL appended above; once its image has loaded, Facebook receives
        // that web URL itself as the link.
        pager(a).setCurrentItem(2);
        View third = GifPages.page(a, 2);
        GifPages.waitGone(third, "the web image");
        tapInShareDialog(third, R.id.ivFacebook);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void messengerGetsTheFullGifOrAfterAskingTheLowOneAndOneRecentRow() throws Exception {
        TestSupport.setOnline(true);
        installMessenger();
        List<ParseObject> images = GifPages.load("actor_10", "actor_11");
        ParseUser user = GifPages.signIn("Max");
        File gif = GifPages.cache("actor_10.gif");
        File low = GifPages.cache("actor_11_low.gif");
        Activity a = open(new Intent().putExtra("position", 0));
        View page = GifPages.page(a, 0);
        GifPages.finishLoading(page);
        // The same image is sent twice, and each waitRecent expects a count of exactly one, so the
        // second send must not add a second Recent row.
        for (int i = 0; i < 2; i++) {
            page.findViewById(R.id.llvSendToMessenger).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(MessengerUtils.PACKAGE_NAME, sent.intent.getPackage());
            assertEquals("image/gif", sent.intent.getType());
            assertEquals(gif, file((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
            waitRecent(images.get(0).getObjectId(), user.getObjectId());
        }
        // While offline the send starts nothing.
        TestSupport.setOnline(false);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        TestSupport.setOnline(true);
        ParseUser.logOut(); // Recent then keys on the installation id
        // Only the low-quality file of the second image is cached, so sending asks for
        // confirmation first. Negative starts nothing, while Positive sends the low file.
        View send = GifPages.page(a, 1).findViewById(R.id.llvSendToMessenger);
        send.performClick();
        assertEquals("You are trying to send a low quality gif, do you want to proceed?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        send.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(low, file((Uri) shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        waitRecent(images.get(1).getObjectId(), ParseInstallation.getCurrentInstallation().getInstallationId());
    }

    @Test
    public void webResultShowsTheImageIsRecordedCachedThenSentAndSharedByItsUrl() throws Exception {
        TestSupport.setOnline(true);
        installMessenger();
        GifPages.load();
        String url = "http://localhost:1337/web/happy-dance.gif";
        GifojiUtils.arrGifUrls.add(url);
        GifojiUtils.arrGifUrls.add("http://localhost:1/lost.gif"); // its download fails
        ParseUser user = GifPages.signIn("Web");
        // The search_text extra becomes the screen title, and each page shows its URL together
        // with the web-image marker.
        Activity a = open(new Intent().putExtra("position", 0).putExtra("search_text", "happy"));
        View page = GifPages.page(a, 0);
        assertEquals("happy", GifPages.title(a));
        assertEquals(url, GifPages.text(page, R.id.tvUrl));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivGoogleGif).getVisibility());
        // Likes, favourites and comments each answer a web result with the same message instead of
        // acting.
        for (int id : new int[]{R.id.llvLikes, R.id.llvFav, R.id.llvComments}) {
            page.findViewById(id).performClick();
            assertEquals("This image comes from a web search.", message());
        }
        // Sending before the web image has downloaded only shows the wait message.
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", message());
        GifPages.waitGone(page, "the web image");

        page.findViewById(R.id.llvSendToMessenger).performClick();
        // nextStarted waits for the send, because the send follows the download and caching of the
        // web image.
        Intent sent = TestSupport.nextStarted(a, "the Messenger send");
        // The cache name joins host:port and the file name with an underscore: localhost:1337 and
        // happy-dance.gif give localhost:1337_happy-dance.gif under GifojiUtils.PATH.
        assertEquals(new File(GifojiUtils.PATH, "localhost:1337_happy-dance.gif").getCanonicalFile(), file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Exactly one google_images row must record this URL for the signed-in user.
        assertEquals(1, GifPages.count("google_images", "image_url", url, "user_id", user.getObjectId()));

        tapInShareDialog(page, R.id.ivFacebook);
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("link"));
        tapInShareDialog(page, R.id.ivCopyUrl);
        assertEquals(url, clip(a));
        // The second web URL, whose download fails, still gets a page, and its customBar is
        // visible.
        assertEquals(View.VISIBLE, GifPages.page(a, 1).findViewById(R.id.customBar).getVisibility());
    }

    @Test
    public void messengerReplyShowsTheLastSentGifAndReturnsIt() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_01", "actor_02", "actor_03");
        File gif = GifPages.cache("actor_03.gif");
        // A reply request is an ACTION_PICK intent carrying a Messenger thread token; the activity
        // opens at the page stored in GifojiUtils.lastVisibleGif.
        Intent reply = new Intent(Intent.ACTION_PICK).putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-7");
        GifojiUtils.lastVisibleGif = 0;
        Activity none = Robolectric.buildActivity(CustomGifojiDetails.class, reply).create().get(); // it finishes at once
        // With lastVisibleGif at 0, the reply request starts SplashActivity instead of showing a
        // page.
        assertEquals(SplashActivity.class.getName(), started(none));
        assertTrue(none.isFinishing());

        GifojiUtils.lastVisibleGif = 2;
        Activity a = open(reply);
        // With lastVisibleGif at 2, the pager opens on page 2, titled with that image's first tag.
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(GifPages.firstTag(2), GifPages.title(a));
        View page = GifPages.page(a, 2);
        GifPages.finishLoading(page);
        // In reply mode the send does not start Messenger. Instead it sets RESULT_OK with the gif
        // as data, type image/gif and the same thread token, then finishes.
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("image/gif", result.getType());
        assertEquals(gif, file(result.getData()));
        assertEquals("thread-7", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN));
        assertTrue(a.isFinishing());

        Activity back = open(reply);
        // In reply mode, Back opens MainActivity and finishes.
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(back));
        assertTrue(back.isFinishing());
    }
}
