package org.torvodor.speedtest;

import java.util.ArrayList;
import java.util.List;

public class GenerateHistogramValues {

	/**
	 * Returns null when either list has fewer than two samples. Returns an empty list when the
	 * progress values are missing or progressTime is not positive. Otherwise it returns exactly
	 * numberOfBins rates, one per equal time slice.
	 */
	public ArrayList<Double> histogramValuesFromSpeedTest(List<Long> transferedBytes, List<Long> time, Long progressBytes, Long progressTime, Long totalTime, int numberOfBins) {
		ArrayList<Double> histogramValues = null;
		if(transferedBytes.size() > 1 && time.size() > 1) {
			histogramValues = new ArrayList<>();
			double lastBytes = 0;
			double lastTime = 0;
			if(transferedBytes != null && time != null && progressTime != null && progressTime.intValue() > 0 &&  progressBytes != null) {
				int numberOfItems = 0;
				// Use the shorter list length so every index is valid in both lists.
				if(time.size() > transferedBytes.size()) {
					numberOfItems = transferedBytes.size();
				} else {
					numberOfItems = time.size();
				}
				long startTime = time.get(0);
				long stopTime = time.get(numberOfItems-1);
				long stepValue;
				// When time progress is ahead, the bins split totalTime instead. Integer division
				// truncates: totalTime 10,500,000 with 20 bins gives 500,000.
				if(progressTime > progressBytes) {
					stepValue= totalTime / (numberOfBins + 1);
				} else {
					// Extrapolates the measured span to 100 % from byte progress, in integer steps
					// left to right. With a span of 5000, 9 bins and 50 %: 100*5000/10/50 = 1000.
					stepValue = 100 * (stopTime - startTime) / (numberOfBins+1) / progressBytes.intValue();
				}

				lastTime = time.get(0);
				lastBytes = transferedBytes.get(0);
				double currentBytes;
				double currentTime;
				double deltaTime;
				double sumDeltaTime = 0;
				double timeInFirstInterval = 0;
				Boolean inPartFirstInterval = false;
				double calculatedValue;
				//start value already lies on the first bin border, so counting starts with the second one
				int currentStep = 1;
				int correctionValue = 0;
				// A value of 1 makes the last sample close a bin even when it is off a border.
				if(progressBytes.intValue() < 95 && progressTime.intValue() < 95) {
					correctionValue = 0;
				} else {
					correctionValue = 1;
				}
				for(int i = 0; i < numberOfItems; i++) {
					currentTime = time.get(i);
					// The 1e9 factor, later divided by a time step, gives bytes per second when
					// timestamps are in nanoseconds.
					currentBytes = 1000000000 * (transferedBytes.get(i) - lastBytes);
					//exactly on a bin border, or the item picked by the correction value
					if(currentTime == startTime+currentStep*stepValue || i == numberOfItems-correctionValue) {
						//do we have a partial interval still, then use remaining
						if(inPartFirstInterval) {
							sumDeltaTime = sumDeltaTime + (stepValue * currentBytes) / (currentTime - lastTime);
							inPartFirstInterval = false;
						}else {
							sumDeltaTime = sumDeltaTime + currentBytes;
						}
						calculatedValue = sumDeltaTime / stepValue;
						histogramValues.add(toMbps(calculatedValue));
						lastTime = time.get(i);
						lastBytes = transferedBytes.get(i);
						sumDeltaTime = 0;
						currentStep++;
					} else if(currentTime > startTime+currentStep*stepValue) { //if over time interval we are interested in
						deltaTime = currentTime - lastTime;
						if(inPartFirstInterval) {
							//a whole bin lies inside the current measurement interval
							sumDeltaTime = sumDeltaTime + (stepValue * currentBytes) / deltaTime;
							timeInFirstInterval = timeInFirstInterval + stepValue;
						} else {
							//share of the current measurement interval up to the bin border
							timeInFirstInterval = startTime + currentStep * stepValue - lastTime;
							sumDeltaTime = sumDeltaTime + (currentBytes * timeInFirstInterval) / deltaTime;
						}

						//get calculated value for interval and add this
						calculatedValue = sumDeltaTime / stepValue;
						histogramValues.add(toMbps(calculatedValue));

						sumDeltaTime = 0;
						currentStep++;
						//redo i as the current time itself also counts to get next bin done
						i--;
						inPartFirstInterval = true;
					} else {
						//until reached interval
						if(inPartFirstInterval) {
							//only the part after the last bin border counts
							deltaTime = currentTime - lastTime;
							// Only the time left after the bins already cut from this sample
							// counts here.
							sumDeltaTime = sumDeltaTime + ((deltaTime - timeInFirstInterval) * currentBytes) / deltaTime;
							inPartFirstInterval = false;
						} else {
							sumDeltaTime = sumDeltaTime + currentBytes;
						}
						lastTime = time.get(i);
						lastBytes = transferedBytes.get(i);
					}
				}
				// Pad with zeros and then trim, so the result length always equals numberOfBins.
				int currentSize = histogramValues.size();
				for(int i = 0; i < numberOfBins - currentSize; i++) {
					histogramValues.add(0.0);
				}
				if(histogramValues.size() > numberOfBins) {
					while(histogramValues.size() > numberOfBins) {
						histogramValues.remove(histogramValues.size()-1);
					}
				}
			}
		}
		return histogramValues;
	}


