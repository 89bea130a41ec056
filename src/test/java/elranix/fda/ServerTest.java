/*
 * Base for the networked tests: before each test it starts SnsServer on a free port and routes the
 * app's plain HTTP through it as a proxy, and it stops the server afterwards. It also gives tests
 * a click by visible text and a polling wait that runs the main looper.
 */
package elranix.fda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sns.SnsServer;

/** Starts the server stand-in for each test and points the app at it through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    SnsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getListeningPort reports once the
        // server has started.
        server = new SnsServer(0);
        server.start();
        // HttpURLConnection sends plain http requests for any host to this proxy, and the server
        // answers by path alone. These lines must follow start, because the port is known only
        // then.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Clicks the view that shows this word, as a user would. */
    static void click(Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked; if no view shows the word, found is empty and get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // with "timed out" after about five seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs the work posted to the main looper, such as results handed back from background
            // work, before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
