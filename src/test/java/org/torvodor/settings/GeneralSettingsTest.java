/*
 * Checks how the app applies the configuration server's general settings when it starts. Each test
 * prepares preferences or package metadata, starts MainActivity through the AppTest helpers and
 * waits until the last key is written. It then reads the stored SharedPreferences and
 * GeneralAdvertisementInfos. The stored ServerRequestHash links the first request to a later one:
 * a second checkIfUpdateNecessaryAndDo that carries the same hash must leave local edits in place.
 * Without the torvodor_id metadata no request is made, and none of the settings files is filled.
 */
package org.torvodor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.speedtest.Identifier;

/**
 * The general settings ("gen") that the app takes from the configuration server on a fresh start;
 * the stand-in server answers from stubs/server/settings.json.
 */
public class GeneralSettingsTest extends AppTest {

    private Application app;

    @Before
    public void presetTheme() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
    }

    /** "obletia" is the last key that GeneralSettings applies. */
    private void awaitSettingsApplied() {
        // The file is opened once outside the lambda, so idleUntil polls contains on the same
        // object. The wait ends as soon as isActive exists, whatever value the answer gave it.
        final SharedPreferences obletia = app.getSharedPreferences("Obletia", 0);
        idleUntil("the general settings", () -> obletia.contains("isActive"));
    }

    @Test
    public void theStartStoresTheServersSettingsAndTheHashItHoldsChangesNothing() throws Exception {
        connectWifi();
        final MainActivity activity = startApp();
        // The key waited for is the last one applied, so every earlier key below is already
        // written and the asserts need no polling of their own.
        awaitSettingsApplied();

        // Kept so that the repeated request at the end can be compared with it.
        String hash = app.getSharedPreferences("GeneralSettings", 0).getString("ServerRequestHash", null);
        assertNotNull(hash);
        GeneralAdvertisementInfos ads = GeneralAdvertisementInfos.INSTANCE;
        assertTrue(ads.advertisementActive(activity));
        assertTrue(ads.adsOnCancel(activity));
        // These counts come from the server's answer and differ from the getters' unset state, so
        // each assert proves a value was written.
        assertEquals(4, ads.adsOnCancelAfterTestPosition(activity));
        assertTrue(ads.getRateToRemoveAdsPopup(activity));
        assertEquals(3, ads.getRateToRemoveAdsPopupAfterTest(activity));
        assertTrue(ads.getRateToRemoveAds5Stars(activity));
        SharedPreferences settings = app.getSharedPreferences("Settings", 0);
        assertEquals(3L, settings.getLong("AskToRateAfterTests", 0));
        assertEquals(259200000L, settings.getLong("AskToRateTimeInMillis", 0));
        assertEquals(15L, app.getSharedPreferences("AnalyticsSettings", 0).getLong("MinTestInterval", 0));
        assertEquals(200L, app.getSharedPreferences("AnalyticsSettings", 0).getLong("MaxTestsPerWeek", 0));
        // The default of true would pass through if the key were missing, so reading false proves
        // the answer stored false.
        assertFalse(app.getSharedPreferences("Obletia", 0).getBoolean("isActive", true));

        // asked again with the hash it holds, the server answers "OK": a local change stays
        settings.edit().putLong("AskToRateAfterTests", 7).commit();
        // The check runs inside runAndJoinThreads, and the asserts read its outcome straight
        // afterwards without idleUntil.
        runAndJoinThreads(() -> new GeneralSettings().checkIfUpdateNecessaryAndDo(activity));
        // The value 7 surviving shows the settings were not applied again. The unchanged hash
        // shows that no new hash was stored either.
        assertEquals(7L, settings.getLong("AskToRateAfterTests", 0));
        assertEquals(hash, app.getSharedPreferences("GeneralSettings", 0).getString("ServerRequestHash", null));
    }

    /**
     * A value already present in Advertisement/isActive wins over the server's true. Unrelated
     * keys such as AskToRateAfterTests still take the server's 3.
     */
    @Test
    public void anAdStatusAlreadySetIsNotOverwrittenByTheServer() throws Exception {
        // rating switched the ads off before the first answer came
        app.getSharedPreferences("Advertisement", 0).edit().putBoolean("isActive", false).commit();
        connectWifi();
        MainActivity activity = startApp();
        awaitSettingsApplied();

        assertFalse(GeneralAdvertisementInfos.INSTANCE.advertisementActive(activity));
        assertEquals(3L, app.getSharedPreferences("Settings", 0).getLong("AskToRateAfterTests", 0));
    }

    @Test
    public void withoutTorvodorIdTheAppStartsAndAsksTheServerNothing() throws Exception {
        // Removing the metadata from Robolectric's mutable package info makes
        // Identifier.appIdentifier return null, as the next line checks before anything starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("torvodor_id");
        assertNull(new Identifier().appIdentifier(app));
        connectWifi();

        MainActivity[] activity = new MainActivity[1];
        // The one-element array lets the lambda hand out the started activity, because a captured
        // local must be effectively final.
        runAndJoinThreads(() -> activity[0] = startApp());

        // Five action-bar tabs show that the UI came up fully even without an id.
        assertEquals(5, activity[0].getSupportActionBar().getTabCount());
        // Neither the general nor the background-test hash is stored, and no key their answers
        // would write exists, so neither request was sent.
        assertNull(app.getSharedPreferences("GeneralSettings", 0).getString("ServerRequestHash", null));
        assertNull(app.getSharedPreferences("BTestSettings", 0).getString("ServerRequestHash", null));
        assertFalse(app.getSharedPreferences("Settings", 0).contains("AskToRateAfterTests"));
        assertFalse(app.getSharedPreferences("BackgroundSpeedTestSettings", 0).contains("PerformHBTs"));
    }
}
