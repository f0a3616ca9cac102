/*
 * Drives the first-run screens one at a time, each built directly with Robolectric.buildActivity.
 * The video tests set the music stream volume on the controller's AudioManager before setup,
 * because the activity decides on the unmute dialog as it starts. The end of a video is simulated
 * by pausing the VideoView and calling its shadow's completion listener. The language tests wait
 * until both rows are laid out, then read each row's tick icon from its child view; the last two
 * depend on the Parse server's users and sessions. Each test checks which activity starts next and
 * whether the current one finishes.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.Callable;

/** First run: the watch-video splash, the intro video with its skip, the language choice, and the menu's intro video. */
public class FirstRunTest extends AppTestBase {

    private static String started(Intent intent) {
        // Class name of the intent's target; if nothing was started, getNextStartedActivity gives
        // null and this throws.
        return intent.getComponent().getClassName();
    }

    @Test
    public void watchVideoOpensTheVideoScreen() {
        TestSupport.setOnline(true);
        // Built straight to the resumed state, with nothing run before it.
        SplashActivity1 splash = Robolectric.buildActivity(SplashActivity1.class).setup().get();
        splash.findViewById(R.id.btnWatchVideo).performClick();
        assertEquals(VideoActivity.class.getName(), started(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mutedVideoPlaysReplaysEndsAndSkipsToLanguage() {
        TestSupport.setOnline(true);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class);
        // Taken before setup so the volume is already 0 when the activity starts.
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        VideoActivity video = controller.setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Online with the volume at 0, the activity asks the user to unmute.
        assertEquals("Please unmute your audio", shadowOf(dialog).getMessage().toString());
        SeekBar volume = (SeekBar) dialog.findViewById(R.id.sbVolume);
        // The seek bar spans the full music stream range, and moving it sets the stream volume
        // directly: progress 5 becomes volume 5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        VideoView vv = (VideoView) video.findViewById(R.id.vvVideo);
        ShadowVideoView player = shadowOf(vv);
        // Plays the bundled splash video resource.
        assertEquals("android.resource://com.talranor.gifoji/" + R.raw.splash, player.getVideoURIString());
        assertTrue(vv.isPlaying());
        // Seeking to 1500 ms first shows that Replay restarts from 0 rather than keeping the
        // position.
        vv.seekTo(1500);
        video.findViewById(R.id.tvReplay).performClick();
        assertEquals(0, vv.getCurrentPosition());

        vv.pause(); // the player reaches the end
        // Completion changes the skip label to goto_app and shows the still image over the player.
        player.getOnCompletionListener().onCompletion(null);
        TextView skip = (TextView) video.findViewById(R.id.tvSkip);
        assertEquals(video.getString(R.string.goto_app), skip.getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.ivVideo).getVisibility());
        // Replay after the end plays again, hides the image and restores the skip label.
        video.findViewById(R.id.tvReplay).performClick();
        assertTrue(vv.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.ivVideo).getVisibility());
        assertEquals(video.getString(R.string.video_skip), skip.getText().toString());

        // Online, skip stops the player, records that the video was seen and opens the language
        // choice.
        skip.performClick();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertTrue(MySharedPreferences.getVideoStatus(video));
        assertEquals(LanguageActivity.class.getName(), started(shadowOf(video).getNextStartedActivity()));
        assertTrue(video.isFinishing());
    }

