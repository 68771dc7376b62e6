/*
 * Reacts to a reported connection or charging state by cancelling pending background speed tests
 * and, on WiFi, starting one test at once and rescheduling the repeating ones. Static fields keep
 * the last accepted state across instances, so a repeat of the same state within 30 seconds is
 * ignored.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;

import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.backgroundSpeedTest.RepeatingSpeedTestAlarmReciever;
import org.torvodor.support.BatteryStats;

public class ConnectionChangeHandlerBST
{
    /**
     * Shared by all instances; together with lastChangeTime and lastCharging it filters repeated
     * reports.
     */
    private static boolean lastConnectionWasWiFi = false;
    private static long lastChangeTime = 0;
    private static Boolean lastCharging = false;

    public void handleConnectionChangeBST(Context appc, boolean connectionIsWiFi, boolean charging)
    {
        // Runs on the first call, once 30 000 ms have passed since the last accepted report, or
        // when WiFi or charging state differs; for example, two identical reports 10 s apart run
        // only once.
        if (lastChangeTime == 0 || (lastChangeTime + 30 * 1000) <= System.currentTimeMillis() || lastConnectionWasWiFi != connectionIsWiFi || lastCharging != charging)
        {
            lastConnectionWasWiFi = connectionIsWiFi;
            lastChangeTime = System.currentTimeMillis();
            lastCharging = charging;

            // Pending tests are removed even when the new connection is not WiFi, so leaving WiFi
            // leaves no background tests scheduled.
            new RepeatingSpeedTestAlarmReciever().RemoveAllBackgroundTestsAndWaitIfBusy(appc);

            if (connectionIsWiFi)
            {
                startBackgroundTest(appc);
                new RepeatingSpeedTestAlarmReciever().reactivateAllScheduledTests(appc);
            }
        }

    }

    private void startBackgroundTest(Context appc)
    {

        BackgroundSpeedTestSettings testSettings = new BackgroundSpeedTestSettings();
        if (testSettings.performBackgroundTests(appc) || testSettings.performHBTsOnlyWhenCharging(appc) == false || new BatteryStats().isCharging(appc))
        {
            Intent startTest = new Intent(appc, SpeedTestService.class); //Start background speed test
            startTest.putExtra("TestType", "BackgroundSpeedTest");
            startTest.putExtra("StartTime", System.currentTimeMillis());
            startTest.putExtra("WaitIfBusy", testSettings.backgroundTestWaitIfBusy(appc));
            appc.startService(startTest);
        }
    }
}
