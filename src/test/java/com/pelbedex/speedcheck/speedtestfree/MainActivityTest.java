package com.pelbedex.speedcheck.speedtestfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartShowsFiveTabsWithTheSpeedTestSelected() {
        connectWifi();
        RuntimeEnvironment.getApplication().getSharedPreferences("Theme", 0).edit().putBoolean("Selected", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(5, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        SharedPreferences statistics = activity.getSharedPreferences("Statistics", 0);
        assertEquals(1.0f, statistics.getFloat("VersionNumber", 0), 0.0001);
    }
}
