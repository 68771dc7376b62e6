/*
 * Offers connect and disconnect calls that take no action and a getLastLocation that returns null,
 * so callers must cope with having no fix; the interval constants are 10 s and 2 s in
 * milliseconds.
 */
package org.torvodor.locationservices;

import android.content.Context;
import android.location.Location;

@SuppressWarnings("SameParameterValue")
public class FusedLocationProvider {
    public static final String TAG = "FusedLocationProvider";
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // In milliseconds, 10 sec
    private static final long POLLING_FREQ = 10000;
    // In milliseconds, 2 sec
    private static final long FASTEST_UPDATE_FREQ = 2000;

    public FusedLocationProvider() {}

    public void connect() {
    }

    public void disconnect() {
    }

    private boolean playServicesIsAvailable(Context context) {
        return false;
    }

    public Location getLastLocation() {
        return null;
    }
}
