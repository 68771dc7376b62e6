/*
 * Combines three location providers into one best position. GPS and network fixes go through
 * averageFix into the averager, while each passive fix replaces the single passive fix. After
 * either kind of fix arrives, notifyIfChanged tells the listener once about a copy from best(),
 * which prefers the average. getLocation runs review first to age stale fixes out, so a caller
 * polling after stop still sees the position vanish once it is older than MAX_AGE. start and stop
 * switch the providers and the trackers' in-use flags together.
 */
package com.obletia.smartposition;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obletia.smartposition.internal.GpsProvider;
import com.obletia.smartposition.internal.LocationAverager;
import com.obletia.smartposition.internal.NetworkProvider;
import com.obletia.smartposition.internal.PassiveProvider;
import com.obletia.smartposition.internal.SingleFixTracker;
import com.obletia.util.TimeSource;

/**
 * Public entry of the library. The GPS and network fixes are averaged; the latest passive fix
 * (requested by other clients) is the fallback. Fixes older than MAX_AGE are dropped. Use it
 * from a thread with a Looper, as the fixes arrive on the thread that called start.
 */
public final class SmartPosition {

	public enum Mode {
		LOW_POWER,
		BALANCED,
		HIGH_ACCURACY
	}

	/**
	 * Where a location came from. AVERAGE marks the averaged GPS and network fixes.
	 */
	public enum SourceType {
		GPS,
		NETWORK,
		PASSIVE,
		AVERAGE
	}

	public interface OnPositionListener {
		void onPosition(SmartLocation location);
	}

	/**
	 * In milliseconds, the same unit as TimeSource and SmartLocation.duration.
	 */
	public static final int MAX_AGE = 60000;

	private final GpsProvider gps;
	private final NetworkProvider network;
	private final PassiveProvider passive;
	private final LocationAverager averager;
	private final SingleFixTracker passiveFix;
	private OnPositionListener listener;
	private boolean started = false;
	// When the newest GPS or network fix arrived
	private long lastFixTime = 0;

	public SmartPosition(Context context) {

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		averager = new LocationAverager(SourceType.AVERAGE);
		// Both trackers get the same window, so the average and the passive fix expire at the same
		// age.
		averager.reviewThreshold = MAX_AGE;
		passiveFix = new SingleFixTracker();
		passiveFix.reviewThreshold = MAX_AGE;

		gps = new GpsProvider(manager) {
			@Override
			public void onLocation(Location location) {
				averageFix(location);
			}

			@Override
			public void onPowerChanged(boolean isPowered) {
			}

			@Override
			public void onAvailabilityChanged(boolean isAvailable) {
			}
		};

		network = new NetworkProvider(manager) {
			@Override
			public void onLocation(Location location) {
				averageFix(location);
			}

			@Override
			public void onPowerChanged(boolean isPowered) {
			}

			@Override
			public void onAvailabilityChanged(boolean isAvailable) {
			}
		};

		passive = new PassiveProvider(manager) {
			@Override
			public void onLocation(Location location) {
				// Each passive fix replaces the previous one; passive fixes are never averaged.
				passiveFix.setLocation(new SmartLocation(location));
				notifyIfChanged();
			}
		};
	}

	public void setOnPositionListener(OnPositionListener listener) {
		this.listener = listener;
	}

	/**
	 * Registers the providers at the mode's rates. Calling it again with another mode
	 * re-registers them; without location permission nothing is registered.
	 */
	public void start(Mode mode) {

		// started decides which branch review takes: explicit MAX_AGE tests while running, the
		// trackers' own timing checks after stop.
		started = true;
		averager.setInUse(true);
		passiveFix.setInUse(true);
		gps.start(mode);
		network.start(mode);
		passive.start(mode);
	}

	/**
	 * The last position stays available until it is MAX_AGE old.
	 */
	public void stop() {

		gps.stop();
		network.stop();
		passive.stop();
		started = false;
		averager.setInUse(false);
		passiveFix.setInUse(false);
	}

	/**
	 * A copy of the current position, invalid when there is none.
	 */
	public SmartLocation getLocation() {

		// review runs before best, so a stale average or passive fix is cleared rather than
		// returned.
		review();
		return best();
	}

	private void review() {

		if (started) {
			// An empty sample still ages the averaged samples out
			averager.addSample(null);
			// With every sample gone the average keeps its last value, restamped by every review,
			// so its age is taken from the newest fix
			if (averager.hasValidLocation() && TimeSource.now() - lastFixTime > MAX_AGE) {
				// Example: with the last fix at 0, a review at 60001 gives 60001 > 60000 and the
				// average is reset; at exactly 60000 it stays.
				averager.reset();
			}
			if (passiveFix.hasValidLocation() && passiveFix.location.duration() > MAX_AGE) {
				passiveFix.clearLocation();
			}
		} else {
			averager.updateIfTiming();
			passiveFix.checkReview();
		}
	}

	private SmartLocation best() {

		// A fresh value on each call, so the caller can change the result without touching the
		// trackers.
		SmartLocation result = new SmartLocation();
		if (averager.hasValidLocation()) {
			// The average wins over the passive fix whenever it holds a position, whatever the
			// accuracy of either.
			result.copyLocation(averager.location);
		} else if (passiveFix.hasValidLocation()) {
			result.copyLocation(passiveFix.location);
		}
		return result;
	}

	/**
	 * A GPS or network fix joins the average.
	 */
	private void averageFix(Location location) {

		// Recorded before addSample, so review measures the age from the arrival of the newest GPS
		// or network fix.
		lastFixTime = TimeSource.now();
		averager.addSample(location);
		notifyIfChanged();
	}

	private void notifyIfChanged() {

		// Both change flags are read and cleared on every call, so a change is reported once and
		// not again with the next fix.
		boolean changed = averager.consumeChanged();
		changed = passiveFix.changed || changed;
		passiveFix.changed = false;

		if (changed && listener != null) {
			SmartLocation location = best();
			// A change that leaves no valid position is not reported to the listener.
			if (location.isValid()) {
				listener.onPosition(location);
			}
		}
	}

}
