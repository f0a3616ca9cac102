/*
 * Robolectric tests of the settings screen and of the language screen when it is opened from
 * settings. Each test turns the simulated network on through TestSupport, builds the activity with
 * Robolectric, and then checks stored preferences, static flags in GifojiUtils and the intents the
 * activity starts. The language-change test also signs a user up and polls the Parse server until
 * the chosen language reaches that user's row, so it depends on a reachable server.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Settings: the screen switch, its label, and the language screen in settings mode. */
public class SettingsTest extends AppTestBase {

    @Test
    public void switchStoresScreenStateAndLanguageOpensInSettingsMode() throws Exception {
        TestSupport.setOnline(true);
        // The btesting text from the first app_version row is stored as the enable text, and the
        // label check below expects that row to hold "Beta features on".
        String btesting = ParseQuery.getQuery("app_version").getFirst().getString("btesting");
        MySharedPreferences.setEnableText(TestSupport.context(), btesting);
        // The flag is cleared first so that the later assertTrue proves the toggle click itself
        // set it.
        GifojiUtils.isTestingChanged = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("SETTINGS", ((TextView) settings.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Beta features on", ((TextView) settings.findViewById(R.id.tvSwitchStatus)).getText().toString());

        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.tbUserScreens);
        // The switch starts off, and one click both stores the screen state as true and marks the
        // testing flag as changed.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(MySharedPreferences.getScreenState(settings));
        assertTrue(GifojiUtils.isTestingChanged);

        // Tapping the language row opens LanguageActivity with the settings extra set to true and
        // finishes the settings screen.
        settings.findViewById(R.id.llvLanguage).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("settings", false));
        assertTrue(settings.isFinishing());
    }

    /**
     * Builds LanguageActivity with the same settings extra that the settings screen sends, so
     * tests can enter settings mode directly.
     */
    private static LanguageActivity openFromSettings() {
        Intent intent = new Intent(TestSupport.context(), LanguageActivity.class).putExtra("settings", true);
        return Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
    }

    @Test
    public void languageFromSettingsTicksStoredChangesItAndGoesHome() throws Exception {
        TestSupport.setOnline(true);
        final ParseUser user = TestSupport.signUp("settings");
        final String english = TestSupport.languageId("English");
        // Hindi is stored as the device language so that row 1 starts ticked; the ticks checked
        // below rely on English being row 0 and Hindi row 1.
        MySharedPreferences.setUserLanguage(TestSupport.context(), TestSupport.languageId("Hindi"));

        LanguageActivity activity = openFromSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llvBack).getVisibility());
        ListView lv = FirstRunTest.languages(activity);
        assertFalse(FirstRunTest.ticked(lv, 0));
        assertTrue(FirstRunTest.ticked(lv, 1));

        // The click ticks row 0 at once, but the stored language only changes after the dialog's
        // positive button; idling the main looper runs the work that click posted.
        shadowOf(lv).performItemClick(0);
        assertTrue(FirstRunTest.ticked(lv, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Successfully changed language to English", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(english, MySharedPreferences.getUserLanguage(activity));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking the flags checks only that REORDER_TO_FRONT is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertEquals("Home", GifojiUtils.strLastVisibleFragmentTag);
        assertTrue(activity.isFinishing());
        // The server update happens in the background, so the user row is fetched by objectId
        // repeatedly, with a limit of 20 passed to waitFor.
        TestSupport.waitFor("the user's language_id", 20, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return english.equals(ParseQuery.getQuery("_User").get(user.getObjectId()).getString("language_id"));
            }
        });
    }

    @Test
    public void backFromSettingsModeLanguageOpensSettings() {
        TestSupport.setOnline(true);
        LanguageActivity activity = openFromSettings();
        // In settings mode Back leads to SettingsActivity rather than onward, and it finishes the
        // language screen.
        activity.findViewById(R.id.llvBack).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
