/*
 * Opens the company record screen, comp_info_detial, against the local server and checks that it
 * shows, saves and creates records and fills coordinates from map_gps_Activity. Each of the
 * fourteen detail rows is an included layout read through its own name and value views. ROWS gives
 * the row and KEYS its label at the same index. open treats a filled label in the first row as the
 * sign that the screen is ready. submit clicks 提交 and waits for the screen to finish with a
 * success toast.
 */
package elranix.fda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends ServerTest {
    /**
     * ROWS and KEYS are parallel arrays: ROWS[i] must be labelled KEYS[i] and show the record's
     * KEYS[i] field, so the two must change together.
     */
    static final int[] ROWS = { R.id.comp_faren, R.id.comp_phone, R.id.comp_shsxtydm, R.id.comp_zzjgdm,
            R.id.comp_xkzh, R.id.comp_fzjg, R.id.comp_fzrq, R.id.comp_yxq, R.id.comp_jgdw, R.id.comp_ssqy,
            R.id.comp_sss, R.id.comp_qylx, R.id.comp_jydz, R.id.comp_spdz };
    static final String[] KEYS = { "法人", "联系电话", "统一社会信用代码", "组织机构代码", "许可证号", "发证机关",
            "发证日期", "有效期至", "监管单位", "所属区域", "所属所", "企业类型", "经营地址", "监控地址" };

    static comp_info_detial open(Intent intent) throws InterruptedException {
        comp_info_detial activity = Robolectric.buildActivity(comp_info_detial.class, intent).setup().get();
        waitFor(() -> text(activity, R.id.comp_faren, R.id.name).length() > 0);
        return activity;
    }

    static String text(Activity activity, int row, int id) {
        // For the single fields, row and id are the same id; View.findViewById returns the view
        // itself when its own id matches.
        return ((TextView) activity.findViewById(row).findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int row, int id, String text) {
        ((TextView) activity.findViewById(row).findViewById(id)).setText(text);
    }

    static void submit(comp_info_detial activity) throws InterruptedException {
        click(activity, "提交");
        waitFor(activity::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordShowsEveryFieldOfTheServersRecord() throws Exception {
        // Expected values are read from the data file the server loads, and the first comp_info
        // record there is c1.
        JSONObject record = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sns/data.json")), "UTF-8"))
                .getJSONArray("comp_info").getJSONObject(0);
        comp_info_detial activity = open(new Intent().putExtra("id", "c1"));

        assertEquals("城东食品店1", text(activity, R.id.comp_name, R.id.comp_name));
        assertEquals("东风路1号", text(activity, R.id.comp_address, R.id.comp_address));
        assertEquals("c1", text(activity, R.id.comp_id, R.id.comp_id));
        assertEquals("120.1,30.2", text(activity, R.id.comp_baiduzb, R.id.comp_baiduzb));
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(KEYS[i], text(activity, ROWS[i], R.id.name));
            // KEYS[i] is the failure message, so a failing assertion names the field.
            assertEquals(KEYS[i], record.getString(KEYS[i]), text(activity, ROWS[i], R.id.value));
        }
    }

    @Test
    public void savedEditsShowWhenTheRecordIsOpenedAgain() throws Exception {
        Intent intent = new Intent().putExtra("id", "c23");
        // Reopening with the same intent can show the edits only if they reached the server, which
        // keeps changes in memory for the rest of the test.
        comp_info_detial activity = open(intent);
        type(activity, R.id.comp_name, R.id.comp_name, "西湖酒家");
        type(activity, R.id.comp_address, R.id.comp_address, "湖滨路9号");
        for (int i = 0; i < ROWS.length; i++) {
            // Row i gets KEYS[i] + i, for example "法人0", so every saved value is distinct and a
            // value saved into the wrong row would show.
            type(activity, ROWS[i], R.id.value, KEYS[i] + i);
        }
        submit(activity);

        activity = open(intent);
        assertEquals("西湖酒家", text(activity, R.id.comp_name, R.id.comp_name));
        assertEquals("湖滨路9号", text(activity, R.id.comp_address, R.id.comp_address));
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(KEYS[i] + i, text(activity, ROWS[i], R.id.value));
        }
    }

    @Test
    public void addedCompanyIsFoundBySearch() throws Exception {
        Loginin._id = "u1";
        Mywebview main = Robolectric.buildActivity(Mywebview.class).setup().get();
        main.findViewById(R.id.btn_add).performClick();
        // btn_add opens a blank record, with an empty "id" extra as SearchTest checks, so the name
        // starts empty.
        comp_info_detial activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals("", text(activity, R.id.comp_name, R.id.comp_name));
        type(activity, R.id.comp_name, R.id.comp_name, "南山超市");
        type(activity, R.id.comp_address, R.id.comp_address, "南山路3号");
        // No record matches the blank record's filter, so the server's update adds a new record
        // with an id such as "new1", which the search below must find.
        submit(activity);

        searchActitity results = SearchTest.search("{'单位名称':{$regex:'南山',$options:'i'}}");
        assertEquals(1, results.list.size());
        assertEquals("南山超市", results.list.get(0).get("comp_name"));
        assertEquals("南山路3号", results.list.get(0).get("comp_address"));
    }

    @Test
    public void gpsFixFillsTheCoordinatesAndNoFixLeavesThem() throws Exception {
        // Granted before anything runs, so map_gps_Activity reads the fix in onCreate instead of
        // requesting the permission, which no test answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        comp_info_detial activity = open(new Intent().putExtra("id", "c1"));

        // No last location is set yet, so the fix is null, no result comes back, and c1's stored
        // coordinates stay.
        askForFix(activity);
        assertEquals("120.1,30.2", text(activity, R.id.comp_baiduzb, R.id.comp_baiduzb));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(121.5);
        location.setLatitude(31.25);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With this fix, map_gps_Activity returns "121.5,31.25" under "XY", and the screen must
        // show that text.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        askForFix(activity);
        assertEquals("121.5,31.25", text(activity, R.id.comp_baiduzb, R.id.comp_baiduzb));
    }

    /** Presses the GPS button and hands map_gps_Activity's result back, as Android would. */
    static void askForFix(comp_info_detial activity) {
        click(activity, "GPS定位");
        // Robolectric only records the start request and runs nothing, so the test builds
        // map_gps_Activity itself and forwards what it set.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(map_gps_Activity.class.getName(), asked.intent.getComponent().getClassName());
        map_gps_Activity gps = Robolectric.buildActivity(map_gps_Activity.class, asked.intent).setup().get();
        // receiveResult delivers to onActivityResult under the request code of the matching
        // intent. When no fix was set, the code is 0 and the intent null.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
    }
}
