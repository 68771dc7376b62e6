/*
 * Keeps two stopwatches with no location: totalTime always runs, and confirmedTime runs only while
 * confirmOpen is set. Both advance lazily in accumulateTime from lastTick to now, so toString and
 * toJSON update them as they read. startUse zeroes both and marks the tracker in use, raising
 * changed for the caller.
 */
package com.obletia.smartposition.internal;

import com.obletia.util.TimeSource;

import org.json.JSONObject;

public final class TimeTracker {

	public long totalLimit = Long.MAX_VALUE;
	public long confirmedLimit = Long.MAX_VALUE;

	public long lastTick = TimeSource.now();
	public long totalTime = 0;
	public long confirmedTime = 0;
	public boolean confirmOpen = false;

	public boolean changed = false;
	public boolean inUse = false;

	public TimeTracker() {
	}

	@Override
	public final String toString() {

		// Advances the timers as a side effect of printing.
		accumulateTime();

		return getClass().getSimpleName() +
			"[valid=true" +
			", in_use=" + inUse +
			", changed=" + changed +
			", total=" + totalTime +
			", confirmed=" + confirmedTime +
			", confirmed_open=" + confirmOpen + "]";
	}

	public final JSONObject toJSON() {

		// Brings the timers up to date so the saved values include time up to this call.
		accumulateTime();

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("total", totalTime );
			json.put("confirmed", confirmedTime );
			json.put("confirm_start", confirmOpen );
		} catch (Exception e) {
			// Return whatever was filled in so far
		}

		return json;
	}

	public final void accumulateTime() {

		long tick = TimeSource.now();
		if (confirmOpen) {
			// A backwards clock step adds zero instead of a negative amount.
			confirmedTime += Math.max(0, tick - lastTick);
		}
		totalTime += Math.max(0, tick - lastTick);
		lastTick = tick;
	}

	//---------------------------------------------------------------------------------------------
	// Split Review Stuff
	//---------------------------------------------------------------------------------------------

	public final boolean isInUse() {
		return inUse;
	}

	public final void startUse() {
		// Zeroes the timers before marking use, so each start counts from this moment.
		reset();
		inUse = true;
		changed = true;
	}

	public final void reset() {
		// Moving lastTick to now keeps earlier elapsed time from being added on the next
		// accumulation; inUse is left as it was.
		lastTick = TimeSource.now();
		totalTime = 0;
		confirmedTime = 0;
		confirmOpen = false;
		changed = true;
	}

}
