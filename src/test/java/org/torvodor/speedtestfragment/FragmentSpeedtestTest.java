/*
 * Runs the Speed tab from end to end. startListening starts the app and records every
 * "TorvoDorSpeedTestUpdate", click presses a view and idles, runStartedSpeedTest runs the service
 * start the button requested, and waitForTheEnd idles until a final stage arrives. The cases are:
 * a complete Wi-Fi test, checked on the results page, in the history, in the statistics, on the
 * result server and in Parse; cancelling a running test; the first cellular test, whose limits
 * dialog bounds the transfer; and a start with no connection. stages and updates are shared by the
 * receiver and the assertions, and they grow in arrival order.
 */
package org.torvodor.speedtestfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.support.ServerRequests;

/**
 * The Speed tab: its start button runs SpeedTestService against the stand-in server.
 */
public class FragmentSpeedtestTest extends AppTest {

    /**
     * Stages are read as the receiver delivers them on the main looper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // The stage of each update as it arrived: the download and upload send their live maps, which
    // their thread goes on changing; the service's own updates are copies that stay as sent
    private final List<String> stages = new ArrayList<>();
    private final List<HashMap<String, Object>> updates = new ArrayList<>();
    /**
     * Set by startListening; text and click look views up in it.
     */
    private MainActivity activity;

