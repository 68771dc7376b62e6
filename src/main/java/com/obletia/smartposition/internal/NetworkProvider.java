/*
 * Wraps the network location provider of an Android LocationManager as a LocationListener, with
 * the same register, unregister and availability logic as the GPS wrapper but coarser update
 * settings. start registers with a period and distance chosen by mode, and stop unregisters and
 * clears availability. The attached and available flags are shared by these methods and the
 * listener callbacks, and subclasses hear only about actual transitions. isReady combines power,
 * registration and availability into one test. A SecurityException leaves the provider as it was.
 */
package com.obletia.smartposition.internal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obletia.smartposition.SmartPosition;

public abstract class NetworkProvider implements LocationListener {

	private final LocationManager locationManager;
	private boolean attached;
	public boolean available;
	private SmartPosition.Mode mode;

	public NetworkProvider(LocationManager manager) {

		attached = false;
		available = false;
		locationManager = manager;
	}

	public final void start(SmartPosition.Mode mode) {

		try {
			if (hasProvider()) {

				// A mode change while registered unregisters first so the block below
				// re-registers; the same mode is a no-op.
				if (attached && this.mode != mode) {
					stop();
				}

				if (!attached) {
					this.mode = mode;
					// Request position updates from Network Provider service
					int distance = 0;
					int period = 0;
					// Period is in milliseconds and distance in metres; for example LOW_POWER asks
					// for a fix at most every 20 s and 100 m, ten times the GPS period.
					switch (this.mode) {
						case LOW_POWER: {
							distance = 100;
							period= 20000;
							break;
						}
						case BALANCED: {
							distance = 50;
							period = 5000;
							break;
						}
						case HIGH_ACCURACY: {
							distance = 25;
							period = 1000;
							break;
						}
					}
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						period,
						distance,
						this);
					// Set only after the request returns, so a failed request leaves the provider
					// detached.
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
					// Cleared without a callback, so subclasses are not told that stopping ends
					// availability.
					available = false;
				}
			}
		} catch (SecurityException e) {
			// Location permission missing; nothing to do
		}
	}

	private boolean hasProvider() {
		// Tests that the device has this provider at all; being enabled is checked separately.
		return locationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) >= 0;
	}

	public final boolean isProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public final boolean isReady() {
		// All three must hold: switched on, registered by start, and having delivered a fix or a
		// non-out-of-service status.
		return isProviderEnabled() &&
			attached &&
			available;
	}

	public abstract void onLocation(Location location);

	@Override
	public void onLocationChanged(Location location) {

		// A fix proves the provider works, so availability is raised before the subclass sees the
		// location.
		setAvailable(true);
		onLocation(location);
	}

	public abstract void onPowerChanged(boolean isPowered);

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Anything other than out of service counts as available
		setAvailable(status != LocationProvider.OUT_OF_SERVICE);
	}

	@Override
	public void onProviderEnabled(String provider) {
		onPowerChanged(true);
	}

	@Override
	public void onProviderDisabled(String provider) {
		onPowerChanged(false);
	}

	public abstract void onAvailabilityChanged(boolean isAvailable);

	private void setAvailable(boolean value) {

		// Callbacks fire only when the value flips.
		if (available != value) {
			available = value;
			onAvailabilityChanged(available);
		}
	}

	@Override
	public String toString() {

		return getClass().getSimpleName() +
			"[power=" + isProviderEnabled() +
			", attached=" + attached +
			", available=" + available + "]";
	}

}
