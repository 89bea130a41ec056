/*
 * Checks searching. The search entry on Mywebview builds a case-insensitive regex filter on the
 * field of the button pressed. searchActitity lists the server's matches and opens a row's record,
 * scrolling to the end appends the next page, and a search from its own box replaces the list.
 * search starts searchActitity with a filter in the "json" extra and waits until its list holds
 * rows. The tests read the activity's list and onscroll fields directly.
 */
package elranix.fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends ServerTest {

    static searchActitity search(String json) throws InterruptedException {
        Intent intent = new Intent().putExtra("json", json);
        searchActitity activity = Robolectric.buildActivity(searchActitity.class, intent).setup().get();
        // A filter that matches nothing would time out here, so every caller uses a filter with
        // matches.
        waitFor(() -> !activity.list.isEmpty());
        return activity;
    }

    @Test
    public void searchEntryOpensEachSearchAndAnEmptyRecord() {
        Loginin._id = "u1";
        Mywebview main = Robolectric.buildActivity(Mywebview.class).setup().get();
        // Each row holds the text field, its button, and the field name the filter must use.
        Object[][] searches = {
                { R.id.comp_name, R.id.btn_search_name, "单位名称" },
                { R.id.comp_address, R.id.btn_search_address, "注册地址" },
                { R.id.comp_xkzh, R.id.btn_search_xkzh, "许可证号" } };
        View root = main.findViewById(R.id.search_in);
        for (Object[] search : searches) {
            ((EditText) root.findViewById((Integer) search[0])).setText("O'Brien");
            root.findViewById((Integer) search[1]).performClick();

            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // button's intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(searchActitity.class.getName(), next.getComponent().getClassName());
            assertEquals("{'" + search[2] + "':{$regex:'O\\'Brien',$options:'i'}}", next.getStringExtra("json"));
        }
        main.findViewById(R.id.btn_add).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(comp_info_detial.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("id"));
    }

    @Test
    public void resultsListTheMatchesAndOpenARowsRecord() throws Exception {
        searchActitity activity = search("{'单位名称':{$regex:'西湖',$options:'i'}}");
        assertEquals(1, activity.list.size());
        assertEquals("c23.jpg", activity.list.get(0).get("comp_pic"));
        ListView listview = activity.findViewById(R.id.listview);
        // A null convertView makes the adapter build a new row view, as the ListView would for a
        // first display.
        View row = listview.getAdapter().getView(0, null, listview);
        assertEquals("西湖饭店", ((TextView) row.findViewById(R.id.comp_name)).getText().toString());
        assertEquals("湖滨路8号", ((TextView) row.findViewById(R.id.comp_address)).getText().toString());

        // Clicking a row must open the record with that row's comp_id in the "id" extra.
        listview.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(comp_info_detial.class.getName(), next.getComponent().getClassName());
        assertEquals("c23", next.getStringExtra("id"));
    }

    @Test
    public void nextPageFollowsTheFirstTwentyOnEveryNewScreen() throws Exception {
        // Run twice, each time on a new screen, so paging left by the first screen must not carry
        // over: both must go from 20 rows to 22 distinct ones.
        for (int screen = 0; screen < 2; screen++) {
            searchActitity activity = search("{'单位名称':{$regex:'食品',$options:'i'}}");
            assertEquals(20, activity.list.size());
            ListView listview = activity.findViewById(R.id.listview);
            // First visible 10 plus 10 visible equals the total of 20, so the last row is in view;
            // the switch to idle then asks for the next page.
            activity.onscroll.onScroll(listview, 10, 10, 20);
            activity.onscroll.onScrollStateChanged(listview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            waitFor(() -> activity.list.size() > 20);

            Set<Object> ids = new HashSet<>();
            for (Map<String, Object> row : activity.list) {
                ids.add(row.get("comp_id"));
            }
            assertEquals(22, activity.list.size());
            // The server cuts page 2 of size 20 from (2 - 1) * 20 = 20, giving matches 20 and 21,
            // so 22 distinct comp_id values mean no row of page one came back.
            assertEquals(22, ids.size());
            assertEquals("城东食品店22", activity.list.get(21).get("comp_name"));
        }
    }

    @Test
    public void searchBoxReplacesTheListWithMatchesByName() throws Exception {
        searchActitity activity = search("{'单位名称':{$regex:'食品',$options:'i'}}");
        // The next page is asked for, and its answer waits on the main looper as the new search starts.
        ListView listview = activity.findViewById(R.id.listview);
        activity.onscroll.onScroll(listview, 10, 10, 20);
        activity.onscroll.onScrollStateChanged(listview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Polls until the main looper has queued work, meaning the page answer has been posted,
        // for up to five seconds. A timeout is not treated as a failure.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        ((EditText) activity.findViewById(R.id.text_str)).setText("西湖");
        activity.findViewById(R.id.btn_search).performClick();
        // The condition becomes true again only if the list is emptied when the new search starts.
        // waitFor's idling also runs the pending page answer, which must not add rows.
        waitFor(() -> !activity.list.isEmpty());

        assertEquals(1, activity.list.size());
        assertEquals("西湖饭店", activity.list.get(0).get("comp_name"));
        // The adapter count must agree with the list, so the ListView has been told of the
        // replacement.
        assertEquals(1, listview.getAdapter().getCount());
    }
}
