/*
 * Tests for FragmentAnalytics, the Analytics tab's dashboard. The @Before method stores three
 * HomeNet tests on three different days. openDashboard starts the app at tab 3, finds the fragment
 * and waits for its analyticsDashboardUpdateTask to finish. After that, tests read rows through
 * the list adapter, reduce each graph map to a "GraphType DataType" string, and compare with the
 * JSON the tab stores in its preferences. Every expected figure follows from the three fixed
 * results.
 */
package org.torvodor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;

/**
 * The Analytics tab: the dashboard of graphs computed from the history, adding, moving and
 * deleting graphs, and the explanation of the internet-quality icons.
 */
public class AnalyticsTabTest extends AppTest {

    Context context;

    @Before
    public void historyOfThreeDays() {
        context = RuntimeEnvironment.getApplication();
        // taken at 18:00 three days ago, then at midnight on each of the two days after, so that
        // the last 24 hours hold no test at any time of the day
        saveDaysAgo(3, 18, 60, 10, 2);
        // Tests at 00:00 two days ago and one day ago. With the 18:00 test three days ago, no test
        // falls within the last 24 hours.
        saveDaysAgo(2, 0, 40, 30, 6);
        saveDaysAgo(1, 0, 20, 50, 10);
    }

    void saveDaysAgo(int days, int hour, double ping, double download, double upload) {
        // Multiplying by a long literal keeps days * 86400000 in long arithmetic.
        Date date = new Date(System.currentTimeMillis() - days * 86400000L);
        // The format pads the hour, so 18 gives " 18:00:00" and 0 gives " 00:00:00".
        String dateTime = new SimpleDateFormat("yyyy-MM-dd").format(date) + String.format(" %02d:00:00", hour);
        saveTest(speedTestResult("HomeNet", dateTime, ping, download, upload));
    }

    /** The Analytics tab once its dashboard has been computed. */
    static FragmentAnalytics openDashboard() {
        AppCompatActivity activity = startAtTab(3);
        FragmentAnalytics dashboard = null;
        // Keeps the last FragmentAnalytics found. If none is present, dashboard stays null and
        // awaitUpdate fails on it.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof FragmentAnalytics)
                dashboard = (FragmentAnalytics) fragment;
        awaitUpdate(dashboard);
        return dashboard;
    }

    static void awaitUpdate(final FragmentAnalytics dashboard) {
        // The task finishing is not the end of the work; the following idle() runs whatever it
        // posted to the main looper.
        idleUntil("the dashboard update", () -> dashboard.analyticsDashboardUpdateTask.getStatus() == AsyncTask.Status.FINISHED);
        idle();
    }

