/*
 * Starts SplashActivity with Robolectric against the Parse backend and checks what it does at
 * launch. It deletes the GIF cache folder, records the device in DeviceDetails and, after a delay,
 * starts FbLoginActivity. The second test signs up a user with no email. It checks that the splash
 * screen sends that user to sign-in and that their _User row is later removed. Backend writes are
 * checked by polling a ParseQuery with TestSupport.waitFor, since they finish after setup returns.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** App start against the Parse stand-in. */
public class OnlineStartTest extends AppTestBase {

    @Test
    public void newDeviceIsRecordedCacheWipedAndSignInOpens() throws Exception {
        TestSupport.setOnline(true);
        File cache = new File(GifojiUtils.PATH);
        cache.mkdirs();
        // A file is planted in the cache folder, so the assertion below proves the whole folder is
        // gone, not only its contents.
        new File(cache, "old.gif").createNewFile();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(cache.exists());
        assertEquals(View.GONE, splash.findViewById(R.id.tvInternetHInt).getVisibility());

        final String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The installation id is the query key here and, as the asserts below check, also the
        // stored token id.
        TestSupport.waitFor("the DeviceDetails row", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("DeviceDetails").whereEqualTo("device_unique_id", id).count() > 0;
            }
        });
        ParseObject row = ParseQuery.getQuery("DeviceDetails").whereEqualTo("device_unique_id", id).getFirst();
        assertEquals(id, row.getString("device_token_id"));
        assertEquals(Build.MODEL, row.getString("model"));
        assertEquals(Build.MANUFACTURER, row.getString("manufacture"));
        // Compared with the exact prefix the app writes, spelling included.
        assertEquals("andorid OS " + Build.VERSION.RELEASE, row.getString("os_version"));

        // Advancing the main looper's clock by five seconds lets the splash delay run; the sign-in
        // intent exists only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FbLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userWithoutEmailIsDeletedAndSentToSignIn() throws Exception {
        TestSupport.setOnline(true);
        // This user has no email. Their deletion finishes after the redirect, so it is waited on
        // separately.
        ParseUser user = TestSupport.signUp("noemail");
        final String objectId = user.getObjectId();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FbLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor("the user's deletion", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("_User").whereEqualTo("objectId", objectId).count() == 0;
            }
        });
    }
}
