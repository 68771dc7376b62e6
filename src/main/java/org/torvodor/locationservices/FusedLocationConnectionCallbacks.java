/*
 * Holds a provider reference next to connection callbacks whose suspension and connection handlers
 * take no action.
 */
package org.torvodor.locationservices;

import android.os.Bundle;
import android.support.annotation.Nullable;

class FusedLocationConnectionCallbacks {
    FusedLocationProvider provider;

    public void onConnectionSuspended(int i) {}

    public void onConnected(@Nullable Bundle bundle) {
    }
}
