/*
 * Covers the scheduled path from the alarm to the finished test. scheduleAndFire saves a repeating
 * test through SetRepeatingTest, takes the next alarm from the AlarmManager shadow and sends its
 * PendingIntent. The receiver then requests a SpeedTestService start, which runStartedSpeedTest
 * runs. setUp connects Wi-Fi to HomeNet and turns on a notice after every test. The tests check
 * three cases: a schedule for the current Wi-Fi runs and notifies; a schedule for another SSID
 * stops without a result; and a cellular schedule does nothing on Wi-Fi but runs once the phone is
 * on mobile.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.torvodor.AppTest;
import org.torvodor.backgroundSpeedTest.RepeatingSpeedTestAlarmReciever;
import org.torvodor.notifications.SendAutomaticNotification;

/**
 * A scheduled test: the alarm fires RepeatingSpeedTestAlarmReciever, which starts SpeedTestService
 * with the schedule's extras; the finished test goes to the notification listener that the
 * Application connected (SendAutomaticNotification).
 */
public class ScheduledSpeedTestTest extends AppTest {

    /**
     * Set in setUp, before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectWifi();
        // Notifications for HomeNet: a limit at one standard deviation, and a notice after every test
        SendAutomaticNotification notifications = new SendAutomaticNotification();
        notifications.registerSSIDForNotificationDownload(app, "HomeNet", 0, false);
        notifications.notificationAfterEveryTest(app, true);
        notifications.notificationActive(app, true);
    }

    @Test
    public void alarmRunsTheTestAndNotifiesItsResult() throws Exception {
        scheduleAndFire("HomeNet");

        // Peeking leaves the start in the queue, so runStartedSpeedTest can still take it and run
        // it.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("RepeatingSpeedTest", start.getStringExtra("TestType"));
        assertEquals("HomeNet", start.getStringExtra("SSID"));
        assertTrue(start.getBooleanExtra("WaitIfBusy", false));
        assertTrue(start.getBooleanExtra("Repeating", false));
        // The first firing of the schedule has run number 0.
        assertEquals(0, start.getIntExtra("RunNumber", -1));
        ServiceController<SpeedTestService> service = runStartedSpeedTest();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service stops itself first; the notification is posted only after that, by the
        // listener, so the two waits come in this order.
        idleUntil("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());
        idleUntil("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());

        // The notice of HomeNet, opening its history
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent opens the history of the network that was tested.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("HomeNet", open.getStringExtra("SSID"));
        assertEquals("00:11:22:33:44:55", open.getStringExtra("BSSID"));
        // The intent's ID extra is the id of a notification that is actually posted.
        assertNotNull(shadowOf(manager).getNotification(open.getIntExtra("ID", 0)));
        // the test that was notified is in the history of HomeNet
        assertEquals(1, new SpeedTestHistory().getSpeedTestHistory(app).size());
        assertEquals("HomeNet", new SpeedTestHistory().getSpeedTestHistory(app).get(0).get("SSID"));
    }

    @Test
    public void alarmForAnotherWifiRunsNoTest() throws Exception {
        scheduleAndFire("OfficeNet");

        // The service is still started; it is the service that finds the SSID does not match and
        // stops itself with nothing saved.
        ServiceController<SpeedTestService> service = runStartedSpeedTest();

        idleUntil("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, new SpeedTestHistory().getSpeedTestHistory(app).size());
        assertEquals(0, app.getSharedPreferences("Statistics", 0).getInt("SuccessuflTests", 0));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aCellularScheduleRunsOnlyOnMobile() throws Exception {
        // the regular-test dialog saves "Cellular" as a connection type without a network
        scheduleAndFire(null, "Cellular");
        ServiceController<SpeedTestService> onWifi = runStartedSpeedTest();
        idleUntil("the service's stop", () -> shadowOf(onWifi.get()).isStoppedBySelf());
        assertEquals(0, new SpeedTestHistory().getSpeedTestHistory(app).size());

        // Switching to cellular and firing the same schedule's next alarm shows that the only
        // thing that changed was the connection.
        connectCellular();
        fireNextAlarm();
        ServiceController<SpeedTestService> onMobile = runStartedSpeedTest();
        idleUntil("the service's stop", () -> shadowOf(onMobile.get()).isStoppedBySelf());
        assertEquals(1, new SpeedTestHistory().getSpeedTestHistory(app).size());
        assertEquals("Cellular", new SpeedTestHistory().getSpeedTestHistory(app).get(0).get("Connection"));
    }

    /** A repeating Wi-Fi test, as the regular-test dialog saves it, due now; its alarm fires. */
    private void scheduleAndFire(String ssid) throws Exception {
        scheduleAndFire(ssid, "WiFi");
    }

    /** A repeating test, as the regular-test dialog saves it, due now; its alarm fires. */
    private void scheduleAndFire(String ssid, String connectionType) throws Exception {
        long now = System.currentTimeMillis();
        // The test is due now, repeats every 3600000 ms (one hour) and ends 86400000 ms (one day)
        // later.
        new RepeatingSpeedTestAlarmReciever().SetRepeatingTest(app, ssid, now, 3600000L, now + 86400000L, null, true, true, true, "RepeatingSpeedTest", connectionType, false);
        fireNextAlarm();
    }

    private void fireNextAlarm() throws Exception {
        // assertNotNull fails the test if no alarm was set, instead of a NullPointerException
        // being thrown at send.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the PendingIntent delivers the broadcast, and idling runs the receiver, which
        // requests the service start.
        alarm.operation.send();
        idle();
    }
}
