package org.torvodor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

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
        app.getSharedPreferences("BackgroundSpeedTestSettings", 0).edit().putBoolean("PerformBackgroundTests", true).commit();
        MainActivity activity = startAtTab(4);

        // Settings: notifications on, for new networks and the current Wi-Fi speed, by e-mail too
        activity.findViewById(R.id.settings_BackgroundNotifications).performClick();
        idle();
        Dialog general = ShadowDialog.getLatestDialog();
        assertTrue(general instanceof AutomaticNotificationSetupDialog);
        assertEquals(View.GONE, general.findViewById(R.id.setup_notification_SSID).getVisibility());
        assertEquals(View.GONE, general.findViewById(R.id.setup_notification_general_subLayout).getVisibility());
        general.findViewById(R.id.setup_notification_notificationsActive_Switch).performClick();
        assertEquals(View.VISIBLE, general.findViewById(R.id.setup_notification_general_subLayout).getVisibility());
        general.findViewById(R.id.setup_notification_newNetworks_Switch).performClick();
        general.findViewById(R.id.setup_notification_currentSpeed_Switch).performClick();
        general.findViewById(R.id.setup_notification_emailActive_Switch).performClick();
        ((EditText) general.findViewById(R.id.setup_notification_emailSubject_value)).setText("Slow Wi-Fi");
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
        ShadowDialog.getLatestDialog().findViewById(R.id.regular_speedtest_dialog_BackgroundNotifications).performClick();
        idle();
        Dialog network = ShadowDialog.getLatestDialog();
        assertTrue(network instanceof AutomaticNotificationSetupDialog);
        assertEquals(View.VISIBLE, network.findViewById(R.id.setup_notification_specificSetup_layout).getVisibility());
        assertTrue(((Switch) network.findViewById(R.id.setup_notification_confirmBadResults_Switch)).isChecked());
        network.findViewById(R.id.setup_notification_download_Switch).performClick();
        assertTrue(((Switch) network.findViewById(R.id.setup_notification_download_absolut_Switch)).isChecked());
        ((EditText) network.findViewById(R.id.setup_notification_download_details_value)).setText("10");
        network.findViewById(R.id.setup_notification_done).performClick();
        idle();
        assertEquals(10f, app.getSharedPreferences("AutomaticNotificationDownload", 0).getFloat("HomeNet", -1), 0f);

        // the first slow test is only noted, the second in a row is notified
        testResult(2.0);
        assertTrue(notifications().getAllNotifications().isEmpty());
        testResult(3.0);
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());

        Notification notification = posted.get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(HistoryOneTypeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("HomeNet", open.getStringExtra("SSID"));
        assertTrue(open.getBooleanExtra("Notification", false));
        int id = app.getSharedPreferences("AutomaticNotificationNumbers", 0).getInt("HomeNet", -1);
        assertEquals(id, open.getIntExtra("ID", -1));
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
        assertTrue(((Switch) general.findViewById(R.id.setup_notification_notificationsActive_Switch)).isChecked());
        general.findViewById(R.id.setup_notification_notificationsActive_Switch).performClick();
        general.findViewById(R.id.setup_notification_done).performClick();
        idle();
        assertFalse(app.getSharedPreferences("AutomaticNotification", 0).getBoolean("Active", true));

        testResult(2.0);
        testResult(2.0);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    /** Notifications on, and "HomeNet" set up to alert below 10 Mbit/s download, as the dialog stores it. */
    private void notifyBelowTenMbits() {
        SendAutomaticNotification settings = new SendAutomaticNotification();
        settings.notificationActive(app, true);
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
        SpeedTestInterfaces.INSTANCE.onSendNotificationListener.onSendNotificationRepeating(app, result);
        idle();
    }
}
