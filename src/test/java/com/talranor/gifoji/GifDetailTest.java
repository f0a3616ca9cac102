/*
 * Opens CustomGifojiDetails over pages from GifojiUtils.arrGifojis after GifPages.load, or over
 * GifojiUtils.drawables when started with isFromOffline. Pages are found in the ViewPager and
 * checked for the GIF they show, the title firstTag gives for them, their arrows, and like and
 * favourite icons compared as drawable resource ids. The like and favourite tests first save Likes
 * and Favorites rows for a signed-in user, then toggle through GifPages.toggle. Signed-out taps
 * must prompt, and the last test checks that the MainActivity built after the sign-in prompt shows
 * one Home cell per entry in arrGifojis.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.GifPages.firstTag;
import static com.talranor.gifoji.GifPages.pager;
import static com.talranor.gifoji.GifPages.started;
import static com.talranor.gifoji.GifPages.text;
import static com.talranor.gifoji.GifPages.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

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

/** CustomGifojiDetails: the pages, their likes and favourites. */
public class GifDetailTest extends AppTestBase {

    private static CustomGifojiDetails open(int position) {
        // position selects the page the pager opens on.
        return GifPages.open(CustomGifojiDetails.class, new Intent().putExtra("position", position));
    }

    private static int icon(View page, int id) {
        // Reads which drawable resource the ImageView was created from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void parsePagesShowLowThenFullGifTitleTagsSourceAndArrows() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_01", "actor_02", "actor_03", "actor_04");
        // Cached low-resolution copy of actor_04, expected on page 3 before the full GIF arrives.
        File low = GifPages.cache("actor_04_low.gif");
        CustomGifojiDetails a = open(1);
        View page = GifPages.page(a, 1);
        assertEquals(firstTag(1), title(a));
        assertEquals("http://www.example.com/gifs/actor_02", text(page, R.id.tvUrl));

        page.findViewById(R.id.ivNext).performClick(); // builds page 3 at once; no download has answered yet
        assertEquals(firstTag(2), title(a));
        View last = a.findViewById(R.id.vprGofojies).findViewWithTag("view3");
        // Page 3 first shows the cached low copy, with its progress bar up.
        assertTrue(GifPages.shown(last).contains(low.getPath()));
        assertEquals(View.VISIBLE, last.findViewById(R.id.customBar).getVisibility());
        File full = new File(low.getParentFile(), "actor_04.gif");
        // The full GIF is then saved next to the low copy and replaces it on the page.
        TestSupport.waitFor("the full GIF", 20, () -> GifPages.shown(last).contains(full.getName()));
        assertTrue(full.length() > 0);
        GifPages.finishLoading(last);
        assertEquals(View.GONE, last.findViewById(R.id.customBar).getVisibility());
        // The last page has no next arrow.
        assertEquals(View.GONE, last.findViewById(R.id.ivNext).getVisibility());

        // Jumping back to page 0, which has no previous arrow.
        pager(a).setCurrentItem(0);
        assertEquals(firstTag(0), title(a));
        View first = GifPages.page(a, 0);
        assertEquals(View.GONE, first.findViewById(R.id.ivPrevious).getVisibility());
        GridView tags = (GridView) first.findViewById(R.id.gvTags);
        // The grid holds one cell per entry of the image's comma-separated tags field.
        String[] expected = GifojiUtils.arrGifojis.get(0).getString("tags").split(",");
        assertEquals(expected.length, tags.getAdapter().getCount());
        // Tapping tag 1 starts a search for that tag and finishes the detail screen.
        tags.performItemClick(null, 1, 1);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(expected[1], search.getStringExtra("item"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlinePagesOverBundledGifsAndTheSwipeHintOnlyOnce() {
        TestSupport.setOnline(false);
        Intent intent = new Intent().putExtra("position", 2).putExtra("isFromOffline", true);
        CustomGifojiDetails a = GifPages.open(CustomGifojiDetails.class, intent);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The hint dialog plays the swipe GIF bundled in assets.
        assertTrue(shadowOf((WebView) hint.findViewById(R.id.wvSwipeHint)).getLastLoadDataWithBaseURL().data.contains("file:///android_asset/swipe_helper.gif"));
        assertEquals("HOME", title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvInternetHInt).getVisibility());
        // Offline, the pager has one page per bundled drawable and hides the action icons.
        assertEquals(GifojiUtils.drawables.length, pager(a).getAdapter().getCount());
        View page = GifPages.page(a, 2);
        assertTrue(GifPages.shown(page).contains(GifojiUtils.drawables[2]));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.llvAllIcons).getVisibility());

        // After 3900 ms the hint still shows; after 200 ms more, 4100 in all, it has closed and
        // recorded that it was seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(hint.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(hint.isShowing());
        assertTrue(MySharedPreferences.getSwipeHintStatus(a));
        // A second open shows no new dialog: the latest is still the first hint.
        GifPages.open(CustomGifojiDetails.class, intent);
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void likeAndFavouriteToggleTheUsersRowsAndEachPageShowsItsState() throws Exception {
        TestSupport.setOnline(true);
        List<ParseObject> images = GifPages.load("actor_05", "actor_06");
        ParseUser user = GifPages.signIn("Lee");
        String liked = images.get(1).getObjectId();
        // One Likes row and one Favorites row for the second image, so page 2 opens liked and
        // favourited.
        for (String cls : new String[]{"Likes", "Favorites"}) {
            ParseObject row = new ParseObject(cls);
            row.put("image_id", liked);
            row.put("user_id", user.getObjectId());
            row.save();
        }
        CustomGifojiDetails a = open(0);
        View first = GifPages.page(a, 0);
        View second = GifPages.page(a, 1);
        // Waits on both checks together, as page 2's state comes from the server after the page is
        // built.
        TestSupport.waitFor("page 2's state", 20, () -> text(second, R.id.tvLikesCount).equals("Unlike")
                && icon(second, R.id.ivFav) == R.drawable.favorite_active);
        assertEquals(R.drawable.like_active, icon(second, R.id.ivLikes));
        // Page 1's image has no rows, so it shows the inactive state.
        assertEquals("Like", text(first, R.id.tvLikesCount));
        assertEquals(R.drawable.favorite_inactive, icon(first, R.id.ivFav));

        String image = images.get(0).getObjectId();
        // Like, favourite, then unlike on page 1; the counts passed are 1, 1, then 0 once the like
        // is removed.
        GifPages.toggle(first, R.id.llvLikes, "Likes", image, user, 1);
        assertEquals("Unlike", text(first, R.id.tvLikesCount));
        GifPages.toggle(first, R.id.llvFav, "Favorites", image, user, 1);
        assertEquals(R.drawable.favorite_active, icon(first, R.id.ivFav));
        GifPages.toggle(first, R.id.llvLikes, "Likes", image, user, 0);
        assertEquals("Like", text(first, R.id.tvLikesCount));

        // Moves to page 2 before turning its existing like off.
        pager(a).setCurrentItem(1);
        GifPages.toggle(second, R.id.llvLikes, "Likes", liked, user, 0);
        assertEquals("Like", text(second, R.id.tvLikesCount));
        assertEquals(R.drawable.like_inactive, icon(second, R.id.ivLikes));
    }

    @Test
    public void signedOutLikeAndFavouriteAskToSignIn() throws Exception {
        GifPages.load();
        // Starts from Home so the details screen gets the intent the app itself builds.
        GridView home = (GridView) MainTabsTest.startMain(true).get().findViewById(R.id.gvHome);
        home.performItemClick(null, 0, 0);
        CustomGifojiDetails a = GifPages.open(CustomGifojiDetails.class, TestSupport.nextStarted((Activity) home.getContext(), "the details"));
        View page = GifPages.page(a, 0);
        // Signed out, the favourite tap prompts; the negative button only closes the dialog and
        // keeps the screen open.
        page.findViewById(R.id.llvFav).performClick();
        assertEquals("Please login to add favorite.", ShareTest.message());
        ShareTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(a.isFinishing());
        page.findViewById(R.id.llvLikes).performClick();
        assertEquals("Please login to like.", ShareTest.message());
        // The positive button opens FbLoginActivity and finishes the detail screen.
        ShareTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FbLoginActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
        // the MainActivity that sign-in opens next loads Home once: the detail screen pages through what it shows
        GridView again = (GridView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gvHome);
        TestSupport.waitFor("the new Home", 20, () -> again.getAdapter() != null);
        // One Home cell for each entry in arrGifojis.
        assertEquals(GifojiUtils.arrGifojis.size(), again.getAdapter().getCount());
    }
}
