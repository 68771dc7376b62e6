/*
 * Drives the History tab of MainActivity under Robolectric and checks the rows its list adapter
 * builds. Tests are saved on the phone or only in Parse, then the activity is started at tab index
 * 2. Each row's views are read back through column, rows and icon, which ask the adapter for a
 * fresh view at every position. Header taps, a pull-to-refresh reached by reflection, a local
 * HistoryUpdate broadcast and the Tests/All/Spots toggle are applied in turn. Each assertion reads
 * the list again, so it sees the adapter's current order and filter. Signed-in cases wait for the
 * Parse fetch before asserting, because their rows arrive after the start.
 */
package org.torvodor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SaveToParse;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The History tab: the list of past tests (and, for a signed-in user, spots), its sorting, its
 * refresh and the Tests/All/Spots filter.
 */
public class HistoryTabTest extends AppTest {

    /**
     * Application context, set before each test; saveInParseOnly and the final check of the
     * phone's history both build their objects on it.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** The text of the view with this id in each row of the list. */
    static List<String> column(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Walks the adapter rather than the ListView's children, so every row is counted whichever
        // rows the list has laid out; getView with a null convertView builds a new row view each
        // time.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(id);
            // A hidden field reads as an empty string, not its leftover text; the Tests filter
            // check relies on this when it expects two empty names.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
    }

    static int rows(Activity activity) {
        // Counts rows after the adapter's current filter: 3 under All in the spots test, fewer
        // once the toggle narrows it.
        return ((ListView) activity.findViewById(R.id.history_list_view)).getAdapter().getCount();
    }

    static int icon(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        ImageView icon = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.history_list_item_icon);
        // Returns the resource id the shadow records for the drawable, so it can be compared with
        // an id resolved from a theme attribute or with a drawable resource directly.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Three Wi-Fi tests on HomeNet, saved as they were taken. */
    void threeTests() {
        // Saved oldest first, so the newest-first order in the list comes from the tab's sorting,
        // not the save order; ping, download and upload all differ, so each column's order is
        // checked on its own.
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 18:30:00", 80, 30, 5));
        saveTest(speedTestResult("HomeNet", "2024-05-03 07:15:00", 45, 95.25, 20));
    }

