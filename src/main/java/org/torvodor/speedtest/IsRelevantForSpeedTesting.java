/*
 * Decides locally whether a Wi-Fi check can be sent at all. If it can, it starts
 * IsRelevantForSpeedTestingAsync with the SSID, the coordinates, the accuracy and the hotel IDs.
 * The position comes first from the location providers and otherwise from the last saved location.
 * The static lastKnownLocation helper is shared with SpeedTestService.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.torvodor.speedspotapi.SpeedTestAPIExtras;

/**
 * Gathers SSID, position and hotel IDs for the Wi-Fi check and hands them to
 * IsRelevantForSpeedTestingAsync, which asks the server.
 */
public class IsRelevantForSpeedTesting {

    /**
     * Answers false at once when there is no Wi-Fi SSID or no position; otherwise the answer comes
     * from the server on the main thread. Null hotelIds are replaced by the currently valid
     * stored ones.
     */
    public void isRelevantForSpeedTesting(Context context, List<Integer> hotelIds, SpeedTestAPIExtras.OnShouldSpeedTestBePerformed listener) {

        String ssid = new NetworkInformation(context).getCurrentSSID();
        // Android reports "<unknown ssid>" when the name may not be read
        if (ssid == null || ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
            // A null listener is allowed; the early answer is then simply dropped.
            if (listener != null)
                listener.onResult(false);
            return;
        }

        // The newest live fix is preferred; the saved location is used only when no provider has
        // one.
        Location location = lastKnownLocation(context);
        if (location == null)
            location = new GetLastSavedLocation().getLastLocation(context);
        if (location == null) {
            if (listener != null)
                listener.onResult(false);
            return;
        }

        if (hotelIds == null)
            hotelIds = new HotelIds().getHotelIds(context);

        // Only latitude, longitude and accuracy of the fix are passed on; altitude and the fix
        // time are left out.
        new IsRelevantForSpeedTestingAsync(context, listener, ssid, location.getLatitude(), location.getLongitude(), location.getAccuracy(), hotelIds, null).execute();
    }

    /**
     * The newest fix any provider holds; null without location permission or fix. SpeedTestService
     * takes the test's position from it too.
     */
    static Location lastKnownLocation(Context context) {
        Location best = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return null;

        // getProviders(false) also lists disabled providers, whose cached fixes may still be the
        // newest ones.
        for (String provider : locationManager.getProviders(false)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by timestamp wins, not the most accurate one: a coarse fix from
                // one minute ago beats a GPS fix from an hour ago.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                // no location permission
            }
        }
        return best;
    }
}
