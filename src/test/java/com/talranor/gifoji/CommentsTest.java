/*
 * Tests CommentsActivity against the Parse test server. Comments are saved directly with the SDK,
 * then the activity is opened on position 0 of GifojiUtils.arrGifojis, and its rows are read back
 * through the list adapter. freshImage replaces the shared image list with one new image id, so
 * each test sees only the comments it saved. The first test also checks that the detail page's
 * comments button starts this activity with pos 0, then posts by the button and by the keyboard's
 * Go action. The second covers the empty-text and signed-out prompts and a save the server
 * refuses.
 */
package com.talranor.gifoji;

import static com.talranor.gifoji.GifPages.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;

/** CommentsActivity: the image's comments, posting one, and its refusals. */
public class CommentsTest extends AppTestBase {

    /** An image nobody has commented on, at position 0 of the pages. */
    private static String freshImage() {
        // Clearing first makes the new image sit at index 0, the position that open() passes.
        GifojiUtils.arrGifojis.clear();
        // Never saved: only its object id is used, as the image_id the comments point at.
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
        // Only public read is granted, matching the ACL the app is checked to set on its own post
        // below.
        c.setACL(acl);
        c.save();
        return c;
    }

    private static CommentsActivity open() {
        // pos 0 refers to arrGifojis.get(0), as set by freshImage.
        return GifPages.open(CommentsActivity.class, new Intent().putExtra("pos", 0));
    }

    private static String row(ListView list, int i, int id) {
        // getView with no recycled view builds a fresh row, so rows that are not laid out can
        // still be read.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    private static void waitRows(ListView list, int rows) {
        // The adapter is checked for null first, since the activity may not have set one yet.
        TestSupport.waitFor(rows + " comments", 20, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    @Test
    public void pageOpensCommentsNewestFirstAndPostingByTapOrGoAddsOne() throws Exception {
        TestSupport.setOnline(true);
        GifPages.load("actor_12");
        CustomGifojiDetails detail = GifPages.open(CustomGifojiDetails.class, new Intent().putExtra("position", 0));
        GifPages.page(detail, 0).findViewById(R.id.llvComments).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("pos", -1));

        // Called after the detail page opened, so the intent's pos 0 now points CommentsActivity
        // at the fresh image.
        String image = freshImage();
        ParseUser ann = GifPages.signIn("Ann");
        ParseObject first = comment(image, ann.getObjectId(), "first");
        // A row with an empty user id is listed as Guest.
        comment(image, "", "second");
        // Signing in as Bob makes him the current user, so the post below is saved under him while
        // Ann's row keeps her name.
        ParseUser bob = GifPages.signIn("Bob");
        CommentsActivity a = GifPages.open(CommentsActivity.class, intent);
        assertEquals("COMMENTS", GifPages.title(a));
        ListView list = (ListView) a.findViewById(R.id.lvAllComments);
        waitRows(list, 2);
        // Newest first: "second" was saved last and is at row 0.
        assertEquals("Guest : ", row(list, 0, R.id.tvUserName));
        assertEquals("second", row(list, 0, R.id.tvComment));
        assertEquals("Ann : ", row(list, 1, R.id.tvUserName));
        assertEquals("first", row(list, 1, R.id.tvComment));
        // The date column formats the row's update time as hh:mm a.
        assertEquals(new SimpleDateFormat("hh:mm a").format(first.getUpdatedAt()), row(list, 1, R.id.tvDate));

        EditText field = (EditText) a.findViewById(R.id.etGetComment);
        field.setText("third");
        a.findViewById(R.id.ivPostComment).performClick();
        waitRows(list, 3);
        assertEquals("Bob : ", row(list, 0, R.id.tvUserName));
        assertEquals("third", row(list, 0, R.id.tvComment));
        // The field is enabled again once the post has finished.
        assertTrue(field.isEnabled());
        ParseObject saved = ParseQuery.getQuery("Comments").whereEqualTo("image_id", image).whereEqualTo("comments", "third").getFirst();
        assertEquals(bob.getObjectId(), saved.getString("user_id"));
        assertTrue(saved.getACL().getPublicReadAccess());

        field.setText("fourth");
        // IME_ACTION_GO posts just as the button does, and the field is cleared afterwards.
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
        View none = a.findViewById(R.id.tvNoComments);
        // Waits for the empty-list text, which shows that the query has answered, before trying to
        // post.
        TestSupport.waitFor("no comments", 20, () -> none.getVisibility() == View.VISIBLE);
        // Empty text gets its own prompt before any sign-in check.
        a.findViewById(R.id.ivPostComment).performClick();
        assertEquals("Please enter comment text.", ShareTest.message());
        ((EditText) a.findViewById(R.id.etGetComment)).setText("hello");
        a.findViewById(R.id.ivPostComment).performClick();
        assertEquals("Please Login to Comment", ShareTest.message());
        // The sign-in prompt hides the no-comments text while it is up; the negative button brings
        // it back.
        assertEquals(View.GONE, none.getVisibility());
        ShareTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, none.getVisibility());
        a.findViewById(R.id.ivPostComment).performClick();
        // The positive button opens FbLoginActivity and closes this screen.
        ShareTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FbLoginActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());

        // Eve stays the local current user while the server no longer accepts her session, so the
        // error below is the server's session message.
        TestSupport.endSession(GifPages.signIn("Eve")); // the save then fails
        CommentsActivity b = open();
        EditText field = (EditText) b.findViewById(R.id.etGetComment);
        field.setText("lost");
        b.findViewById(R.id.ivPostComment).performClick();
        // Kept so the wait can tell the error dialog apart from any earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.waitFor("the error", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Invalid session token", ShareTest.message());
        // On failure the spinner is hidden and the field enabled again, so the user can retry.
        assertEquals(View.GONE, b.findViewById(R.id.pdLoading).getVisibility());
        assertTrue(field.isEnabled());
    }
}
