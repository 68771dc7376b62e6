/*
 * Maps a test count to a wait time. Zero tests gives 0; a count n from 1 to 7 gives 20 minutes ×
 * 3^(n−1), so 7 gives 243 hours; higher counts give 30 days.
 */
package org.torvodor.speedtest;

public class OptimalSpeedTestInterval {

	public long determineOptimalIntervalBetweenSpeedTestInMillis(int amountOfTestsPerformed) {

		long optimalIntervalMillis = 0;

		if (amountOfTestsPerformed == 0) {
			optimalIntervalMillis = 0;
		} else if (amountOfTestsPerformed <= 7) {
			optimalIntervalMillis = (long) ((20 * 60 * 1000) * Math.pow(3, amountOfTestsPerformed - 1));
		} else {
			optimalIntervalMillis = 30L * 24 * 60 * 60 * 1000;
		}

		return optimalIntervalMillis;
	}
}
