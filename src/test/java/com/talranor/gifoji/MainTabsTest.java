/*
 * Robolectric tests of MainActivity's five bottom tabs, Back, the rebuild after returning from
 * Search or Settings, and the Home grid online and offline. startMain sets online state and the
 * media URL and resets static GifojiUtils fields before building the activity. When online, it
 * waits for the Home grid's adapter before returning. The helpers read the fragment in
 * flvContainer, the title, and each tab's icon resource and underline colour. The Home tests check
 * the static lists arrGifojis and arrGifUrls that the grid fills, and the details intent a tap
 * starts. One test adds Parse rows and deletes them in finally.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** MainActivity's tabs, Back, the rebuild on return, and the Home tab. */
public class MainTabsTest extends AppTestBase {
    /**
     * Base of the media URLs; each arrGifUrls entry is MEDIA + "/" + name + "_low.gif".
     */
    static final String MEDIA = "http://media.gifoji.com:1337/media";

    static ActivityController<MainActivity> startMain(boolean online) {
        TestSupport.setOnline(online);
        MySharedPreferences.setMediaUrl(TestSupport.context(), MEDIA);
        // These statics outlive a test in the same JVM, so they are reset here and a value left by
        // an earlier test is not seen.
        GifojiUtils.strLastVisibleFragmentTag = "";
        GifojiUtils.isTestingChanged = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        if (online) // Home fills the shared lists when its load ends: let it end before leaving it
            TestSupport.waitFor("Home", 20, () -> ((GridView) main.findViewById(R.id.gvHome)).getAdapter() != null);
        return controller;
    }

