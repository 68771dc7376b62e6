/*
 * Starts SpeedTestService directly with a bare intent and records the SpeedTestProgress of every
 * "TorvoDorSpeedTestUpdate" local broadcast in stages. finish joins the service's private worker
 * thread, read by reflection, and then idles so that updates still queued reach the receiver. Each
 * case then checks the final stage, that the service stopped itself, and that neither the history
 * nor the statistics counter got a test.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.torvodor.AppTest;

/**
 * The error paths of SpeedTestService, started as the Speed tab starts it (no extras).
 */
public class SpeedTestServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new instance, so the list starts empty for every test.
     */
    private final List<String> stages = Collections.synchronizedList(new ArrayList<String>());

    private ServiceController<SpeedTestService> startService() {
        // The receiver is registered before the start, so the first update is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stages.add((String) ((java.util.HashMap<?, ?>) intent.getSerializableExtra("Data")).get("SpeedTestProgress"));
            }
        }, new IntentFilter("TorvoDorSpeedTestUpdate"));
        return Robolectric.buildService(SpeedTestService.class, new Intent(app, SpeedTestService.class)).create().startCommand(0, 1);
    }

    /** Waits for the worker to end, delivering the updates it sent. */
    private void finish(ServiceController<SpeedTestService> service) throws Exception {
        // The worker thread is held in a private field, so reflection is the only way to wait for
        // it.
        Field worker = SpeedTestService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((Thread) worker.get(service.get())).join(30000);
        // Updates sent by the worker sit in the main looper until it is idled.
        idle();
    }

    private void assertNothingSaved() {
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(app).isEmpty());
        assertEquals(0, app.getSharedPreferences("Statistics", 0).getInt("SuccessuflTests", 0));
    }

    @Test
    public void withoutConnectionTheTestFailsWithNoInternet() throws Exception {
        // With no active network, the service reports only Failed_NoInternet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ServiceController<SpeedTestService> service = startService();
        finish(service);

        assertEquals(Collections.singletonList("Failed_NoInternet"), stages);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNothingSaved();
    }

    @Test
    public void aDownloadTheServerRefusesFailsTheTest() throws Exception {
        connectWifi();
        // The configured server, without a file of that name
        app.getSharedPreferences("Settings", 0).edit().putString("dFilename", "missing").commit();

        ServiceController<SpeedTestService> service = startService();
        finish(service);

        // The refused file makes the download fail, so the run ends on Failed_Unknown without ever
        // reaching Download-Done.
        assertEquals("Failed_Unknown", stages.get(stages.size() - 1));
        assertFalse(stages.contains("Download-Done"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNothingSaved();
    }
}
