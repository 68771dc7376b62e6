/*
 * Checks that opening the Analytics tab loads the signed-in user's speed tests from Parse into the
 * ParseHistory preferences and asks the dashboard to update once. The test signs up, logs out to
 * save one anonymous test, then logs back in and saves two more. It listens for
 * AnalyticsDashboardUpdate broadcasts and selects tab 3. It waits until the cache's history string
 * is written, then reads it back through ParseHistory.
 */
package org.torvodor.parse;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import com.parse.ParseUser;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;

/**
 * The Parse history cache that the Analytics tab fills from parse-server.
 */
public class ParseHistoryTest extends AppTest {

    @Test
    public void analyticsTabCachesTheUsersTestsFromParse() throws Exception {
        connectWifi();
        Context app = RuntimeEnvironment.getApplication();
        themeChosen();
        MainActivity activity = startApp();

        String name = signUp();
        // Logging out before the first save leaves that test outside the account, so it must not
        // count toward the user's history.
        ParseUser.logOut();
        // a test of the anonymous user, then two of the account
        saveTest(testDaysAgo(3));
        ParseUser.logIn(name, "secret");
        String older = saveTest(testDaysAgo(2));
        String newer = saveTest(testDaysAgo(1));

        // A one-element array lets the anonymous receiver increment a count that the test reads
        // afterwards.
        final int[] dashboardUpdates = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with StartUpdate set to true are counted.
                if (intent.getBooleanExtra("StartUpdate", false))
                    dashboardUpdates[0]++;
            }
        }, new IntentFilter("AnalyticsDashboardUpdate"));
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(3));

        SharedPreferences cache = app.getSharedPreferences("ParseHistory", 0);
        idleUntil("the Parse history", () -> cache.getString("history", null) != null);
        assertEquals(name, cache.getString("LastParseHistoryUser", null));
        // A count of 2 leaves out the anonymous test.
        assertEquals(2, cache.getInt("LastParseHistoryCount", 0));
        ArrayList<HashMap<String, Object>> history = new ParseHistory().getParseSpeedTestHistory(app, false);
        assertEquals(2, history.size());
        // The list comes back newest first: the test saved one day ago before the one from two
        // days ago.
        assertEquals(newer, history.get(0).get("ObjectId"));
        assertEquals(older, history.get(1).get("ObjectId"));
        // Ping was saved as 21 and comes back as a Double.
        assertEquals(21.0, (Double) history.get(0).get("Ping"), 0);
        assertEquals(1, dashboardUpdates[0]);
    }

    private static HashMap<String, Object> testDaysAgo(int days) {
        // The L suffix makes the product a long, so 2 days gives 172,800,000 ms before now.
        Date date = new Date(System.currentTimeMillis() - days * 86400000L);
        return speedTestResult("HomeNet", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), 21, 48.5, 9.5);
    }
}
