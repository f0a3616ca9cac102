package com.talranor.gifoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Shared steps of the tests: network state, waiting on the main looper, unique data. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connected over wifi, or not connected at all. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                if (System.currentTimeMillis() > deadline)
                    throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(25);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** The next activity the given one started, waiting for it; null-safe class name. */
    public static Intent nextStarted(final Activity activity, String what) {
        final Intent[] found = new Intent[1];
        waitFor(what, 20, new Callable<Boolean>() {
            public Boolean call() {
                found[0] = shadowOf(activity).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The objectId of the seeded Language row with that name. */
    public static String languageId(String name) throws Exception {
        return ParseQuery.getQuery("Language").whereEqualTo("language", name).getFirst().getObjectId();
    }

    /** A new signed-in Parse user with a unique name and no email. */
    public static ParseUser signUp(String prefix) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(unique(prefix));
        user.setPassword("secret");
        user.signUp();
        return user;
    }

    /** Ends the user's session on the server: its later Parse calls fail with "Invalid session token". */
    public static void endSession(ParseUser user) throws Exception {
        HttpURLConnection logout = (HttpURLConnection) new URL("http://localhost:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "gifoji-app-id");
        logout.setRequestProperty("X-Parse-Client-Key", "gifoji-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        if (logout.getResponseCode() != 200)
            throw new AssertionError("logout answered " + logout.getResponseCode());
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
}