    @Test
    public void localTestsAreListedNewestFirst() {
        threeTests();

        // Index 2 is the History tab.
        Activity activity = startAtTab(2);

        assertEquals(Arrays.asList("2024-05-03", "2024-05-02", "2024-05-01"), column(activity, R.id.history_list_item_date));
        assertEquals(Arrays.asList("07:15:00", "18:30:00", "09:00:00"), column(activity, R.id.history_list_item_time));
        assertEquals(Arrays.asList("45", "80", "20"), column(activity, R.id.history_list_item_ping));
        // Download and upload are shown with two decimals, so 30 becomes 30.00 and 50.5 becomes
        // 50.50, while ping is shown as a whole number.
        assertEquals(Arrays.asList("95.25", "30.00", "50.50"), column(activity, R.id.history_list_item_download));
        assertEquals(Arrays.asList("20.00", "5.00", "10.25"), column(activity, R.id.history_list_item_upload));
        // -60 dBm is 58 %: three bars
        assertEquals(new GetAttributes().getDrawableByAttributeId(activity, R.attr.connectionWiFi3Bars), icon(activity, 0));
        // an anonymous user is offered the account, not the Tests/All/Spots filter
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_account_button_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history_selectionButtons_layout).getVisibility());
    }

    @Test
    public void eachColumnHeaderSortsTheListAndASecondTapReverses() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        // The second test becomes a cellular one: its SSID is null, the cellular connection fields
        // are set and the Wi-Fi keys SignalStrength and BSSID are removed, so it differs from the
        // others in the network-type column.
        HashMap<String, Object> cellular = speedTestResult(null, "2024-05-02 18:30:00", 80, 30, 5);
        cellular.put("Connection", "Cellular");
        cellular.put("ConnectionSub", "LTE");
        cellular.put("Carrier", "Carrier A");
        cellular.remove("SignalStrength");
        cellular.remove("BSSID");
        saveTest(cellular);
        saveTest(speedTestResult("HomeNet", "2024-05-03 07:15:00", 45, 95.25, 20));
        Activity activity = startAtTab(2);
        // The theme's main colour marks the active header: its title text and one of its two
        // lines, the top line after the first tap and the bottom line after the second.
        int main = new GetAttributes().getColorByAttributeId(activity, R.attr.torvoDorMain);

        // largest first, then smallest first on a second tap
        activity.findViewById(R.id.history_titleLayout_Ping).performClick();
        // The first tap on Ping sorts largest first: 80, 45, 20 from pings saved as 20, 80, 45.
        assertEquals(Arrays.asList("80", "45", "20"), column(activity, R.id.history_list_item_ping));
        assertEquals(main, ((TextView) activity.findViewById(R.id.history_title_Ping)).getCurrentTextColor());
        assertEquals(main, background(activity, R.id.history_titleLine_Ping_top));
        // The second tap flips the order to smallest first and moves the highlight from the top
        // line to the bottom line.
        activity.findViewById(R.id.history_titleLayout_Ping).performClick();
        assertEquals(Arrays.asList("20", "45", "80"), column(activity, R.id.history_list_item_ping));
        assertEquals(main, background(activity, R.id.history_titleLine_Ping_bottomn));

        // A newly chosen header starts at largest first again, although Ping was left smallest
        // first.
        activity.findViewById(R.id.history_titleLayout_Download).performClick();
        assertEquals(Arrays.asList("95.25", "50.50", "30.00"), column(activity, R.id.history_list_item_download));
        // Upload follows the same rule: 20.00, 10.25, 5.00 on the first tap, then reversed on the
        // second.
        activity.findViewById(R.id.history_titleLayout_Upload).performClick();
        assertEquals(Arrays.asList("20.00", "10.25", "5.00"), column(activity, R.id.history_list_item_upload));
        activity.findViewById(R.id.history_titleLayout_Upload).performClick();
        assertEquals(Arrays.asList("5.00", "10.25", "20.00"), column(activity, R.id.history_list_item_upload));

        // "Wifi" sorts after "Cellular", so the cellular test comes last, then first
        activity.findViewById(R.id.history_titleLayout_NetworkType).performClick();
        // Rows are told apart by their date column, and the cellular test is the one saved second.
        assertEquals("2024-05-02", column(activity, R.id.history_list_item_date).get(2));
        activity.findViewById(R.id.history_titleLayout_NetworkType).performClick();
        assertEquals("2024-05-02", column(activity, R.id.history_list_item_date).get(0));

        // DateTime's first tap gives newest first, the same order the tab opens with; the second
        // gives oldest first.
        activity.findViewById(R.id.history_titleLayout_DateTime).performClick();
        assertEquals(Arrays.asList("2024-05-03", "2024-05-02", "2024-05-01"), column(activity, R.id.history_list_item_date));
        activity.findViewById(R.id.history_titleLayout_DateTime).performClick();
        assertEquals(Arrays.asList("2024-05-01", "2024-05-02", "2024-05-03"), column(activity, R.id.history_list_item_date));
        // After the last tap only DateTime keeps the main colour, and Ping's title is back to the
        // theme's text colour, so a header loses its highlight when another header is chosen.
        assertEquals(main, ((TextView) activity.findViewById(R.id.history_title_DateTime)).getCurrentTextColor());
        assertEquals(new GetAttributes().getColorByAttributeId(activity, R.attr.torvoDorText), ((TextView) activity.findViewById(R.id.history_title_Ping)).getCurrentTextColor());
    }

    static int background(Activity activity, int id) {
        // The cast to ColorDrawable only suits header lines whose background is a plain colour;
        // any other drawable throws ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** A pull on the list, as SwipeRefreshLayout reports it once released. */
    static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reads it and onRefresh is called directly, with no drag gesture; if the field is absent,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A test kept in Parse only, as one saved on the user's other device. */
    Intent saveInParseOnly(final HashMap<String, Object> result) {
        // Unlike saveTest, this goes through SaveToParse alone, so the row only shows after a
        // Parse fetch; the returned Intent carries the ParseUpdates extra that the spots test
        // reads the new SpeedTestID from.
        return savedToParse(() -> new SaveToParse(context).saveSpeedTest(result, false));
    }

    @Test
    public void aTestFromTheSpeedTabIsListedWithoutAPullAndDeletedAtOnce() throws Exception {
        MainActivity activity = startAtTab(2);
        // The History tab already exists when the test runs, so the new row must reach an existing
        // list without a pull.
        testEnds(activity);
        assertEquals(1, rows(activity));

        HistoryOptionsTest.pause();
        // pause is called before the options of row 0 are opened; the delete button then raises a
        // warning dialog, and its Yes confirms.
        HistoryOptionsTest.options(activity, 0).findViewById(R.id.history_list_options_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_button_yes).performClick();
        idle();
        // Both the list row and the phone's stored history are checked, so the test is removed
        // from storage, not only hidden.
        assertEquals(0, rows(activity));
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(context).isEmpty());
    }

    @Test
    public void aTestFromTheSpeedTabIsListedWithoutAPullForASignedInUser() throws Exception {
        signUp();
        final MainActivity activity = startAtTab(2);
        // The test runs only once the spinner of the start's Parse fetch is GONE, so the row
        // counted afterwards comes from the test's own update.
        idleUntil("the start's Parse fetch", () -> activity.findViewById(R.id.history_parse_update_spinner).getVisibility() == View.GONE);
        testEnds(activity);
        // For a signed-in user the row arrives later, so the count is awaited until it reaches 1
        // rather than asserted at once.
        idleUntil("the test in the list", () -> rows(activity) == 1);
    }

    /**
     * A test is run from the Speed tab, after the History tab was opened. Once the app has sent
     * the full History update that follows the save to Parse, the History tab is shown again.
     */
    private void testEnds(MainActivity activity) throws Exception {
        showTab(activity, 0);
        // The lambda returns null only because the helper takes a lambda that returns a value.
        withTheFullHistoryUpdate(() -> {
            runSpeedTestFromTheSpeedTab(activity);
            return null;
        });
        // Back on tab 2, the list that was built before the test is the one checked.
        showTab(activity, 2);
    }

    @Test
    public void pullToRefreshAndTheHistoryUpdateBroadcastReloadTheSignedInList() throws Exception {
        signUp();
        // With one test on the phone, the first fetch ends with one row, which the wait below
        // checks together with the hidden spinner.
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        final Activity activity = startAtTab(2);
        // a pull while a fetch runs is dropped: wait for the start's fetches to end
        idleUntil("the first Parse fetch", () -> rows(activity) == 1
                && activity.findViewById(R.id.history_parse_update_spinner).getVisibility() == View.GONE);

        // This test is only in Parse, so the count stays 1 until something fetches again.
        saveInParseOnly(speedTestResult("Office", "2024-05-02 18:30:00", 80, 30, 5));
        assertEquals(1, rows(activity));
        pullToRefresh(activity);
        idleUntil("the refetch after the pull", () -> rows(activity) == 2);
        // The Parse-only test is newer, so it is listed above the phone's test, and the spinner is
        // hidden again after the refetch.
        assertEquals(Arrays.asList("2024-05-02", "2024-05-01"), column(activity, R.id.history_list_item_date));
        assertEquals(View.GONE, activity.findViewById(R.id.history_parse_update_spinner).getVisibility());

        saveInParseOnly(speedTestResult("Office", "2024-05-03 07:15:00", 45, 95.25, 20));
        // A local HistoryUpdate broadcast with FullUpdate set to true fetches again without a
        // pull; the third test, the newest, is listed first.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("HistoryUpdate").putExtra("FullUpdate", true));
        idleUntil("the refetch after the broadcast", () -> rows(activity) == 3);
        assertEquals(Arrays.asList("2024-05-03", "2024-05-02", "2024-05-01"), column(activity, R.id.history_list_item_date));
    }

    @Test
    public void signedInUserSeesTestsAndSpotsFromParseFilteredByTheToggle() throws Exception {
        signUp();
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        final HashMap<String, Object> spot = speedTestResult("CafeNet", "2024-05-02 18:30:00", 80, 30, 5);
        // spotTest is a separate copy, so the Name, Venue and Comment added to spot below never
        // reach the saved test.
        final HashMap<String, Object> spotTest = new HashMap<>(spot);
        Intent testSaved = saveInParseOnly(spotTest);
        // The SpeedTestID from the save's ParseUpdates extra links the spot to its test in
        // addTorvoDor.
        final String testId = (String) ((HashMap<String, Object>) testSaved.getSerializableExtra("ParseUpdates")).get("SpeedTestID");
        spot.put("Name", "Cafe Central");
        spot.put("Venue", "Cafe");
        spot.put("Comment", "coffee123");
        savedToParse(() -> new SaveToParse(context).addTorvoDor(spot, testId, null));

        final Activity activity = startAtTab(2);
        // Three rows: the phone's test, the Parse test and the spot; the last two share a date.
        idleUntil("the Parse fetch", () -> rows(activity) == 3);
        // A signed-in user gets the filter instead of the account button, the reverse of the
        // anonymous case.
        assertEquals(View.GONE, activity.findViewById(R.id.history_account_button_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_selectionButtons_layout).getVisibility());
        assertEquals(Arrays.asList("2024-05-02", "2024-05-02", "2024-05-01"), column(activity, R.id.history_list_item_date));

        MultiStateToggleButton toggle = (MultiStateToggleButton) activity.findViewById(R.id.history_multistate_button_tests_all_spots);
        // The toggle starts at value 1, the middle child, showing everything; as the clicks below
        // show, children 0, 1 and 2 are Tests, All and Spots.
        assertEquals(1, toggle.getValue());
        toggle.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Cafe Central"), column(activity, R.id.history_list_item_name));
        assertEquals(Arrays.asList("coffee123"), column(activity, R.id.history_list_item_comment));
        // Only the spot has a name and comment, and its icon is the Cafe venue drawable rather
        // than a signal icon.
        assertEquals(R.drawable.venue_blue_cafe, icon(activity, 0));

        toggle.getChildAt(0).performClick();
        // Tests leaves the two speed tests, newest first, with their name fields hidden, which
        // column reads as empty strings.
        assertEquals(Arrays.asList("80", "20"), column(activity, R.id.history_list_item_ping));
        assertEquals(Arrays.asList("", ""), column(activity, R.id.history_list_item_name));

        toggle.getChildAt(1).performClick();
        // All brings back the three rows.
        assertEquals(3, rows(activity));
    }
}