    @Test
    public void offlineSkipOpensMainWithoutTheVolumeDialog() {
        TestSupport.setOnline(false);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class);
        ((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        VideoActivity video = controller.setup().get();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        video.findViewById(R.id.tvSkip).performClick();
        assertTrue(MySharedPreferences.getVideoStatus(video));
        // Offline, skip goes straight to MainActivity without the language choice.
        assertEquals(MainActivity.class.getName(), started(shadowOf(video).getNextStartedActivity()));
    }

    @Test
    public void introVideoPlaysOffersReplayAndGoesBack() {
        // The intro extra opens the screen under the APP INTRO title.
        Intent intent = new Intent(TestSupport.context(), IntroVideoActivity.class).putExtra("intro", true);
        IntroVideoActivity intro = Robolectric.buildActivity(IntroVideoActivity.class, intent).setup().get();
        assertEquals("APP INTRO", ((TextView) intro.findViewById(R.id.tvTitle)).getText().toString());
        VideoView vv = (VideoView) intro.findViewById(R.id.vvIntroVideo);
        assertEquals("android.resource://com.talranor.gifoji/" + R.raw.gifoji, shadowOf(vv).getVideoURIString());
        assertTrue(vv.isPlaying());
        View replay = intro.findViewById(R.id.btnReply);
        // Replay stays hidden while the video plays.
        assertEquals(View.GONE, replay.getVisibility());

        vv.pause();
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.ivIntroImage).getVisibility());
        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.ivIntroImage).getVisibility());
        assertTrue(vv.isPlaying());

        // The back bar closes the screen.
        intro.findViewById(R.id.llvBack).performClick();
        assertTrue(intro.isFinishing());
    }

    /** The language list once its rows are on screen (English, Hindi by ranking). */
    static ListView languages(final LanguageActivity activity) {
        // Waits on getChildCount, the rows actually laid out, rather than the adapter count,
        // because ticked reads child views.
        final ListView lv = (ListView) activity.findViewById(R.id.lvLanguages);
        TestSupport.waitFor("the language rows", 20, new Callable<Boolean>() {
            public Boolean call() {
                return lv.getChildCount() == 2;
            }
        });
        assertEquals("English", lv.getItemAtPosition(0));
        assertEquals("Hindi", lv.getItemAtPosition(1));
        return lv;
    }

    static boolean ticked(ListView lv, int row) {
        // row is a child index, valid only while both rows are on screen, which languages ensures.
        return lv.getChildAt(row).findViewById(R.id.ivTick).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstRunLanguageTapStoresItAndOpensMain() throws Exception {
        TestSupport.setOnline(true);
        // Cleared so the assertion below shows that the tap itself sets it.
        GifojiUtils.isFirstInstalled = false;
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.llvBack).getVisibility());
        ListView lv = languages(activity);
        // With no signed-in user and no stored language, neither row starts ticked.
        assertFalse(ticked(lv, 0) || ticked(lv, 1));

        // Tapping Hindi ticks it, stores its id, marks the app installed and opens MainActivity.
        shadowOf(lv).performItemClick(1);
        assertTrue(ticked(lv, 1));
        assertEquals(TestSupport.languageId("Hindi"), MySharedPreferences.getUserLanguage(activity));
        assertTrue(MySharedPreferences.getinstalleedStatus(activity));
        assertTrue(GifojiUtils.isFirstInstalled);
        assertEquals(MainActivity.class.getName(), started(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLanguageQueryClosesTheLoadingDialogAndSaysWhy() throws Exception {
        TestSupport.setOnline(true);
        // Leaves a signed-in user whose session the server refuses, so the language query fails.
        TestSupport.endSession(TestSupport.signUp("lang"));
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // The error dialog is titled Gifoji and carries the server's message.
        assertEquals("Invalid session token", SignInTest.message(SignInTest.waitForDialog("Gifoji")));
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void firstRunTicksTheSignedInUsersLanguage() throws Exception {
        TestSupport.setOnline(true);
        // Signing up makes this user current, with Hindi stored on the user, so Hindi is ticked
        // without a tap.
        ParseUser user = new ParseUser();
        user.setUsername(TestSupport.unique("lang"));
        user.setPassword("secret");
        user.put("language_id", TestSupport.languageId("Hindi"));
        user.signUp();
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView lv = languages(activity);
        assertFalse(ticked(lv, 0));
        assertTrue(ticked(lv, 1));
    }
}