    static View row(FragmentAnalytics dashboard, int position) {
        // The rows come from the fragment's own rootView, so the activity's other views are not
        // searched.
        ListView list = (ListView) dashboard.rootView.findViewById(R.id.fragment_analytics_listview);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> graphs(List<? extends Map<String, Object>> dashboard) {
        List<String> graphs = new ArrayList<>();
        for (Map<String, Object> graph : dashboard)
            graphs.add(graph.get("GraphType") + (graph.get("DataType") != null ? " " + graph.get("DataType") : ""));
        return graphs;
    }

    /** The dashboard as the tab keeps it in the preferences. */
    List<Map<String, Object>> stored() {
        String json = context.getSharedPreferences("AnalyticsDashboard", 0).getString("AnalyticsDashboard", null);
        // Gson reads each entry as a map with numbers as Double. Arrays.asList gives a fixed-size
        // view of the array.
        return Arrays.asList(new Gson().fromJson(json, Map[].class));
    }

    /**
     * The thirteen default graphs, in dashboard order; the position and delete tests depend on
     * this order.
     */
    static final List<String> DEFAULT_GRAPHS = Arrays.asList("Statistics",
            "ProgressGraphTests Download", "ProgressGraphTests Upload", "ProgressGraphTests Ping",
            "ProgressGraphTime Download", "ProgressGraphTime Upload", "ProgressGraphTime Ping",
            "DayGraph Download", "DayGraph Upload", "DayGraph Ping",
            "SpeedHistogram Download", "SpeedHistogram Upload", "SpeedHistogram Ping");

    @Test
    public void defaultDashboardIsComputedFromTheHistory() {
        FragmentAnalytics dashboard = openDashboard();

        // the Wi-Fi type is selected first, over the last month
        assertEquals("WiFi", text(dashboard.rootView, R.id.fragment_analytics_ssid_name));
        assertEquals(DEFAULT_GRAPHS, graphs(dashboard.graphArrayList));
        assertEquals(DEFAULT_GRAPHS, graphs(stored()));
        assertEquals("Month", dashboard.graphArrayList.get(0).get("Period"));

        View statistics = row(dashboard, 0);
        assertEquals("#3", text(statistics, R.id.analytics_graph_title_value));
        // Ping values 60, 40 and 20 have a mean of 40. The spread is sqrt((400+0+400)/3) = 16.33,
        // shown rounded to 16. The divisor is n, not n-1, because n-1 would give 20.
        assertEquals("40 \u00B1 16", text(statistics, R.id.analytics_graph_TextViewPingSpeed));
        // Download 10, 30, 50 gives 30 ± 16.33, and upload 2, 6, 10 gives 6 ± sqrt(32/3) = 3.27.
        assertEquals("30.00 \u00B1 16.33", text(statistics, R.id.analytics_graph_TextViewDSpeed));
        assertEquals("6.00 \u00B1 3.27", text(statistics, R.id.analytics_graph_TextViewUSpeed));

        // download test by test, the latest as the value
        HashMap<String, Object> tests = dashboard.graphArrayList.get(1);
        // The latest download is yesterday's 50 Mbps.
        assertEquals("50.00 Mbps", tests.get("Value"));
        assertEquals(3, ((List<?>) tests.get("ProgressGraphData")).size());
        // download day by day over the month, with the three days tested
        List<Map<String, Object>> days = (List<Map<String, Object>>) dashboard.graphArrayList.get(4).get("ProgressGraphData");
        // One point per day, the last being today. Indices 26 to 28 are three, two and one day
        // ago, and today (29) has no test, so its value is null.
        assertEquals(30, days.size());
        assertEquals(Arrays.asList(10.0, 30.0, 50.0, null), Arrays.asList(days.get(26).get("yValue"), days.get(27).get("yValue"), days.get(28).get("yValue"), days.get(29).get("yValue")));
        // download by hour of the day
        List<Double> hours = (List<Double>) dashboard.graphArrayList.get(7).get("DayGraphData");
        // Hour 0 averages the two midnight downloads, (30+50)/2 = 40, and hour 18 holds 10. A
        // total of 50 means every other hour is 0.
        assertEquals(40.0, hours.get(0), 0.001);
        assertEquals(10.0, hours.get(18), 0.001);
        assertEquals(50.0, sum(hours), 0.001);
        // download speeds binned from 10 to 50 Mbps, every test counted
        View histogram = row(dashboard, 10);
        // The labels are the minimum, the midpoint and the maximum of the downloads.
        assertEquals(Arrays.asList("10.0", "30.0", "50.0"), Arrays.asList(text(histogram, R.id.analytics_graph_speed_label_start),
                text(histogram, R.id.analytics_graph_speed_label_middle), text(histogram, R.id.analytics_graph_speed_label_end)));
        List<Double> bins = (List<Double>) dashboard.graphArrayList.get(10).get("SpeedHistogramData");
        // Bins hold counts: three tests in total, with 10 Mbps in the first bin and 50 Mbps in the
        // last.
        assertEquals(3.0, sum(bins), 0.001);
        assertEquals(1.0, bins.get(0), 0.001);
        assertEquals(1.0, bins.get(bins.size() - 1), 0.001);
    }

    static double sum(List<Double> values) {
        double sum = 0;
        for (Double value : values)
            sum += value;
        return sum;
    }

    @Test
    public void addedGraphIsPreviewedThenComputedAndKept() {
        FragmentAnalytics dashboard = openDashboard();

        dashboard.rootView.findViewById(R.id.fragment_analytics_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The add dialog starts on the Wi-Fi type, like the dashboard.
        assertEquals("WiFi", text(add.getWindow().getDecorView(), R.id.analytics_add_SSID));
        // the graph's network, from the tested networks
        add.findViewById(R.id.analytics_add_SSID).performClick();
        select("HomeNet");
        assertEquals("HomeNet", text(add.getWindow().getDecorView(), R.id.analytics_add_SSID));
        add.findViewById(R.id.analytics_add_graph_type).performClick();
        select("SpeedHistogram");
        add.findViewById(R.id.analytics_add_data_type).performClick();
        select("Upload");
        View preview = ((ViewGroup) add.findViewById(R.id.analytics_graph_position)).getChildAt(0);
        // The histogram's value is the upload mean, (2+6+10)/3 = 6.00, not the latest upload of
        // 10.
        assertEquals("6.00 Mbps", text(preview, R.id.analytics_graph_title_value));
        add.findViewById(R.id.analytics_add_done).performClick();
        awaitUpdate(dashboard);

        assertFalse(add.isShowing());
        // The new graph is appended after the 13 defaults, so it sits at index 13.
        assertEquals(14, dashboard.graphArrayList.size());
        assertEquals("SpeedHistogram Upload", graphs(stored()).get(13));
        assertEquals("6.00 Mbps", text(row(dashboard, 13), R.id.analytics_graph_title_value));
    }

    @Test
    public void graphIsMovedThenDeleted() {
        FragmentAnalytics dashboard = openDashboard();
        ListView list = (ListView) dashboard.rootView.findViewById(R.id.fragment_analytics_listview);

        // Tapping a row opens its options dialog, whose buttons move or delete that graph.
        list.performItemClick(row(dashboard, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.analytics_list_options_change_position).performClick();
        Dialog position = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) position.findViewById(R.id.number_picker_picker);
        // Positions in the picker are one-based, from 1 to the 13 graphs, and it starts at the
        // row's own position.
        assertEquals(13, picker.getMaxValue());
        assertEquals(1, picker.getValue());
        picker.setValue(13);
        position.findViewById(R.id.number_picker_button_ok).performClick();
        idle();

        // Moving Statistics to position 13 shifts the other twelve graphs up by one.
        List<String> moved = new ArrayList<>(DEFAULT_GRAPHS.subList(1, 13));
        moved.add("Statistics");
        assertEquals(moved, graphs(dashboard.graphArrayList));
        assertEquals(moved, graphs(stored()));

        // Row 0 is now ProgressGraphTests Download, and that is the graph deleted.
        list.performItemClick(row(dashboard, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.analytics_list_options_delete).performClick();
        idle();

        assertEquals(moved.subList(1, 13), graphs(stored()));
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void aPeriodWithoutTestsKeepsTheDashboardsChangesAfterARestart() {
        FragmentAnalytics dashboard = openDashboard();
        // today: no test yet
        ((ViewGroup) dashboard.rootView.findViewById(R.id.fragment_analytics_period_button)).getChildAt(0).performClick();
        awaitUpdate(dashboard);
        View statistics = row(dashboard, 0);
        // An empty period shows zeros, not a missing or failed row.
        assertEquals("0 \u00B1 0", text(statistics, R.id.analytics_graph_TextViewPingSpeed));
        assertEquals("0.00 \u00B1 0.00", text(statistics, R.id.analytics_graph_TextViewDSpeed));

        dashboard.rootView.findViewById(R.id.fragment_analytics_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.analytics_add_graph_type).performClick();
        select("DayGraph");
        add.findViewById(R.id.analytics_add_data_type).performClick();
        select("Ping");
        add.findViewById(R.id.analytics_add_done).performClick();
        awaitUpdate(dashboard);
        ListView list = (ListView) dashboard.rootView.findViewById(R.id.fragment_analytics_listview);
        // The new DayGraph Ping is at index 13. Moving it to position 1 puts Statistics at row 1,
        // which is then deleted.
        list.performItemClick(row(dashboard, 13), 13, 13);
        ShadowDialog.getLatestDialog().findViewById(R.id.analytics_list_options_change_position).performClick();
        Dialog position = ShadowDialog.getLatestDialog();
        ((NumberPicker) position.findViewById(R.id.number_picker_picker)).setValue(1);
        position.findViewById(R.id.number_picker_button_ok).performClick();
        idle();
        list.performItemClick(row(dashboard, 1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.analytics_list_options_delete).performClick();
        idle();

        List<String> kept = new ArrayList<>(DEFAULT_GRAPHS);
        kept.add(0, "DayGraph Ping");
        kept.remove("Statistics");
        // openDashboard starts the activity afresh, so the order must come back from what was
        // stored.
        assertEquals(kept, graphs(openDashboard().graphArrayList));
    }

    @Test
    public void qualityIconOfTheStatisticsExplainsItsRatings() {
        FragmentAnalytics dashboard = openDashboard();
        View statistics = row(dashboard, 0);
        ImageView email = (ImageView) statistics.findViewById(R.id.internet_quality_email);
        // 30 Mbps down and 6 Mbps up on average
        assertEquals(R.drawable.internet_quality_email_green, shadowOf(email.getDrawable()).getCreatedFromResId());

        email.performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        View view = explanation.getWindow().getDecorView();
        assertEquals("E-mail", text(view, R.id.iqd_TitleText));
        assertEquals(context.getString(R.string.InternetQualityEmailDiscription), text(view, R.id.iqd_Discription));
        assertEquals(context.getString(R.string.InternetQualityEmailGreen), text(view, R.id.iqd_GreenText));
        assertEquals(context.getString(R.string.InternetQualityEmailOrange), text(view, R.id.iqd_OrangeText));
        assertEquals(context.getString(R.string.InternetQualityEmailRed), text(view, R.id.iqd_RedText));
        // The title image of the explanation uses the blue variant of the icon, not the rating's
        // colour.
        assertEquals(R.drawable.internet_quality_email_blue, shadowOf(((ImageView) view.findViewById(R.id.iqd_TitleImage)).getDrawable()).getCreatedFromResId());
        assertTrue(explanation.isShowing());

        explanation.findViewById(R.id.iqd_OK_button).performClick();
        assertFalse(explanation.isShowing());
    }
}
