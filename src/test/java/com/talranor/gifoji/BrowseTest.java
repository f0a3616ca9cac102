/*
 * Drives MainActivity through the Feelings and Browse tabs. Each test opens a category list, taps
 * a row and scrolls the image grid until GifojiUtils.arrGifUrls reaches a count. It then checks
 * which Parse images and web URLs filled the grid and what a tap on a cell starts. The helpers
 * read the app's static lists directly, and countLoads replaces the AsyncTask executor so a test
 * can count page loads from the moment it calls it. withFailingWebSearch swaps the default HTTPS
 * socket factory only while its steps run and restores it in finally. Each test ends with back
 * presses that check the title and back bar are restored.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.MainTabsTest.shown;
import static com.talranor.gifoji.MainTabsTest.startMain;
import static com.talranor.gifoji.MainTabsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** Feelings and Browse: categories, their images, then web results; the trail view. */
public class BrowseTest extends AppTestBase {
    /**
     * Prefix of every expected web result; the asserts build full URLs by appending a slug to it.
     */
    static final String WEB = "http://localhost:1337/web/";

    static AbsListView list(MainActivity main, int id) {
        // The condition checks that the view exists and that it has an adapter before returning,
        // so callers can cast it and read its adapter without meeting a fragment that is not
        // inflated or filled yet.
        TestSupport.waitFor("list " + id, 20, () -> main.findViewById(id) != null
                && ((AbsListView) main.findViewById(id)).getAdapter() != null);
        return (AbsListView) main.findViewById(id);
    }

    static List<String> names(Adapter adapter) {
        // Reads the name of each Parse row in adapter order, so the asserts also check ordering.
        // The cast fails if the adapter holds anything other than ParseObjects.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((ParseObject) adapter.getItem(i)).getString("name"));
        return names;
    }

    /** Scrolls the grid to its end until the shared URL list holds the given number. */
    static void scrollUntil(AbsListView grid, int urls) {
        TestSupport.waitFor(urls + " images", 30, () -> {
            // Each poll selects the last cell again, because the grid's end moves as more pages
            // arrive.
            grid.setSelection(grid.getAdapter().getCount() - 1);
            return GifojiUtils.arrGifUrls.size() >= urls;
        });
        // waitFor stops at "at least", so this exact check catches a page loaded past the wanted
        // count, for example 13 URLs when 12 were expected.
        assertEquals(urls, GifojiUtils.arrGifUrls.size());
    }

    static List<String> imageNames() {
        // Names of the Parse images now in the shared list; callers compare them as sets, so their
        // order is not checked.
        List<String> names = new ArrayList<String>();
        for (ParseObject image : GifojiUtils.arrGifojis)
            names.add(image.getString("image_name"));
        return names;
    }

    static void tap(MainActivity main, AbsListView list, int position) {
        // Passes the position as both the position and the row id, with no child view.
        list.performItemClick(null, position, position);
    }

