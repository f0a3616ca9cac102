/*
 * Starts the splash screen under Robolectric and checks what application start-up and the splash
 * do: Facebook and Flurry set-up, copying the bundled database, the offline hint, trimming the GIF
 * cache, and the delayed handoff to MainActivity. Timing is driven by idling the main looper for
 * set spans instead of waiting. The last test drives DatabaseConnection's popularity table
 * directly, without any screen.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookSdk;
import com.talranor.gifoji.data.PopularityData;
import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** App start: the application's set-up, the splash screen's work and its routing. */
public class AppStartTest extends AppTestBase {

    /**
     * setup() runs create, start and resume, so the splash's start-up work has been done by the
     * time this returns.
     */
    private SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void offlineStartCopiesDatabaseShowsHintAndOpensMain() {
        TestSupport.setOnline(false);
        SplashActivity splash = startSplash();

        assertEquals("100000000000001", FacebookSdk.getApplicationId());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("event AppOpened"));
        assertTrue(splash.getDatabasePath("gifoji.s3db").exists());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tvInternetHInt).getVisibility());

        // Nothing has started after 4.9 s and MainActivity has started by 5.1 s, so the handoff
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        TestSupport.setOnline(false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back followed by teardown must cancel the pending handoff: six seconds of idling, past
        // the point where the previous test sees the handoff, start nothing.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void cacheTrimKeepsTheNewestFilesOnceOverTheLimit() throws Exception {
        TestSupport.setOnline(false);
        File dir = new File(GifojiUtils.PATH);
        dir.mkdirs();
        List<File> files = new ArrayList<File>();
        // Makes 25 files of 4,100,000 bytes each, 102,500,000 in all. File i is i minutes older
        // than gif0, so gif0 is the newest and gif24 the oldest.
        for (int i = 0; i < 25; i++) {
            File f = new File(dir, "gif" + i + ".gif");
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            raf.setLength(4100000L);
            raf.close();
            f.setLastModified(1000000000000L + (25 - i) * 60000L); // gif24 is the oldest
            files.add(f);
        }
        startSplash();
        String[] left = dir.list();
        Arrays.sort(left);
        // Only the six newest files remain, 24,600,000 bytes in all, so the oldest ones were the
        // ones deleted.
        assertEquals(Arrays.asList("gif0.gif", "gif1.gif", "gif2.gif", "gif3.gif", "gif4.gif", "gif5.gif"), Arrays.asList(left));
    }

    @Test
    public void cacheUnderTheLimitIsKept() throws Exception {
        TestSupport.setOnline(false);
        File dir = new File(GifojiUtils.PATH);
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            RandomAccessFile raf = new RandomAccessFile(new File(dir, "small" + i + ".gif"), "rw");
            raf.setLength(1000);
            raf.close();
        }
        // Three 1000-byte files must stay untouched.
        startSplash();
        assertEquals(3, dir.list().length);
    }

    @Test
    public void popularityStoreSumsPerImage() throws Exception {
        DatabaseConnection db = DatabaseConnection.getInstance(TestSupport.context());
        // createDataBase is called first so that the table exists without any screen having run.
        db.createDataBase();
        db.insertPopularity(row("imgA", "u1", 2));
        db.insertPopularity(row("imgA", "u2", 3));
        db.insertPopularity(row("imgB", "u1", 7));
        Map<String, Integer> totals = new HashMap<String, Integer>();
        for (PopularityData d : db.getTotalPopularity())
            totals.put(d.image_id, d.popularity);
        // Totals are summed per image across users: imgA gives 2 + 3 = 5 and imgB gives 7.
        assertEquals(Integer.valueOf(5), totals.get("imgA"));
        assertEquals(Integer.valueOf(7), totals.get("imgB"));
        assertEquals(2, totals.size());
        // getImagesId lists the images for one user, and u2 has only imgA. myDataBase is private,
        // so reflection is used to reach it for the open check.
        assertEquals(Arrays.asList("imgA"), db.getImagesId("u2"));
        Field handle = DatabaseConnection.class.getDeclaredField("myDataBase");
        handle.setAccessible(true);
        assertFalse(((SQLiteDatabase) handle.get(db)).isOpen()); // getImagesId closes what it opened
    }

    /**
     * Builds one popularity row keyed by image and user, stamped with the current time.
     */
    private static ContentValues row(String image, String user, int popularity) {
        ContentValues v = new ContentValues();
        v.put("image_id", image);
        v.put("user_id", user);
        v.put("popularity", popularity);
        v.put("updated_at", System.currentTimeMillis());
        return v;
    }
}
