/*
 * Turns the callback-based GetLastKnownLocation lookup into a blocking call. The method starts the
 * lookup, waits on a one-count latch until either callback fires, logs the outcome and returns the
 * fix or null.
 */
package org.torvodor.locationservices;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.CountDownLatch;

import org.torvodor.customlogs.CustomLogs;

public class GetLastKnownLocationWaitForResult {
    private CountDownLatch latch;
    Location location;

    public interface OnLastKnownLocation {
        void onLastKnownLocation(Location loc);
    }

    public Location GetLastKnownLocationWaitForResult(final Context context, boolean currentLocation) {
        new CustomLogs().addLogEntry(context, "GetLastKnownLocationWaitForResult");
        latch = new CountDownLatch(1);

        // GetLastKnownLocation calls the listener inside its own constructor on every branch, so
        // the latch is already at zero by the time await runs.
        new GetLastKnownLocation(context, currentLocation, new GetLastKnownLocation.OnLocation() {
            @Override
            public void onLocation(Location loc) {
                location = loc;
                latch.countDown();
            }

            @Override
            public void connectionFailed() {
                location = null;
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // If the thread is interrupted, the wait ends early and the method returns whatever
            // location holds, possibly null.
            e.printStackTrace();
        }
        new CustomLogs().addLogEntry(context, "GetLastKnownLocationWaitForResult - " + location);
        if (location != null) {
            new CustomLogs().addLogEntry(context, "GetLastKnownLocationWaitForResult - " + location.getLatitude());
        }

        return location;
    }
}
