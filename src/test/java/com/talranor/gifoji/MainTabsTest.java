package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** MainActivity's tabs, Back, the rebuild on return, and the Home tab. */
public class MainTabsTest extends AppTestBase {
    static final String MEDIA = "http://media.gifoji.com:1337/media";

    static ActivityController<MainActivity> startMain(boolean online) {
        TestSupport.setOnline(online);
        MySharedPreferences.setMediaUrl(TestSupport.context(), MEDIA);
        GifojiUtils.strLastVisibleFragmentTag = "";
        GifojiUtils.isTestingChanged = false;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flvContainer);
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static void assertTab(MainActivity main, String tag, String title, int active) {
        TestSupport.waitFor(tag, 5, () -> shown(main) != null && tag.equals(shown(main).getTag()));
        assertEquals(title, title(main));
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
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());

        main.onBackPressed();
        assertTrue(main.isFinishing());
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals("com.package.ACTION_LOGOUT", sent.get(sent.size() - 1).getAction());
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
        assertEquals(17, names.size());
        assertTrue(names.subList(0, 13).containsAll(actors));
        assertTrue(names.subList(13, 17).containsAll(feelings));
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals(MEDIA + "/" + names.get(4) + "_low.gif", GifojiUtils.arrGifUrls.get(4));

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
        link.put("images_id", ParseQuery.getQuery("Images").whereEqualTo("image_name", "actor_01").getFirst().getObjectId());
        link.setACL(acl);
        link.save();
        try {
            MainActivity main = startMain(true).get();
            final GridView grid = (GridView) main.findViewById(R.id.gvHome);
            TestSupport.waitFor("the home grid", 20, () -> grid.getAdapter() != null);
            assertEquals(17, grid.getAdapter().getCount());
            assertEquals(17, new HashSet<ParseObject>(GifojiUtils.arrGifojis).size());
        } finally {
            link.delete();
            feeling.delete();
        }
    }

    @Test
    public void homeOfflineShowsTheBundledGifs() {
        MainActivity main = startMain(false).get();
        GridView grid = (GridView) main.findViewById(R.id.gvHome);
        TestSupport.waitFor("the offline grid", 5, () -> grid.getAdapter() != null);
        assertEquals(GifojiUtils.drawables.length, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("position", -1));
        assertTrue(details.getBooleanExtra("isFromOffline", false));
    }
}
