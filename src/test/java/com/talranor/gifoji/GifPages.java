package com.talranor.gifoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Shared set-up of the detail, comments and share tests: the pages' data and the page views. */
final class GifPages {
    private GifPages() {
    }

    /** The app_version settings as sign-in stores them, and the given Images rows as the fragments list them. */
    static List<ParseObject> load(String... names) throws Exception {
        ParseObject v = ParseQuery.getQuery("app_version").getFirst();
        Context c = TestSupport.context();
        MySharedPreferences.setShareUrl(c, v.getString("share_url"));
        MySharedPreferences.setShareMessage(c, v.getString("share_message"));
        MySharedPreferences.setGoogleImagesText(c, v.getString("google_images_message") + ".");
        MySharedPreferences.setMediaUrl(c, v.getString("app_media_url"));
        MySharedPreferences.setSwipeHintStatus(c, true);
        GifojiUtils.arrGifojis.clear();
        GifojiUtils.arrGifUrls.clear();
        for (String name : names) {
            GifojiUtils.arrGifojis.add(ParseQuery.getQuery("Images").whereEqualTo("image_name", name).getFirst());
            GifojiUtils.arrGifUrls.add(MySharedPreferences.getMediaUrl(c) + "/" + name + "_low.gif");
        }
        return GifojiUtils.arrGifojis;
    }

    static <T extends Activity> T open(Class<T> cls, Intent extras) {
        return Robolectric.buildActivity(cls, new Intent(extras).setClass(TestSupport.context(), cls)).setup().get();
    }

    static String firstTag(int position) {
        return GifojiUtils.arrGifojis.get(position).getString("tags").split(",")[0];
    }

    /** Puts a media file into the GIF folder, as the grids cache the _low.gif. */
    static File cache(String file) throws Exception {
        File f = new File(GifojiUtils.PATH, file);
        f.getParentFile().mkdirs();
        try (InputStream in = new URL(MySharedPreferences.getMediaUrl(TestSupport.context()) + "/" + file).openStream()) {
            Files.copy(in, f.toPath());
        }
        return f.getCanonicalFile();
    }

    static ParseUser signIn(String firstName) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(TestSupport.unique("detail"));
        user.setEmail(user.getUsername() + "@example.com");
        user.setPassword("secret");
        user.put("firstName", firstName);
        user.signUp();
        return user;
    }

    static View page(Activity activity, int position) {
        View pager = activity.findViewById(R.id.vprGofojies);
        TestSupport.waitFor("page " + position, 10, () -> pager.findViewWithTag("view" + position) != null);
        return pager.findViewWithTag("view" + position);
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.vprGofojies);
    }

    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String title(Activity activity) {
        return text(activity.getWindow().getDecorView(), R.id.tvTitle);
    }

    /** The WebView's engine finishing the page it was last given (Robolectric's WebView renders nothing). */
    static void finishLoading(View page) {
        WebView wv = (WebView) page.findViewById(R.id.wvGifojiImage);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///");
    }

    static String shown(View page) {
        return shadowOf((WebView) page.findViewById(R.id.wvGifojiImage)).getLastLoadDataWithBaseURL().data;
    }

    /** Waits for the page's bar to go, drawing its web image as the screen would: Ion loads an ImageView's image when drawn. */
    static void waitGone(View page, String what) {
        View image = page.findViewById(R.id.ivGoogleGif);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(what, 20, () -> {
            image.layout(0, 0, 100, 100);
            image.draw(canvas);
            return page.findViewById(R.id.customBar).getVisibility() == View.GONE;
        });
    }

    static int count(String cls, String field, Object value, String field2, Object value2) throws Exception {
        return ParseQuery.getQuery(cls).whereEqualTo(field, value).whereEqualTo(field2, value2).count();
    }

    /** Taps the button and waits for the server's rows for (image, user) to reach the count. */
    static void toggle(View page, int button, String cls, String image, ParseUser user, int rows) {
        View v = page.findViewById(button);
        v.performClick();
        TestSupport.waitFor(cls + " rows", 20, () -> v.isEnabled() && count(cls, "image_id", image, "user_id", user.getObjectId()) == rows);
    }

    /** The file a Messenger or Twitter uri names. */
    static File file(android.net.Uri uri) throws Exception {
        return new File(uri.getPath()).getCanonicalFile();
    }
}
