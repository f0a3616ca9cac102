/*
 * Drives the three search screens, CustomSearchActivity, SearchActivity2 and GoogleSearchActivity,
 * against the Parse backend and a local image-search server at WEB. Helpers type text and fire
 * IME_ACTION_GO, poll the grid's adapter count while advancing the main looper, scroll to the end
 * to pull the next web page, and read the adapter's items back as URLs. Expected lists are built
 * from names: lows gives stored images' low GIF URLs under MEDIA, and web gives the server's GIF
 * URLs. savedSearch finds the google_search_category row written during this test and uses the
 * start time to ignore rows from earlier runs.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The search screens against the Parse and image-search stand-ins. */
public class SearchTest extends AppTestBase {
    /**
     * Stored as the media URL before each test, so stored results come back under this base,
     * matching what lows builds.
     */
    static final String MEDIA = "http://media.gifoji.com:1337/media";
    static final String WEB = "http://localhost:1337/web/";
    /**
     * The seven images expected to match "happy" exactly. The tests compare them as a set, because
     * their order among themselves is not asserted.
     */
    static final List<String> EXACT_HAPPY = Arrays.asList("actor_01", "actor_03", "actor_11", "movie_01",
            "cat_01", "feel_happy_01", "feel_happy_02");

    /**
     * Set a second before the test object is created, so rows saved during the test have a later
     * createdAt even if the two clocks differ slightly.
     */
    final Date started = new Date(System.currentTimeMillis() - 1000);

    @Before
    public void online() {
        TestSupport.setOnline(true);
        MySharedPreferences.setMediaUrl(TestSupport.context(), MEDIA);
    }

    /**
     * Setting the text alone starts nothing; the GO editor action submits it.
     */
    static void go(EditText et, String text) {
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * Each poll advances the main looper by 50 ms, so posted adapter updates run between checks.
     * It waits for an exact count, so a grid that passes the count never satisfies it.
     */
    static void waitCount(final GridView grid, final int count) {
        TestSupport.waitFor(count + " grid items", 30, new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
    }

    /** Scrolls the grid to its end, as a user does, and lets it lay out. */
    static void scrollToEnd(GridView grid) {
        // Selecting the last item lays out the grid's end. The 100 ms idle lets scroll callbacks
        // run, and the tests below rely on that to load the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void tap(GridView grid, int position) {
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The clicked view is the child at the position relative to the first visible row, and the
        // selection above brings that row on screen. For example, with row 12 first visible,
        // position 17 uses child 5.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    static List<String> urls(GridView grid) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            urls.add((String) grid.getAdapter().getItem(i));
        return urls;
    }

    static List<String> lows(String... names) {
        List<String> urls = new ArrayList<String>();
        for (String name : names)
            urls.add(MEDIA + "/" + name + "_low.gif");
        return urls;
    }

    static List<String> web(String... names) {
        List<String> urls = new ArrayList<String>();
        for (String name : names)
            urls.add(WEB + name + ".gif");
        return urls;
    }

    /** The google_search_category row this test saved for the keyword, for the user or for no user. */
    ParseObject savedSearch(final String keyword, final String userId) {
        // The one-element array lets the Callable hand the found row out; each poll overwrites it.
        final ParseObject[] row = new ParseObject[1];
        TestSupport.waitFor("the google_search_category row", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("google_search_category")
                        .whereEqualTo("search_keyword", keyword).whereGreaterThan("createdAt", started);
                // A null userId means a signed-out search, whose row has no user_id field at all.
                if (userId == null)
                    query.whereDoesNotExist("user_id");
                else
                    query.whereEqualTo("user_id", userId);
                List<ParseObject> rows = query.find();
                row[0] = rows.isEmpty() ? null : rows.get(0);
                return row[0] != null;
            }
        });
        return row[0];
    }

