/*
 * Bundles the state that one location request shares: the owning GetLastKnownLocation, the
 * listener and the context. LocationTimeoutTimer and LocationUpdateListener read these fields.
 */
package org.torvodor.locationservices;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

class LocationConnectionCallbacks {
  final GetLastKnownLocation locator;
  /**
   * When true, GetLastKnownLocation.connect reports only fixes that are fresh, never merely stale
   * ones.
   */
  final boolean currentLocation;
  final GetLastKnownLocation.OnLocation listener;
  final Context context;

  LocationConnectionCallbacks(
          GetLastKnownLocation locator, boolean currentLocation, GetLastKnownLocation.OnLocation listener, Context context) {
    this.locator = locator;
    this.currentLocation = currentLocation;
    this.listener = listener;
    this.context = context;
  }

  public void onConnectionSuspended(int i) {}

  public void onConnected(@Nullable Bundle bundle) {
  }
}
