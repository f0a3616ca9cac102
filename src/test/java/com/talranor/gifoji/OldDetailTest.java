package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.messenger.MessengerUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** GifojiDetailActivity, the older pager: its jobs over arrGifojis and its Google mode. */
public class OldDetailTest extends AppTestBase {

    private static Activity open(Intent extras) {
        return ShareTest.open(GifojiDetailActivity.class, extras);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void likeFavouriteAndCommentsOverTheParsePages() throws Exception {
        TestSupport.setOnline(true);
        List<ParseObject> images = GifPages.load("movie_01", "movie_02");
        ParseUser user = GifPages.signIn("Old");
        ParseObject row = new ParseObject("Likes");
        row.put("image_id", images.get(1).getObjectId());
        row.put("user_id", user.getObjectId());
        row.save();
        Activity a = open(new Intent().putExtra("position", 0));
        assertEquals(images.get(0).getString("tags").split(",")[0], text(a.getWindow().getDecorView(), R.id.tvTitle));
        View first = GifPages.page(a, 0);
        final View second = GifPages.page(a, 1);
        TestSupport.waitFor("page 2's like", 20, new Callable<Boolean>() {
            public Boolean call() {
                return text(second, R.id.tvLikesCount).equals("Unlike");
            }
        });
        String image = images.get(0).getObjectId();
        GifDetailTest.toggle(first, R.id.llvFav, "Favorites", image, user, 1);
        GifDetailTest.toggle(first, R.id.llvLikes, "Likes", image, user, 1);
        assertEquals("Unlike", text(first, R.id.tvLikesCount));
        GifDetailTest.toggle(first, R.id.llvLikes, "Likes", image, user, 0);
        assertEquals("Like", text(first, R.id.tvLikesCount));

        first.findViewById(R.id.llvComments).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(0, comments.getIntExtra("pos", -1));

        ((ViewPager) a.findViewById(R.id.vprGofojies)).setCurrentItem(1);
        assertEquals(images.get(1).getString("tags").split(",")[0], text(a.getWindow().getDecorView(), R.id.tvTitle));
        GifDetailTest.toggle(second, R.id.llvLikes, "Likes", images.get(1).getObjectId(), user, 0);
        assertEquals("Like", text(second, R.id.tvLikesCount));
    }

    @Test
    public void shareAndMessengerWaitForTheGifAndAnswerMessengersReply() throws Exception {
        TestSupport.setOnline(true);
        ShareTest.installMessenger();
        String image = GifPages.load("movie_02", "cat_01").get(1).getObjectId();
        File gif = GifPages.cache("cat_01.gif");
        Activity a = open(new Intent().putExtra("position", 1));
        View page = GifPages.page(a, 1);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", ShadowToast.getTextOfLatestToast());
        ShareTest.tapInShareDialog(page, R.id.ivFacebook);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        GifPages.finishLoading(page);

        ShareTest.tapInShareDialog(page, R.id.ivFacebook);
        assertEquals("http://media.gifoji.com:1337/media/cat_01.gif", shadowOf(a).getNextStartedActivity().getStringExtra("link"));
        ShareTest.addImageApp("com.twitter.android");
        ShareTest.tapInShareDialog(page, R.id.ivTwitter);
        Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gif.getCanonicalFile(), ShareTest.file((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)));

        page.findViewById(R.id.llvSendToMessenger).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(MessengerUtils.PACKAGE_NAME, sent.getPackage());
        assertEquals(gif.getCanonicalFile(), ShareTest.file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        ShareTest.waitRecent(image, com.parse.ParseInstallation.getCurrentInstallation().getInstallationId());
        assertEquals(1, GifojiUtils.lastVisibleGif);

        Intent reply = new Intent(Intent.ACTION_PICK).putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-9");
        Activity picked = open(reply);
        assertEquals(1, ((ViewPager) picked.findViewById(R.id.vprGofojies)).getCurrentItem());
        View shown = GifPages.page(picked, 1);
        GifPages.finishLoading(shown);
        shown.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picked).getResultCode());
        assertEquals(gif.getCanonicalFile(), ShareTest.file(shadowOf(picked).getResultIntent().getData()));
        assertEquals("thread-9", shadowOf(picked).getResultIntent().getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN));
        Activity back = open(reply);
        back.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleModePagesOverTheSearchResultsAndSendsTheDownloadedGif() throws Exception {
        TestSupport.setOnline(true);
        ShareTest.installMessenger();
        ParseUser user = GifPages.signIn("Goo");
        final GoogleSearchActivity search = Robolectric.buildActivity(GoogleSearchActivity.class,
                new Intent(TestSupport.context(), GoogleSearchActivity.class).putExtra("Category", "happy")).setup().get();
        final GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        TestSupport.waitFor("the web results", 20, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 1;
            }
        });
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(GifojiDetailActivity.class, intent).setup().get();
        String url = GifojiUtils.arrGifUrls.get(1);
        assertEquals("happy", text(a.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vprGofojies)).getCurrentItem());
        View page = GifPages.page(a, 1);
        assertEquals(url, text(page, R.id.tvUrl));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivGoogleGif).getVisibility());
        GifPages.waitGone(page, "the web image");

        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", ShadowToast.getTextOfLatestToast());
        final File gif = new File(GifojiUtils.PATH, url.substring(url.lastIndexOf('/') + 1));
        GifPages.waitGone(page, "the download");
        assertTrue(gif.length() > 0);
        page.findViewById(R.id.llvSendToMessenger).performClick();
        Intent sent = TestSupport.nextStarted(a, "the Messenger send");
        assertEquals(gif.getCanonicalFile(), ShareTest.file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(1, GifPages.count("google_images", "image_url", url, "user_id", user.getObjectId()));
    }
}
