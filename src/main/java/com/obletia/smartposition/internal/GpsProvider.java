/*
 * Wraps the GPS provider of an Android LocationManager as a LocationListener and hands results to
 * subclasses through onLocation, onPowerChanged and onAvailabilityChanged. start registers for
 * updates with a period and distance chosen by mode, and stop unregisters. The attached and
 * available flags are shared by start, stop and the listener callbacks, and availability is
 * reported only when the flag actually flips. A SecurityException from the manager is swallowed,
 * so start and stop then do nothing.
 */
package com.obletia.smartposition.internal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obletia.smartposition.SmartPosition;

public abstract class GpsProvider implements LocationListener {

	private final LocationManager locationManager;
	public boolean available;
	public boolean attached;
	private SmartPosition.Mode mode;

	public GpsProvider(LocationManager manager) {

		attached = false;
		available = false;
		locationManager = manager;
	}

	public final void start(SmartPosition.Mode mode) {

		try {
			if (hasProvider()) {

				// Starting again with a different mode unregisters first so the block below
				// re-registers with the new settings; the same mode while attached is a no-op.
				if (attached && this.mode != mode) {
					stop();
				}

				if (!attached) {
					this.mode = mode;
					// Request position updates from GPS service
					int distance = 0;
					int period = 0;
					// Period is in milliseconds and distance in metres, as requestLocationUpdates
					// takes them; for example BALANCED asks for a fix at most every 1 s and 10 m.
					switch (this.mode) {
						case LOW_POWER: {
							period= 2000;
							distance = 20;
							break;
						}
						case BALANCED: {
							period = 1000;
							distance = 10;
							break;
						}
						case HIGH_ACCURACY: {
							period = 100;
							distance = 5;
							break;
						}
					}
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						period,
						distance,
						this);
					// Set only after the request returns, so a SecurityException leaves the
					// provider detached and a later start retries.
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
					// Cleared directly rather than through setAvailable, so stopping fires no
					// onAvailabilityChanged callback.
					available = false;
				}
			}
		} catch (SecurityException e) {
			// Location permission missing; nothing to do
		}
	}

	private boolean hasProvider() {
		// Tests whether the device has a GPS provider at all, not whether it is switched on;
		// isProviderEnabled answers that.
		return locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0;
	}

	public final boolean isProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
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

	/**
	 * Callbacks fire only on a transition, so a stream of fixes reports availability once.
	 */
	private void setAvailable(boolean value) {

		if (available != value) {
			available = value;
			onAvailabilityChanged(available);
		}
	}

	@Override
	public String toString() {

		// Queries the manager for the power state each time it is called.
		return getClass().getSimpleName() +
			"[power=" + isProviderEnabled() +
			", attached=" + attached +
			", available=" + available + "]";
	}

}
