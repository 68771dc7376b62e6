/*
 * Robolectric tests for the rating prompt and for rating. The state lives in two preference files.
 * "Settings" holds the AskToRate flag. "Statistics" holds the "SuccessuflTests" count, the
 * "lastAskedInMills" time, the Rated flag and the version numbers. askToRate shows its dialog only
 * after a 3 s delay on the main looper, so every check first advances that looper past the delay.
 * setUp stores version 1.0, which is the value a rating later records as lastRatedVersionNumber.
 */
package org.torvodor.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.speedspotlibrary.R;

/**
 * Asking to rate after enough successful tests (AskToRate.askToRate) and rating (AskToRate.rate).
 */
public class AskToRateTest extends AppTest {

    private Application app;
    private SharedPreferences settings;
    private SharedPreferences statistics;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        settings = app.getSharedPreferences("Settings", 0);
        statistics = app.getSharedPreferences("Statistics", 0);
        // an update of this version, never asked before
        statistics.edit().putFloat("VersionNumber", 1.0f).commit();
    }

    /**
     * Starts without a network, for tests that call askToRate directly instead of running a speed
     * test.
     */
    private MainActivity startOfflineApp() {
        goOffline();
        return startApp();
    }

    /** askToRate shows its dialog after 3 s; null when none came. */
    private Dialog askToRate(MainActivity activity) {
        // Counting the dialogs already shown means an older dialog is never mistaken for a new
        // prompt; the method returns null when the count did not grow.
        int shown = ShadowDialog.getShownDialogs().size();
        new AskToRate().askToRate(activity);
        // 3100 ms is the 3 s delay plus a 100 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void theThirdSuccessfulTestAsksToRateAndRateOpensTheStore() throws Exception {
        // Two successes stored; the speed test below makes three, which is enough to trigger the
        // prompt.
        statistics.edit().putInt("SuccessuflTests", 2).commit();
        // ads stay off whatever the configuration server says
        app.getSharedPreferences("Advertisement", 0).edit().putBoolean("isActive", false).commit();
        // Installs a store so the rating's view intent can start, unlike the Settings-tab test at
        // the end.
        installStore();
        connectWifi();
        MainActivity activity = startApp();

        runSpeedTestFromTheSpeedTab(activity);
        assertEquals(3, statistics.getInt("SuccessuflTests", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.AskToRateTitle),
                ((TextView) dialog.findViewById(R.id.warning_dialog_vertical_title)).getText().toString());
        // Asking stores the next time a prompt is allowed rather than the time it was asked: now
        // plus 86,400,000 ms (one day), checked within 60,000 ms.
        long oneDayAhead = System.currentTimeMillis() + 86400000L;
        assertEquals(oneDayAhead, statistics.getLong("lastAskedInMills", 0), 60000);

        // Clears intents started earlier, so the next started activity is the one from the yes
        // button.
        shadowOf(activity).clearNextStartedActivities();
        // Yes opens the store URL, closes the dialog, turns AskToRate off, sets Rated and records
        // the version 1.0 from setUp.
        dialog.findViewById(R.id.warning_dialog_vertical_button_yes).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.PlaystoreUrl), store.getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(settings.getBoolean("AskToRate", true));
        assertTrue(statistics.getBoolean("Rated", false));
        assertEquals(1.0f, statistics.getFloat("lastRatedVersionNumber", 0), 0);
        assertTrue(new AskToRate().thisVersionRated(activity));
    }

    @Test
    public void laterAsksAgainAfterADayAndNeverStopsAsking() {
        statistics.edit().putInt("SuccessuflTests", 3).commit();
        MainActivity activity = startOfflineApp();

        Dialog dialog = askToRate(activity);
        // The ok button (later) keeps AskToRate on, but the next-ask time is a day ahead, so an
        // immediate second call shows nothing.
        dialog.findViewById(R.id.warning_dialog_vertical_button_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings.getBoolean("AskToRate", false));
        assertNull(askToRate(activity));

        // a day later
        statistics.edit().putLong("lastAskedInMills", System.currentTimeMillis() - 1000).commit();
        dialog = askToRate(activity);
        // The no button turns AskToRate off for good: even with the next-ask time reset to 0 no
        // prompt comes, and Rated stays false.
        dialog.findViewById(R.id.warning_dialog_vertical_button_no).performClick();
        assertFalse(settings.getBoolean("AskToRate", true));
        statistics.edit().putLong("lastAskedInMills", 0).commit();
        assertNull(askToRate(activity));
        assertFalse(statistics.getBoolean("Rated", false));
    }

    @Test
    public void fewerSuccessfulTestsThanTheThresholdAskNothing() {
        statistics.edit().putInt("SuccessuflTests", 2).commit();
        MainActivity activity = startOfflineApp();

        // Two successes are below the threshold of three, so no dialog appears and no next-ask
        // time is stored.
        assertNull(askToRate(activity));
        assertEquals(0, statistics.getLong("lastAskedInMills", 0));
    }

    @Test
    public void rateFromTheSettingsTabWithoutAStoreOpensNothingButRecordsTheRating() {
        // Ads are on at first, so the test can check that rating turns them off.
        app.getSharedPreferences("Advertisement", 0).edit().putBoolean("isActive", true).commit();
        MainActivity activity = showTab(startOfflineApp(), 4);
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.settings_rate).performClick();

        // No store is installed, so nothing is started, yet the rating is still recorded and ads
        // are switched off.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(settings.getBoolean("AskToRate", true));
        assertTrue(statistics.getBoolean("Rated", false));
        // rate-to-remove-ads is on unless the server turns it off
        assertFalse(GeneralAdvertisementInfos.INSTANCE.advertisementActive(activity));
    }
}
