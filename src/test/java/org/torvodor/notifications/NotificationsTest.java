/*
 * Exercises the app's automatic notifications under Robolectric. Three parts are covered: the
 * setup dialogs that store thresholds in SharedPreferences, the repeating-test handler that posts
 * an alert, and the current-speed notification with id -99 that follows Wi-Fi connectivity
 * broadcasts. Preferences are set either through the dialogs or directly through
 * SendAutomaticNotification. Tests are either handed to the SpeedTestInterfaces listener, as a
 * scheduled test would be, or stored in SpeedTestHistory and NetworkInformation. joinWifi and
 * leaveWifi change the network and send CONNECTIVITY_ACTION, and each assertion then reads what
 * ShadowNotificationManager holds.
 */
package org.torvodor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.torvodor.AppTest;
import org.torvodor.history.HistoryOneTypeActivity;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.speedtest.SpeedTestInterfaces;

/**
 * The notification setup (Settings tab and a scheduled test's network) and the notification
 * after a test on that network, handed over as SpeedTestService hands its results.
 */
public class NotificationsTest extends AppTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theSetupIsStoredAndTwoSlowTestsInARowPostANotificationThatOpensTheHistory() {
        // PerformBackgroundTests is stored before the activity starts, so the Settings tab reads
        // it when it is built.
        app.getSharedPreferences("BackgroundSpeedTestSettings", 0).edit().putBoolean("PerformBackgroundTests", true).commit();
        MainActivity activity = startAtTab(4);

        // Settings: notifications on, for new networks and the current Wi-Fi speed, by e-mail too
        activity.findViewById(R.id.settings_BackgroundNotifications).performClick();
        idle();
        Dialog general = ShadowDialog.getLatestDialog();
        assertTrue(general instanceof AutomaticNotificationSetupDialog);
        // Opened from Settings, the dialog hides the network field, and the general options stay
        // hidden until the master switch is turned on.
        assertEquals(View.GONE, general.findViewById(R.id.setup_notification_SSID).getVisibility());
        assertEquals(View.GONE, general.findViewById(R.id.setup_notification_general_subLayout).getVisibility());
        general.findViewById(R.id.setup_notification_notificationsActive_Switch).performClick();
        assertEquals(View.VISIBLE, general.findViewById(R.id.setup_notification_general_subLayout).getVisibility());
        general.findViewById(R.id.setup_notification_newNetworks_Switch).performClick();
        general.findViewById(R.id.setup_notification_currentSpeed_Switch).performClick();
        general.findViewById(R.id.setup_notification_emailActive_Switch).performClick();
        ((EditText) general.findViewById(R.id.setup_notification_emailSubject_value)).setText("Slow Wi-Fi");
        // Done writes the switches and the subject to the AutomaticNotification preferences read
        // back below; idle lets pending work finish first.
        general.findViewById(R.id.setup_notification_done).performClick();
        idle();

        SharedPreferences settings = app.getSharedPreferences("AutomaticNotification", 0);
        assertTrue(settings.getBoolean("Active", false));
        assertTrue(settings.getBoolean("NewBackgroundTests", false));
        assertTrue(settings.getBoolean("CurrentWiFiSpeed", false));
        assertTrue(settings.getBoolean("Email", false));
        assertEquals("Slow Wi-Fi", settings.getString("EmailSubject", null));

        // a scheduled test's network: alert when the download is below 10 Mbit/s
        showTab(activity, 1);
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        // The scheduled test dialog's notifications button opens the same dialog class, now with
        // the network-specific section shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.regular_speedtest_dialog_BackgroundNotifications).performClick();
        idle();
        Dialog network = ShadowDialog.getLatestDialog();
        assertTrue(network instanceof AutomaticNotificationSetupDialog);
        assertEquals(View.VISIBLE, network.findViewById(R.id.setup_notification_specificSetup_layout).getVisibility());
        assertTrue(((Switch) network.findViewById(R.id.setup_notification_confirmBadResults_Switch)).isChecked());
        network.findViewById(R.id.setup_notification_download_Switch).performClick();
        // Confirming bad results starts checked, and turning on the download alert checks the
        // absolute-value switch.
        assertTrue(((Switch) network.findViewById(R.id.setup_notification_download_absolut_Switch)).isChecked());
        ((EditText) network.findViewById(R.id.setup_notification_download_details_value)).setText("10");
        network.findViewById(R.id.setup_notification_done).performClick();
        idle();
        // The threshold is stored as a float under the key HomeNet; the default of -1 makes a
        // missing key fail the check.
        assertEquals(10f, app.getSharedPreferences("AutomaticNotificationDownload", 0).getFloat("HomeNet", -1), 0f);

