/*
 * Checks the options dialog of a History row and the screens and changes each option leads to.
 * Each test saves speed tests, opens tab 2, taps a row through options() and clicks one option. It
 * then checks the started screen, ShadowDialog's latest dialog, the stored history read back by
 * stored(), the "Symbol_Color" preferences or the Parse object. The list shows the newest test
 * first while the stored history keeps the oldest at index 0, so with two tests row 0 matches
 * stored(context, 1). Signed-in tests open through startWithParseHistory and poll with idleUntil,
 * because Parse reads and writes finish later than the click.
 */
package org.torvodor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torvodor.history.HistoryTabTest.column;
import static org.torvodor.history.HistoryTabTest.icon;
import static org.torvodor.history.HistoryTabTest.rows;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.torvodor.AppTest;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The options of a History entry (HistoryListOptionsDialog) and the screens they open.
 */
public class HistoryOptionsTest extends AppTest {

    /**
     * Application context used to read the stored history and preferences after each option.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Taps the row and returns the options dialog it opens. */
    static Dialog options(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        // getView builds the view for that position. performItemClick hands it to the list's click
        // listener, with the position also as id, and that listener opens the dialog returned
        // next.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static HashMap<String, Object> stored(Context context, int index) {
        // Indexes the history as stored, oldest first; the list rows run the other way.
        return new SpeedTestHistory().getSpeedTestHistory(context).get(index);
    }

    @Test
    public void detailsScreenShowsTheTestWithItsHistograms() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        Activity activity = startAtTab(2);

        options(activity, 0).findViewById(R.id.history_list_options_details).performClick();
        // The Details option only records a start of HistoryDetailsActivity, so the test builds
        // that activity from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views are filled
        // before they are read.
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();

