/*
 * Checks the Export History button of the settings tab. Each test stores speed tests locally or in
 * Parse, opens tab 4, clicks the button and compares the file's lines with HEADER plus one row per
 * entry. exported() waits for the chooser the export starts and checks that it wraps a plain-text
 * send whose attachment lies in the activity's external cache directory. It then returns that
 * file's lines.
 */
package org.torvodor.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SaveToParse;

/**
 * Settings' "Export History": the history as a CSV file offered to a mail app (CsvCreator).
 */
public class CsvExportTest extends AppTest {

    /**
     * The fifteen columns every expected row must match. In the rows below, Venue, Latitude and
     * Longitude of the plain speed tests read null.
     */
    static final String HEADER = "Type,Venue,Date,Time,Ping [ms],Download [Mbps],Upload [Mbps],SSID,Internal IP,External IP,Connection,Latitude,Longitude,SignalStrength,AP_MAC";

    /** The lines of the CSV file attached to the mail that the export started. */
    static List<String> exported(final Activity activity) throws Exception {
        final AtomicReference<Intent> chooser = new AtomicReference<>();
        // The export runs after the click, so this idles until the shadow records a started
        // activity. getNextStartedActivity consumes that record, so the reference keeps the one
        // that was found.
        idleUntil("the export", () -> {
            chooser.set(shadowOf(activity).getNextStartedActivity());
            return chooser.get() != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
        Intent mail = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        // The attachment Uri's path is opened as a plain file, so the test reads the same CSV the
        // mail would carry.
        File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getExternalCacheDir(), csv.getParentFile());
        return Files.readAllLines(csv.toPath());
    }

    @Test
    public void localHistoryIsExportedAsCsv() throws Exception {
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        saveTest(speedTestResult("HomeNet", "2024-05-02 18:30:00", 80, 30, 5));
        Activity activity = startAtTab(4);

        activity.findViewById(R.id.settings_export_history).performClick();

        assertEquals(Arrays.asList(HEADER,
                "SpeedTest,null,2024-05-01,09:00:00,20.0,50.5,10.25,HomeNet,192.168.1.20,203.0.113.7,Wifi,null,null,-60.0,00:11:22:33:44:55",
                "SpeedTest,null,2024-05-02,18:30:00,80.0,30.0,5.0,HomeNet,192.168.1.20,203.0.113.7,Wifi,null,null,-60.0,00:11:22:33:44:55"),
                exported(activity));
    }

    @Test
    public void signedInUsersTestsAndSpotsAreExportedFromParse() throws Exception {
        signUp();
        saveTest(speedTestResult("HomeNet", "2024-05-01 09:00:00", 20, 50.5, 10.25));
        // The spot is a speed test result with an extra Name and Venue. Venue fills the second
        // column, but Name has no column and does not appear in the CSV. Its download and upload
        // come out as 30 and 5, without the ".0" the SpeedTest rows carry.
        final HashMap<String, Object> spot = speedTestResult("CafeNet", "2024-05-02 18:30:00", 80, 30, 5);
        spot.put("Name", "Cafe Central");
        spot.put("Venue", "Cafe");
        final Context context = RuntimeEnvironment.getApplication();
        savedToParse(() -> new SaveToParse(context).addTorvoDor(spot, null, null));
        Activity activity = startAtTab(4);

        activity.findViewById(R.id.settings_export_history).performClick();

        assertEquals(Arrays.asList(HEADER,
                "SpeedTest,null,2024-05-01,09:00:00,20.0,50.5,10.25,HomeNet,192.168.1.20,203.0.113.7,Wifi,null,null,-60.0,00:11:22:33:44:55",
                "TorvoDor,Cafe,2024-05-02,18:30:00,80.0,30,5,CafeNet,192.168.1.20,203.0.113.7,Wifi,null,null,-60.0,00:11:22:33:44:55"),
                exported(activity));
    }
}
