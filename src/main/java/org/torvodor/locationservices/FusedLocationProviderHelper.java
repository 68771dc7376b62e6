/*
 * Wraps one FusedLocationProvider reference, fixed at construction.
 */
package org.torvodor.locationservices;

class FusedLocationProviderHelper {
    final FusedLocationProvider provider;

    FusedLocationProviderHelper(FusedLocationProvider provider) {
        this.provider = provider;
    }
}
