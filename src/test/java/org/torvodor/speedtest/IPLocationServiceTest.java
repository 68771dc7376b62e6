/*
 * Checks that a connectivity change requests exactly one IPLocationService start, even when the
 * same broadcast arrives twice. It also checks that the service posts an IP record to the result
 * server on Wi-Fi, but keeps a second record on the phone when the connection changes to cellular
 * within ten minutes. sent() reads back what the result server has received, so every count is
 * compared against a baseline taken before the broadcasts. runIPLocationService takes the one
 * requested start and runs it, waiting for the threads it spawns.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.support.ServerRequests;

/** The IP record that a new connection makes, sent to the result server at most every 10 minutes. */
public class IPLocationServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachNewConnectionRecordsTheIPOnceAndTheResultServerGetsItAtMostEveryTenMinutes() throws Exception {
        // The saved location is what the record carries as its latitude, 40.7.
        new GetLastSavedLocation().setLastLocation(app, 40.7f, -74.0f);
        // The result server may still hold records from earlier tests, so only the growth from
        // this count is checked.
        int sentBefore = sent().length();

        connectWifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the same state again within 30 s
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The broadcast only requests the start; nothing is sent until the service itself runs
        // here.
        runIPLocationService();
        JSONArray sent = sent();
        assertEquals(sentBefore + 1, sent.length());
        JSONObject record = sent.getJSONObject(sentBefore);
        assertEquals("127.0.0.1", record.getString("IP"));
        assertEquals("Wifi", record.getString("connectionType"));
        assertEquals("HomeNet", record.getString("ssid"));
        assertEquals(40.7, record.getDouble("latitude"), 0.001);

        // on mobile within 10 minutes the record is kept on the phone for a later send
        connectCellular();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        runIPLocationService();
        assertEquals(sentBefore + 1, sent().length());
        // The cellular record is counted among the IP results the phone holds for a later send.
        assertEquals(1, new SaveTestsToServer(app).numberIPTestResults());
    }

    /** Runs the one service start that the connection change requested, as the system would. */
    private void runIPLocationService() throws InterruptedException {
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(IPLocationService.class.getName(), start.getComponent().getClassName());
        // The queue is empty after one start, which shows that the repeated broadcast requested no
        // second start.
        assertNull(shadowOf(app).getNextStartedService());
        // The service is created with the exact intent that was requested (flags 0, start id 1),
        // and the call returns only once the threads started during the run have been joined.
        runAndJoinThreads(() -> Robolectric.buildService(IPLocationService.class, start).create().startCommand(0, 1));
    }

    /** The IP records that the stand-in result server has received. */
    private static JSONArray sent() throws Exception {
        // The result server answers with a JSON array of every IP record it has received.
        return new JSONArray(new ServerRequests().getRequest("https://api.testservice.example/ip", 2000));
    }
}
