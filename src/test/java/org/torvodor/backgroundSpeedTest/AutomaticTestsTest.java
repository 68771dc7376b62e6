/*
 * Drives the Automatic tab and its broadcast receivers through the real activity, dialogs and
 * services, and checks what each step leaves behind. Schedules are seeded and read back through
 * the "RepeatingSpeedTests" preferences. They are written as a Gson list and read again through
 * RepeatingSpeedTestAlarmReciever, so the test sees what the app parses. The effects are read from
 * the shadow AlarmManager, the queue of started services, the dialogs that were shown and the
 * speed-test history. Broadcasts for the alarm, boot, connectivity and the charger stand in for
 * the system. The private helpers at the end click through dialogs and build stored schedules and
 * alarm intents that match what the app writes.
 */
package org.torvodor.backgroundSpeedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.speedtest.SpeedTestService;

/**
 * The Automatic tab: scheduling, the list rows, the alarm, boot, background tests on a network
 * change or the charger, and the background-test settings.
 */
public class AutomaticTestsTest extends AppTest {

    /**
     * One hour in milliseconds, 3,600,000; DAY is 24 of them, 86,400,000.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private Application app;

    @Before
    public void presetThemeAndHelp() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        // help tips are the subject of HelpTest
        app.getSharedPreferences("HelpAndTips", 0).edit().putBoolean("ShowHelp", false).commit();
    }

    @Test
    public void schedulingChecksEachRuleInOrderThenArmsTheAlarmAndListsTheTest() {
        // no network yet; the phone knows the Wi-Fi network "HomeNet"
        WifiConfiguration home = new WifiConfiguration();
        // Configured Wi-Fi SSIDs are kept in double quotes; the network list later shows the name
        // without them.
        home.SSID = "\"HomeNet\"";
        wifiManager().addNetwork(home);
        goOffline();
        MainActivity activity = showTab(startApp(), 1);

        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RegularSpeedTestDialog);
        // With no network picked yet, the network button shows the prompt text.
        assertEquals("select Network", ((TextView) dialog.findViewById(R.id.regular_speedtest_dialog_SSID)).getText().toString());

        // a one-off test yesterday
        pickDate(dialog, R.id.regular_speedtest_dialog_firstExecution_Date, -1);
        done(dialog);
        assertWarning(activity, R.string.WarningDateInThePastTitle);

        // repeating every hour from yesterday (rolled forward to the next hour), ending yesterday
        dialog.findViewById(R.id.regular_speedtest_dialog_repeat_test_Switch).performClick();
        // Days 0, hours 1, minutes 0 means one hour.
        interval(dialog, 0, 1, 0);
        pickDate(dialog, R.id.regular_speedtest_dialog_lastExecution_Date, -1);
        done(dialog);
        assertWarning(activity, R.string.WarningEndsBeforeItStartsTitle);

        pickDate(dialog, R.id.regular_speedtest_dialog_lastExecution_Date, 10);
        // Five minutes is below the allowed minimum interval, so a warning appears.
        interval(dialog, 0, 0, 5);
        done(dialog);
        assertWarning(activity, R.string.WarningRepetitionTooOftenTitle);

        // no network chosen: no warning, nothing stored (the network button blinks)
        interval(dialog, 0, 0, 30);
        // The count of shown dialogs proves that done opened no warning at all.
        int shown = ShadowDialog.getShownDialogs().size();
        View ssidButton = dialog.findViewById(R.id.regular_speedtest_dialog_SSID);
        done(dialog);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog.isShowing());
        assertTrue(stored().isEmpty());

        ssidButton.performClick();
        idle();
        Dialog selection = ShadowDialog.getLatestDialog();
        ListView networks = (ListView) selection.findViewById(R.id.selection_dialog_list);
        // The selection list has four entries; after the click on position 3 the button shows
        // "HomeNet".
        assertEquals(4, networks.getAdapter().getCount());
        networks.performItemClick(null, 3, 3);
        idle();
        assertEquals("HomeNet", ((TextView) ssidButton).getText().toString());

        // every 30 minutes for 10 days is 336 tests in the first week, above 200
        done(dialog);
        assertWarning(activity, R.string.WarningExceedsMaximumCountsTitle);
        assertTrue(stored().isEmpty());

        // Hourly for ten days makes 7 × 24 = 168 tests in the first week, within 200, so this save
        // goes through.
        interval(dialog, 0, 1, 0);
        done(dialog);
        assertFalse(dialog.isShowing());

        List<HashMap<String, Object>> tests = stored();
        // It is the first stored schedule, so its TestID is 0.
        assertEquals(1, tests.size());
        HashMap<String, Object> test = tests.get(0);
        assertEquals("HomeNet", test.get("SSID"));
        assertEquals(0, ((Number) test.get("TestID")).intValue());
        assertEquals(HOUR, ((Number) test.get("RepetitionInMillis")).longValue());
        long next = ((Number) test.get("StartTimeInMillis")).longValue();
        // Yesterday's start has been rolled forward hour by hour, so the next run falls within the
        // coming hour.
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + HOUR);

        // The alarm wakes the device at the stored next start. Its request code equals the TestID,
        // and its intent carries the schedule's extras to the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(next, alarm.getTriggerAtMs());
        assertEquals(0, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RepeatingSpeedTestAlarmReciever.class.getName(), fired.getComponent().getClassName());
        assertEquals("HomeNet", fired.getStringExtra("SSID"));
        assertTrue(fired.getBooleanExtra("Repeating", false));
        assertEquals(HOUR, fired.getLongExtra("RepetitionInMillis", 0));
        assertEquals(((Number) test.get("EndInMillis")).longValue(), fired.getLongExtra("EndInMillis", 0));

        ListView list = (ListView) activity.findViewById(R.id.regular_speedtest_listview);
        assertEquals(1, list.getAdapter().getCount());
        // The "no tests" placeholder hides once the list has a row.
        assertEquals(View.GONE, activity.findViewById(R.id.regular_speedtest_noTests).getVisibility());
    }

    @Test
    public void aRowIsSwitchedOffAndOnEditedAndDeleted() {
        // Started 30 minutes ago with an hourly repeat, so the next run, start + HOUR, is 30
        // minutes from now.
        long start = System.currentTimeMillis() - 30 * 60000L;
        storeSchedule(schedule(0, start, HOUR, start + DAY));
        MainActivity activity = startAtTab(1);
        ListView list = (ListView) activity.findViewById(R.id.regular_speedtest_listview);
        long next = start + HOUR;

        View row = row(list);
        assertEquals("HomeNet", text(row, R.id.listItem_speedtest_SSID));
        // The row formats the next run with the same GetTimes helper the app uses.
        assertEquals(new org.torvodor.timing.GetTimes().timeString(next), text(row, R.id.listItem_speedtest_NextExecution_Time));
        assertEquals("1 hours", text(row, R.id.listItem_speedtest_RepetitionRate));

        // Switching the row off stores Active=false and cancels its alarm.
        row.findViewById(R.id.listItem_speedtest_onSwitch).performClick();
        idle();
        assertEquals(false, stored().get(0).get("Active"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The row is fetched again because the list is redrawn after each change.
        row(list).findViewById(R.id.listItem_speedtest_onSwitch).performClick();
        idle();
        assertEquals(true, stored().get(0).get("Active"));
        // Switching it back on re-arms the alarm at the same next run.
        assertEquals(next, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // a tap on the row opens the test; every two hours instead
        row(list).findViewById(R.id.listItem_speedtest_outsideLayout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RegularSpeedTestDialog);
        // The dialog opens with the stored interval: one hour shows as hours=1.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.regular_speedtest_dialog_repetition_rate_hours_picker)).getValue());
        interval(dialog, 0, 2, 0);
        done(dialog);
        // Editing replaces the stored entry instead of adding a second one, and the re-armed alarm
        // carries the new interval.
        assertEquals(1, stored().size());
        assertEquals(2 * HOUR, ((Number) stored().get(0).get("RepetitionInMillis")).longValue());
        assertEquals(2 * HOUR, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("RepetitionInMillis", 0));
        assertEquals("2 hours", text(row(list), R.id.listItem_speedtest_RepetitionRate));

        // the close arrow folds the row, and it stays folded when the list is drawn again
        row(list).findViewById(R.id.listItem_speedtest_arrow_close).performClick();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // After the forced redraw the extra-info part of the row is still hidden.
        assertEquals(View.GONE, row(list).findViewById(R.id.listItem_speedtest_extraInfoLayout).getVisibility());

        // Delete clears storage, the alarm and the row, and brings the placeholder back.
        row(list).findViewById(R.id.listItem_speedtest_delete).performClick();
        idle();
        assertTrue(stored().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regular_speedtest_noTests).getVisibility());
    }

    @Test
    public void theAlarmReArmsTheScheduleAndStartsTheTest() {
        // Started 30 minutes ago and ending a day from now, so at least one more run fits.
        long start = System.currentTimeMillis() - 30 * 60000L;
        long end = System.currentTimeMillis() + DAY;
        storeSchedule(schedule(0, start, HOUR, end));

        // Stands in for the alarm firing; the receiver gets the same extras the schedule was armed
        // with.
        app.sendBroadcast(alarmIntent(0, start, HOUR, end));
        idle();

        // The alarm starts SpeedTestService with the schedule's SSID, its ID, Repeating, its end,
        // RunNumber 0 and a StartTime within a minute of now.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SpeedTestService.class.getName(), service.getComponent().getClassName());
        assertEquals("RepeatingSpeedTest", service.getStringExtra("TestType"));
        assertEquals("HomeNet", service.getStringExtra("SSID"));
        assertEquals(0, service.getIntExtra("ID", -1));
        assertTrue(service.getBooleanExtra("WaitIfBusy", false));
        assertTrue(service.getBooleanExtra("Repeating", false));
        assertEquals(end, service.getLongExtra("EndInMillis", 0));
        assertEquals(0, service.getIntExtra("RunNumber", -1));
        assertTrue(Math.abs(System.currentTimeMillis() - service.getLongExtra("StartTime", 0)) < 60000);

        // The next alarm is counted from the original start, start + HOUR, not from now + HOUR.
        // The re-armed intent keeps the original StartTimeInMillis.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(start + HOUR, alarm.getTriggerAtMs());
        assertEquals(0, shadowOf(alarm.operation).getRequestCode());
        assertEquals(start, shadowOf(alarm.operation).getSavedIntent().getLongExtra("StartTimeInMillis", 0));
        assertEquals(true, stored().get(0).get("Active"));

        // the last run before the end: the schedule ends, the test still runs
        app.sendBroadcast(alarmIntent(0, start, HOUR, start + HOUR));
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(false, stored().get(0).get("Active"));
    }

    @Test
    public void aRepetitionOfMoreThanThirtyDaysKeepsItsInterval() {
        // Forty days is 3,456,000,000 ms, and an end of Long.MAX_VALUE means the schedule never
        // runs out.
        long start = System.currentTimeMillis() - DAY;
        storeSchedule(schedule(0, start, 40 * DAY, Long.MAX_VALUE));

        app.sendBroadcast(alarmIntent(0, start, 40 * DAY, Long.MAX_VALUE));
        idle();

        // Started a day ago, so the next alarm is start + 40 days, which is 39 days from now.
        assertEquals(start + 40 * DAY, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void afterABootTheActiveRepeatingSchedulesAreArmedAgain() {
        long now = System.currentTimeMillis();
        // Schedule 0 ends tomorrow. Schedule 1 ended a minute ago, and it is still marked active
        // in storage.
        storeSchedule(schedule(0, now - 30 * 60000L, HOUR, now + DAY), schedule(1, now - DAY, HOUR, now - 60000L));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        // Only the schedule that has not ended gets an alarm.
        assertEquals(1, armed.size());
        assertEquals(0, shadowOf(armed.get(0).operation).getRequestCode());
        // Its next run is 30 minutes ago + HOUR, so 30 minutes from now.
        assertEquals(now + 30 * 60000L, armed.get(0).getTriggerAtMs());
        Intent fired = shadowOf(armed.get(0).operation).getSavedIntent();
        assertEquals("HomeNet", fired.getStringExtra("SSID"));
        assertTrue(fired.getBooleanExtra("Repeating", false));
        assertEquals(HOUR, fired.getLongExtra("RepetitionInMillis", 0));
        // the schedule past its end is paused
        assertEquals(false, stored().get(1).get("Active"));
    }

    @Test
    public void exactTimingWarnsWhileBatteryOptimisationIsOn() {
        MainActivity activity = startAtTab(1);
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.regular_speedtest_dialog_exactTiming_Switch).performClick();
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.TimingMightNotBeExact), text(warning.getWindow().getDecorView(), R.id.warning_dialog_title));
        warning.findViewById(R.id.warning_dialog_button_no).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(warning.isShowing());

        // saving asks once more; Cancel keeps the dialog open, OK saves with an exact alarm
        done(dialog);
        warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.BatteryOptimisationWarning), text(warning.getWindow().getDecorView(), R.id.warning_dialog_text));
        warning.findViewById(R.id.warning_dialog_button_no).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(stored().isEmpty());
        done(dialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_button_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(true, stored().get(0).get("ExactTiming"));
        // The saved schedule's alarm has an exact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void theBackgroundTestSettingsAreStoredFromTheirDialog() {
        goOffline();
        MainActivity activity = showTab(startApp(), 1);
        Switch perform = (Switch) activity.findViewById(R.id.fragment_backgroundspeedtest_perform_tests_switch);
        // Background tests start switched off because nothing is stored yet.
        assertFalse(perform.isChecked());

        // switching background tests on by hand opens their settings
        perform.performClick();
        idle();
        SharedPreferences settings = app.getSharedPreferences("BackgroundSpeedTestSettings", 0);
        // The setting is stored at the click, before the dialog is even closed.
        assertTrue(settings.getBoolean("PerformBackgroundTests", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BackgroundSpeedTestSettingsDialog);
        assertTrue(((Switch) dialog.findViewById(R.id.BackgroundSpeedTest_SettingsDialog_PerformTest_switch)).isChecked());
        View fixedInterval = dialog.findViewById(R.id.background_speedtest_dialog_repetition_rate_values_layout);
        // While the optimal-interval switch is on, the fixed interval fields stay hidden.
        assertEquals(View.GONE, fixedInterval.getVisibility());

        // Each click toggles a switch. Going by the asserts below, wait-if-busy goes from on to
        // off and both notifications go from off to on.
        dialog.findViewById(R.id.background_speedtest_dialog_repeat_test_optimalInterval_Switch).performClick();
        assertEquals(View.VISIBLE, fixedInterval.getVisibility());
        dialog.findViewById(R.id.background_speedtest_dialog_waitIfBusy_Switch).performClick();
        dialog.findViewById(R.id.background_speedtest_dialog_notification_newNetworks_Switch).performClick();
        dialog.findViewById(R.id.background_speedtest_dialog_notification_currentSpeed_Switch).performClick();
        ((EditText) dialog.findViewById(R.id.background_speedtest_dialog_repetition_rate_days)).setText("3");
        dialog.findViewById(R.id.BackgroundSpeedTest_SettingsDialog_done).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertFalse(settings.getBoolean("BackgroundTestIntervalTypeOptimal", true));
        assertFalse(settings.getBoolean("BackgroundTestWaitIfBusy", true));
        assertEquals(3 * DAY, settings.getLong("MinimumRepetitionIntervalInMillis", 0));
        SharedPreferences notifications = app.getSharedPreferences("AutomaticNotification", 0);
        assertTrue(notifications.getBoolean("NewBackgroundTests", false));
        assertTrue(notifications.getBoolean("CurrentWiFiSpeed", false));
        assertTrue(perform.isChecked());

        // the text opens the same settings, as stored
        activity.findViewById(R.id.fragment_backgroundspeedtest_perform_tests_text).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BackgroundSpeedTestSettingsDialog);
        // The dialog reopens with the stored values: 3 days, and wait-if-busy off.
        assertEquals("3", ((EditText) dialog.findViewById(R.id.background_speedtest_dialog_repetition_rate_days)).getText().toString());
        assertFalse(((Switch) dialog.findViewById(R.id.background_speedtest_dialog_waitIfBusy_Switch)).isChecked());

        // an emptied interval keeps the stored one
        ((EditText) dialog.findViewById(R.id.background_speedtest_dialog_repetition_rate_days)).setText("");
        dialog.findViewById(R.id.BackgroundSpeedTest_SettingsDialog_done).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(3 * DAY, settings.getLong("MinimumRepetitionIntervalInMillis", 0));
    }

    @Test
    public void aNetworkChangeOrTheChargerStartsABackgroundTestAsTheSettingsAllow() throws Exception {
        // hidden background tests only while charging, as the configuration server sets them
        app.getSharedPreferences("BackgroundSpeedTestSettings", 0).edit()
                .putBoolean("PerformHBTs", true).putBoolean("PerformHBTsOnlyWhenCharging", true).commit();
        // the reminder of the last background test
        new RepeatingSpeedTestAlarmReciever().setBackgroundTestReminder(app, System.currentTimeMillis() + HOUR, true);
        charging(false);
        connectWifi();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Not charging, so the Wi-Fi connection starts no speed test, arms no alarm and stores no
        // schedule.
        assertNull(startedSpeedTest());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(stored().isEmpty());

        // The status is sent first so that it is current when the charger broadcast is handled.
        charging(true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        Intent service = startedSpeedTest();
        assertEquals("BackgroundSpeedTest", service.getStringExtra("TestType"));
        // WaitIfBusy is true while BackgroundTestWaitIfBusy has not been stored.
        assertTrue(service.getBooleanExtra("WaitIfBusy", false));

        // background tests switched on: each new Wi-Fi connection runs one, charger or not
        charging(false);
        app.getSharedPreferences("BackgroundSpeedTestSettings", 0).edit()
                .putBoolean("PerformBackgroundTests", true).putBoolean("BackgroundTestWaitIfBusy", false).commit();
        // Going offline is a connection change too, but it starts no test.
        goOffline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(startedSpeedTest());
        connectWifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        service = startedSpeedTest();
        assertEquals("BackgroundSpeedTest", service.getStringExtra("TestType"));
        // The stored BackgroundTestWaitIfBusy=false is passed on to the service.
        assertFalse(service.getBooleanExtra("WaitIfBusy", true));
    }

    @Test
    public void theChargerRunsNoTestWhenNeitherBackgroundNorHiddenTestsAreOn() throws Exception {
        // background tests off and the configuration server's ht=false
        charging(true);
        connectWifi();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        // The charger still starts the service even with both kinds of test off; it is the service
        // that then records nothing.
        Intent start = startedSpeedTest();
        assertEquals("BackgroundSpeedTest", start.getStringExtra("TestType"));
        run(start);
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(app).isEmpty());

        // with ht=true the same start runs the test
        app.getSharedPreferences("BackgroundSpeedTestSettings", 0).edit().putBoolean("PerformHBTs", true).commit();
        // The same start intent, run again after PerformHBTs is switched on, leaves one history
        // entry.
        run(start);
        assertEquals(1, new SpeedTestHistory().getSpeedTestHistory(app).size());
    }

    /** Runs the service with this start, as the system would, until it stops. */
    private static void run(Intent start) {
        // Creates the service with the start intent and delivers one start command, with flags 0
        // and start id 1.
        ServiceController<SpeedTestService> service = Robolectric.buildService(SpeedTestService.class, start).create().startCommand(0, 1);
        // Idles until the service has called stopSelf, so the history is complete before anything
        // reads it.
        idleUntil("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    // ---------------------------------------------------------------------------------------------

    /** The SpeedTestService start among the services started since the last call (a connection change also starts IPLocationService). */
    private Intent startedSpeedTest() {
        // Each getNextStartedService call removes that intent from the queue. Services started
        // before the match are dropped, and those after it stay for the next call.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            if (service.getComponent().getClassName().equals(SpeedTestService.class.getName()))
                return service;
        return null;
    }

    private void charging(boolean charging) {
        // Sent as a sticky broadcast, so the last battery status stays available to code that
        // reads it later, as the system's own battery intent does.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Picks today + days on a date button, the time of day staying as shown. */
    private static void pickDate(Dialog dialog, int buttonId, int days) {
        dialog.findViewById(buttonId).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls the month and year over, so a negative offset can cross into the
        // month before.
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date to the date button under test.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Sets the three repeat pickers directly; for example (0, 0, 30) means thirty minutes.
     */
    private static void interval(Dialog dialog, int days, int hours, int minutes) {
        ((NumberPicker) dialog.findViewById(R.id.regular_speedtest_dialog_repetition_rate_days_picker)).setValue(days);
        ((NumberPicker) dialog.findViewById(R.id.regular_speedtest_dialog_repetition_rate_hours_picker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.regular_speedtest_dialog_repetition_rate_minutes_picker)).setValue(minutes);
    }

    private static void done(Dialog dialog) {
        dialog.findViewById(R.id.regular_speedtest_dialog_done).performClick();
        idle();
    }

    /** The newest dialog is the warning with this title; it is closed with OK. */
    private static void assertWarning(Context context, int titleId) {
        // Checks the title of the newest dialog and then closes it with OK, so the next step
        // starts with no warning open.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(context.getString(titleId), ((TextView) warning.findViewById(R.id.warning_dialog_title)).getText().toString());
        warning.findViewById(R.id.warning_dialog_button_ok).performClick();
        idle();
    }

    /** A stored schedule as the dialog writes it, for the network "HomeNet". */
    private static HashMap<String, Object> schedule(int id, long start, long repetition, long end) {
        HashMap<String, Object> test = new HashMap<>();
        test.put("SSID", "HomeNet");
        test.put("TestID", id);
        test.put("Active", true);
        test.put("RepeatTest", true);
        test.put("WaitIfBusy", true);
        test.put("StartTimeInMillis", start);
        test.put("RepetitionInMillis", repetition);
        test.put("TestType", "RepeatingSpeedTest");
        test.put("EndInMillis", end);
        test.put("ExactTiming", false);
        return test;
    }

    @SafeVarargs
    private final void storeSchedule(HashMap<String, Object>... tests) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (HashMap<String, Object> test : tests)
            list.add(test);
        app.getSharedPreferences("RepeatingSpeedTests", 0).edit()
                .putString("ListOfRepeatingSpeedTests", new Gson().toJson(list))
                .putBoolean("HasActiveTests", true).commit();
    }

    /** The alarm's broadcast as SetRepeatingTest arms it for a schedule of "HomeNet". */
    private Intent alarmIntent(int id, long start, long repetition, long end) {
        // An explicit intent aimed at the receiver, with the same extras the armed alarm carries.
        Intent intent = new Intent(app, RepeatingSpeedTestAlarmReciever.class);
        intent.putExtra("SSID", "HomeNet");
        intent.putExtra("ID", id);
        intent.putExtra("WaitIfBusy", true);
        intent.putExtra("TestType", "RepeatingSpeedTest");
        intent.putExtra("StartTimeInMillis", start);
        intent.putExtra("ExactTiming", false);
        intent.putExtra("EndInMillis", end);
        intent.putExtra("Repeating", true);
        intent.putExtra("RepetitionInMillis", repetition);
        return intent;
    }

    /** The first row of the list as it is laid out. */
    private static View row(ListView list) {
        // Pending adapter updates run first. ListView creates its children only during layout, so
        // the list is measured and laid out at 1080 × 1920 before the first child is read.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<HashMap<String, Object>> stored() {
        // Read through the receiver's own parser, so the stored list is seen just as the app sees
        // it.
        return new RepeatingSpeedTestAlarmReciever().getListOfRepeatingSpeedTestsInPrefs(app);
    }
}