	/**
	 * Splits the transfer into equal byte slices and reports each slice's size over the time it
	 * took. The result is never null, and it is empty when the progress values are missing or
	 * progressTime is not positive.
	 */
	public ArrayList<Double> histogramValuesFromSpeedTestMethodBytes(List<Long> transferedBytes, List<Long> time, Long progressBytes, Long progressTime, Long totalBytes, int numberOfBins) {
		ArrayList<Double> histogramValues = new ArrayList<>();
		double lastBytes = 0;
		double lastTime = 0;
		if(transferedBytes != null && time != null && progressTime != null && progressTime.intValue() > 0 &&  progressBytes != null) {
			int numberOfItems = 0;
			if(time.size() > transferedBytes.size()) {
				numberOfItems = transferedBytes.size();
			} else {
				numberOfItems = time.size();
			}
			long startBytes = transferedBytes.get(0);
			long stopBytes = transferedBytes.get(numberOfItems-1);
			long stepValue;
			// When byte progress is ahead, totalBytes is split evenly. Otherwise the measured byte
			// span is extrapolated to 100 % from time progress.
			if(progressTime < progressBytes) {
				stepValue= totalBytes / numberOfBins;
			} else {
				stepValue = 100 * (stopBytes - startBytes) / (numberOfBins) / progressTime.intValue();
			}

			lastTime = time.get(0);
			lastBytes = transferedBytes.get(0);
			double currentBytes;
			double deltaBytes;
			double deltaTime;
			double sumDeltaTime = 0;
			double bytesInFirstInterval = 0;
			Boolean inPartFirstInterval = false;
			double calculatedValue;
			//start value is already on first interval (used to calculate intermediate values if needed)
			int currentStep = 1;
			for(int i = 0; i < numberOfItems; i++) {
				currentBytes = transferedBytes.get(i);
				deltaTime = time.get(i) - lastTime;

				//exactly on a bin border in bytes
				if(currentBytes == startBytes+currentStep*stepValue || i == numberOfItems+1) {
					//do we have a partial interval still, then use remaining
					if(inPartFirstInterval) {
						inPartFirstInterval = false;
						sumDeltaTime = sumDeltaTime + (stepValue * deltaTime) / (currentBytes - lastBytes);
					}else {
						sumDeltaTime = sumDeltaTime + deltaTime;
					}
					// Bytes per step divided by elapsed time, scaled by 1e9 to get a per-second
					// rate.
					calculatedValue = 1000000000* stepValue / sumDeltaTime;
					histogramValues.add(toMbps(calculatedValue));
					lastTime = time.get(i);
					lastBytes = transferedBytes.get(i);
					sumDeltaTime = 0;
					currentStep++;
				} else if(currentBytes > startBytes+currentStep*stepValue) { //if over bytes interval we are interested in
					deltaBytes = currentBytes - lastBytes;
					if(inPartFirstInterval) {
						//a whole bin lies inside the current measurement interval
						sumDeltaTime = sumDeltaTime + (stepValue * deltaTime) / deltaBytes;
						bytesInFirstInterval = bytesInFirstInterval + stepValue;
					} else {
						//share of the current measurement interval up to the bin border
						bytesInFirstInterval = startBytes + currentStep * stepValue - lastBytes;
						sumDeltaTime = sumDeltaTime + (deltaTime * bytesInFirstInterval) / deltaBytes;
					}

					//get calculated value for interval and add this
					calculatedValue = 1000000000* stepValue / sumDeltaTime;
					histogramValues.add(toMbps(calculatedValue));

					sumDeltaTime = 0;
					currentStep++;
					//redo i as the current bytes itself also counts to get next bin done
					i--;
					inPartFirstInterval = true;
				} else {
					//until reached interval
					if(inPartFirstInterval) {
						//only the part after the last bin border counts
						deltaBytes = currentBytes - lastBytes;
						sumDeltaTime = sumDeltaTime + ((deltaBytes - bytesInFirstInterval) * deltaTime) / deltaBytes;
						inPartFirstInterval = false;
					} else {
						sumDeltaTime = sumDeltaTime + deltaTime;
					}
					lastTime = time.get(i);
					lastBytes = transferedBytes.get(i);
				}
			}
			int currentSize = histogramValues.size();
			for(int i = 0; i < numberOfBins - currentSize; i++) {
				histogramValues.add(0.0);
			}
			if(histogramValues.size() > numberOfBins) {
				while(histogramValues.size() > numberOfBins) {
					histogramValues.remove(histogramValues.size()-1);
				}
			}
		}
		return histogramValues;
	}

	/**
	 * Converts bytes per second to megabits per second (1024 based).
	 */
	private double toMbps(double bps) {
		// 1,048,576 bytes/s gives 8*1048576/1024/1024 = 8.0.
		return 8*bps/1024/1024;
	}
}
