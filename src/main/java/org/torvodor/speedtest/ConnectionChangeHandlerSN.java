/*
 * Shows or dismisses the current-WiFi-speed notification through the listener on
 * SpeedTestInterfaces when WiFi state is reported, and skips an identical report within 30
 * seconds.
 */
package org.torvodor.speedtest;

import android.content.Context;

public class ConnectionChangeHandlerSN
{
    private static boolean lastWiFi = false;
    private static long lastChangeTime = 0;

    public void handleConnectionChangeSN(Context appc, boolean connectionIsWiFi)
    {
        // Only the WiFi flag and the time are compared; the first call always passes.
        if (lastChangeTime == 0 || (lastChangeTime + 30 * 1000) <= System.currentTimeMillis() || lastWiFi != connectionIsWiFi)
        {
            lastWiFi = connectionIsWiFi;
            lastChangeTime = System.currentTimeMillis();

            if (connectionIsWiFi)
            {
                // With no listener registered nothing is shown, yet the report still starts a new
                // 30-second window.
                if (SpeedTestInterfaces.INSTANCE.onSendNotificationListener != null)
                    SpeedTestInterfaces.INSTANCE.onSendNotificationListener.onNotifyCurrentWiFiSpeed(appc);
            }
            else
            {
                if (SpeedTestInterfaces.INSTANCE.onSendNotificationListener != null)
                    SpeedTestInterfaces.INSTANCE.onSendNotificationListener.onDismissCurrentWiFiNotification(appc);
            }
        }

    }
}
