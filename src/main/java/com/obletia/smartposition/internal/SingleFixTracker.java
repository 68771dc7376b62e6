/*
 * Holds one copied fix, with no averaging, and ages it out once it is no longer in use. Stopping
 * use restarts the fix's timestamp, and checkReview clears it when its age reaches
 * reviewThreshold; getTimeToReview tells the caller how long until that check is worth making. The
 * public changed flag is raised on every set or clear and is left for callers to read and reset.
 */
package com.obletia.smartposition.internal;

import com.obletia.smartposition.SmartLocation;

public final class SingleFixTracker {

	public int reviewThreshold = 0;

	public final SmartLocation location;
	public boolean inUse= false;
	public boolean changed = false;

	public SingleFixTracker() {
		location = new SmartLocation();
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() +
			"[valid=" + hasValidLocation() +
			", active=" + inUse +
			", changed=" + changed +
			", time_to_review=" + (int)getTimeToReview() + "]";
	}

	public final void setInUse(boolean value) {

		if (inUse != value) {
			inUse = value;
			if (!inUse && location.isValid()) {
				// Restarts the timestamp so the age counts from when use stopped.
				location.setTimestampToNow();
			}
			checkReview();
		}
	}

	public final void setLocation(SmartLocation source) {
		// An invalid source clears the held fix instead of being ignored.
		if (source.isValid()) {
			location.copyLocation(source);
			changed = true;
		} else {
			clearLocation();
		}
	}

	public final boolean hasValidLocation() {
		return location != null && location.isValid();
	}

	public final boolean isTiming() {
		return location.isValid() && !inUse;
	}

	public final long getTimeToReview() {

		if (isTiming()) {
			// For example, a threshold of 20000 and an age of 5000 give 15000; ages near the
			// threshold return the 1000 floor.
			return Math.max(1000L, reviewThreshold - Math.max(0, location.duration()));
		}

		// No job right now
		return Long.MAX_VALUE;
	}

	public final void checkReview() {

		if (isTiming()) {
			// Location age
			if (Math.max(0, location.duration()) >= reviewThreshold) {
				clearLocation();
			}
		}
	}

	public final void clearLocation() {

		if (hasValidLocation()) {}

		location.invalidate();
		changed = true;
	}

}
