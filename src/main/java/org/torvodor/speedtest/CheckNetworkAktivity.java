/*
 * Measures device-wide traffic over a time window to decide whether the network is quiet enough.
 * checkNetworkActivity blocks the calling thread until the window ends or cancel is called.
 */
package org.torvodor.speedtest;

import android.net.TrafficStats;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;

public class CheckNetworkAktivity {

    public CheckNetworkAktivity() {}

    SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

    boolean cancelled = false;



    /**
     * Returns true only if both received and sent bytes stay below the limit. The defaults are 20
     * s and 200000 bytes; a duration of 5 gives 5000 ms and 50000 bytes unless maxBytesToTransfer
     * overrides the limit.
     */
    protected Boolean checkNetworkActivity(Long duration, Long maxBytesToTransfer) {

        long durationToTest = 20000;
        long maxBytesAllowed = 200000;

        // the default byte limit scales with the duration in seconds
        if(duration != null) {
            durationToTest = duration * 1000;
            maxBytesAllowed = duration * 10000;
        }

        if(maxBytesToTransfer != null)
            maxBytesAllowed = maxBytesToTransfer;


        long startRxBytes;
        long startTxBytes;
        long startTime = System.currentTimeMillis();

        startRxBytes = TrafficStats.getTotalRxBytes();
        startTxBytes = TrafficStats.getTotalTxBytes();

        long currentTime = System.currentTimeMillis();

        // Loops on the clock without sleeping and checks the cancel flag on every pass; once
        // cancelled it returns false.
        while (currentTime < (startTime + durationToTest)) {
            currentTime = System.currentTimeMillis();
            if (isCancelled()) {
                return false;
            }
        }

        long finalRxBytes = TrafficStats.getTotalRxBytes();
        long finalTxBytes = TrafficStats.getTotalTxBytes();

        // The counters cover all device traffic, so activity from any app counts toward the limit.
        boolean isAllowed = ((finalRxBytes - startRxBytes) < maxBytesAllowed && (finalTxBytes - startTxBytes) < maxBytesAllowed);

        return isAllowed;
    }


    private Boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

}
