package com.talranor.gifoji;

import static com.talranor.gifoji.MainTabsTest.shown;
import static com.talranor.gifoji.MainTabsTest.startMain;
import static com.talranor.gifoji.MainTabsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Feelings and Browse: categories, their images, then web results; the trail view. */
public class BrowseTest extends AppTestBase {
    static final String WEB = "http://localhost:1337/web/";

    static AbsListView list(MainActivity main, int id) {
        TestSupport.waitFor("list " + id, 20, () -> main.findViewById(id) != null
                && ((AbsListView) main.findViewById(id)).getAdapter() != null);
        return (AbsListView) main.findViewById(id);
    }

    static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((ParseObject) adapter.getItem(i)).getString("name"));
        return names;
    }

    /** Scrolls the grid to its end until the shared URL list holds the given number. */
    static void scrollUntil(AbsListView grid, int urls) {
        TestSupport.waitFor(urls + " images", 30, () -> {
            grid.setSelection(grid.getAdapter().getCount() - 1);
            return GifojiUtils.arrGifUrls.size() >= urls;
        });
        assertEquals(urls, GifojiUtils.arrGifUrls.size());
    }

    static List<String> imageNames() {
        List<String> names = new ArrayList<String>();
        for (ParseObject image : GifojiUtils.arrGifojis)
            names.add(image.getString("image_name"));
        return names;
    }

    static void tap(MainActivity main, AbsListView list, int position) {
        list.performItemClick(null, position, position);
    }

    @Test
    public void feelingsOpenTheirImagesThenWebResults() {
        MainActivity main = startMain(true).get();
        TestSupport.waitFor("Home's cells, which make the GIF folder", 5, () -> new File(GifojiUtils.PATH).isDirectory());
        main.findViewById(R.id.rlvFeelings).performClick();
        AbsListView feelings = list(main, R.id.gvFeelings);
        assertEquals(Arrays.asList("Happy", "Sad", "Love"), names(feelings.getAdapter()));
        TestSupport.waitFor("the feeling's image", 20, () -> new File(GifojiUtils.PATH, "feel_happy.gif").length() > 0);

        tap(main, feelings, 0);
        TestSupport.waitFor("the details", 5, () -> "feeling_details".equals(shown(main).getTag()));
        assertEquals("HAPPY", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llvBack).getVisibility());
        AbsListView grid = list(main, R.id.gvFeelingsDetails);
        scrollUntil(grid, 12);
        assertEquals(new HashSet<String>(Arrays.asList("feel_happy_01", "feel_happy_02")), new HashSet<String>(imageNames()));
        List<String> web = new ArrayList<String>();
        for (String name : new String[]{"cat", "clap", "dance", "dog", "hop", "jump", "party", "smile", "spin", "wave"})
            web.add(WEB + "happy-" + name + ".gif");
        assertEquals(web, GifojiUtils.arrGifUrls.subList(2, 12));
        assertEquals(12, grid.getAdapter().getCount());

        tap(main, grid, 5);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(5, details.getIntExtra("position", -1));
        assertEquals("Happy", details.getStringExtra("search_text"));
        assertEquals("feeling_details", GifojiUtils.strLastVisibleFragmentTag);

        main.onBackPressed();
        TestSupport.waitFor("Feelings", 5, () -> "Feelings".equals(shown(main).getTag()));
        assertEquals("FEELINGS", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());
    }

    @Test
    public void browseOpensSubCategoriesInTheLanguageThenImagesThenWebResults() throws Exception {
        MySharedPreferences.setUserLanguage(TestSupport.context(),
                TestSupport.languageId("English"));
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.rlvBrowse).performClick();
        AbsListView categories = list(main, R.id.lvBrowseCategories);
        assertTrue(categories instanceof ListView);
        assertEquals(Arrays.asList("ACTORS", "MOVIES", "ANIMALS"), names(categories.getAdapter()));
        for (String file : new String[]{"actors_en.jpg", "movies_en.jpg", "cat_animals.jpg"}) {
            final File row = new File(GifojiUtils.PATH, file);
            TestSupport.waitFor(file, 20, () -> row.length() > 0);
        }

        tap(main, categories, 0);
        TestSupport.waitFor("ACTORS", 5, () -> "selected_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        AbsListView subCategories = list(main, R.id.gvSelected);
        assertEquals(Arrays.asList("Comedy Stars", "Action Heroes"), names(subCategories.getAdapter()));

        tap(main, subCategories, 0);
        TestSupport.waitFor("Comedy Stars", 5, () -> "selected_motion_fragment".equals(shown(main).getTag()));
        assertEquals("COMEDY STARS", title(main));
        AbsListView grid = list(main, R.id.gvSelectedMotion);
        scrollUntil(grid, 12);
        assertEquals(new HashSet<String>(Arrays.asList("actor_01", "actor_02", "actor_03", "actor_04", "actor_05", "actor_06",
                "actor_07", "actor_08", "actor_11", "actor_12", "movie_01")), new HashSet<String>(imageNames()));
        assertEquals(WEB + "comedy-stars-laugh.gif", GifojiUtils.arrGifUrls.get(11));
        assertEquals(12, grid.getAdapter().getCount());

        tap(main, grid, 11);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(11, details.getIntExtra("position", -1));
        assertEquals("COMEDY STARS", details.getStringExtra("search_text"));
        assertEquals("selected_motion_fragment", GifojiUtils.strLastVisibleFragmentTag);

        main.onBackPressed();
        TestSupport.waitFor("the sub-categories", 5, () -> "selected_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        list(main, R.id.gvSelected);
        main.onBackPressed();
        TestSupport.waitFor("Browse", 5, () -> "Browse".equals(shown(main).getTag()));
        assertEquals("BROWSE", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());
    }

    @Test
    public void trailShowsTheCategorysImagesStraightAway() throws Exception {
        MySharedPreferences.setUserLanguage(TestSupport.context(),
                TestSupport.languageId("English"));
        MySharedPreferences.setScreenState(TestSupport.context(), true);
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.rlvBrowse).performClick();
        tap(main, list(main, R.id.lvBrowseCategories), 0);
        TestSupport.waitFor("the trail", 5, () -> "trail_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        GridView grid = (GridView) list(main, R.id.gvTrail);
        scrollUntil(grid, 13);
        assertEquals(new HashSet<String>(Arrays.asList("actor_01", "actor_02", "actor_03", "actor_04", "actor_05", "actor_06",
                "actor_07", "actor_08", "actor_09", "actor_10", "actor_11", "actor_12", "movie_01")), new HashSet<String>(imageNames()));
        assertEquals(13, grid.getAdapter().getCount());

        tap(main, grid, 12);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(12, details.getIntExtra("position", -1));
        assertEquals("trail_fragment", GifojiUtils.strLastVisibleFragmentTag);

        main.onBackPressed();
        TestSupport.waitFor("Browse", 5, () -> "Browse".equals(shown(main).getTag()));
        assertEquals("BROWSE", title(main));
    }
}
