/*
 * Listens to the Android passive provider, which delivers fixes that other location requests
 * produce, and forwards each one to the subclass through onLocation. start registers once and stop
 * unregisters, with an attached flag preventing double registration. Unlike the GPS and network
 * wrappers, it tracks no availability and ignores status and enable callbacks. A SecurityException
 * leaves it unchanged.
 */
package com.obletia.smartposition.internal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obletia.smartposition.SmartPosition;

public abstract class PassiveProvider implements LocationListener {

	private final LocationManager locationManager;
	private boolean attached;
	private SmartPosition.Mode mode;

	public PassiveProvider(LocationManager manager) {

		attached = false;
		locationManager = manager;
	}

	public final void start(SmartPosition.Mode mode) {

		try {
			if (hasProvider()) {

				// The mode does not change the request, but a different mode still causes an
				// unregister and re-register.
				if (attached && this.mode != mode) {
					stop();
				}

				if (!attached) {
					this.mode = mode;
					// Request position updates from Passive Provider service
					int distance = 0;
					int period = 0;
					// Zero period and zero distance ask for every fix the passive provider
					// receives.
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
						period,
						distance,
						this);
					attached = true;
				}
			}
		} catch (SecurityException e) {
			// Location permission missing; nothing to do
		}
	}

	public final void stop() {

		try {
			if (hasProvider()) {
				if (attached) {
					attached = false;
					locationManager.removeUpdates(this);
				}
			}
		} catch (SecurityException e) {
			// Location permission missing; nothing to do
		}
	}

	private boolean hasProvider() {
		// Tests that the device offers this provider at all.
		return locationManager.getAllProviders().indexOf(LocationManager.PASSIVE_PROVIDER) >= 0;
	}

	public abstract void onLocation(Location location);

	@Override
	public void onLocationChanged(Location location) {
		// Fixes are passed on with no availability bookkeeping.
		onLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public String toString() {

		// Reads power straight from the manager because this class has no enabled helper.
		return getClass().getSimpleName() +
			"[power=" + locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) +
			", attached=" + attached + "]";
	}

}
