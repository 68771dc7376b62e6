/*
 * Checks BackgroundTestServerSettings. A normal app start fetches the background-test settings and
 * writes them to BackgroundSpeedTestSettings, to AnalyticsSettings and as a request hash in
 * BTestSettings. A direct checkIfUpdateNecessaryAndDo call asks only once LastUpdate is old
 * enough. Both tests read the stored values right after runAndJoinThreads returns.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;

/**
 * The background-test settings ("bst") from the configuration server, asked for at the app's
 * start; the stand-in server answers from stubs/server/settings.json.
 */
public class BackgroundTestServerSettingsTest extends AppTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectWifi();
    }

    @Test
    public void theStartSetsTheBackgroundTestSettingsFromTheServersAnswer() throws Exception {
        // Only this test starts the app, so only this test needs the theme chosen first.
        themeChosen();
        runAndJoinThreads(() -> startApp());

        BackgroundSpeedTestSettings settings = new BackgroundSpeedTestSettings();
        assertTrue(settings.performHBTs(app));
        assertTrue(settings.waitIfBusyHBTs(app));
        assertTrue(settings.performHBTsOnlyWhenCharging(app));
        assertTrue(settings.checkHTWithServer(app));
        // Bad SSIDs come from the answer's list: one listed name matches, and the test's own
        // HomeNet does not.
        assertTrue(settings.isBadSSID(app, "AndroidAP_5G"));
        assertFalse(settings.isBadSSID(app, "HomeNet"));
        SharedPreferences analytics = app.getSharedPreferences("AnalyticsSettings", 0);
        assertEquals(1, analytics.getInt("UpdateInDays", 0));
        assertEquals(6, analytics.getInt("HTMaxFailedSSID", 0));
        assertEquals(12, analytics.getInt("HTMaxFailedTotal", 0));
        assertNotNull(app.getSharedPreferences("BTestSettings", 0).getString("ServerRequestHash", null));
    }

    @Test
    public void unforcedItAsksOnlyOnceTheUpdateIntervalHasPassed() throws Exception {
        // The flag is set to false first, so a later true can only come from the server's answer.
        new BackgroundSpeedTestSettings().setPerformHBTs(app, false);
        SharedPreferences analytics = app.getSharedPreferences("AnalyticsSettings", 0);
        long now = System.currentTimeMillis();
        analytics.edit().putLong("LastUpdate", now).commit();

        runAndJoinThreads(() -> new BackgroundTestServerSettings().checkIfUpdateNecessaryAndDo(app));
        // With LastUpdate at now nothing is asked, so LastUpdate, the false flag and the missing
        // hash all stay as they were.
        assertEquals(now, analytics.getLong("LastUpdate", 0));
        assertFalse(new BackgroundSpeedTestSettings().performHBTs(app));
        assertNull(app.getSharedPreferences("BTestSettings", 0).getString("ServerRequestHash", null));

        // UpdateInDays 1: asked again once more than a whole day beyond it has passed
        analytics.edit().putLong("LastUpdate", now - 3 * 86400000L).commit();
        runAndJoinThreads(() -> new BackgroundTestServerSettings().checkIfUpdateNecessaryAndDo(app));
        assertTrue(new BackgroundSpeedTestSettings().performHBTs(app));
    }
}