        // the first slow test is only noted, the second in a row is notified
        testResult(2.0);
        assertTrue(notifications().getAllNotifications().isEmpty());
        // 2.0 and then 3.0 are both below 10, so this second result completes a run of two slow
        // tests and exactly one notification is posted.
        testResult(3.0);
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());

        Notification notification = posted.get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        // The content intent opens HistoryOneTypeActivity for the network, and its ID extra
        // matches the id stored per network in AutomaticNotificationNumbers.
        assertEquals(HistoryOneTypeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("HomeNet", open.getStringExtra("SSID"));
        assertTrue(open.getBooleanExtra("Notification", false));
        int id = app.getSharedPreferences("AutomaticNotificationNumbers", 0).getInt("HomeNet", -1);
        assertEquals(id, open.getIntExtra("ID", -1));
        // A non-null bigContentView means an expanded layout is supplied.
        assertTrue(notification.bigContentView != null);

        // opening it shows the network's history and clears the notification
        Robolectric.buildActivity(HistoryOneTypeActivity.class, open).setup();
        idle();
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aFastTestRestartsTheRunOfSlowTests() {
        notifyBelowTenMbits();

        testResult(2.0);
        // Trace: 2.0 is slow, 50.0 is fast and restarts the count, and the next 2.0 is again the
        // first of a run, so nothing is posted; the last 2.0 is the second slow result in a row
        // and posts one.
        testResult(50.0);
        testResult(2.0);
        assertTrue(notifications().getAllNotifications().isEmpty());
        testResult(2.0);
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void switchingNotificationsOffInSettingsStopsThem() {
        notifyBelowTenMbits();
        MainActivity activity = startAtTab(4);
        activity.findViewById(R.id.settings_BackgroundNotifications).performClick();
        idle();
        Dialog general = ShadowDialog.getLatestDialog();
        // The switch shows as checked because notifyBelowTenMbits stored Active as true, so one
        // click turns it off.
        assertTrue(((Switch) general.findViewById(R.id.setup_notification_notificationsActive_Switch)).isChecked());
        general.findViewById(R.id.setup_notification_notificationsActive_Switch).performClick();
        general.findViewById(R.id.setup_notification_done).performClick();
        idle();
        // The default of true makes a missing key fail, so false must really have been written.
        assertFalse(app.getSharedPreferences("AutomaticNotification", 0).getBoolean("Active", true));

        // Two slow results in a row, which posted a notification in the earlier tests, now post
        // none, though the HomeNet threshold is still stored.
        testResult(2.0);
        testResult(2.0);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void joiningAWiFiNetworkWithEarlierTestsShowsItsCurrentSpeedUntilItIsLeft() {
        // Current-speed notifications are switched on before any network is joined; they are
        // switched off again near the end by passing false.
        new SendAutomaticNotification().notificationsForCurrentWiFiSpeed(app, true);
        testedBefore("HomeNet", 40.0);
        testedBefore("HomeNet", 60.0);

        joinWifi("HomeNet");
        // The RemoteViews are applied to a real view tree so that the rendered texts can be read.
        View big = notifications().getNotification(-99).bigContentView.apply(app, new FrameLayout(app));
        assertEquals("HomeNet", text(big, R.id.notification_big_SSID));
        // The two earlier downloads, 40 and 60, average 50.00, which heads the download text; the
        // spread after the ± sign is not checked.
        assertTrue(text(big, R.id.notification_big_TextViewDSpeed).startsWith("50.00 \u00b1 "));
        assertEquals("#2", text(big, R.id.notification_big_Number));

        leaveWifi();
        // Leaving the network removes notification -99.
        assertNull(notifications().getNotification(-99));
        // a network without tests gets none
        joinWifi("CafeNet");
        assertNull(notifications().getNotification(-99));

        new SendAutomaticNotification().notificationsForCurrentWiFiSpeed(app, false);
        leaveWifi();
        joinWifi("HomeNet");
        // After switching off, rejoining HomeNet posts nothing even though it has tests.
        assertNull(notifications().getNotification(-99));
    }

    @Test
    public void aDismissedNotificationHoldsBackItsNetworkForTwentyHours() throws Exception {
        new SendAutomaticNotification().notificationsForCurrentWiFiSpeed(app, true);
        testedBefore("HomeNet", 40.0);
        testedBefore("CafeNet", 10.0);

        joinWifi("HomeNet");
        Notification home = notifications().getNotification(-99);
        // the user swipes it away
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-99);
        // The cancel and the delete intent together act as a swipe: the manager drops the
        // notification and the app hears of it through its delete intent.
        home.deleteIntent.send();
        idle();
        assertEquals(1, app.getSharedPreferences("AutomaticNotificationDismissedCount", 0).getInt("HomeNet", 0));
        long dismissed = app.getSharedPreferences("AutomaticNotificationDismissedLast", 0).getLong("HomeNet", 0);
        // The dismissal is counted and its time stored per network; the 60000 ms bound only checks
        // that the stored time is current.
        assertTrue(System.currentTimeMillis() - dismissed < 60000);

        leaveWifi();
        joinWifi("HomeNet");
        // Rejoining HomeNet right after the dismissal posts nothing.
        assertNull(notifications().getNotification(-99));

        leaveWifi();
        joinWifi("CafeNet");
        Notification cafe = notifications().getNotification(-99);
        // CafeNet is not held back, and its delete intent carries its own SSID, so a dismissal is
        // recorded against the network it was shown for.
        assertEquals("CafeNet", shadowOf(cafe.deleteIntent).getSavedIntent().getStringExtra("SSID"));
    }

    @Test
    public void theSetupOfAScheduledTestTakesAnotherTestedNetwork() {
        testedBefore("HomeNet", 40.0);
        testedBefore("Office", 90.0);
        // Notifications are switched on directly instead of through Settings.
        new SendAutomaticNotification().notificationActive(app, true);
        // the current network's ping alert, which the setup shows first
        new SendAutomaticNotification().registerSSIDForNotificationPing(app, "HomeNet", 80f, true);
        MainActivity activity = startAtTab(1);
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.regular_speedtest_dialog_BackgroundNotifications).performClick();
        idle();
        Dialog setup = ShadowDialog.getLatestDialog();

        setup.findViewById(R.id.setup_notification_SSID).performClick();
        // Tapping the network field offers a choice of networks, from which select picks Office.
        select("Office");
        assertEquals("Office", ((TextView) setup.findViewById(R.id.setup_notification_SSID)).getText().toString());
        setup.findViewById(R.id.setup_notification_download_Switch).performClick();
        ((EditText) setup.findViewById(R.id.setup_notification_download_details_value)).setText("10");
        setup.findViewById(R.id.setup_notification_done).performClick();
        idle();
        assertEquals(10f, app.getSharedPreferences("AutomaticNotificationDownload", 0).getFloat("Office", -1), 0f);
        // The download alert goes to Office only, and HomeNet gets none.
        assertFalse(app.getSharedPreferences("AutomaticNotificationDownload", 0).contains("HomeNet"));
        // the other network takes only its own alerts
        assertFalse(app.getSharedPreferences("AutomaticNotificationPing", 0).contains("Office"));
        // HomeNet's ping alert of 80 is kept, so choosing another network leaves the first
        // network's alerts in place.
        assertEquals(80f, app.getSharedPreferences("AutomaticNotificationPing", 0).getFloat("HomeNet", -1), 0f);
    }

    // ---------------------------------------------------------------------------------------------

    /** A test on this network, kept as the app keeps a finished test on the phone. */
    private void testedBefore(String ssid, double download) {
        // The time is now, in the same yyyy-MM-dd HH:mm:ss form the other test data uses.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        new SpeedTestHistory().addSpeedTestToHistory(speedTestResult(ssid, now, 20.0, download, 5.0), app);
        // The test goes both into SpeedTestHistory and into the per-network results of
        // NetworkInformation, which the current-speed notification is checked against.
        new NetworkInformation(app).addNetworkTestResults(ssid, false);
    }

    /** The phone joins this Wi-Fi network, and the system tells the app. */
    private void joinWifi(String ssid) {
        connectWifi(ssid);
        // The broadcast is sent after connectWifi so receivers see the new state; idle then runs
        // the work they queue.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private void leaveWifi() {
        goOffline();
        // Same order as joinWifi: go offline first, then tell the receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Notifications on, and "HomeNet" set up to alert below 10 Mbit/s download, as the dialog stores it. */
    private void notifyBelowTenMbits() {
        SendAutomaticNotification settings = new SendAutomaticNotification();
        settings.notificationActive(app, true);
        // Stored directly, with notifications active, so tests can skip the setup dialogs.
        settings.registerSSIDForNotificationDownload(app, "HomeNet", 10f, true);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A scheduled test on "HomeNet" is done; SpeedTestService hands its result on like this. */
    private void testResult(double download) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("SSID", "HomeNet");
        result.put("BSSID", "00:11:22:33:44:55");
        result.put("Ping", 20.0);
        result.put("Download", download);
        result.put("Upload", 5.0);
        // Only SSID, BSSID, Ping, Download and Upload are given; if the app has not set
        // onSendNotificationListener, this line throws NullPointerException.
        SpeedTestInterfaces.INSTANCE.onSendNotificationListener.onSendNotificationRepeating(app, result);
        idle();
    }
}
