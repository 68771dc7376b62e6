/*
 * Robolectric tests for the custom log store and its Settings tab actions. The first test starts
 * the app on Wi-Fi and waits until the start-up work has written an entry. It then opens the log
 * dialog, sends the logs by e-mail and deletes them, checking each step against the list that
 * CustomLogs.getLogs returns. The second test writes a full list straight into the "TorvoDorLogs"
 * preferences under "Logs" and checks that adding one more entry trims the oldest.
 */
package org.torvodor.customlogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;

/**
 * The custom logs: the configuration update at the start logs its work; the Settings tab shows
 * the logs, sends them by e-mail and deletes them.
 */
public class CustomLogsTest extends AppTest {

    private Application app;

    /**
     * Runs before each test, so both tests get the Robolectric application and a chosen theme
     * before any activity starts.
     */
    @Before
    public void presetTheme() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
    }

    @Test
    public void theStartsLogsAreShownSentByMailAndDeleted() throws Exception {
        connectWifi();
        MainActivity activity = startApp();
        // the start's background work (configuration update, server choice) logs from its threads,
        // which may overwrite each other's entries: any of them will do
        CustomLogs logs = new CustomLogs();
        // Start-up logging runs on background threads, so this polls until at least one entry
        // exists; without the wait, get(0) below could fail on an empty list.
        idleUntil("a log entry", () -> !logs.getLogs(app).isEmpty());
        HashMap<String, Object> first = logs.getLogs(app).get(0);
        // Dates are stored as a four-digit year, two-digit month and two-digit day joined by
        // hyphens, and times as hh:mm:ss.
        assertTrue(((String) first.get("SimpleTestDate")).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(((String) first.get("Time")).matches("\\d{2}:\\d{2}:\\d{2}"));

        // Tab index 4 is the Settings tab, which holds the log buttons used below.
        showTab(activity, 4);
        activity.findViewById(R.id.settings_logs).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomLogsDialog);
        ListView list = (ListView) dialog.findViewById(R.id.logs_list_view);
        // The dialog's list shows every stored entry, so its adapter count equals the stored list
        // size.
        assertEquals(logs.getLogs(app).size(), list.getAdapter().getCount());
        // newest first, and a new entry shows at once
        logs.addLogEntry(app, "BatteryStats - isCharging_test");
        idle();
        assertEquals(logs.getLogs(app).size(), list.getAdapter().getCount());
        assertEquals("BatteryStats - isCharging_test", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("Log"));
        dialog.findViewById(R.id.logs_buttonDone).performClick();

        activity.findViewById(R.id.settings_email_logs).performClick();
        // E-mailing wraps an ACTION_SEND intent inside a chooser intent, so the test unwraps
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SpeedAnalytics-Test-Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each body line has the form date + "-" + time + " : " + log + newline, so the first
        // entry must appear in that exact shape.
        assertTrue(body.contains(first.get("SimpleTestDate") + "-" + first.get("Time") + " : " + first.get("Log") + "\n"));
        assertTrue(body.contains(" : BatteryStats - isCharging_test\n"));

        // Done closed the first dialog, so the log dialog is opened again to reach Delete.
        activity.findViewById(R.id.settings_logs).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // Delete both closes the dialog and empties the stored list.
        dialog.findViewById(R.id.logs_buttonDelete).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(logs.getLogs(app).isEmpty());
    }

    @Test
    public void onlyTheNewestFiveHundredEntriesAreKept() {
        ArrayList<HashMap<String, Object>> full = new ArrayList<>();
        // 500 entries fill the store to its limit, so the next add has to drop one.
        for (int i = 0; i < 500; i++) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("Log", "entry " + i);
            full.add(entry);
        }
        // Gson JSON under the same file and key that getLogs reads; commit writes synchronously,
        // so the add below sees the full list.
        app.getSharedPreferences("TorvoDorLogs", 0).edit().putString("Logs", new Gson().toJson(full)).commit();

        CustomLogs logs = new CustomLogs();
        logs.addLogEntry(app, "newest");

        ArrayList<HashMap<String, Object>> kept = logs.getLogs(app);
        // 500 + 1 = 501 entries are trimmed back to 500. Storage is oldest first, so "entry 0" is
        // dropped, "entry 1" moves to index 0 and "newest" lands at index 499.
        assertEquals(500, kept.size());
        assertEquals("entry 1", kept.get(0).get("Log"));
        assertEquals("newest", kept.get(499).get("Log"));
    }
}
