package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** CustomGifojiDetails: the pages, their likes and favourites. */
public class GifDetailTest extends AppTestBase {

    private CustomGifojiDetails open(int position) {
        MySharedPreferences.setSwipeHintStatus(TestSupport.context(), true);
        return Robolectric.buildActivity(CustomGifojiDetails.class,
                new Intent(TestSupport.context(), CustomGifojiDetails.class).putExtra("position", position)).setup().get();
    }

    private static String title(CustomGifojiDetails a) {
        return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void parsePagesShowLowThenFullGifTitleTagsSourceAndArrows() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_01", "actor_02", "actor_03", "actor_04");
        File low = GifPages.cache("actor_04_low.gif");
        CustomGifojiDetails a = open(1);
        View page = GifPages.page(a, 1);
        assertEquals(GifojiUtils.arrGifojis.get(1).getString("tags").split(",")[0], title(a));
        assertEquals("http://www.example.com/gifs/actor_02", ((TextView) page.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivPrevious).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivNext).getVisibility());

        page.findViewById(R.id.ivNext).performClick(); // builds page 3 at once; no download has answered yet
        assertEquals(GifojiUtils.arrGifojis.get(2).getString("tags").split(",")[0], title(a));
        final View last = a.findViewById(R.id.vprGofojies).findViewWithTag("view3");
        assertTrue(GifPages.shown(last).contains(low.getAbsolutePath()));
        assertEquals(View.VISIBLE, last.findViewById(R.id.customBar).getVisibility());
        final File full = new File(GifojiUtils.PATH, "actor_04.gif");
        TestSupport.waitFor("the full GIF", 20, new Callable<Boolean>() {
            public Boolean call() {
                return GifPages.shown(last).contains(full.getAbsolutePath());
            }
        });
        assertTrue(full.length() > 0);
        GifPages.finishLoading(last);
        assertEquals(View.GONE, last.findViewById(R.id.customBar).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.ivNext).getVisibility());

        ViewPager pager = (ViewPager) a.findViewById(R.id.vprGofojies);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GifojiUtils.arrGifojis.get(0).getString("tags").split(",")[0], title(a));
        assertEquals(View.GONE, GifPages.page(a, 0).findViewById(R.id.ivPrevious).getVisibility());
        GridView tags = (GridView) GifPages.page(a, 0).findViewById(R.id.gvTags);
        String[] expected = GifojiUtils.arrGifojis.get(0).getString("tags").split(",");
        assertEquals(expected.length, tags.getAdapter().getCount());
        tags.performItemClick(null, 1, 1);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(expected[1], search.getStringExtra("item"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void webResultShowsTheImageAndSearchTextAndExplainsLikes() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load();
        String url = "http://localhost:1337/web/happy-cat.gif";
        GifojiUtils.arrGifUrls.add(url);
        MySharedPreferences.setSwipeHintStatus(TestSupport.context(), true);
        CustomGifojiDetails a = Robolectric.buildActivity(CustomGifojiDetails.class, new Intent(TestSupport.context(),
                CustomGifojiDetails.class).putExtra("position", 0).putExtra("search_text", "happy")).setup().get();
        View page = GifPages.page(a, 0);
        assertEquals("happy", title(a));
        assertEquals(url, ((TextView) page.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivGoogleGif).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.wvGifojiImage).getVisibility());
        GifPages.waitGone(page, "the web image");
        assertTrue(new File(GifojiUtils.PATH, "localhost:1337_happy-cat.gif").length() > 0);

        for (int id : new int[]{R.id.llvLikes, R.id.llvFav, R.id.llvComments}) {
            page.findViewById(id).performClick();
            assertEquals("This image comes from a web search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void offlinePagesOverBundledGifsAndTheSwipeHintOnlyOnce() {
        TestSupport.setOnline(false);
        Intent intent = new Intent(TestSupport.context(), CustomGifojiDetails.class).putExtra("position", 2).putExtra("isFromOffline", true);
        CustomGifojiDetails a = Robolectric.buildActivity(CustomGifojiDetails.class, intent).setup().get();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(shadowOf((WebView) hint.findViewById(R.id.wvSwipeHint)).getLastLoadDataWithBaseURL().data.contains("file:///android_asset/swipe_helper.gif"));
        assertEquals("HOME", title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvInternetHInt).getVisibility());
        assertEquals(GifojiUtils.drawables.length, ((ViewPager) a.findViewById(R.id.vprGofojies)).getAdapter().getCount());
        View page = GifPages.page(a, 2);
        assertTrue(GifPages.shown(page).contains(GifojiUtils.drawables[2]));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.llvAllIcons).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(hint.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(hint.isShowing());
        assertTrue(MySharedPreferences.getSwipeHintStatus(a));
        Robolectric.buildActivity(CustomGifojiDetails.class, intent).setup();
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void likeAndFavouriteToggleTheUsersRowsAndEachPageShowsItsState() throws Exception {
        TestSupport.setOnline(true);
        List<ParseObject> images = GifPages.load("actor_05", "actor_06");
        ParseUser user = GifPages.signIn("Lee");
        String liked = images.get(1).getObjectId();
        for (String cls : new String[]{"Likes", "Favorites"}) {
            ParseObject row = new ParseObject(cls);
            row.put("image_id", liked);
            row.put("user_id", user.getObjectId());
            row.save();
        }
        CustomGifojiDetails a = open(0);
        View first = GifPages.page(a, 0);
        final View second = GifPages.page(a, 1);
        TestSupport.waitFor("page 2's state", 20, new Callable<Boolean>() {
            public Boolean call() {
                return likeText(second).equals("Unlike") && icon(second, R.id.ivFav) == R.drawable.favorite_active;
            }
        });
        assertEquals(R.drawable.like_active, icon(second, R.id.ivLikes));
        assertEquals("Like", likeText(first));
        assertEquals(R.drawable.favorite_inactive, icon(first, R.id.ivFav));

        String image = images.get(0).getObjectId();
        toggle(first, R.id.llvLikes, "Likes", image, user, 1);
        assertEquals("Unlike", likeText(first));
        assertEquals(R.drawable.like_active, icon(first, R.id.ivLikes));
        toggle(first, R.id.llvFav, "Favorites", image, user, 1);
        assertEquals(R.drawable.favorite_active, icon(first, R.id.ivFav));
        toggle(first, R.id.llvLikes, "Likes", image, user, 0);
        assertEquals("Like", likeText(first));
        toggle(first, R.id.llvFav, "Favorites", image, user, 0);
        assertEquals(R.drawable.favorite_inactive, icon(first, R.id.ivFav));

        ((ViewPager) a.findViewById(R.id.vprGofojies)).setCurrentItem(1);
        toggle(second, R.id.llvLikes, "Likes", liked, user, 0);
        assertEquals("Like", likeText(second));
        assertEquals(R.drawable.like_inactive, icon(second, R.id.ivLikes));
    }

    @Test
    public void signedOutLikeAndFavouriteAskToSignIn() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_07");
        CustomGifojiDetails a = open(0);
        View page = GifPages.page(a, 0);
        page.findViewById(R.id.llvFav).performClick();
        assertEquals("Please login to add favorite.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(a.isFinishing());
        page.findViewById(R.id.llvLikes).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please login to like.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FbLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private static String likeText(View page) {
        return ((TextView) page.findViewById(R.id.tvLikesCount)).getText().toString();
    }

    private static int icon(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button and waits for the server's rows for (image, user) to reach the count. */
    static void toggle(View page, int button, final String cls, final String image, final ParseUser user, final int rows) {
        final View v = page.findViewById(button);
        v.performClick();
        TestSupport.waitFor(cls + " rows", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return v.isEnabled() && GifPages.count(cls, "image_id", image, "user_id", user.getObjectId()) == rows;
            }
        });
    }
}
