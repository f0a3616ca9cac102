package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.messenger.MessengerUtils;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/** CustomGifojiDetails: the share dialog (Facebook, Twitter, Copy URL) and Send to Messenger. */
public class ShareTest extends AppTestBase {

    static Activity open(Class<? extends Activity> cls, Intent extras) {
        MySharedPreferences.setSwipeHintStatus(TestSupport.context(), true);
        return Robolectric.buildActivity(cls, new Intent(extras).setClass(TestSupport.context(), cls)).setup().get();
    }

    static void installMessenger() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MessengerUtils.PACKAGE_NAME;
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = MessengerUtils.PACKAGE_NAME;
        shadowOf(TestSupport.context().getPackageManager()).installPackage(messenger);
    }

    static void addImageApp(String pkg) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkg;
        app.activityInfo.name = pkg + ".ShareActivity";
        shadowOf(TestSupport.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void tapInShareDialog(View page, int id) {
        page.findViewById(R.id.llvShare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(id).performClick();
        assertFalse(share.isShowing());
    }

    /** The file a Messenger or Twitter uri names. */
    static File file(Uri uri) throws Exception {
        return new File(uri.getPath()).getCanonicalFile();
    }

    @Test
    public void shareWaitsForTheGifThenHandsItToFacebookTwitterAndTheClipboard() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_08", "actor_09");
        File gif = GifPages.cache("actor_08.gif");
        GifPages.cache("actor_09.gif");
        Activity a = open(CustomGifojiDetails.class, new Intent().putExtra("position", 0));
        View page = GifPages.page(a, 0);
        page.findViewById(R.id.llvShare).performClick();
        assertEquals("Please wait until image to be downloaded", message());
        GifPages.finishLoading(page);

        tapInShareDialog(page, R.id.ivFacebook);
        Intent fb = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION, fb.getAction());
        assertEquals("http://media.gifoji.com:1337/media/actor_08.gif", fb.getStringExtra("link"));
        assertEquals("Check out this Gifoji!", fb.getStringExtra("description"));

        addImageApp("com.example.gallery");
        tapInShareDialog(page, R.id.ivTwitter);
        assertEquals("market://details?id=com.twitter.android", shadowOf(a).getNextStartedActivity().getDataString());
        addImageApp("com.twitter.android");
        tapInShareDialog(page, R.id.ivTwitter);
        Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(gif.getCanonicalFile(), file((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("Check out this Gifoji!", tweet.getStringExtra(Intent.EXTRA_TEXT));

        ((ViewPager) a.findViewById(R.id.vprGofojies)).setCurrentItem(1);
        View second = GifPages.page(a, 1);
        GifPages.finishLoading(second);
        tapInShareDialog(second, R.id.ivCopyUrl);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.gif-media.example/media/nmedia/output/actor_09_high.gif", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Image link copied to clipboard. You can share it anywhere.", message());
    }

    @Test
    public void messengerGetsTheFullGifAndOneRecentRow() throws Exception {
        TestSupport.setOnline(true);
        installMessenger();
        final String image = GifPages.load("actor_10").get(0).getObjectId();
        final ParseUser user = GifPages.signIn("Max");
        File gif = GifPages.cache("actor_10.gif");
        Activity a = open(CustomGifojiDetails.class, new Intent().putExtra("position", 0));
        View page = GifPages.page(a, 0);
        GifPages.finishLoading(page);
        for (int i = 0; i < 2; i++) {
            page.findViewById(R.id.llvSendToMessenger).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(MessengerUtils.PACKAGE_NAME, sent.intent.getPackage());
            assertEquals("image/gif", sent.intent.getType());
            assertEquals(gif.getCanonicalFile(), file((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
            waitRecent(image, user.getObjectId());
        }
        assertEquals(1, GifPages.count("Recent", "image_id", image, "user_id", user.getObjectId()));
        TestSupport.setOnline(false);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void whileOnlyTheLowGifIsCachedMessengerAsksFirst() throws Exception {
        TestSupport.setOnline(true);
        installMessenger();
        String image = GifPages.load("actor_11").get(0).getObjectId();
        File low = GifPages.cache("actor_11_low.gif");
        Activity a = open(CustomGifojiDetails.class, new Intent().putExtra("position", 0));
        View page = GifPages.page(a, 0);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are trying to send a low quality gif, do you want to proceed?", message());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        page.findViewById(R.id.llvSendToMessenger).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(low.getCanonicalFile(), file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        waitRecent(image, ParseInstallation.getCurrentInstallation().getInstallationId());
    }

    @Test
    public void webResultIsRecordedCachedThenSentAndSharedByItsUrl() throws Exception {
        TestSupport.setOnline(true);
        installMessenger();
        GifPages.load();
        final String url = "http://localhost:1337/web/happy-dance.gif";
        GifojiUtils.arrGifUrls.add(url);
        final ParseUser user = GifPages.signIn("Web");
        Activity a = open(CustomGifojiDetails.class, new Intent().putExtra("position", 0).putExtra("search_text", "happy"));
        View page = GifPages.page(a, 0);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", message());
        GifPages.waitGone(page, "the web image");

        page.findViewById(R.id.llvSendToMessenger).performClick();
        Intent sent = TestSupport.nextStarted(a, "the Messenger send");
        assertEquals(new File(GifojiUtils.PATH, "localhost:1337_happy-dance.gif").getCanonicalFile(), file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(1, GifPages.count("google_images", "image_url", url, "user_id", user.getObjectId()));
        assertEquals(0, GifojiUtils.lastVisibleGif);
        assertEquals("happy", GifojiUtils.lastVisibleGifHeader);

        tapInShareDialog(page, R.id.ivFacebook);
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("link"));
        tapInShareDialog(page, R.id.ivCopyUrl);
        assertEquals(url, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void messengerReplyShowsTheLastSentGifAndReturnsIt() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_01", "actor_02", "actor_03");
        File gif = GifPages.cache("actor_03.gif");
        Intent reply = new Intent(Intent.ACTION_PICK).putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-7")
                .putExtra(MessengerUtils.EXTRA_METADATA, "");
        GifojiUtils.lastVisibleGif = 0;
        Activity none = open(CustomGifojiDetails.class, reply);
        assertEquals(SplashActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());

        GifojiUtils.lastVisibleGif = 2;
        Activity a = open(CustomGifojiDetails.class, reply);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.vprGofojies)).getCurrentItem());
        assertEquals(GifojiUtils.arrGifojis.get(2).getString("tags").split(",")[0], ((android.widget.TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        View page = GifPages.page(a, 2);
        GifPages.finishLoading(page);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("image/gif", result.getType());
        assertEquals(gif.getCanonicalFile(), file(result.getData()));
        assertEquals("thread-7", result.getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN));
        assertTrue(a.isFinishing());

        Activity back = open(CustomGifojiDetails.class, reply);
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }

    static void waitRecent(final String image, final String user) {
        TestSupport.waitFor("the Recent row", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GifPages.count("Recent", "image_id", image, "user_id", user) == 1;
            }
        });
    }
}
