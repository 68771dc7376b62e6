package org.torvodor.speedtest;

import android.content.Context;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.support.BatteryStats;

public class ConnectionChangeHandlerBSTOnly
{
   final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

   /**
    * Reads the current WiFi and charging state and passes it to the background-test handler, which
    * applies its own 30 s debounce.
    */
   public void handleBroadcast(Context appc)
   {
      NetworkInformation netinfo = new NetworkInformation(appc);
      boolean connectionIsWiFi = netinfo.connectionIsWiFi();
      boolean charging = new BatteryStats().isCharging(appc);

      new ConnectionChangeHandlerBST().handleConnectionChangeBST(appc, connectionIsWiFi, charging);
   }
}
