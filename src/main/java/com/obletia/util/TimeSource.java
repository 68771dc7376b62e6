/*
 * One static clock, so every age check in the location code shares a base.
 */
package com.obletia.util;

/**
 * The library's clock: wall time in milliseconds, the same base as Location.getTime().
 */
public final class TimeSource {

	private TimeSource() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

}
