/*
 * Runs SpeedTestAPI and SpeedTestAPIExtras in-process on the Wi-Fi network HomeNet. A
 * RecordingListener turns each callback into one string in the calls list. last scans that list
 * from the end, so the tests can check order and values once idleUntil sees the final callback.
 * The Wi-Fi-check tests set a GPS fix and hotel ids, then ask shouldSpeedTestBePerformed. They
 * read back, through a GET on the check endpoint, the requests it received, and pick the one whose
 * position matches the check id stored by HotelIds.
 */
package org.torvodor.speedspotapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.torvodor.AppTest;
import org.torvodor.speedtest.HotelIds;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.speedtest.SpeedTestService;

/**
 * The in-process API an embedding app uses: SpeedTestAPI runs a test in SpeedTestService and
 * reports it to its listener; SpeedTestAPIExtras asks the Wi-Fi-check server whether the current
 * Wi-Fi should be tested.
 */
public class SpeedTestAPITest extends AppTest {

    private Application app;
    /**
     * A synchronized list, and last holds its lock while walking it, so callbacks added while the
     * test reads cannot break the iteration.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectWifi();
    }

    @Test
    public void startReportsEachStageAndTheResult() throws Exception {
        new SpeedTestAPI(app, new RecordingListener()).startSpeedTest();
        // startSpeedTest only asks for the service. runStartedSpeedTest then returns the
        // controller of the started service, which is kept to check that the service stops itself.
        ServiceController<SpeedTestService> service = runStartedSpeedTest();

        idleUntil("onSpeedTestDone", () -> last("onSpeedTestDone") != null);
        // Waiting for stopSelf as well ensures the test ends after the service has finished, not
        // just after the last callback.
        idleUntil("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());

        // the updates in the order of the stages (over the loopback the transfers may end before
        // a running update with a speed is due)
        assertEquals("onSpeedTestStarted Wifi HomeNet", calls.get(0));
        // indexOf of each last entry gives its position, so this chain checks the order started,
        // ping, download, upload, done, whatever update lines fall in between.
        assertTrue(calls.toString(), 0 < calls.indexOf(last("onPingResult")));
        assertTrue(calls.toString(), calls.indexOf(last("onPingResult")) < calls.indexOf(last("onDownloadResult")));
        assertTrue(calls.toString(), calls.indexOf(last("onDownloadResult")) < calls.indexOf(last("onUploadResult")));
        assertTrue(calls.toString(), calls.indexOf(last("onUploadResult")) < calls.indexOf(last("onSpeedTestDone")));
        // Index 0 holds the callback name, so the fields start at 1. HomeNet and Wifi contain no
        // space, which keeps the split aligned with the order written in onSpeedTestDone.
        String[] done = last("onSpeedTestDone").split(" ");
        // recorded, connection, SSID, ping, download and upload from the transfer, five ratings
        assertEquals("true", done[1]);
        assertEquals("Wifi", done[2]);
        assertEquals("HomeNet", done[3]);
        assertTrue(last("onSpeedTestDone"), Integer.parseInt(done[4]) < 999);
        assertTrue(last("onSpeedTestDone"), Float.parseFloat(done[5]) > 0);
        assertTrue(last("onSpeedTestDone"), Float.parseFloat(done[6]) > 0);
        // Any onError or onCancel anywhere in the list fails the test, and the message prints the
        // whole list.
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onError") || c.startsWith("onCancel")));
    }

    @Test
    public void stopCancelsTheRunningTest() throws Exception {
        // the app stops the test as soon as it hears that it started
        final SpeedTestAPI[] api = new SpeedTestAPI[1];
        // The subclass calls super first so the start is still recorded. It then stops through the
        // array holder, which is filled before startSpeedTest can call back.
        api[0] = new SpeedTestAPI(app, new RecordingListener() {
            @Override
            public void onSpeedTestStarted(String ip, String provider) {
                super.onSpeedTestStarted(ip, provider);
                api[0].stopSpeedTest();
            }
        });
        api[0].startSpeedTest();
        ServiceController<SpeedTestService> service = runStartedSpeedTest();

        idleUntil("onCancel", () -> last("onCancel") != null);
        idleUntil("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(null, last("onSpeedTestDone"));
        assertEquals(null, last("onError"));
        // A cancelled test leaves no history entry and is not counted under the Statistics key
        // SuccessuflTests.
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(app).isEmpty());
        assertEquals(0, app.getSharedPreferences("Statistics", 0).getInt("SuccessuflTests", 0));
    }

    @Test
    public void wifiCheckSendsTheValidHotelIds() throws Exception {
        giveFix();
        SpeedTestAPIExtras extras = new SpeedTestAPIExtras();
        // A null start and an end one hour ahead keep both ids valid now, so both must appear in
        // the request.
        extras.setHotelIds(app, Arrays.asList(101, 202), null, System.currentTimeMillis() + 3600000);

        final List<Boolean> answers = new ArrayList<>();
        // The callback delivers the answer once, and answers collects it for the idleUntil below.
        extras.shouldSpeedTestBePerformed(app, answers::add);

        idleUntil("the answer", () -> !answers.isEmpty());
        assertEquals(Boolean.TRUE, answers.get(0));
        // HotelIds keeps the id of the last check for this SSID. wifiCheckRequest turns that id
        // into a position in the server's list.
        Integer checkId = new HotelIds().lastCheckId(app, "HomeNet");
        assertNotNull(checkId);
        JSONObject request = wifiCheckRequest(checkId);
        assertEquals("HomeNet", request.getString("ssid"));
        // lat travels as a JSON double, so it is compared within 1e-6.
        assertEquals(52.3791, request.getDouble("lat"), 1e-6);
        assertEquals(25, request.getInt("hAccuracy"));
        assertEquals("[101,202]", request.getJSONArray("hotelIds").toString());
    }

    @Test
    public void wifiCheckLeavesOutExpiredHotelIds() throws Exception {
        giveFix();
        SpeedTestAPIExtras extras = new SpeedTestAPIExtras();
        long now = System.currentTimeMillis();
        // The validity window runs from two hours ago to one hour ago, so both ids have expired.
        // The hotelIds key is then left out entirely rather than sent empty.
        extras.setHotelIds(app, Arrays.asList(101, 202), now - 7200000, now - 3600000);

        final List<Boolean> answers = new ArrayList<>();
        extras.shouldSpeedTestBePerformed(app, answers::add);

        idleUntil("the answer", () -> !answers.isEmpty());
        JSONObject request = wifiCheckRequest(new HotelIds().lastCheckId(app, "HomeNet"));
        assertEquals("HomeNet", request.getString("ssid"));
        assertFalse(request.toString(), request.has("hotelIds"));
    }

    @Test
    public void wifiCheckWithoutPositionAnswersNoWithoutAsking() throws Exception {
        // Counting the received requests first lets the test prove afterwards that none was added.
        int checks = wifiCheckRequests().length();
        final List<Boolean> answers = new ArrayList<>();

        // No fix was given here, and this overload passes the ids directly. Even so, the answer is
        // false, no request goes out and no check id is stored.
        new SpeedTestAPIExtras().shouldSpeedTestBePerformed(app, Arrays.asList(101), answers::add);

        idleUntil("the answer", () -> !answers.isEmpty());
        assertEquals(Boolean.FALSE, answers.get(0));
        assertEquals(checks, wifiCheckRequests().length());
        assertEquals(null, new HotelIds().lastCheckId(app, "HomeNet"));
    }

    /** A fresh GPS fix in Amsterdam, 25 m accurate. */
    private void giveFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3791);
        fix.setLongitude(4.8914);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The request the stand-in answered with this check id (ids count its checks from 1). */
    private static JSONObject wifiCheckRequest(int checkId) throws Exception {
        // Check ids start at 1 and the JSON array at 0, so id n is element n − 1; for example, id
        // 1 is element 0.
        return wifiCheckRequests().getJSONObject(checkId - 1);
    }

    private static JSONArray wifiCheckRequests() throws Exception {
        // A GET on the check endpoint returns every request received so far as a JSON array.
        // try-with-resources closes the stream.
        try (InputStream in = new URL("https://api.speedtest-provider.example/wificheck").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private String last(String callback) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                // Requiring a following space or an exact match stops a name that is a prefix of
                // another, such as onPing, from matching onPingResult.
                if (calls.get(i).startsWith(callback + " ") || calls.get(i).equals(callback))
                    return calls.get(i);
            }
        }
        return null;
    }

    /**
     * Turns each callback into one line, name first, with the values the asserts read separated by
     * spaces. Radii and format strings are dropped.
     */
    private class RecordingListener implements SpeedTestAPI.SpeedTestListener {
        public void onSpeedTestStarted(String ip, String provider) {
            calls.add("onSpeedTestStarted " + ip + " " + provider);
        }

        public void onPingResult(int ping, int radius, String connectionType) {
            calls.add("onPingResult " + ping);
        }

        public void onDownloadUpdate(float speed, int radius, String speedTypeFormat, int progressPercent) {
            calls.add("onDownloadUpdate " + speed + " " + progressPercent);
        }

        public void onDownloadResult(float speed, int radius, String connectionType) {
            calls.add("onDownloadResult " + speed);
        }

        public void onUploadUpdate(float speed, int radius, String speedTypeFormat, int progressPercent) {
            calls.add("onUploadUpdate " + speed + " " + progressPercent);
        }

        public void onUploadResult(float speed, int radius, String connectionType) {
            calls.add("onUploadResult " + speed);
        }

        public void onSpeedTestDone(boolean recordedInAndroidBackend, String connectionType, String networkProvider, int ping, int pingMeterRadius, String downloadSpeedTypeFormat, float downloadSpeed, int downloadSpeedMeterRadius, String uploadSpeedTypeFormat, float uploadSpeed, int uploadSpeedMeterRadius, String resultID, int jitterRating, int packetLossRating, int rank, int powerRating, int downloadRating) {
            // Eleven of the seventeen arguments are recorded, in the order the done[] indexes in
            // startReportsEachStageAndTheResult expect.
            calls.add("onSpeedTestDone " + recordedInAndroidBackend + " " + connectionType + " " + networkProvider + " " + ping + " " + downloadSpeed + " " + uploadSpeed
                    + " " + jitterRating + " " + packetLossRating + " " + rank + " " + powerRating + " " + downloadRating);
        }

        public void onCancel() {
            calls.add("onCancel");
        }

        public void onError(String title, String message) {
            calls.add("onError " + title + " " + message);
        }
    }
}
