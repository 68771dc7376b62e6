/*
 * Holds a base location plus two timers: totalTime, which runs while the location is valid, and
 * confirmedTime, which runs only while confirmOpen is set. Timers advance lazily: each
 * accumulateTime adds the time since lastTick and moves lastTick forward, so any read, even
 * toString or toJSON, updates them. getTimeToReview and updateConfirmState compare the timers with
 * the limits and raise changed for callers to poll with consumeChanged, and confirmed and timeout
 * give the verdicts. toJSON and loadFromJSON carry the location and timers across restarts.
 */
package com.obletia.smartposition.internal;

import com.obletia.util.TimeSource;
import com.obletia.smartposition.SmartLocation;

import org.json.JSONObject;

public final class PositionTracker {

	public final SmartLocation location;

	/**
	 * Both limits default to Long.MAX_VALUE, so nothing times out until a caller sets them.
	 */
	public long totalLimit = Long.MAX_VALUE;
	public long confirmedLimit = Long.MAX_VALUE;

	/**
	 * Point up to which the timers have already been accumulated.
	 */
	public long lastTick = TimeSource.now();
	public long totalTime = 0;
	public long confirmedTime = 0;
	public boolean confirmOpen = false;

	public boolean changed = false;
	public boolean inUse = false;

	public PositionTracker() {
		location = new SmartLocation();
	}

	public final void loadFromJSON(JSONObject json) {

		if (json != null) {
			changed = true;
			inUse = false;
			location.fromJSON(json.optJSONObject("base"));
			// Timers are restored only with a valid location, and lastTick is set to now so time
			// spent while the tracker was not running is not counted.
			if (location.isValid()) {
				totalTime = json.optLong("total", 0);
				confirmedTime = json.optLong("confirmed", 0);
				confirmOpen = json.optBoolean("confirm_start", false);
				lastTick = TimeSource.now();
			}
		}
	}

	public final JSONObject toJSON() {

		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("base", location.toJSON());
			if (location.isValid()) {
				// Advances the timers first so the saved values include time up to this call.
				accumulateTime();
				json.put("total", totalTime );
				json.put("confirmed", confirmedTime );
				json.put("confirm_start", confirmOpen );
			}
		} catch (Exception e) {
			// Return whatever was filled in so far
		}

		return json;
	}

	public final boolean hasValidLocation() {
		return location != null && location.isValid();
	}

	private void accumulateTime() {

		if (hasValidLocation()) {
			long tick = TimeSource.now();
			if (confirmOpen) {
				// A clock step backwards counts as zero rather than reducing the timers.
				confirmedTime += Math.max(0, tick - lastTick);
			}
			totalTime += Math.max(0, tick - lastTick);
			lastTick = tick;
		}
	}

	@Override
	public final String toString() {

		// Advances the timers as a side effect of printing.
		accumulateTime();

		return getClass().getSimpleName() +
			"[valid=" + hasValidLocation() +
			", in_use=" + inUse +
			", changed=" + changed +
			", total=" + totalTime +
			", confirmed=" + confirmedTime +
			", confirmed_open=" + confirmOpen +
			", time_to_review=" + (int)getTimeToReview() + "]";
	}

	//---------------------------------------------------------------------------------------------
	// Split Review Stuff
	//---------------------------------------------------------------------------------------------

	public final long getTimeToReview() {

		if (isActive()) {
			accumulateTime();
			// For example, limits 60000 and 30000 with times 10000 and 5000 give min(50000, 25000)
			// = 25000; if under 1000 remains, 1000 is returned.
			return Math.max(1000L, Math.min(totalLimit - totalTime, confirmedLimit - confirmedTime));
		}

		// No job right now
		return Long.MAX_VALUE;
	}

	// Clients
	public final void updateConfirmState() {

		if (isActive()) {

			boolean pastTimeout = false;

			if (hasValidLocation()) {
				accumulateTime();
				// Reaching a limit only raises changed; the location is kept and callers decide
				// through confirmed and timeout.
				pastTimeout = totalTime >= totalLimit || confirmedTime >= confirmedLimit;
			}

			if (pastTimeout) {
				changed = true;
			}
		}
	}

	// Users
	public final void setLocation(SmartLocation source) {

		// Timers restart for any new source; an invalid source leaves the tracker empty and inUse
		// unchanged.
		reset();

		if (source.isValid()) {
			inUse = true;
			location.copyLocation(source);
			changed = true;
		}
	}

	public final void startUse() {

		accumulateTime();

		if (hasValidLocation()) {

			// The total clock restarts only if no confirmed time exists yet, so resuming after
			// confirmation keeps the earlier total.
			if (confirmedTime == 0) {
				lastTick = TimeSource.now();
				totalTime = 0;
			}

			confirmOpen = true;
			changed = true;
		}
	}

	public final void stopUse() {

		accumulateTime();

		if (hasValidLocation()) {
			// Time already confirmed is kept; only further accrual stops.
			confirmOpen = false;
			changed = true;
		}
	}

	// Test
	public final boolean confirmed() {

		if (hasValidLocation()) {
			accumulateTime();
			return confirmedTime >= confirmedLimit;
		}

		return false;
	}
	/**
	 * True when the total limit is closer than the remaining confirmation time, meaning
	 * confirmation can no longer finish in time.
	 */
	public final boolean timeout() {

		if (hasValidLocation()) {
			accumulateTime();
			// For example, limits 60000/30000 and times 10000/0 give 50000 < 30000, which is
			// false.
			return totalLimit - totalTime < confirmedLimit - confirmedTime;
		}

		return false;
	}

	/**
	 * Limits and inUse survive a reset.
	 */
	public final void reset() {
		location.invalidate();
		lastTick = TimeSource.now();
		totalTime = 0;
		confirmedTime = 0;
		confirmOpen = false;
		changed = true;
	}

	public final boolean consumeChanged() {
		boolean result = changed;
		changed = false;
		return result;
	}

	public final boolean isActive() {
		return hasValidLocation() && inUse;
	}

}