    /** The app started as a user opens it, with location permission, listening to the test's updates. */
    private void startListening() {
        themeChosen();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = startApp();
        // Services started while the app started are dropped, so the next started service is the
        // one the start button requests.
        shadowOf(app).clearStartedServices();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("Data");
                stages.add((String) data.get("SpeedTestProgress"));
                updates.add(data);
            }
        }, new IntentFilter("TorvoDorSpeedTestUpdate"));
    }

    private String stage() {
        // Returns null before any update, which idleUntil treats as not yet ended.
        return stages.isEmpty() ? null : stages.get(stages.size() - 1);
    }

    private List<String> stages() {
        // A copy, so the list can be searched or deduplicated while the receiver goes on adding to
        // the original.
        return new ArrayList<>(stages);
    }

    private HashMap<String, Object> lastUpdate() {
        return updates.get(updates.size() - 1);
    }

    /** Idles the main looper until the test has reached one of the stages by which it ends. */
    private void waitForTheEnd() {
        // These three are the only stages after which no more updates are waited for.
        List<String> ends = Arrays.asList("Done", "Failed_Unknown", "Failed_NoInternet");
        idleUntil("one of the stages " + ends, () -> ends.contains(stage()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void startButtonRunsATestThatIsShownKeptAndSent() throws Exception {
        connectWifi();
        startListening();

        click(R.id.buttonStartTest);
        assertEquals(activity.getString(R.string.SpeedTestStartButtonRunning), text(R.id.buttonStartTest));
        runStartedSpeedTest();
        waitForTheEnd();
        // Each update keeps the stage it was sent with (progress updates repeat theirs)
        List<String> stages = new ArrayList<>(new LinkedHashSet<>(stages()));
        assertEquals(Arrays.asList("General-Done", "IP-Done", "Ping-Done", "Download-Running", "Download-Done",
                "Upload-Running", "Upload-Done", "Saving", "Done"), stages);

        // The results page shows the values the transfer gave
        HashMap<String, Object> result = lastUpdate();
        double download = (Double) result.get("Download");
        double upload = (Double) result.get("Upload");
        long downloadedData = (Long) result.get("downloadedData");
        assertTrue(download > 0 && upload > 0 && downloadedData > 0 && (Long) result.get("uploadedData") > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_speedtest_final_layout).getVisibility());
        // The page shows the ping with no decimals and the speeds with two.
        assertEquals(String.format("%.0f", (Double) result.get("Ping")), text(R.id.TextViewPingSpeed_final));
        assertEquals(String.format("%.2f", download), text(R.id.TextViewDSpeed_final));
        assertEquals(String.format("%.2f", upload), text(R.id.TextViewUSpeed_final));
        // Downloaded bytes are shown in MiB, e.g. 5242880 bytes gives "5.00".
        assertEquals(String.format("%.2f", downloadedData / 1024.0 / 1024.0), text(R.id.downloaded_bytes_view_final));
        assertEquals(activity.getString(R.string.SpeedTestStartButton), text(R.id.buttonStartTest));

        // Kept in the local history, counted, and the result server has it
        ArrayList<HashMap<String, Object>> history = new SpeedTestHistory().getSpeedTestHistory(app);
        assertEquals(1, history.size());
        assertEquals(download, ((Number) history.get(0).get("Download")).doubleValue(), 1e-9);
        assertEquals(1, app.getSharedPreferences("Statistics", 0).getInt("SuccessuflTests", 0));
        // The result server returns every test it holds, so this test's entry is picked out by its
        // exact download value.
        JSONArray sent = new JSONArray(new ServerRequests().getRequest("https://api.testservice.example/api/test", 2000));
        JSONObject posted = null;
        for (int i = 0; i < sent.length(); i++) {
            if (sent.getJSONObject(i).optDouble("download") == download)
                posted = sent.getJSONObject(i);
        }
        assertNotNull("result server did not get the test", posted);
        assertEquals("wifi", posted.getString("connectionType"));
        assertEquals(downloadedData, posted.getLong("downloadedData"));

        // Saved to Parse: the history entry gets the object's id once the save is done
        idleUntil("the save to Parse", () -> new SpeedTestHistory().getSpeedTestHistory(app).get(0).get("ObjectId") != null);
        String objectId = (String) new SpeedTestHistory().getSpeedTestHistory(app).get(0).get("ObjectId");
        assertNotNull("not saved to Parse", objectId);
        // The Parse object is fetched by the id the history recorded, which ties the local entry
        // to the remote one.
        ParseObject saved = ParseQuery.getQuery("Speedtest2").get(objectId);
        assertEquals(download, saved.getDouble("Download"), 1e-9);
        assertEquals(upload, saved.getDouble("Upload"), 1e-9);
        assertEquals("HomeNet", saved.getString("SSID"));
    }

    @Test
    public void startButtonCancelsARunningTestWithoutTheInterruptionWarning() throws Exception {
        connectWifi();
        startListening();
        click(R.id.buttonStartTest);
        ServiceController<SpeedTestService> service = runStartedSpeedTest();
        idleUntil("the first update", () -> stage() != null);

        // The system lists the running service; the button stops it, and the system destroys it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SpeedTestService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        click(R.id.buttonStartTest);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SpeedTestService.class.getName(), stopped.getComponent().getClassName());
        // Stopping only records the request; destroying the controller plays the part of the
        // system ending the service.
        service.destroy();
        idle();

        assertTrue(stages().contains("Canceled"));
        assertEquals(activity.getString(R.string.SpeedTestStartButton), text(R.id.buttonStartTest));
        // Every dialog shown during the test is checked, since a warning could have opened and
        // closed at any point.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
            assertFalse(title != null && title.getText().toString().equals(activity.getString(R.string.WarningConnectionInterruptedTitle)));
        }
        // The worker ends without a result
        Thread worker = (Thread) field(service.get(), "worker");
        worker.join(15000);
        assertFalse(worker.isAlive());
        idle();
        List<String> stages = stages();
        // Only the stages from "Canceled" onward are checked, since updates sent before the cancel
        // may be anything.
        assertFalse(stages.subList(stages.indexOf("Canceled"), stages.size()).contains("Done"));
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(app).isEmpty());
        assertEquals(0, app.getSharedPreferences("Statistics", 0).getInt("SuccessuflTests", 0));
    }

    @Test
    public void firstTestOnCellularAsksForDataLimitsThatBoundTheTransfer() throws Exception {
        connectCellular();
        startListening();

        click(R.id.buttonStartTest);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No service start is queued while the dialog is open, so the start depends on the user's
        // answer.
        assertNull("the test waits for the dialog", shadowOf(app).peekNextStartedService());
        ((SeekBar) dialog.findViewById(R.id.settings_cellularDownloadLimitSlider)).setProgress(10);
        ((SeekBar) dialog.findViewById(R.id.settings_cellularUploadLimitSlider)).setProgress(10);
        // Slider progress 10 reads as "10 MB", and the limits in the result are 10 << 20 =
        // 10485760 bytes.
        assertEquals("10 MB", ((TextView) dialog.findViewById(R.id.settings_cellularDownloadLimitText)).getText().toString());
        dialog.findViewById(R.id.cellular_data_limit_dialog_button_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // This flag is what stops the dialog from being shown again on later starts.
        assertTrue(app.getSharedPreferences("Settings", 0).getBoolean("AskedForCellularLimit", false));

        runStartedSpeedTest();
        waitForTheEnd();
        assertEquals("Done", stage());
        HashMap<String, Object> result = lastUpdate();
        assertEquals("Cellular", result.get("Connection"));
        assertEquals(10 << 20, ((Number) result.get("DownloadLimit")).intValue());
        assertEquals(10 << 20, ((Number) result.get("UploadLimit")).intValue());
        // The download stops within one read round (two skips of at most 1 MiB) past its limit; an
        // upload request carries at most the limit, where an unlimited one carries 60 MB
        long downloaded = (Long) result.get("downloadedData");
        // Between 10 << 20 and 12 << 20 bytes, i.e. at least the 10 MiB limit and less than 12
        // MiB.
        assertTrue("downloaded " + downloaded, downloaded >= 10 << 20 && downloaded < 12 << 20);
        long uploaded = (Long) result.get("uploadedData");
        // 62914560 bytes is 60 MiB.
        assertTrue("uploaded " + uploaded, uploaded > 0 && uploaded < 2 * 62914560);
        assertEquals(String.format("%.2f", downloaded / 1024.0 / 1024.0), text(R.id.downloaded_bytes_view_final));

        // Asked once only
        click(R.id.buttonStartTest);
        // The second press starts the service directly, with no dialog in between.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutConnectionTheStartShowsAToastAndStartsNothing() {
        connectWifi();
        startListening();
        // the connection is gone when the user taps start
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        click(R.id.buttonStartTest);

        // No service is requested when there is no connection.
        assertNull(shadowOf(app).getNextStartedService());
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view, so its text is read from toast_text.
        assertEquals(activity.getString(R.string.SpeedTestNoDataConnection), ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(activity.getString(R.string.SpeedTestStartButton), text(R.id.buttonStartTest));
    }

    /**
     * Reads a field declared on the object's own class, whatever its access; fields inherited from
     * a superclass are not found.
     */
    private static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
