/*
 * Drives the sign-in screen through Robolectric against the local SnsServer that ServerTest starts
 * for each test. launch builds Loginin as the launcher would, and signIn types the two fields and
 * clicks the button labelled 登录. The tests check what a sign-in leaves behind: Loginin's static
 * fields, a row in DbHelp's info table, the next started activity, the toast and the progress bar.
 * Each networked case polls with waitFor before asserting. The empty-field case asserts at once,
 * because those refusals come before anything is sent.
 */
package elranix.fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import api.DbHelp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LogininTest extends ServerTest {

    static Loginin launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so anything onCreate does has happened before the
        // activity is returned, such as opening the main screen for a saved user.
        return Robolectric.buildActivity(Loginin.class, intent).setup().get();
    }

    static void signIn(Loginin activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.l_username)).setText(username);
        ((EditText) activity.findViewById(R.id.l_password)).setText(password);
        // click finds the button by the text it shows, so this label must match the layout
        // exactly.
        click(activity, "登录");
    }

    @Test
    public void signInSavesTheUserAndOpensTheMainScreen() throws Exception {
        Loginin activity = launch();
        signIn(activity, "alice", "secret");
        // A successful sign-in is recognised by the activity finishing; only then is the started
        // intent read.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Mywebview.class.getName(), next.getComponent().getClassName());
        // These values come from the user record the server holds for alice in data.json.
        assertEquals("u1", Loginin._id);
        assertEquals("张丽", Loginin.name);
        assertEquals("fda", Loginin.source);
        // The signed-in user is also written to the info table, with the phone number from the
        // server's record; savedUserStaysSignedIn depends on such a row.
        Cursor cursor = new DbHelp(activity).getReadableDatabase()
                .rawQuery("SELECT username, phone FROM info", null);
        assertTrue(cursor.moveToNext());
        assertEquals("alice", cursor.getString(0));
        assertEquals("13800000001", cursor.getString(1));
    }

    @Test
    public void wrongPasswordFailsAndOpensNothing() throws Exception {
        Loginin activity = launch();
        signIn(activity, "alice", "wrong");
        // A failed sign-in leaves the activity open, so the test waits for the toast instead.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aQuoteInTheNameOrPasswordIsTakenAsText() throws Exception {
        Loginin activity = launch();
        // The quotes must reach the server as plain text: only the unaltered "o'neil" and "it's"
        // match the record whose id is u2.
        signIn(activity, "o'neil", "it's");
        waitFor(activity::isFinishing);
        assertEquals("u2", Loginin._id);
    }

    @Test
    public void serverErrorsAreShownAndTheFormStays() throws Exception {
        Loginin activity = launch();
        // Changing the action segment of URL_Post should make the server answer 404 "unknown
        // action", which the screen must report as 登陆失败.
        activity.URL_Post = activity.URL_Post.replace("search_new", "unknown");
        signIn(activity, "alice", "secret");
        // Waiting on the toast count, rather than on the latest toast, tells this toast apart from
        // any earlier one.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());

        // With the server stopped the connection itself fails, and that must show a different
        // message, 登陆异常, from a refusal by the server.
        server.stop();
        signIn(activity, "alice", "secret");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("登陆异常", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnythingIsSent() {
        Loginin activity = launch();
        // There is no waitFor here: an empty field must be refused during the click itself.
        signIn(activity, "", "secret");
        assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
        signIn(activity, "alice", "");
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedUserStaysSignedIn() {
        // Robolectric gives each test a fresh application, so this info row exists only in this
        // test, standing for an earlier sign-in.
        ContentValues cv = new ContentValues();
        cv.put("_id", "u7");
        cv.put("username", "bob");
        cv.put("name", "李明");
        new DbHelp(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("info", null, cv);

        Loginin activity = launch();

        assertEquals(Mywebview.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("u7", Loginin._id);
        assertEquals("bob", Loginin.username);
    }

    @Test
    public void firstBackPressAsksForASecond() {
        // isExit is static, so it is reset here in case an earlier test left it true; then this
        // press would count as the second one.
        Loginin.isExit = false;
        Loginin activity = launch();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }
}
