package org.torvodor.locationservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.torvodor.speedtest.GetLastSavedLocation;

public class GetLastKnownLocation {
    public interface OnLocation {
        void onLocation(Location location);
        void connectionFailed();
    }

    Location lastLocation = null;
    long updateIntervalMs = 5_000; //unused right now
    boolean active = false;
    float accuracyLimit = 100; //Location must have an accuracy of at most this (in meters)
    long maxAge = 60_000; //Location must be newer than this (in ms)
    long maxStaleAge = 5*60_000; //Location must be newer than this (in ms)

    Context appContext;
    LocationConnectionCallbacks callbacks;

    /**
     * Without a provider, listener.connectionFailed() runs synchronously, before the constructor
     * returns.
     */
    public GetLastKnownLocation(Context context, boolean currentLocation, final OnLocation listener) {
        appContext = context;
        callbacks = new LocationConnectionCallbacks(this, currentLocation, listener, context);

        if (isProviderAvailable(context)) {
            connect();
        } else {
            listener.connectionFailed();
        }
    }

    /**
     * Only clears active; LocationTimeoutTimer checks it so a lookup reports once.
     */
    public void disconnect() {
        this.active = false;
    }

    /**
     * Null fails. Accuracy, a radius in meters, must be at most 100, and age under 60 s; a fix
     * exactly 60 s old fails.
     */
    boolean isFreshAndAccurate(Location location) {
        return location != null && location.getAccuracy() <= accuracyLimit && (location.getTime() + maxAge > System.currentTimeMillis());
    }

    /**
     * Same check with a 5-minute window (300,000 ms).
     */
    boolean isStaleAndAccurate(Location location) {
        return location != null && (location.getTime() + maxStaleAge > System.currentTimeMillis()) && location.getAccuracy() <= accuracyLimit;
    }

    /**
     * determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return if the new location is better
     */
    final Boolean isBetterLocation(Location location, Location currentBestLocation) {
        // location must be non-null once a best fix exists. Within ±60 s, the new fix wins if more
        // accurate, or newer and at most 200 m worse.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 60000;
        boolean isSignificantlyOlder = timeDelta < -60000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than one minute since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than one minute older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        //It's not too far off:
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // The int cast truncates: 0.5 m better gives 0, not more accurate; 50 m vs 300 m gives
        // -250.
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSomewhatMoreAccurate = isNewer && !isSignificantlyLessAccurate;

        // Determine location quality using a combination of freshness and accuracy
        return isMoreAccurate || isSomewhatMoreAccurate;
    }

    /**
     * Location permission granted and location on.
     */
    private boolean isProviderAvailable(Context context) {
        return new IsLocationWorking().locationWorking(context);
    }

    /**
     * Reports the phone's last fix when it is fresh and accurate, or, unless the caller asks for the
     * current location, accurate and at most 5 minutes old; the reported fix is stored as the last
     * location. Any other fix, or none, is reported as null.
     */
    public void connect() {
        lastLocation = getLastLocation();
        if (isFreshAndAccurate(lastLocation) || (!callbacks.currentLocation && isStaleAndAccurate(lastLocation))) {
            new GetLastSavedLocation().setLastLocation(appContext, (float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
            callbacks.listener.onLocation(lastLocation);
        } else {
            callbacks.listener.onLocation(null);
        }
    }

    /**
     * The best of the last fixes of the enabled providers by isBetterLocation; null without one.
     */
    public Location getLastLocation() {
        Location best = null;
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && isBetterLocation(location, best))
                best = location;
        }
        return best;
    }
}
