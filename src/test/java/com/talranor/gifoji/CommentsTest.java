package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

/** CommentsActivity: the image's comments, posting one, and its refusals. */
public class CommentsTest extends AppTestBase {

    /** An image nobody has commented on, at position 0 of the pages. */
    private static String freshImage() {
        GifojiUtils.arrGifojis.clear();
        GifojiUtils.arrGifojis.add(ParseObject.createWithoutData("Images", TestSupport.unique("img")));
        return GifojiUtils.arrGifojis.get(0).getObjectId();
    }

    private static ParseObject comment(String image, String userId, String text) throws Exception {
        ParseObject c = new ParseObject("Comments");
        c.put("image_id", image);
        c.put("user_id", userId);
        c.put("comments", text);
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        c.setACL(acl);
        c.save();
        return c;
    }

    private static CommentsActivity open() {
        return Robolectric.buildActivity(CommentsActivity.class, new Intent(TestSupport.context(), CommentsActivity.class).putExtra("pos", 0)).setup().get();
    }

    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    private static void waitRows(final ListView list, final int rows) {
        TestSupport.waitFor(rows + " comments", 20, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    @Test
    public void pageOpensCommentsNewestFirstAndPostingByTapOrGoAddsOne() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_12");
        MySharedPreferences.setSwipeHintStatus(TestSupport.context(), true);
        CustomGifojiDetails detail = Robolectric.buildActivity(CustomGifojiDetails.class,
                new Intent(TestSupport.context(), CustomGifojiDetails.class).putExtra("position", 0)).setup().get();
        GifPages.page(detail, 0).findViewById(R.id.llvComments).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("pos", -1));

        String image = freshImage();
        ParseUser ann = GifPages.signIn("Ann");
        ParseObject first = comment(image, ann.getObjectId(), "first");
        comment(image, "", "second");
        ParseUser bob = GifPages.signIn("Bob");
        CommentsActivity a = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        assertEquals("COMMENTS", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        ListView list = (ListView) a.findViewById(R.id.lvAllComments);
        waitRows(list, 2);
        assertEquals("Guest : ", row(list, 0, R.id.tvUserName));
        assertEquals("second", row(list, 0, R.id.tvComment));
        assertEquals("Ann : ", row(list, 1, R.id.tvUserName));
        assertEquals("first", row(list, 1, R.id.tvComment));
        assertEquals(new SimpleDateFormat("hh:mm a").format(first.getUpdatedAt()), row(list, 1, R.id.tvDate));

        EditText field = (EditText) a.findViewById(R.id.etGetComment);
        field.setText("third");
        a.findViewById(R.id.ivPostComment).performClick();
        waitRows(list, 3);
        assertEquals("Bob : ", row(list, 0, R.id.tvUserName));
        assertEquals("third", row(list, 0, R.id.tvComment));
        assertTrue(field.isEnabled());
        ParseObject saved = ParseQuery.getQuery("Comments").whereEqualTo("image_id", image).whereEqualTo("comments", "third").getFirst();
        assertEquals(bob.getObjectId(), saved.getString("user_id"));
        assertTrue(saved.getACL().getPublicReadAccess());

        field.setText("fourth");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitRows(list, 4);
        assertEquals("fourth", row(list, 0, R.id.tvComment));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void emptyTextSignedOutAndAFailedSave() throws Exception {
        TestSupport.setOnline(true);
        freshImage();
        CommentsActivity a = open();
        final View none = a.findViewById(R.id.tvNoComments);
        TestSupport.waitFor("no comments", 20, new Callable<Boolean>() {
            public Boolean call() {
                return none.getVisibility() == View.VISIBLE;
            }
        });
        a.findViewById(R.id.ivPostComment).performClick();
        assertEquals("Please enter comment text.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) a.findViewById(R.id.etGetComment)).setText("hello");
        a.findViewById(R.id.ivPostComment).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Login to Comment", shadowOf(login).getMessage().toString());
        assertEquals(View.GONE, none.getVisibility());
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, none.getVisibility());
        a.findViewById(R.id.ivPostComment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FbLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        ParseUser user = GifPages.signIn("Eve"); // then its session ends on the server: the save fails
        HttpURLConnection logout = (HttpURLConnection) new URL("http://localhost:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "gifoji-app-id");
        logout.setRequestProperty("X-Parse-Client-Key", "gifoji-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        assertEquals(200, logout.getResponseCode());
        CommentsActivity b = open();
        final EditText field = (EditText) b.findViewById(R.id.etGetComment);
        field.setText("lost");
        b.findViewById(R.id.ivPostComment).performClick();
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.waitFor("the error", 20, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        assertEquals("Invalid session token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, b.findViewById(R.id.pdLoading).getVisibility());
        assertTrue(field.isEnabled());
    }
}