    /**
     * The fragment now in flvContainer, or null if none is attached yet.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flvContainer);
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Waits up to 5 for the tag, then checks that only index active has its active icon and green
     * line; every other tab has its plain icon and an opaque white line, 0xFFFFFFFF.
     */
    private static void assertTab(MainActivity main, String tag, String title, int active) {
        TestSupport.waitFor(tag, 5, () -> shown(main) != null && tag.equals(shown(main).getTag()));
        assertEquals(title, title(main));
        // Parallel arrays indexed 0 to 4 as Home, Recent, Feelings, Browse, Favorites; for example
        // active 3 expects browse_active and a green line at index 3.
        int[] icons = {R.id.ivHome, R.id.ivRecent, R.id.ivFeelings, R.id.ivBrowse, R.id.ivFav};
        int[] lines = {R.id.vwHome, R.id.vwRecent, R.id.vwFeelings, R.id.vwBrowse, R.id.vwFav};
        int[] off = {R.drawable.home, R.drawable.recent, R.drawable.feelings, R.drawable.browse, R.drawable.white_heart};
        int[] on = {R.drawable.home_active, R.drawable.recent_active, R.drawable.feelings_active, R.drawable.browse_active, R.drawable.favorite_tab};
        for (int i = 0; i < 5; i++) {
            ImageView icon = (ImageView) main.findViewById(icons[i]);
            assertEquals(tag + " icon " + i, i == active ? on[i] : off[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            int colour = ((ColorDrawable) main.findViewById(lines[i]).getBackground()).getColor();
            assertEquals(tag + " line " + i, i == active ? main.getResources().getColor(R.color.green) : 0xFFFFFFFF, colour);
        }
    }

    @Test
    public void tabsLoadTheirFragmentsAndBackAtTopLevelLogsOut() {
        MainActivity main = startMain(false).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvInternetHInt).getVisibility());
        // The first Home shows the title "Gifoji"; returning to Home by its tab shows "HOME".
        assertTab(main, "Home", "Gifoji", 0);
        main.findViewById(R.id.rlvRecent).performClick();
        assertTab(main, "Recent", "RECENT", 1);
        main.findViewById(R.id.rlvFeelings).performClick();
        assertTab(main, "Feelings", "FEELINGS", 2);
        main.findViewById(R.id.rlvBrowse).performClick();
        assertTab(main, "Browse", "BROWSE", 3);
        main.findViewById(R.id.rlvFav).performClick();
        assertTab(main, "Favorites", "FAVORITES", 4);
        main.findViewById(R.id.rlvHome).performClick();
        assertTab(main, "Home", "HOME", 0);
        // The Back arrow stays hidden on every top-level tab.
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());
        main.findViewById(R.id.ivSearch).performClick(); // offline: Search and the menu stay shut
        main.findViewById(R.id.ivMenu).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // Back at top level finishes the screen, and the last broadcast sent is the logout action.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals("com.package.ACTION_LOGOUT", sent.get(sent.size() - 1).getAction());
    }

    static void tapBrowseCategory(MainActivity main, String tag) {
        main.findViewById(R.id.rlvBrowse).performClick();
        // The category list may not exist yet, so the wait checks for the view and its adapter
        // before the tap on row 0.
        TestSupport.waitFor("the categories", 20, () -> main.findViewById(R.id.lvBrowseCategories) != null
                && ((ListView) main.findViewById(R.id.lvBrowseCategories)).getAdapter() != null);
        ((ListView) main.findViewById(R.id.lvBrowseCategories)).performItemClick(null, 0, 0); // ACTORS
        TestSupport.waitFor(tag, 5, () -> tag.equals(shown(main).getTag()));
    }

    @Test
    public void returnFromSearchOrSettingsRebuildsTheScreen() {
        ActivityController<MainActivity> controller = startMain(true);
        MainActivity main = controller.get();
        main.findViewById(R.id.rlvRecent).performClick();
        TestSupport.waitFor("Recent", 5, () -> "Recent".equals(shown(main).getTag()));
        // Kept to prove by identity that the return builds a new fragment.
        Fragment before = shown(main);
        main.findViewById(R.id.ivSearch).performClick();
        assertEquals(CustomSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().restart().resume();
        assertTab(main, "Recent", "RECENT", 1);
        // A different instance under the same tag means the screen was rebuilt, not just resumed.
        assertTrue(shown(main) != before);
        // The saved tag is cleared once the rebuild has used it.
        assertEquals("", GifojiUtils.strLastVisibleFragmentTag);

        // the trail view, with the Settings switch on
        GifojiUtils.bundle = null;
        // With the screen switch on, the rebuild keeps the user in the trail view instead of going
        // back to a tab.
        MySharedPreferences.setScreenState(main, true);
        tapBrowseCategory(main, "trail_fragment");
        TestSupport.waitFor("the trail", 20, () -> ((GridView) main.findViewById(R.id.gvTrail)).getAdapter() != null);
        Fragment trail = shown(main);
        main.findViewById(R.id.ivSearch).performClick();
        controller.pause().stop().restart().resume();
        // The rebuilt trail is a new fragment with the same tag, titled by the tapped category,
        // with Back shown and the Browse icon active.
        TestSupport.waitFor("the rebuilt trail", 5, () -> shown(main) != trail && "trail_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llvBack).getVisibility());
        assertEquals(R.drawable.browse_active, shadowOf(((ImageView) main.findViewById(R.id.ivBrowse)).getDrawable()).getCreatedFromResId());

        // Settings' switch turned off while away: the trail gives way to Browse
        main.findViewById(R.id.ivMenu).performClick();
        // The menu dialog's Settings row starts SettingsActivity, whose intent is used to build
        // that screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.llvSettings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Main is stopped before Settings is built, as when it sits behind another screen.
        controller.pause().stop();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        screen.findViewById(R.id.tbUserScreens).performClick();
        assertFalse(MySharedPreferences.getScreenState(main));
        // On return, with the switch off, Browse replaces the trail and the Back arrow is hidden.
        controller.restart().resume();
        assertTab(main, "Browse", "BROWSE", 3);
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());
    }

    @Test
    public void homeOnlineMixesActorsAndFeelingsImagesAndOpensTheTappedOne() throws Exception {
        MainActivity main = startMain(true).get();
        final GridView grid = (GridView) main.findViewById(R.id.gvHome);
        TestSupport.waitFor("the home grid", 20, () -> grid.getAdapter() != null);
        List<String> names = new ArrayList<String>();
        for (ParseObject image : GifojiUtils.arrGifojis)
            names.add(image.getString("image_name"));
        List<String> actors = Arrays.asList("actor_01", "actor_02", "actor_03", "actor_04", "actor_05", "actor_06", "actor_07",
                "actor_08", "actor_09", "actor_10", "actor_11", "actor_12", "movie_01");
        List<String> feelings = Arrays.asList("feel_happy_01", "feel_happy_02", "feel_sad_01", "feel_love_01");
        // 17 images: the first 13 are the ACTORS ones and the last 4 the feelings ones;
        // containsAll checks each block's members, not their order.
        assertEquals(17, names.size());
        assertTrue(names.subList(0, 13).containsAll(actors));
        assertTrue(names.subList(13, 17).containsAll(feelings));
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals(MEDIA + "/" + names.get(4) + "_low.gif", GifojiUtils.arrGifUrls.get(4));

        // Tapping position 4 starts the details screen with that position and no offline flag, and
        // records Home as the last tab.
        grid.performItemClick(null, 4, 4);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(4, details.getIntExtra("position", -1));
        assertFalse(details.hasExtra("isFromOffline"));
        assertEquals("Home", GifojiUtils.strLastVisibleFragmentTag);
    }

    @Test
    public void homeFeelingsPickEndsWhenSomeAreAlreadyShown() throws Exception {
        // an unlisted feeling that also links an ACTORS image: fewer new feelings images than found
        ParseACL acl = new ParseACL();
        // Public read and write so the app's queries can read the rows and the finally block can
        // delete them.
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        ParseObject feeling = new ParseObject("Feelings");
        feeling.put("name", TestSupport.unique("Overlap"));
        feeling.put("os", "none");
        feeling.put("isactive", false);
        feeling.setACL(acl);
        feeling.save();
        ParseObject link = new ParseObject("FeelingsEmojies");
        link.put("feelings_id", feeling.getObjectId());
        // The link points at actor_01, which Home already shows among the ACTORS images, so this
        // feeling brings no new image.
        link.put("images_id", ParseQuery.getQuery("Images").whereEqualTo("image_name", "actor_01").getFirst().getObjectId());
        link.setACL(acl);
        link.save();
        try {
            MainActivity main = startMain(true).get();
            final GridView grid = (GridView) main.findViewById(R.id.gvHome);
            TestSupport.waitFor("the home grid", 20, () -> grid.getAdapter() != null);
            // The count stays at 17 and the set of 17 shows no image is listed twice, so the load
            // still ends when a feeling brings nothing new.
            assertEquals(17, grid.getAdapter().getCount());
            assertEquals(17, new HashSet<ParseObject>(GifojiUtils.arrGifojis).size());
        } finally {
            // The link is deleted before the feeling it points at.
            link.delete();
            feeling.delete();
        }
    }

    @Test
    public void homeWithoutActorsImagesEndsItsLoadAndLaterShowsTheBundledGifsOffline() throws Exception {
        MySharedPreferences.setUserLanguage(TestSupport.context(), TestSupport.languageId("Telugu")); // no ACTORS in it
        TestSupport.setOnline(true);
        GifojiUtils.strLastVisibleFragmentTag = "";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The loading spinner of the fragment shown first; its going away marks the end of the
        // empty load.
        View spinner = shown(main).getView().findViewById(R.id.pdLoading);
        TestSupport.waitFor("the empty Home load", 10, () -> spinner.getVisibility() == View.GONE);
        GridView grid = (GridView) main.findViewById(R.id.gvHome);
        // With no ACTORS images the load ends without giving the grid an adapter.
        assertNull(grid.getAdapter());

        TestSupport.setOnline(false); // back to the app later, offline
        controller.pause().stop().restart().resume();
        TestSupport.waitFor("the offline grid", 5, () -> grid.getAdapter() != null);
        // Offline, the grid shows the bundled drawables, one item each.
        assertEquals(GifojiUtils.drawables.length, grid.getAdapter().getCount());
    }

    @Test
    public void homeOfflineShowsTheBundledGifs() {
        MainActivity main = startMain(false).get();
        GridView grid = (GridView) main.findViewById(R.id.gvHome);
        TestSupport.waitFor("the offline grid", 5, () -> grid.getAdapter() != null);
        assertEquals(GifojiUtils.drawables.length, grid.getAdapter().getCount());
        // Tapping an offline item starts the details screen with its position and isFromOffline
        // set to true.
        grid.performItemClick(null, 2, 2);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("position", -1));
        assertTrue(details.getBooleanExtra("isFromOffline", false));
    }
}
