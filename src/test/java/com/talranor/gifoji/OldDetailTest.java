/*
 * Exercises GifojiDetailActivity, a ViewPager of images, through the GifPages helpers. open starts
 * it with a given intent, page returns the view for an index, toggle clicks a like or favourite
 * control and checks the matching Parse rows, and title and text read the strings shown. Two tests
 * load named Parse images first and sign in or install Messenger before opening the pager. Google
 * mode is reached through GoogleSearchActivity, whose started intent is passed straight to open.
 * Static GifojiUtils fields such as lastVisibleGif and arrGifUrls are read after the screen acts.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.GifPages.file;
import static com.talranor.gifoji.GifPages.firstTag;
import static com.talranor.gifoji.GifPages.pager;
import static com.talranor.gifoji.GifPages.text;
import static com.talranor.gifoji.GifPages.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.facebook.messenger.MessengerUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** GifojiDetailActivity, the older pager: its jobs over arrGifojis and its Google mode. */
public class OldDetailTest extends AppTestBase {

    /**
     * Fixes the activity class; the intents used here carry the starting page as "position".
     */
    private static Activity open(Intent extras) {
        return GifPages.open(GifojiDetailActivity.class, extras);
    }

    @Test
    public void likeFavouriteAndCommentsOverTheParsePages() throws Exception {
        TestSupport.setOnline(true);
        List<ParseObject> images = GifPages.load("movie_01", "movie_02");
        ParseUser user = GifPages.signIn("Old");
        // A Likes row for the second image is saved before the screen opens, so page 2 must show
        // "Unlike" with no tap. The wait below allows for that label to load after the page is
        // built.
        ParseObject row = new ParseObject("Likes");
        row.put("image_id", images.get(1).getObjectId());
        row.put("user_id", user.getObjectId());
        row.save();
        Activity a = open(new Intent().putExtra("position", 0));
        assertEquals(firstTag(0), title(a));
        View first = GifPages.page(a, 0);
        View second = GifPages.page(a, 1);
        TestSupport.waitFor("page 2's like", 20, () -> text(second, R.id.tvLikesCount).equals("Unlike"));
        String image = images.get(0).getObjectId();
        // The last argument to toggle is the row count expected after the click. Favouriting and
        // then liking take each count to 1, and a second like click takes it back to 0, with the
        // label back to "Like".
        GifPages.toggle(first, R.id.llvFav, "Favorites", image, user, 1);
        GifPages.toggle(first, R.id.llvLikes, "Likes", image, user, 1);
        assertEquals("Unlike", text(first, R.id.tvLikesCount));
        GifPages.toggle(first, R.id.llvLikes, "Likes", image, user, 0);
        assertEquals("Like", text(first, R.id.tvLikesCount));

        // Comments open in CommentsActivity with the page index under "pos", not "position".
        first.findViewById(R.id.llvComments).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(0, comments.getIntExtra("pos", -1));

        // Moving the pager changes the title to the new page's first tag. Unliking page 2 removes
        // the row saved at the start.
        pager(a).setCurrentItem(1);
        assertEquals(firstTag(1), title(a));
        GifPages.toggle(second, R.id.llvLikes, "Likes", images.get(1).getObjectId(), user, 0);
        assertEquals("Like", text(second, R.id.tvLikesCount));
    }

    @Test
    public void shareAndMessengerWaitForTheGif() throws Exception {
        TestSupport.setOnline(true);
        ShareTest.installMessenger();
        String image = GifPages.load("movie_02", "cat_01").get(1).getObjectId();
        // The file the cat GIF is expected at; it is later compared with the stream the Messenger
        // intent carries.
        File gif = GifPages.cache("cat_01.gif");
        Activity a = open(new Intent().putExtra("position", 1));
        View page = GifPages.page(a, 1);
        // Before the page's GIF has finished loading, Messenger shows a wait toast and the share
        // dialog's Facebook button starts nothing.
        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", ShadowToast.getTextOfLatestToast());
        ShareTest.tapInShareDialog(page, R.id.ivFacebook);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // After finishLoading, Facebook shares a link built from the media host and the file name,
        // and Messenger sends the cached file.
        GifPages.finishLoading(page);

        ShareTest.tapInShareDialog(page, R.id.ivFacebook);
        assertEquals("http://media.gifoji.com:1337/media/cat_01.gif", shadowOf(a).getNextStartedActivity().getStringExtra("link"));

        page.findViewById(R.id.llvSendToMessenger).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(MessengerUtils.PACKAGE_NAME, sent.getPackage());
        assertEquals(gif, file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The send also records a Recent entry for the image and this installation, and sets
        // GifojiUtils.lastVisibleGif to the page index, 1.
        ShareTest.waitRecent(image, ParseInstallation.getCurrentInstallation().getInstallationId());
        assertEquals(1, GifojiUtils.lastVisibleGif);

        pager(a).setCurrentItem(0); // its GIF is still on its way
        // Page 0's GIF was never finished, so sharing from it still starts nothing.
        ShareTest.tapInShareDialog(GifPages.page(a, 0), R.id.ivFacebook);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void googleModePagesOverTheSearchResultsAndSendsTheDownloadedGif() throws Exception {
        TestSupport.setOnline(true);
        ShareTest.installMessenger();
        ParseUser user = GifPages.signIn("Goo");
        GoogleSearchActivity search = GifPages.open(GoogleSearchActivity.class, new Intent().putExtra("Category", "happy"));
        GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        // The grid is waited on until it holds more than one result, so the item at position 1
        // exists.
        TestSupport.waitFor("the web results", 20, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        grid.performItemClick(null, 1, 1);
        // The intent GoogleSearchActivity started is opened unchanged: the pager starts at item 1
        // and takes the category as its title.
        Activity a = open(shadowOf(search).getNextStartedActivity());
        String url = GifojiUtils.arrGifUrls.get(1);
        assertEquals("happy", title(a));
        assertEquals(1, pager(a).getCurrentItem());
        View page = GifPages.page(a, 1);
        // Each Google page shows its URL and a visible image view; waitGone then waits until the
        // page has finished showing the web image.
        assertEquals(url, text(page, R.id.tvUrl));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivGoogleGif).getVisibility());
        GifPages.waitGone(page, "the web image");

        page.findViewById(R.id.llvSendToMessenger).performClick();
        assertEquals("Please wait until image to be downloaded", ShadowToast.getTextOfLatestToast());
        // The first Messenger tap only toasts while the download runs. The file is named after the
        // URL's last path segment: a URL ending in happy-dance.gif is saved as happy-dance.gif
        // under GifojiUtils.PATH.
        File gif = new File(GifojiUtils.PATH, url.substring(url.lastIndexOf('/') + 1));
        GifPages.waitGone(page, "the download");
        assertTrue(gif.length() > 0);
        // With the file on disk, the second tap sends it, and one google_images row is saved for
        // the URL and the user.
        page.findViewById(R.id.llvSendToMessenger).performClick();
        Intent sent = TestSupport.nextStarted(a, "the Messenger send");
        assertEquals(gif, file((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(1, GifPages.count("google_images", "image_url", url, "user_id", user.getObjectId()));
    }
}
