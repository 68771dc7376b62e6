/*
 * Starts IPLocationService to refresh details of the current external IP whenever WiFi or cellular
 * is reported as connected. Static fields hold the last WiFi and cellular flags and the time they
 * were accepted, so an identical report within 30 seconds is skipped.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;

public class ConnectionChangeHandlerIPL
{
    private static boolean lastWiFi = false;
    private static boolean lastCellular = false;
    private static long lastChangeTime = 0;
    final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

    public void handleConnectionChangeIPL(Context appc, boolean connectionIsWiFi, boolean connectionIsCellular)
    {
        // For example, WiFi reported at t=0 and again at t=20 s is skipped, but at t=31 s the
        // service starts again.
        if ((lastChangeTime == 0 || (lastChangeTime + 30 * 1000) <= System.currentTimeMillis() || lastWiFi != connectionIsWiFi || lastCellular != connectionIsCellular))
        {
            lastWiFi = connectionIsWiFi;
            lastCellular = connectionIsCellular;
            lastChangeTime = System.currentTimeMillis();

            if (connectionIsWiFi || connectionIsCellular)
            {
                startIPLocationService(appc); //update requested ip address
            }
        }

    }



    private void startIPLocationService(Context appc)
    {
        Intent update = new Intent(appc, IPLocationService.class); //start details for current IP
        appc.startService(update);
    }
}
