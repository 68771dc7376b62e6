package com.pelbedex.speedcheck.speedtestfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.speedtest.SpeedTestService;

public class SpeedCheckApplicationTest extends AppTest {

    @Test
    public void aConnectionChangeAfterTheStartRunsABackgroundTest() {
        Application app = RuntimeEnvironment.getApplication();
        new BackgroundSpeedTestSettings().setPerformBackgroundTests(app, true);
        connectWifi();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SpeedTestService.class.getName(), started.getComponent().getClassName());
        assertEquals("BackgroundSpeedTest", started.getStringExtra("TestType"));
    }
}
