/*
 * Checks the Recent and Favorites tabs of MainActivity. showsTheUsersRows saves a row per image
 * for a signed-up user in the named class, opens the tab, scrolls its grid until all twelve items
 * are in and taps the last one. hintLinksToSignIn checks that, with no signed-in user or one
 * without an email, the tab hides its grid and shows a hint whose single link opens sign-in.
 * BrowseTest's list, scrollUntil and imageNames do the grid work. GifojiUtils' static arrGifUrls
 * and strLastVisibleFragmentTag show what the tab published.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.BrowseTest.imageNames;
import static com.talranor.gifoji.BrowseTest.list;
import static com.talranor.gifoji.BrowseTest.scrollUntil;
import static com.talranor.gifoji.MainTabsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The Recent and Favorites tabs: a user's rows, ten a page; the login hint otherwise. */
public class RecentFavouritesTest extends AppTestBase {

    /**
     * A null email leaves the address unset; the login-hint test needs that case as well as the
     * signed-out one.
     */
    private static ParseUser signUp(String email) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(TestSupport.unique("lists"));
        user.setPassword("secret");
        if (email != null)
            user.setEmail(email);
        user.signUp();
        return user;
    }

    /** Gives the user rows in the class for 12 images and checks the tab pages through them. */
    private void showsTheUsersRows(String className, int tab, int gridId, String tag) throws Exception {
        TestSupport.setOnline(true);
        ParseUser user = signUp(TestSupport.unique("lists") + "@example.com");
        List<ParseObject> rows = new ArrayList<ParseObject>();
        List<String> names = new ArrayList<String>();
        // Takes the first 12 images by name. Twelve is more than one page of ten, so reaching all
        // of them needs the scroll below.
        for (ParseObject image : ParseQuery.getQuery("Images").orderByAscending("image_name").setLimit(12).find()) {
            ParseObject row = new ParseObject(className);
            row.put("user_id", user.getObjectId());
            row.put("image_id", image.getObjectId());
            rows.add(row);
            names.add(image.getString("image_name"));
        }
        for (ParseObject row : rows)
            row.save(); // one by one: the stand-in answers Parse's batch call with an error

        MainActivity main = startMain(true).get();
        main.findViewById(tab).performClick();
        AbsListView grid = list(main, gridId);
        // The names are compared as sets, since the tab's order is not asserted.
        scrollUntil(grid, 12);
        assertEquals(new HashSet<String>(names), new HashSet<String>(imageNames()));
        assertEquals(12, grid.getAdapter().getCount());
        // Tab URLs use the low-quality file: media base, "/", image name, then "_low.gif".
        assertTrue(GifojiUtils.arrGifUrls.contains(MainTabsTest.MEDIA + "/" + names.get(0) + "_low.gif"));

        // Tapping the last position, 11, opens CustomGifojiDetails at that position and leaves the
        // tab's tag as the last visible fragment tag.
        grid.performItemClick(null, 11, 11);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(11, details.getIntExtra("position", -1));
        assertEquals(tag, GifojiUtils.strLastVisibleFragmentTag);
    }

    @Test
    public void recentShowsTheUsersRecentImages() throws Exception {
        showsTheUsersRows("Recent", R.id.rlvRecent, R.id.gvRecent, "Recent");
    }

    @Test
    public void favoritesShowTheUsersFavorites() throws Exception {
        showsTheUsersRows("Favorites", R.id.rlvFav, R.id.gvFav, "Favorites");
    }

    /** The hint's link opens sign-in and closes the main screen. */
    private static void hintLinksToSignIn(int tab, int hintId, int gridId) {
        MainActivity main = startMain(true).get();
        main.findViewById(tab).performClick();
        // The hint may appear after the tab's own check ends, so its visibility is polled for up
        // to five seconds.
        TestSupport.waitFor("the hint", 5, () -> main.findViewById(hintId) != null
                && main.findViewById(hintId).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(gridId).getVisibility());
        TextView hint = (TextView) main.findViewById(hintId);
        Spanned text = (Spanned) hint.getText();
        // Exactly one ClickableSpan must exist, covering "Log in" once trimmed. Calling its
        // onClick directly acts as a tap on the link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Log in", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString().trim());
        links[0].onClick(hint);
        assertEquals(FbLoginActivity.class.getName(), TestSupport.nextStarted(main, "sign-in").getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutAnEmailTheTabsShowTheLoginHint() throws Exception {
        hintLinksToSignIn(R.id.rlvRecent, R.id.tvRecentLoginHint, R.id.gvRecent); // signed out
        // The first call runs with no user. After signUp(null) a user is signed in but has no
        // email, and the Favorites tab must still show its hint.
        signUp(null);
        hintLinksToSignIn(R.id.rlvFav, R.id.tvLoginHint, R.id.gvFav);
    }
}