    static <T extends Activity> T start(Class<T> type, String key, String value) {
        Intent intent = new Intent(TestSupport.context(), type);
        if (key != null)
            intent.putExtra(key, value);
        // setup runs create, start and resume, so a search given by extra has already begun when
        // this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void goShowsStoredThenWebResultsAndOpensDetails() throws Exception {
        // Signed in, so the saved keyword carries this user's id.
        ParseUser user = TestSupport.signUp("searcher");
        // the intent MainActivity's search icon sends: no extras
        CustomSearchActivity search = start(CustomSearchActivity.class, null, null);
        assertEquals("SEARCH", ((TextView) search.findViewById(R.id.tvTitle)).getText().toString());

        GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        // Mixed casing checks three things: matching ignores case, the title shows the text
        // upper-cased, and the saved keyword keeps the text as typed.
        go((EditText) search.findViewById(R.id.etGoogleSearch), "hAPpy");
        // 16 = 7 exact tag matches + 2 partial tag matches + 7 GIFs from web page 1.
        waitCount(grid, 16);
        assertEquals("HAPPY", ((TextView) search.findViewById(R.id.tvTitle)).getText().toString());
        List<String> urls = urls(grid);
        // exact tag matches (any casing), then "happy birthday", then "unhappy"
        assertEquals(new HashSet<String>(lows(EXACT_HAPPY.toArray(new String[0]))), new HashSet<String>(urls.subList(0, 7)));
        assertEquals(lows("actor_05", "actor_08"), urls.subList(7, 9));
        // web page 1 without the giphy.com one, then, scrolled to the end, page 2 without the .jpg
        assertEquals(web("happy-cat", "happy-clap", "happy-dance", "happy-dog", "happy-hop", "happy-jump", "happy-party"),
                urls.subList(9, 16));
        // Scrolling to the end fetches web page 2, whose three GIFs take the count from 16 to 19.
        scrollToEnd(grid);
        waitCount(grid, 19);
        assertEquals(web("happy-smile", "happy-spin", "happy-wave"), urls(grid).subList(16, 19));
        // The grid's list is published in GifojiUtils.arrGifUrls and must match it item for item.
        assertEquals(urls(grid), GifojiUtils.arrGifUrls);
        assertEquals(user.getObjectId(), savedSearch("hAPpy", user.getObjectId()).getString("user_id"));

        // Position 17 is a page-2 web result. The detail intent carries it and the raw search
        // text, and the search screen finishes.
        tap(grid, 17);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(CustomGifojiDetails.class.getName(), detail.getComponent().getClassName());
        assertEquals(17, detail.getIntExtra("position", -1));
        assertEquals("hAPpy", detail.getStringExtra("search_text"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void tagSearchesAtOnceAndWithoutStoredMatchesShowsWebResults() throws Exception {
        // An "item" extra searches at once without GO. "rain" matches no stored image, so the grid
        // holds only the one web GIF, and the saved row has no user because nobody is signed in.
        CustomSearchActivity search = start(CustomSearchActivity.class, "item", "rain");
        assertEquals("RAIN", ((TextView) search.findViewById(R.id.tvTitle)).getText().toString());
        GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        waitCount(grid, 1);
        assertEquals(web("sad-rain"), urls(grid));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(savedSearch("rain", null).has("user_id"));
    }

    @Test
    public void emptyNullOrUnmatchedTextShowsNoResultsAndALaterSearchShowsTheGrid() throws Exception {
        CustomSearchActivity search = start(CustomSearchActivity.class, null, null);
        EditText et = (EditText) search.findViewById(R.id.etGoogleSearch);
        final GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        final TextView none = (TextView) search.findViewById(R.id.tvNoGoogleResults);
        // Blank text and the literal word "null" are both treated as empty: the no-results text
        // shows at once and the grid is hidden.
        for (String text : new String[] {"  ", "null"}) {
            go(et, text);
            assertEquals(View.VISIBLE, none.getVisibility());
            assertEquals(View.GONE, grid.getVisibility());
        }
        final String nothing = TestSupport.unique("zq");
        go(et, nothing);
        // An unmatched unique word first hides the no-results text while the search runs, then
        // shows it again once the search returns nothing.
        assertEquals(View.GONE, none.getVisibility());
        TestSupport.waitFor("the no-results text", 30, new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return none.getVisibility() == View.VISIBLE;
            }
        });
        savedSearch(nothing, null); // only after the app's own save has answered

        go(et, "classic"); // two stored, whose showing brings the web one
        waitCount(grid, 3);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
        // The web result comes after the two stored ones, at index 2.
        assertEquals(web("classics-scene"), urls(grid).subList(2, 3));
    }

    @Test
    public void aFailedKeywordSaveEndsTheSpinnerWithItsError() throws Exception {
        TestSupport.endSession(TestSupport.signUp("lapsed")); // the keyword's save then fails
        // Both screens that save keywords are checked the same way. The newest dialog is captured
        // first, so the wait sees a new one rather than an old one.
        for (Class<? extends Activity> type : Arrays.asList(CustomSearchActivity.class, GoogleSearchActivity.class)) {
            Activity search = start(type, null, null);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            go((EditText) search.findViewById(R.id.etGoogleSearch), "happy");
            TestSupport.waitFor("the save's error", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
            // The dialog shows the backend's error text, and the loading spinner is hidden
            // afterwards.
            assertEquals("Invalid session token", ShareTest.message());
            assertEquals(View.GONE, search.findViewById(R.id.pdLoading).getVisibility());
        }
    }

    @Test
    public void searchActivity2ShowsTagMatchesMoreOpensWebSearchAndTapOpensDetail() {
        // The padded extra is trimmed. The results are the nine stored matches the custom screen
        // shows, held as ParseObjects.
        SearchActivity2 search = start(SearchActivity2.class, "item", " happy ");
        GridView grid = (GridView) search.findViewById(R.id.gvSearch);
        waitCount(grid, 9);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 9; i++)
            names.add(((ParseObject) grid.getAdapter().getItem(i)).getString("image_name"));
        assertEquals(new HashSet<String>(EXACT_HAPPY), new HashSet<String>(names.subList(0, 7)));
        assertEquals(Arrays.asList("actor_05", "actor_08"), names.subList(7, 9));
        // The grid's items equal those in GifojiUtils.arrGifojis at the same index.
        assertEquals(GifojiUtils.arrGifojis.get(8), grid.getAdapter().getItem(8));

        Button more = (Button) search.findViewById(R.id.btnMore);
        scrollToEnd(grid);
        // The More button is visible only after scrolling to the end, and it opens the web search
        // with the trimmed text as "Category".
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals(GoogleSearchActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("happy", web.getStringExtra("Category"));

        // Tapping item 7 opens GifojiDetailActivity at that position and finishes the search
        // screen.
        tap(grid, 7);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(GifojiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("position", -1));
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchActivity2WaitsForGoAndMatchesTheTextLiterally() {
        SearchActivity2 search = start(SearchActivity2.class, null, null);
        final TextView none = (TextView) search.findViewById(R.id.tvNoSearchResults);
        EditText et = (EditText) search.findViewById(R.id.etSearch);
        final GridView grid = (GridView) search.findViewById(R.id.gvSearch);
        // With no extra, a second of idling leaves no adapter and no no-results text: nothing is
        // searched until GO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(grid.getAdapter());
        assertEquals(View.GONE, none.getVisibility());
        // A single space counts as empty and shows the no-results text at once.
        go(et, " ");
        assertEquals(View.VISIBLE, none.getVisibility());

        // Upper case still finds the one "happy birthday" image, so matching ignores case.
        go(et, "HAPPY BIRTHDAY");
        waitCount(grid, 1);
        assertEquals(View.GONE, none.getVisibility());
        go(et, "a.tor"); // as a pattern it would match every "actor"
        // The wait also requires the adapter to be cleared, so the previous result must not remain
        // on screen.
        TestSupport.waitFor("the no-results text", 30, new Callable<Boolean>() {
            public Boolean call() {
                return none.getVisibility() == View.VISIBLE && grid.getAdapter() == null;
            }
        });
    }

    @Test
    public void googleSearchShowsWebPagesAndTapOpensGoogleDetail() {
        GoogleSearchActivity search = start(GoogleSearchActivity.class, "Category", "happy");
        assertEquals("happy", ((TextView) search.findViewById(R.id.tvTitle)).getText().toString());
        GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        // the first page (without the giphy.com one) fits the screen, so the second (without the .jpg) follows
        waitCount(grid, 10);
        assertEquals(web("happy-cat", "happy-clap", "happy-dance", "happy-dog", "happy-hop", "happy-jump", "happy-party",
                "happy-smile", "happy-spin", "happy-wave"), urls(grid));
        // Each item in this grid holds an ImageView under ivGoogleGif.
        assertTrue(grid.getChildAt(0).findViewById(R.id.ivGoogleGif) instanceof ImageView);
        assertEquals(urls(grid), GifojiUtils.arrGifUrls);

        tap(grid, 8);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(GifojiDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Google results pass their index as "url_position" together with isGoogleResults, unlike
        // the "position" the other screens use.
        assertEquals(8, detail.getIntExtra("url_position", -1));
        assertTrue(detail.getBooleanExtra("isGoogleResults", false));
    }

    @Test
    public void googleSearchKeepsItsGridWhenALaterPageIsEmpty() {
        GoogleSearchActivity search = start(GoogleSearchActivity.class, "Category", "e"); // exactly 8 web results
        final GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        waitCount(grid, 8);
        scrollToEnd(grid);
        // After the scroll, the request for the next page comes back empty. The wait ends when the
        // newest dialog closes, and the grid must still show its eight items.
        TestSupport.waitFor("the empty second page", 30, new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(8, grid.getAdapter().getCount());
    }

    @Test
    public void googleSearchGoSavesTheKeywordAndShowsNoResultsForEmptyOrUnmatchedText() throws Exception {
        ParseUser user = TestSupport.signUp("googler");
        GoogleSearchActivity search = start(GoogleSearchActivity.class, null, null);
        EditText et = (EditText) search.findViewById(R.id.etGoogleSearch);
        GridView grid = (GridView) search.findViewById(R.id.gvGoogleSearch);
        final TextView none = (TextView) search.findViewById(R.id.tvNoGoogleResults);
        // Empty text shows the no-results text and hides the grid.
        go(et, "");
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        String nothing = TestSupport.unique("zq");
        go(et, nothing);
        TestSupport.waitFor("the no-results text", 30, new Callable<Boolean>() {
            public Boolean call() {
                return none.getVisibility() == View.VISIBLE;
            }
        });
        // read only after the app's own save has answered: a row fetched first makes that save fail
        assertEquals(user.getObjectId(), savedSearch(nothing, user.getObjectId()).getString("user_id"));

        // A later search with a result shows the grid again and hides the no-results text.
        go(et, "rain");
        waitCount(grid, 1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
    }
}