    /** Counts the page loads (AsyncTasks) from now on: started, and done with their background part. */
    static AtomicInteger[] countLoads() {
        // Index 0 counts tasks handed to the executor; index 1 counts tasks whose run() has
        // returned.
        AtomicInteger[] loads = {new AtomicInteger(), new AtomicInteger()};
        // Every task submitted after this call goes through the wrapper below, including the app's
        // own page loads.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            loads[0].incrementAndGet();
            // Running on the serial executor keeps tasks in submission order. The second counter
            // rises only after task.run() returns, so it counts finished background parts.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                task.run();
                loads[1].incrementAndGet();
            });
        });
        return loads;
    }

    /** Runs the steps while the image search fails: its certificate is trusted by nothing. */
    static void withFailingWebSearch(Runnable steps) throws Exception {
        // Saved so the finally block can put back the factory that later code expects.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // An empty TrustManager array accepts no server certificate, so every HTTPS handshake
        // through this factory fails.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            steps.run();
        } finally {
            // Restored in finally so a failing assertion inside steps does not leave HTTPS broken
            // for later tests in the same JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    @Test
    public void feelingsOpenTheirImagesThenWebResults() {
        MainActivity main = startMain(true).get();
        TestSupport.waitFor("Home's cells, which make the GIF folder", 5, () -> new File(GifojiUtils.PATH).isDirectory());
        main.findViewById(R.id.rlvFeelings).performClick();
        AbsListView feelings = list(main, R.id.gvFeelings);
        assertEquals(Arrays.asList("Happy", "Sad", "Love"), names(feelings.getAdapter()));
        // length() is 0 for a missing file, so this waits until the file exists and has bytes
        // written.
        TestSupport.waitFor("the feeling's image", 20, () -> new File(GifojiUtils.PATH, "feel_happy.gif").length() > 0);

        // Counting starts here, so the loads made by the Feelings list are not part of the count
        // of 3 below.
        AtomicInteger[] loads = countLoads();
        tap(main, feelings, 0);
        TestSupport.waitFor("the details", 5, () -> "feeling_details".equals(shown(main).getTag()));
        assertEquals("HAPPY", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llvBack).getVisibility());
        AbsListView grid = list(main, R.id.gvFeelingsDetails);
        // 12 = the 2 feel_happy images from Parse plus 10 web results, which is why the web slice
        // below is subList(2, 12).
        scrollUntil(grid, 12);
        // Exactly 3: if any page were fetched twice while scrolling, this count would be higher.
        assertEquals("own images, web pages 0 and 1, each once", 3, loads[0].get());
        assertEquals(new HashSet<String>(Arrays.asList("feel_happy_01", "feel_happy_02")), new HashSet<String>(imageNames()));
        List<String> web = new ArrayList<String>();
        for (String name : new String[]{"cat", "clap", "dance", "dog", "hop", "jump", "party", "smile", "spin", "wave"})
            web.add(WEB + "happy-" + name + ".gif");
        assertEquals(web, GifojiUtils.arrGifUrls.subList(2, 12));
        assertEquals(12, grid.getAdapter().getCount());

        // Position 5 falls in the web part, yet the intent carries the grid position and the
        // feeling's name rather than a URL.
        tap(main, grid, 5);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(CustomGifojiDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(5, details.getIntExtra("position", -1));
        assertEquals("Happy", details.getStringExtra("search_text"));
        assertEquals("feeling_details", GifojiUtils.strLastVisibleFragmentTag);

        // One back press leaves the details and returns to the Feelings list, which hides the back
        // bar again.
        main.onBackPressed();
        TestSupport.waitFor("Feelings", 5, () -> "Feelings".equals(shown(main).getTag()));
        assertEquals("FEELINGS", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.llvBack).getVisibility());
    }

    @Test
    public void browseOpensSubCategoriesInTheLanguageThenImagesThenWebResults() throws Exception {
        // Set before startMain so the category rows come in English, as the _en image files below
        // show.
        MySharedPreferences.setUserLanguage(TestSupport.context(),
                TestSupport.languageId("English"));
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.rlvBrowse).performClick();
        AbsListView categories = list(main, R.id.lvBrowseCategories);
        // Browse uses a ListView, unlike the Feelings GridView.
        assertTrue(categories instanceof ListView);
        assertEquals(Arrays.asList("ACTORS", "MOVIES", "ANIMALS"), names(categories.getAdapter()));
        for (String file : new String[]{"actors_en.jpg", "movies_en.jpg", "cat_animals.jpg"}) {
            final File row = new File(GifojiUtils.PATH, file);
            TestSupport.waitFor(file, 20, () -> row.length() > 0);
        }

        tap(main, categories, 0); // Back before ACTORS' sub-categories arrive, then ACTORS again
        // Runs the fragment switch now, so the back press below undoes it before ACTORS'
        // sub-category query has answered.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // Looked up again rather than reusing categories, because the back press may have replaced
        // the view.
        tap(main, list(main, R.id.lvBrowseCategories), 0);
        TestSupport.waitFor("ACTORS", 5, () -> "selected_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        AbsListView subCategories = list(main, R.id.gvSelected);
        // Exactly two rows: a late answer from the abandoned first tap must not have added or
        // duplicated any.
        assertEquals(Arrays.asList("Comedy Stars", "Action Heroes"), names(subCategories.getAdapter()));

        AtomicInteger[] loads = countLoads();
        tap(main, subCategories, 0);
        TestSupport.waitFor("Comedy Stars", 5, () -> "selected_motion_fragment".equals(shown(main).getTag()));
        assertEquals("COMEDY STARS", title(main));
        AbsListView grid = list(main, R.id.gvSelectedMotion);
        // 12 = the 11 own images from pages 0 and 1 plus one web result at index 11.
        scrollUntil(grid, 12);
        assertEquals("own pages 0 and 1, web page 0, each once", 3, loads[0].get());
        assertEquals(new HashSet<String>(Arrays.asList("actor_01", "actor_02", "actor_03", "actor_04", "actor_05", "actor_06",
                "actor_07", "actor_08", "actor_11", "actor_12", "movie_01")), new HashSet<String>(imageNames()));
        assertEquals(WEB + "comedy-stars-laugh.gif", GifojiUtils.arrGifUrls.get(11));
        assertEquals(12, grid.getAdapter().getCount());

        // Position 11 is the single web result. search_text here is the upper-case title, while
        // the Feelings test gets the name as stored.
        tap(main, grid, 11);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(11, details.getIntExtra("position", -1));
        assertEquals("COMEDY STARS", details.getStringExtra("search_text"));
        assertEquals("selected_motion_fragment", GifojiUtils.strLastVisibleFragmentTag);

        main.onBackPressed();
        TestSupport.waitFor("the sub-categories", 5, () -> "selected_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        // Waits for the sub-category grid to be filled again before the next back press.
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
        // With this screen state on, a category tap opens the trail fragment directly instead of
        // its sub-categories.
        MySharedPreferences.setScreenState(TestSupport.context(), true);
        MainActivity main = startMain(true).get();
        main.findViewById(R.id.rlvBrowse).performClick();
        tap(main, list(main, R.id.lvBrowseCategories), 0);
        TestSupport.waitFor("the trail", 5, () -> "trail_fragment".equals(shown(main).getTag()));
        assertEquals("ACTORS", title(main));
        GridView grid = (GridView) list(main, R.id.gvTrail);
        // 13 Parse images and no web entries: the trail holds the category's own images only.
        scrollUntil(grid, 13);
        assertEquals(new HashSet<String>(Arrays.asList("actor_01", "actor_02", "actor_03", "actor_04", "actor_05", "actor_06",
                "actor_07", "actor_08", "actor_09", "actor_10", "actor_11", "actor_12", "movie_01")), new HashSet<String>(imageNames()));
        assertEquals(13, grid.getAdapter().getCount());

        // Position 12 is the last cell.
        tap(main, grid, 12);
        Intent details = TestSupport.nextStarted(main, "the details");
        assertEquals(12, details.getIntExtra("position", -1));
        assertEquals("trail_fragment", GifojiUtils.strLastVisibleFragmentTag);

        main.onBackPressed();
        TestSupport.waitFor("Browse", 5, () -> "Browse".equals(shown(main).getTag()));
        assertEquals("BROWSE", title(main));
    }

    @Test
    public void feelingsImagesStayTappableWhenTheWebSearchFails() throws Exception {
        MainActivity main = startMain(true).get();
        withFailingWebSearch(() -> {
            main.findViewById(R.id.rlvFeelings).performClick();
            // Counting starts just before the tap, so loads[1] reaching 2 means the own-images
            // page and the failed web page have both finished.
            AtomicInteger[] loads = countLoads();
            tap(main, list(main, R.id.gvFeelings), 0);
            AbsListView grid = list(main, R.id.gvFeelingsDetails);
            TestSupport.waitFor("the own images and the failed search", 20, () -> loads[1].get() >= 2);
            // The failed search must also hide its progress bar.
            TestSupport.waitFor("the web bar to go", 5, () -> main.findViewById(R.id.pdLoading1).getVisibility() == View.GONE);
            // Only the 2 own images remain, and tapping the second still opens the details at
            // position 1.
            assertEquals(2, grid.getAdapter().getCount());
            tap(main, grid, 1);
            assertEquals(1, TestSupport.nextStarted(main, "the details").getIntExtra("position", -1));
        });
    }

    @Test
    public void subCategoryWithoutImagesShowsWebResults() throws Exception {
        ParseACL acl = new ParseACL();
        // Public write lets the delete in finally succeed with no user signed in.
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        ParseObject sub = new ParseObject("SubCategory");
        // Attached to ANIMALS, the third category, which is why the tap below uses position 2.
        sub.put("category_id", ParseQuery.getQuery("Category").whereEqualTo("name", "ANIMALS").getFirst().getObjectId());
        sub.put("name", "Cats Play");
        sub.put("ranking", 9);
        sub.put("isactive", true);
        sub.setACL(acl);
        sub.save();
        try {
            MainActivity main = startMain(true).get();
            main.findViewById(R.id.rlvBrowse).performClick();
            tap(main, list(main, R.id.lvBrowseCategories), 2);
            AbsListView subCategories = list(main, R.id.gvSelected);
            // Found by name rather than by a fixed index, so the test does not depend on where
            // ranking 9 places it among ANIMALS' rows.
            int position = names(subCategories.getAdapter()).indexOf("Cats Play");
            withFailingWebSearch(() -> {
                AtomicInteger[] loads = countLoads();
                tap(main, subCategories, position);
                // Two finished loads: the empty own-images page and the failed web search.
                TestSupport.waitFor("the empty page and the failed search", 20, () -> loads[1].get() >= 2);
                TestSupport.waitFor("the web spinner to go", 5, () -> main.findViewById(R.id.pdLoading1).getVisibility() == View.GONE);
            });

            // Leaving and tapping again, now with HTTPS restored, reloads the grid; its only cell
            // is the web result.
            main.onBackPressed();
            tap(main, list(main, R.id.gvSelected), position);
            AbsListView grid = list(main, R.id.gvSelectedMotion);
            assertEquals(1, grid.getAdapter().getCount());
            assertEquals(WEB + "cats-play.gif", GifojiUtils.arrGifUrls.get(0));
        } finally {
            // Deleted in finally so later tests see ANIMALS' sub-categories unchanged even if an
            // assertion failed.
            sub.delete();
        }
    }
}
