package org.torvodor.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SaveToParse;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The segmented toggles of the History tab: its Tests/All/Spots filter and the bandwidth
 * calculator's direction and unit switches.
 */
public class SegmentedToggleTest extends AppTest {

    Context context;

    @Before
    public void noHistoryShownYet() {
        context = RuntimeEnvironment.getApplication();
        // the list of a History tab lives on in the process while the tab is rebuilt
        HistorySingleton.INSTANCE.historyHashmapArray = null;
    }

    static HashMap<String, Object> test(double ping, double download, double upload) {
        HashMap<String, Object> result = new HashMap<>();
        Date now = new Date();
        result.put("Type", "SpeedTest");
        result.put("Connection", "Wifi");
        result.put("SSID", "HomeNet");
        result.put("SignalStrength", -60);
        result.put("TestDate", now);
        result.put("TestDateInMillis", now.getTime());
        result.put("SimpleTestDate", new SimpleDateFormat("yyyy-MM-dd").format(now));
        result.put("Time", new SimpleDateFormat("HH:mm:ss").format(now));
        result.put("Ping", ping);
        result.put("Download", download);
        result.put("Upload", upload);
        return result;
    }

    static void tap(MultiStateToggleButton toggle, int index) {
        toggle.getChildAt(index).performClick();
    }

    static List<String> names(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.history_list_item_name);
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "(test)");
        }
        return names;
    }

    @Test
    public void testsAllSpotsFilterSwitchesTheSignedInHistory() throws Exception {
        signUp();
        Intent test = savedToParse(() -> new SaveToParse(context).saveSpeedTest(test(20, 50, 10), true));
        HashMap<String, Object> parseUpdates = (HashMap<String, Object>) test.getSerializableExtra("ParseUpdates");
        HashMap<String, Object> spot = test(20, 50, 10);
        spot.put("Name", "Cafe Central");
        spot.put("Venue", "Cafe");
        savedToParse(() -> new SaveToParse(context).addTorvoDor(spot, (String) parseUpdates.get("SpeedTestID"), (ParseObject) parseUpdates.get("SpeedTestObject")));

        Activity activity = startAtTab(2);
        idleUntil("the tests and spots from Parse", () -> names(activity).size() == 2);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_selectionButtons_layout).getVisibility());
        MultiStateToggleButton filter = (MultiStateToggleButton) activity.findViewById(R.id.history_multistate_button_tests_all_spots);
        assertEquals(1, filter.getValue());
        tap(filter, 2);
        assertEquals(Arrays.asList("Cafe Central"), names(activity));
        tap(filter, 0);
        assertEquals(Arrays.asList("(test)"), names(activity));
        tap(filter, 1);
        assertEquals(2, names(activity).size());
    }

    @Test
    public void bandwidthCalculatorSwitchesUnitAndDirection() {
        new SpeedTestHistory().addSpeedTestToHistory(test(20, 50, 10), context);
        Activity activity = startAtTab(2);
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.history_list_options_bandwidth_calculator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog calculator = ShadowDialog.getLatestDialog();
        TextView time = (TextView) calculator.findViewById(R.id.bandwidthCalculator_transferTime);

        ((EditText) calculator.findViewById(R.id.bandwidthCalculator_dataAmount)).setText("100");
        // 100 MB at 50 Mbps
        assertEquals("0m 16s", time.getText().toString());
        tap((MultiStateToggleButton) calculator.findViewById(R.id.bandwidthCalculator_unitSwitch), 1);
        // 100 GB at 50 Mbps: 819200 Mbit / 50 = 16384 s
        assertEquals("4h 33m 4s", time.getText().toString());
        tap((MultiStateToggleButton) calculator.findViewById(R.id.bandwidthCalculator_typeButton), 1);
        // 100 GB at 10 Mbps upload: 81920 s
        assertEquals("22h 45m 20s", time.getText().toString());
    }
}
