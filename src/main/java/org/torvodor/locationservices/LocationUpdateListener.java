/*
 * Feeds incoming fixes into the shared locator state. A fix that beats the stored one by
 * isBetterLocation replaces it, and once the stored fix is fresh and accurate it is reported and
 * the locator is deactivated.
 */
package org.torvodor.locationservices;

import android.location.Location;

class LocationUpdateListener {
  final LocationConnectionCallbacks callbacks;

  LocationUpdateListener(LocationConnectionCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  public void onLocationChanged(Location location) {
    if (callbacks.locator.isBetterLocation(location, callbacks.locator.lastLocation)) {
      callbacks.locator.lastLocation = location;
      if (callbacks.locator.isFreshAndAccurate(callbacks.locator.lastLocation)) {
        callbacks.listener.onLocation(callbacks.locator.lastLocation);
        callbacks.locator.disconnect();
      }
    }
  }
}
