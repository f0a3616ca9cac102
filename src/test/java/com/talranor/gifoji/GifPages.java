package com.talranor.gifoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared set-up of the detail, comments and share tests: the pages' data and the page views. */
final class GifPages {
    private GifPages() {
    }

    /** The app_version settings as sign-in stores them, and the given Images rows as the fragments list them. */
    static List<ParseObject> load(String... names) throws Exception {
        ParseObject v = ParseQuery.getQuery("app_version").getFirst();
        android.content.Context c = TestSupport.context();
        MySharedPreferences.setShareUrl(c, v.getString("share_url"));
        MySharedPreferences.setShareMessage(c, v.getString("share_message"));
        MySharedPreferences.setGoogleImagesText(c, v.getString("google_images_message") + ".");
        MySharedPreferences.setMediaUrl(c, v.getString("app_media_url"));
        GifojiUtils.arrGifojis.clear();
        GifojiUtils.arrGifUrls.clear();
        for (String name : names) {
            GifojiUtils.arrGifojis.add(ParseQuery.getQuery("Images").whereEqualTo("image_name", name).getFirst());
            GifojiUtils.arrGifUrls.add(MySharedPreferences.getMediaUrl(c) + "/" + name + "_low.gif");
        }
        return GifojiUtils.arrGifojis;
    }

    /** Puts a media file into the GIF folder, as the grids cache the _low.gif. */
    static File cache(String file) throws Exception {
        File dir = new File(GifojiUtils.PATH);
        dir.mkdirs();
        File f = new File(dir, file);
        try (InputStream in = new URL(MySharedPreferences.getMediaUrl(TestSupport.context()) + "/" + file).openStream()) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    static ParseUser signIn(String firstName) throws Exception {
        ParseUser user = new ParseUser();
        String name = TestSupport.unique("detail");
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword("secret");
        user.put("firstName", firstName);
        user.signUp();
        return user;
    }

    static View page(Activity activity, final int position) {
        final View pager = activity.findViewById(R.id.vprGofojies);
        TestSupport.waitFor("page " + position, 10, new Callable<Boolean>() {
            public Boolean call() {
                return pager.findViewWithTag("view" + position) != null;
            }
        });
        return pager.findViewWithTag("view" + position);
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
    static void waitGone(final View page, String what) {
        final View image = page.findViewById(R.id.ivGoogleGif);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(what, 20, new Callable<Boolean>() {
            public Boolean call() {
                image.layout(0, 0, 100, 100);
                image.draw(canvas);
                return page.findViewById(R.id.customBar).getVisibility() == View.GONE;
            }
        });
    }

    static int count(String cls, String field, Object value, String field2, Object value2) throws Exception {
        return ParseQuery.getQuery(cls).whereEqualTo(field, value).whereEqualTo(field2, value2).count();
    }
}
