/*
 * Samples WiFi and cellular state once and passes it to the IP-location, background speed test and
 * speed notification handlers, each chosen by its own flag. Each handler keeps its own 30-second
 * repeat filter, so one handler's calls do not affect another's.
 */
package org.torvodor.speedtest;

import android.content.Context;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.support.BatteryStats;

public class ConnectionChangeHandlerMaster
{
    final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

    public void handleConnectionChange(Context appc, boolean backgroundSpeedTest, boolean IPLocation, boolean SpeedNotifications)
    {
        NetworkInformation netinfo = new NetworkInformation(appc);

        boolean connectionIsWiFi = netinfo.connectionIsWiFi();
        boolean connectionIsCellular = netinfo.connectionIsCellular();

        if (IPLocation)
            new ConnectionChangeHandlerIPL().handleConnectionChangeIPL(appc, connectionIsWiFi, connectionIsCellular);

        if (backgroundSpeedTest)
            new ConnectionChangeHandlerBST().handleConnectionChangeBST(appc, connectionIsWiFi, new BatteryStats().isCharging(appc));

        if (SpeedNotifications)
            new ConnectionChangeHandlerSN().handleConnectionChangeSN(appc, connectionIsWiFi);
    }
}
