/*
 * Tests for the Analytics tab's period toggle and for the cached Parse history that Analytics and
 * HistoryOneTypeActivity read for a signed-in user. testAgo and withTestDate build history entries
 * in the map form the local history stores. statisticsCount reads the count from the dashboard's
 * first row. Results appear only after later work on the main looper, so each test waits with
 * idleUntil on a condition instead of asserting at once.
 */
package org.torvodor.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.history.HistoryOneTypeActivity;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The Analytics tab's period toggle, and the in-memory history cache that Analytics reads for a
 * signed-in user.
 */
public class AnalyticsPeriodAndCacheTest extends AppTest {

    /** A Wi-Fi test on HomeNet, taken this long ago, as the local history stores it. */
    static HashMap<String, Object> testAgo(long millis, double download) {
        // The date and time strings both come from this one Date, so they always agree with each
        // other.
        Date date = new Date(System.currentTimeMillis() - millis);
        HashMap<String, Object> test = new HashMap<>();
        test.put("Type", "SpeedTest");
        test.put("Connection", "Wifi");
        test.put("SSID", "HomeNet");
        // SimpleDateFormat uses the default time zone, so the strings describe local time.
        test.put("SimpleTestDate", new SimpleDateFormat("yyyy-MM-dd").format(date));
        test.put("Time", new SimpleDateFormat("HH:mm:ss").format(date));
        test.put("Ping", 20.0);
        test.put("Download", download);
        test.put("Upload", 10.0);
        return test;
    }

    static HashMap<String, Object> withTestDate(HashMap<String, Object> test) throws Exception {
        // The date and time joined by a space, such as "yyyy-MM-dd HH:mm:ss", are parsed back into
        // a Date that is precise to the second. The map must already hold the two keys that
        // testAgo writes.
        test.put("TestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(test.get("SimpleTestDate") + " " + test.get("Time")));
        return test;
    }

    /** The count that the dashboard's first row, the averages, shows. */
    static String statisticsCount(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.fragment_analytics_listview);
        // Returning null while the list is empty lets idleUntil keep waiting instead of failing on
        // getView(0).
        if (list.getAdapter().getCount() == 0)
            return null;
        // Passing a null convertView makes the adapter inflate a fresh row for position 0.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.analytics_graph_title_value)).getText().toString();
    }

    @Test
    public void periodToggleSwitchesTheDashboardPeriod() {
        Context context = RuntimeEnvironment.getApplication();
        // One test taken 2 hours ago and one taken 10 days ago. The month period counts both,
        // while the day period counts only the first.
        new SpeedTestHistory().addSpeedTestToHistory(testAgo(2 * 3600000L, 50), context);
        new SpeedTestHistory().addSpeedTestToHistory(testAgo(10 * 86400000L, 30), context);

        Activity activity = startAtTab(3);
        // the default period is the last month: both tests
        idleUntil("the month's averages", () -> "#2".equals(statisticsCount(activity)));

        MultiStateToggleButton period = (MultiStateToggleButton) activity.findViewById(R.id.fragment_analytics_period_button);
        // Child 0 of the toggle is the day period, as the stored "Day" below confirms.
        period.getChildAt(0).performClick();

        idleUntil("the day's averages", () -> "#1".equals(statisticsCount(activity)));
        // The chosen period is persisted, so it survives the next time the dashboard opens.
        assertEquals("Day", context.getSharedPreferences("AnalyticsDashboard", 0).getString("AnalyticsDashboardPeriod", null));
    }

    @Test
    public void cachedHistoryServesUntilANewTestIsRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUp();
        // Saved with a TestDate parsed from its own strings.
        saveTest(withTestDate(testAgo(3600000L, 50)));
        Analytics analytics = new Analytics(context);
        // the first read starts the load of the user's Parse history
        analytics.getSpeedTestHistory();
        SharedPreferences parseHistory = context.getSharedPreferences("ParseHistory", 0);
        // The stored history string appears only after the load has finished.
        idleUntil("the Parse history", () -> parseHistory.getString("history", null) != null);
        assertEquals(1, analytics.getSpeedTestHistory().size());

        // a test is kept in a later second than the load (the history keeps times to the second)
        long nextSecond = (parseHistory.getLong("LastParseHistory", 0) / 1000 + 1) * 1000;
        // The test busy-waits in steps of 20 ms until the clock is strictly past that second.
        while (System.currentTimeMillis() <= nextSecond)
            Thread.sleep(20);
        // An age of 0 gives a test dated now, later than the load.
        new SpeedTestHistory().addSpeedTestToHistory(testAgo(0, 70), context);
        // until the test is recorded as the last one, the cached history is served
        assertEquals(1, analytics.getSpeedTestHistory().size());
        new NetworkInformation(context).addNetworkTestResults("HomeNet", false);
        // Only after the network result is recorded does the next read return the new test as
        // well.
        assertEquals(2, analytics.getSpeedTestHistory().size());
    }

    @Test
    public void oneNetworkScreenKeepsItsRowsWhenRefreshedFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUp();
        saveTest(withTestDate(testAgo(3600000L, 50)));
        saveTest(withTestDate(testAgo(7200000L, 30)));
        // the Analytics tab has loaded the user's Parse history
        new Analytics(context).getSpeedTestHistory();
        idleUntil("the Parse history", () -> context.getSharedPreferences("ParseHistory", 0).getString("history", null) != null);

        HistoryOneTypeActivity screen = Robolectric.buildActivity(HistoryOneTypeActivity.class,
                new Intent(context, HistoryOneTypeActivity.class).putExtra("SSID", "HomeNet")).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.history_list_view);
        assertEquals(2, list.getAdapter().getCount());

        // what a pull on the list runs
        screen.refreshTableWithCurrentSettings();
        // The refresh from the cache must give the same two rows, not fewer.
        assertEquals(2, list.getAdapter().getCount());
    }
}
