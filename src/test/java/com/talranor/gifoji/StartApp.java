/*
 * Resolves the launcher activity through the package manager, builds it, advances the main looper
 * so the splash's delayed routing can fire, then builds whichever activity the splash started,
 * using the intent it captured.
 */
package com.talranor.gifoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/**
 * The start command (see README), not a test: launches the manifest's launcher activity under
 * Robolectric, lets the splash run its course and prints which screen opened.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.context().getPackageName());
        List<ResolveInfo> launchers = TestSupport.context().getPackageManager().queryIntentActivities(main, 0);
        // Only the first match is used; an empty list throws IndexOutOfBoundsException, and a
        // class that is not an Activity fails in asSubclass with ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("Gifoji: launching " + launcher.getSimpleName());
        Activity splash = Robolectric.buildActivity(launcher, main).setup().get();
        // Moves the main looper's clock on by five seconds so that work the splash posted with a
        // delay runs. If the splash waits longer than that, it starts nothing here, and
        // nextStarted gives up after its 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = TestSupport.nextStarted(splash, "the splash to route");
        // The class is loaded by reflection from the started intent's component, and that same
        // intent is handed over, so the screen gets the extras the splash put on it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Runs whatever the screen posted during setup before its name is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Gifoji: screen opened: " + screen.getClass().getSimpleName());
    }
}
