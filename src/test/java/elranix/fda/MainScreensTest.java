/*
 * Checks the screens that need no server. The manifest must give both riliActivity and Loginin a
 * launcher entry, and riliActivity's content must be a CalendarView. Mywebview must host the
 * search_in fragment and load the page for the id in Loginin._id.
 */
package elranix.fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CalendarView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Test
    public void calendarIsLaunchedByItsOwnEntryAndShowsACalendar() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("elranix.fda");
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(riliActivity.class.getName()));
        assertTrue(entries.contains(Loginin.class.getName()));

        riliActivity activity = Robolectric.buildActivity(riliActivity.class, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the view passed to setContentView, so the
        // calendar must be that view itself, not wrapped in another layout.
        assertTrue(content.getChildAt(0) instanceof CalendarView);
    }

    @Test
    public void mainScreenHoldsTheSearchEntryAndTheUsersPage() {
        // Mywebview reads this static id during setup, so it has to be set before the activity is
        // built.
        Loginin._id = "u1";
        Mywebview activity = Robolectric.buildActivity(Mywebview.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.search_in) instanceof search_in);
        WebView webview = activity.findViewById(R.id.webview);
        // Robolectric's WebView fetches nothing; its shadow only records the address it was asked
        // to load.
        assertEquals("http://www.sns-service.example/sns_new/?_id=u1", shadowOf(webview).getLastLoadedUrl());
    }
}