        assertEquals("2024-05-01 09:00:00", text(details, R.id.history_details_dialog_date_value));
        // Ping shows as a whole number and speeds with two decimals, so 50.5 shows as "50.50
        // Mbps".
        assertEquals("20 ms", text(details, R.id.history_details_dialog_ping_value));
        assertEquals("50.50 Mbps", text(details, R.id.history_details_dialog_download_value));
        assertEquals("10.25 Mbps", text(details, R.id.history_details_dialog_upload_value));
        assertEquals("192.168.1.20", text(details, R.id.history_details_dialog_internal_ip_value));
        assertEquals("203.0.113.7", text(details, R.id.history_details_dialog_external_ip_value));
        assertEquals("Google Pixel", text(details, R.id.history_details_dialog_device_value));
        assertEquals("HomeNet", text(details, R.id.history_details_dialog_ssid_value));
        assertEquals("58%", text(details, R.id.history_details_dialog_connection_value_subtype));
        ImageView connection = (ImageView) details.findViewById(R.id.history_details_dialog_connection_value);
        assertEquals(new GetAttributes().getDrawableByAttributeId(details, R.attr.connectionWiFi3Bars), shadowOf(connection.getDrawable()).getCreatedFromResId());
        // Each histogram layout holds a single child view for the one saved test.
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.histogramLayout_Download)).getChildCount());
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.histogramLayout_Upload)).getChildCount());

        details.findViewById(R.id.history_details_dialog_back).performClick();
        assertTrue(details.isFinishing());
    }

    static int image(Activity activity, int id) {
        // The resource id the shadow recorded for the image's drawable, compared with drawable ids
        // from the app or the theme.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sameNetworkScreenShowsItsTestsAveragesCountAndQuality() {
        // Three HomeNet tests and one Office test. Row 0 is the newest HomeNet test, so only the
        // HomeNet ones belong on the screen it opens.
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 120, 8, 1));
        saveTest(speedTestResult("Office", "2024-05-01 12:00:00", 30, 90, 40));
        saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 150, 10, 2));
        saveTest(speedTestResult("HomeNet", "2024-05-03 09:00:00", 180, 12, 3));
        Activity activity = startAtTab(2);

        options(activity, 0).findViewById(R.id.history_list_options_same).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The option passes the row's SSID as the "SSID" extra, which selects the tests the screen
        // lists.
        assertEquals("HomeNet", intent.getStringExtra("SSID"));
        HistoryOneTypeActivity same = Robolectric.buildActivity(HistoryOneTypeActivity.class, intent).setup().get();

        // in the order the tests were taken
        assertEquals(Arrays.asList("120", "150", "180"), column(same, R.id.history_list_item_ping));
        assertEquals("HomeNet", text(same, R.id.analytics_graph_title_network));
        // "#3" is the number of HomeNet tests.
        assertEquals("#3", text(same, R.id.analytics_graph_title_value));
        // Averages with the population standard deviation. Pings 120, 150 and 180 have mean 150
        // and deviations of 30, so sqrt((900 + 0 + 900) / 3) = 24.49, shown as 24. Downloads 8, 10
        // and 12 give sqrt(8 / 3) = 1.63, and uploads 1, 2 and 3 give sqrt(2 / 3) = 0.82. Dividing
        // by n - 1 would give 30, 2.00 and 1.00 instead.
        assertEquals("150 \u00B1 24", text(same, R.id.analytics_graph_TextViewPingSpeed));
        assertEquals("10.00 \u00B1 1.63", text(same, R.id.analytics_graph_TextViewDSpeed));
        assertEquals("2.00 \u00B1 0.82", text(same, R.id.analytics_graph_TextViewUSpeed));
        // For these results, e-mail and browser get green icons, while game, stream and video chat
        // get orange ones.
        assertEquals(R.drawable.internet_quality_email_green, image(same, R.id.internet_quality_email));
        assertEquals(R.drawable.internet_quality_browser_green, image(same, R.id.internet_quality_browser));
        assertEquals(R.drawable.internet_quality_game_orange, image(same, R.id.internet_quality_game));
        assertEquals(R.drawable.internet_quality_stream_orange, image(same, R.id.internet_quality_stream));
        assertEquals(R.drawable.internet_quality_videochat_orange, image(same, R.id.internet_quality_videochat));

        same.findViewById(R.id.history_Done).performClick();
        assertTrue(same.isFinishing());
    }

    @Test
    public void commentIsStoredWithTheTestAndShownInTheList() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 30, 40, 8));
        Activity activity = startAtTab(2);

        // Row 1 is the older test, stored at index 0, so the comment lands there and in the second
        // list row.
        options(activity, 1).findViewById(R.id.history_list_options_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.warning_dialog_edit_text)).setText("Living room");
        comment.findViewById(R.id.warning_dialog_button_yes).performClick();
        // Idling lets the list reload, so the comment column shows the new text.
        idle();

        assertEquals("Living room", stored(context, 0).get("Comment"));
        assertNull(stored(context, 1).get("Comment"));
        assertEquals(Arrays.asList("", "Living room"), column(activity, R.id.history_list_item_comment));
    }

    /** The list takes at most one "HistoryUpdate" per 500 ms, and a user takes longer than that. */
    static void pause() throws InterruptedException {
        // 510 ms leaves a margin over the 500 ms limit, so the next update is not dropped.
        Thread.sleep(510);
    }

    /** Picks the symbol and colour in the picker the options opened and returns the dialog that sets it. */
    static Dialog pick(int symbol, int color) {
        Dialog picker = ShadowDialog.getLatestDialog();
        // Symbol, then colour, then the picker's Set. The dialog shown after that holds the
        // apply-to-all switch and its own Set button.
        picker.findViewById(symbol).performClick();
        picker.findViewById(color).performClick();
        picker.findViewById(R.id.buttonSet).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void symbolIsSetForOneTestOrTheNetworkAndRemoved() throws Exception {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 30, 40, 8));
        Activity activity = startAtTab(2);
        int bars = new GetAttributes().getDrawableByAttributeId(activity, R.attr.connectionWiFi3Bars);

        // for this test only
        Dialog options = options(activity, 0);
        // Remove symbol stays hidden while the test has no symbol.
        assertEquals(View.GONE, options.findViewById(R.id.history_list_options_remove_symbol).getVisibility());
        options.findViewById(R.id.history_list_options_change_symbol).performClick();
        Dialog set = pick(R.id.symbol_hotel, R.id.color_red);
        // The switch is off by default, so the symbol goes only to the tapped test.
        assertFalse(((Switch) set.findViewById(R.id.symbol_change_all_switch)).isChecked());
        set.findViewById(R.id.buttonSet).performClick();
        idle();
        // Stored on the test itself as symbol and colour joined by two underscores, here on the
        // newest test at index 1. The other row keeps its Wi-Fi bars.
        assertEquals("hotel__red", stored(context, 1).get("Symbol"));
        assertEquals(R.drawable.venue_button_white_adjust_hotel, icon(activity, 0));
        assertEquals(bars, icon(activity, 1));

        // Waits out the list's update limit before the next change.
        pause();
        options = options(activity, 0);
        assertEquals(View.VISIBLE, options.findViewById(R.id.history_list_options_remove_symbol).getVisibility());
        options.findViewById(R.id.history_list_options_remove_symbol).performClick();
        idle();
        assertNull(stored(context, 1).get("Symbol"));
        assertEquals(bars, icon(activity, 0));

        // for every test on HomeNet
        pause();
        options(activity, 1).findViewById(R.id.history_list_options_change_symbol).performClick();
        set = pick(R.id.symbol_cable, R.id.color_blue);
        ((Switch) set.findViewById(R.id.symbol_change_all_switch)).setChecked(true);
        set.findViewById(R.id.buttonSet).performClick();
        idle();
        // With the switch on, the symbol is stored per network in "Symbol_Color" under the SSID.
        // Every HomeNet row then shows the plain symbol drawable rather than the venue button.
        assertEquals("cable__blue", context.getSharedPreferences("Symbol_Color", 0).getString("HomeNet", null));
        assertEquals(Arrays.asList(R.drawable.symbol_cable, R.drawable.symbol_cable), Arrays.asList(icon(activity, 0), icon(activity, 1)));

        pause();
        options(activity, 0).findViewById(R.id.history_list_options_remove_symbol).performClick();
        idle();
        // Removing it from one row deletes the network's key, so both rows fall back to the Wi-Fi
        // bars.
        assertFalse(context.getSharedPreferences("Symbol_Color", 0).contains("HomeNet"));
        assertEquals(Arrays.asList(bars, bars), Arrays.asList(icon(activity, 0), icon(activity, 1)));
    }

    @Test
    public void symbolOfAWiredTestIsKeptForItsConnectionAndRemoved() throws Exception {
        // A test with no SSID and an Ethernet connection, so its network-wide symbol is keyed by
        // the connection name instead.
        HashMap<String, Object> wired = speedTestResult(null, "2024-05-01 09:00:00", 5, 90, 40);
        wired.put("Connection", "Ethernet");
        saveTest(wired);
        Activity activity = startAtTab(2);
        SharedPreferences symbols = context.getSharedPreferences("Symbol_Color", 0);

        // removed from the test's options
        options(activity, 0).findViewById(R.id.history_list_options_change_symbol).performClick();
        Dialog set = pick(R.id.symbol_cable, R.id.color_blue);
        ((Switch) set.findViewById(R.id.symbol_change_all_switch)).setChecked(true);
        set.findViewById(R.id.buttonSet).performClick();
        idle();
        assertEquals("cable__blue", symbols.getString("Ethernet", null));
        pause();
        options(activity, 0).findViewById(R.id.history_list_options_remove_symbol).performClick();
        idle();
        assertFalse(symbols.contains("Ethernet"));

        // removed from the symbol dialog
        pause();
        options(activity, 0).findViewById(R.id.history_list_options_change_symbol).performClick();
        set = pick(R.id.symbol_cable, R.id.color_blue);
        ((Switch) set.findViewById(R.id.symbol_change_all_switch)).setChecked(true);
        set.findViewById(R.id.buttonSet).performClick();
        idle();
        pause();
        options(activity, 0).findViewById(R.id.history_list_options_change_symbol).performClick();
        // The picker's delete button removes the network's symbol just as the options' Remove
        // symbol does.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
        idle();
        assertFalse(symbols.contains("Ethernet"));
    }

    @Test
    public void symbolOfASignedInTestShowsAndGoesWithoutAPull() throws Exception {
        signUp();
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        final Activity activity = startWithParseHistory(1);
        // After sign-up the stored entry carries the Parse object id, which is used to read the
        // "Speedtest2" object directly.
        final String objectId = (String) stored(context, 0).get("ObjectId");
        final int bars = new GetAttributes().getDrawableByAttributeId(activity, R.attr.connectionWiFi3Bars);

        options(activity, 0).findViewById(R.id.history_list_options_change_symbol).performClick();
        pick(R.id.symbol_hotel, R.id.color_red).findViewById(R.id.buttonSet).performClick();
        // Both the Parse object and the list change asynchronously, so each is polled. The list
        // must take the change on its own, without a pull to refresh.
        idleUntil("the symbol in Parse", () -> "hotel__red".equals(ParseQuery.getQuery("Speedtest2").get(objectId).getString("Symbol")));
        idleUntil("the symbol in the list", () -> icon(activity, 0) == R.drawable.venue_button_white_adjust_hotel);

        options(activity, 0).findViewById(R.id.history_list_options_remove_symbol).performClick();
        idleUntil("no symbol in Parse", () -> ParseQuery.getQuery("Speedtest2").get(objectId).getString("Symbol") == null);
        idleUntil("the Wi-Fi bars in the list", () -> icon(activity, 0) == bars);
    }

    /** The intent offered in the chooser that the app started. */
    static Intent chosen(Activity activity) {
        // getNextStartedActivity consumes the recorded start, so each started chooser is read
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheResultsWithTheImage() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        Activity activity = startAtTab(2);

        options(activity, 0).findViewById(R.id.history_list_options_share_resuts).performClick();

        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        assertEquals("TorvoDor - Speedtest", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My speed test: ping 20 ms, download 50.50 Mbps, upload 10.25 Mbps.", share.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getExternalCacheDir(), image.getParentFile());
        assertTrue(image.getName().startsWith("TorvoDor-Speedtest") && image.length() > 0);
    }

    @Test
    public void saveImageAsksForStorageThenAddsTheImageToTheGallery() throws Exception {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        Activity activity = startAtTab(2);
        Dialog options = options(activity, 0);

        options.findViewById(R.id.history_list_options_save_image).performClick();
        // Without the permission, the click only asks for WRITE_EXTERNAL_STORAGE with request code
        // 22 and saves nothing, so the media scanner has no paths yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(22, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, a second click on the same options dialog saves the image.
        options.findViewById(R.id.history_list_options_save_image).performClick();
        // the gallery's file of the image is handed to the media scanner
        File image = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(image.getName().startsWith("TorvoDor-Speedtest2024-05-01"));
        byte[] jpeg = Files.readAllBytes(image.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file is a JPEG.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        // Saving also closes the options dialog.
        assertFalse(options.isShowing());
    }

    @Test
    public void bandwidthCalculatorGivesTheTransferTimeForDownloadAndUpload() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        Activity activity = startAtTab(2);

        options(activity, 0).findViewById(R.id.history_list_options_bandwidth_calculator).performClick();
        Dialog calculator = ShadowDialog.getLatestDialog();
        TextView time = (TextView) calculator.findViewById(R.id.bandwidthCalculator_transferTime);
        EditText upload = (EditText) calculator.findViewById(R.id.bandwidthCalculator_uploadSpeed);
        assertEquals("50.50", ((EditText) calculator.findViewById(R.id.bandwidthCalculator_downloadSpeed)).getText().toString());
        assertEquals("10.25", upload.getText().toString());

        // 100 MB: 800 Mbit at 50.5 Mbps down, 10.25 Mbps up
        ((EditText) calculator.findViewById(R.id.bandwidthCalculator_dataAmount)).setText("100");
        // 800 / 50.5 = 15.84 s, shown as 0m 15s, so seconds are cut off, not rounded.
        assertEquals("0m 15s", time.getText().toString());
        ViewGroup direction = (ViewGroup) calculator.findViewById(R.id.bandwidthCalculator_typeButton);
        direction.getChildAt(1).performClick();
        // The second direction button uses the upload speed: 800 / 10.25 = 78.05 s, shown as 1m
        // 18s.
        assertEquals("1m 18s", time.getText().toString());
        ViewGroup unit = (ViewGroup) calculator.findViewById(R.id.bandwidthCalculator_unitSwitch);
        unit.getChildAt(1).performClick();
        // The second unit is 1024 times the first: 819200 Mbit / 10.25 = 79921.95 s, cut to 79921
        // s, which is 22 h + 12 min + 1 s.
        assertEquals("22h 12m 1s", time.getText().toString());

        // while a speed is being retyped the last time stays
        upload.setText("");
        // An empty speed field leaves the last time in place instead of clearing it.
        assertEquals("22h 12m 1s", time.getText().toString());
        upload.setText("20.5");
        // 819200 / 20.5 = 39960.98 s, cut to 39960 s, which is 11 h + 6 min + 0 s.
        assertEquals("11h 6m 0s", time.getText().toString());
        ((EditText) calculator.findViewById(R.id.bandwidthCalculator_downloadSpeed)).setText("");
        // Emptying the download speed while the upload direction is selected also leaves the time
        // unchanged.
        assertEquals("11h 6m 0s", time.getText().toString());

        calculator.findViewById(R.id.bandwidthCalculator_back).performClick();
        assertFalse(calculator.isShowing());
    }

    @Test
    public void exportJsonMailsTheTestAsAFile() throws Exception {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        Activity activity = startAtTab(2);
        // Storage permissions are granted before the click, so the export runs on the first click.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        options(activity, 0).findViewById(R.id.history_list_options_export_json).performClick();

        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals(Arrays.asList("developer@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Android Development", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File json = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getFilesDir(), "speedTest.json"), json);
        Map<?, ?> exported = new Gson().fromJson(new String(Files.readAllBytes(json.toPath()), "UTF-8"), Map.class);
        // Gson reads the file back as a map that must equal the stored entry field for field. 50.5
        // comes back as the Double 50.5 because Gson reads JSON numbers as doubles.
        assertEquals(stored(context, 0), new HashMap<>(exported));
        assertEquals(50.5, exported.get("Download"));
    }

    @Test
    public void deleteRemovesTheLocalTest() {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 30, 40, 8));
        Activity activity = startAtTab(2);

        // Row 0 is the newest test, so after the confirmation only the older one is left, both
        // stored and listed.
        options(activity, 0).findViewById(R.id.history_list_options_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.warning_dialog_button_yes).performClick();
        idle();

        assertEquals(1, new SpeedTestHistory().getSpeedTestHistory(context).size());
        assertEquals("2024-05-01", stored(context, 0).get("SimpleTestDate"));
        assertEquals(Arrays.asList("2024-05-01"), column(activity, R.id.history_list_item_date));
        assertFalse(confirm.isShowing());
    }

    /** Opens the History tab of a signed-in user and waits until it shows the tests from Parse. */
    static Activity startWithParseHistory(final int tests) {
        final Activity activity = startAtTab(2);
        final ListView list = (ListView) activity.findViewById(R.id.history_list_view);
        // The count alone can already match the locally stored rows. A java.util.Date as the first
        // item's TestDate marks the rows that came from Parse.
        idleUntil("the Parse fetch", () -> list.getAdapter().getCount() == tests
                && ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("TestDate") instanceof Date);
        return activity;
    }

    @Test
    public void deleteUnlinksTheTestFromASignedInUserInParse() throws Exception {
        signUp();
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 09:00:00", 30, 40, 8));
        final Activity activity = startWithParseHistory(2);
        // Index 1 is the newer test, shown in row 0, which is the one deleted below.
        String objectId = (String) stored(context, 1).get("ObjectId");

        options(activity, 0).findViewById(R.id.history_list_options_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_button_yes).performClick();
        // Polls the row count, because the list reloads only after the change in Parse.
        idleUntil("the list without the test", () -> rows(activity) == 1);

        assertEquals(Arrays.asList("2024-05-01"), column(activity, R.id.history_list_item_date));
        // the test stays in Parse without its user
        ParseObject test = ParseQuery.getQuery("Speedtest2").get(objectId);
        assertNull(test.get("User"));
        assertEquals("2024-05-02", new SimpleDateFormat("yyyy-MM-dd").format(test.getDate("TestDate")));
    }

    @Test
    public void signedInTestFromParseShowsItsDetailsSharesAndTakesAComment() throws Exception {
        signUp();
        // whole numbers come back from Parse as Integers
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50, 10));
        final Activity activity = startWithParseHistory(1);

        options(activity, 0).findViewById(R.id.history_list_options_details).performClick();
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("2024-05-01 09:00:00", text(details, R.id.history_details_dialog_date_value));
        assertEquals("50.00 Mbps", text(details, R.id.history_details_dialog_download_value));
        assertEquals("192.168.1.20", text(details, R.id.history_details_dialog_internal_ip_value));

        options(activity, 0).findViewById(R.id.history_list_options_share_resuts).performClick();
        assertEquals("My speed test: ping 20 ms, download 50.00 Mbps, upload 10.00 Mbps.", chosen(activity).getStringExtra(Intent.EXTRA_TEXT));

        options(activity, 0).findViewById(R.id.history_list_options_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.warning_dialog_edit_text)).setText("Living room");
        comment.findViewById(R.id.warning_dialog_button_yes).performClick();
        // The comment must reach both the list row and the Comment field of the Parse object.
        idleUntil("the comment in the list", () -> column(activity, R.id.history_list_item_comment).equals(Arrays.asList("Living room")));
        assertEquals("Living room", ParseQuery.getQuery("Speedtest2").get((String) stored(context, 0).get("ObjectId")).getString("Comment"));
    }
}
