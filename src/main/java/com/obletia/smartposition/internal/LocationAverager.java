/*
 * Keeps a weighted-average position from up to 20 raw fixes, held newest first in samples, and
 * publishes it in location with a changed flag that callers poll through consumeChanged. While in
 * use, each added sample drops fixes older than reviewThreshold, averages the rest, then discards
 * the oldest fixes until the average agrees with the newest one. When not in use, the average is
 * frozen with zero speed and reset once it is older than reviewThreshold; getTimeToReview tells
 * the caller when to call updateIfTiming again. Persistence covers only the average, not the
 * sample list.
 */
package com.obletia.smartposition.internal;

import android.location.Location;

import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationAverager {

	private final SmartPosition.SourceType sourceType;

	/**
	 * Maximum age, in the same units as duration(), that a fix or a frozen average may reach
	 * before it is discarded.
	 */
	public int reviewThreshold = 0;

	public final SmartLocation location;
	private boolean inUse= false;
	/**
	 * Raised by any change to the published location and cleared only by consumeChanged.
	 */
	private boolean changed = false;

	private final SmartLocation[] samples;
	private int sampleCount = 0;

	public LocationAverager(SmartPosition.SourceType source) {
		location = new SmartLocation();
		sourceType = source;
		samples = new SmartLocation[20];
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() +
			"[valid=" + hasValidLocation() +
			", active=" + inUse +
			", changed=" + changed +
			", samples=" + sampleCount +
			", time_to_review=" + (int)getTimeToReview() + "]";
	}

	public final void setInUse(boolean value) {

		if (inUse != value) {
			inUse = value;
			if (!inUse && location.isValid()) {
				// Restarts the timestamp so the hold period counts from the moment use stopped.
				location.setTimestampToNow();
			}
			updateIfTiming();
		}
	}

	public final boolean hasValidLocation() {
		return location != null && location.isValid();
	}

	public final boolean consumeChanged() {
		boolean result = changed;
		changed = false;
		return result;
	}

	public final boolean isTiming() {
		return location.isValid() && !inUse;
	}

	public final long getTimeToReview() {

		if (isTiming()) {
			// For example, a threshold of 30000 and an age of 12000 give 18000; an age of 29500
			// gives 500, raised to the 1000 floor; a negative age counts as 0.
			return Math.max(1000L, reviewThreshold - Math.max(0, location.duration()));
		}

		// No job right now
		return Long.MAX_VALUE;
	}

	public final void updateIfTiming() {

		if (isTiming()) {
			recomputeSamples();
		}
	}

	public final void reset() {

		if (hasValidLocation()) {
		}

		location.invalidate();
		// Invalidates every counted sample, leaving sampleCount at 0.
		dropOldest(samples.length);
		changed = true;
	}

	public final void addSample(Location rawSample) {

		// Copy sample
		SmartLocation sample = new SmartLocation(rawSample);

		// An invalid fix is not stored, but the recomputation below still runs.
		if (sample.isValid()) {
			// FIFO
			for (int i = sampleCount - 1; i >= 0; --i) {
				// When the array is full, index 19 is overwritten by index 18, so a 21st fix
				// pushes out the oldest.
				if (i != samples.length - 1) {
					samples[i + 1] = samples[i];
				}
			}
			samples[0] = sample;
			if (sampleCount < samples.length) {
				sampleCount++;
			}
		}

		recomputeSamples();
	}

	private void dropOldest(int n) {

		for (int i = 0; i < n && sampleCount > 0; ++i) {
			samples[sampleCount - 1].invalidate();
			sampleCount--;
		}

		// Trailing invalid entries are also dropped, so sampleCount ends on a valid sample or at
		// 0.
		while (sampleCount > 0 && !samples[sampleCount - 1].isValid()) {
			sampleCount--;
		}
	}

	private void recomputeSamples() {

		if (inUse) {

			// Drop outdated fixes
			for (int i = sampleCount - 1; i >= 0 &&
				samples[i].duration() > reviewThreshold; --i) {

				dropOldest(1);
			}

			averageSamples();

			// Make sure last sample is statistically valid
			SmartLocation last = samples[0];

			// Compares the average with the newest fix and trims the oldest fixes until they
			// agree, letting the average follow real movement.
			while (sampleCount > 1 &&
				location.isValid() &&
				last.isValid()) {

				double distance = location.distance(last);

				// For example, average accuracy 5, newest accuracy 10 and distance 20 give 20 - 5
				// - 10 = 5 > 0, so the oldest fix goes.
				if (distance - location.getAccuracy() - last.getAccuracy() > 0) {

					dropOldest(1);
					averageSamples();
				}
				else {
					// With the same accuracies, a distance of 8 exceeds 0.5 * 10 = 5 and still
					// drops a fix, while a distance of 4 ends the loop.
					double maxDist = 0.5 * Math.max(location.getAccuracy(), last.getAccuracy());
					if (distance > maxDist) {

						dropOldest(1);
						averageSamples();
					}
					else {
						break;
					}
				}
			}
		}
		else if (location.isValid()) {

			// Make sure there is no movement when not in use
			if (location.duration() > reviewThreshold) {
				// A frozen average older than reviewThreshold is discarded along with all samples.
				reset();
			}
			else {
				location.setSpeed(0);
				location.setAzimuth(location.getAzimuth());
				changed = true;
			}
		}
	}

	private void averageSamples() {

		if (sampleCount != 0) {

			// Statistically average weighted position and accuracy
			double latitudeSum = 0;
			double longitudeSum = 0;
			double accuracySum = 0;
			double altitudeSum = 0;
			boolean isMock = false;
			double sum = 0;
			for (int i = 0; i < sampleCount; ++i) {

				if (samples[i].isValid()) {
					// Shift the accuracy to avoid division by zero
					double weight = 1 / Math.max(samples[i].getAccuracy(), 1);
					latitudeSum += weight * samples[i].getLatitude();
					longitudeSum += weight * samples[i].getLongitude();
					accuracySum += weight * samples[i].getAccuracy();
					altitudeSum += weight * samples[i].getAltitude();
					// The average counts as mock if any contributing fix is.
					isMock = isMock || samples[i].isMock();
					sum += weight;
				}
			}

			// Update location (first keeps everything else)
			if (sum != 0) {

				// Speed and azimuth are not averaged; they come from the newest fix.
				double speed = samples[0].getSpeed();
				double azimuth = samples[0].getAzimuth();

				location.setLocation(sourceType,
					latitudeSum / sum,
					longitudeSum / sum);
				location.setAccuracy(accuracySum / sum);
				location.setSpeed(speed);
				location.setAzimuth(azimuth);
				location.setAltitude(altitudeSum / sum);
				location.setIsMock(isMock);
			}

			changed = true;
		}
	}

	public final void loadFromJSON(JSONObject json) {

		if (json != null) {
			reset();
			changed = true;
			// A restored location is not in use, so it starts timing and ages out like a stopped
			// one.
			inUse = false;
			location.fromJSON(json.optJSONObject("ave"));
			// samples[0] is a separate copy of the loaded location, so changing that sample
			// leaves the published location untouched.
			samples[0] = new SmartLocation();
			samples[0].fromJSON(json.optJSONObject("ave"));
			// The seed sample counts only when the loaded average is valid.
			sampleCount = location.isValid()? 1 : 0;
		}
	}

	public final JSONObject toJSON() throws JSONException {

		JSONObject json = new JSONObject();
		json.put("ave", location.toJSON());
		return json;
	}

}
