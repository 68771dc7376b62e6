/*
 * Measures upload speed on the calling thread by posting a random payload through a
 * BackgroundDataTransfer that runs two upload threads. While the upload runs, the method polls the
 * byte counter every 20 ms and records (nanoTime, cumulative bytes) pairs in uploadedBytes and
 * intermediateTime. A try ends at the time budget, at the byte threshold or when a thread dies.
 * Tries repeat until progress reaches 95 % with no error, or 75 % with or without one. The results
 * map is sent as local broadcasts while it runs and at the end. cancel() sets a flag that the loop
 * polls; it then stops the transfers and returns null.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;

public class UploadSpeed{
	private String uURL;
	private Context context;
	private boolean broadcastUpdates = true;

	/**
	 * Filled in lockstep, one entry per poll once the upload has started; both are cleared at the
	 * start of every try, so the final speed and histogram describe only the last try.
	 */
	List<Long> uploadedBytes = new ArrayList<Long>();
	List<Long> intermediateTime = new ArrayList<Long>();
	/**
	 * Rebuilt after each failed try as a copy of results plus the error details; this class only
	 * writes it.
	 */
	HashMap<String, Object> errorMap = new HashMap<String, Object>();
	final SpeedTestAnalyticsEvents analytics = SpeedTestAnalyticsEvents.INSTANCE;
	int uid;
	boolean averageSpeed = false;
	boolean testRunning = true;
	boolean runCompleate = false;
	boolean cancelled = false;
	/**
	 * Overwritten in startUploadTest: 15 tries for the TrafficStats readout, 9 for "FieldWritten".
	 */
	int maximumTries = 8;
	/**
	 * Passed to backgroundUpload as the thread count and also multiplies fLimit into the byte
	 * threshold that ends a try.
	 */
	int threads = 2;
	int histogramUpdates = 0;
	long lastBroadcastUpdate =0;
	long uploadProgress = 0;
	long timerProgress = 0;
	/**
	 * Tries 1 to 3 drive dataTransfer and later tries drive legacyDataTransfer; stopTransfers
	 * always shuts down both.
	 */
	BackgroundDataTransfer dataTransfer = new BackgroundDataTransfer();
	BackgroundDataTransfer legacyDataTransfer = new BackgroundDataTransfer();
	String errorMessage;	
	long maxRunTime;
	
	/**
	 * When sendBroadcastWithUpdates is false, reportProgress and finishTest send nothing, and
	 * results only come back as the return value.
	 */
	public UploadSpeed(Context context, String uURL, boolean sendBroadcastWithUpdates){
		this.context = context;
		this.uURL = uURL;
		this.broadcastUpdates = sendBroadcastWithUpdates;
	}

	/**
	 * Works on a copy of incomming, so the caller's map is left unchanged; returns null when
	 * cancelled and the filled copy otherwise.
	 */
	public HashMap<String, Object> startUploadTest(HashMap<String, Object> incomming) {
		HashMap<String, Object> results = new HashMap<String, Object>();
		results.putAll(incomming);
		//Signal that the speedtest has started
		results.put("SpeedTestProgress", "Upload-Running");

		String urlString = uURL;
		// Turns off HTTP keep-alive for the whole process, so each request opens a fresh
		// connection.
		System.setProperty("http.keepAlive", "false");
		SharedPreferences getPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		averageSpeed = getPrefs.getBoolean("AverageWhileRunning", true);

		SharedPreferences settings=context.getSharedPreferences("ApplicationInfos", Context.MODE_PRIVATE);
		uid = settings.getInt("UID", 0); 
		errorMessage = "";

		// Chunk size; each thread sends fLimit / fLength chunks of this buffer, e.g. 60 MB / 128
		// KB = 480.
		int fLength = 131072; //128KB
		byte[] data = new byte[fLength];

		Random rand = new Random();
		rand.nextBytes(data);

		long bytesTransfered = 0;
		//Choose the readout method
		Boolean readoutMethodTrafficStats = true;
		// Only the value "FieldWritten" (any case) switches off the TrafficStats readout; a
		// missing key or any other string keeps it.
		if(results.get("UploadReadoutMethod") != null && ((String)results.get("UploadReadoutMethod")).equalsIgnoreCase("FieldWritten")) readoutMethodTrafficStats = false;

		if(readoutMethodTrafficStats) maximumTries = 15;
		else maximumTries = 9;

		boolean uploadStarted = false;
		int fLimit = 6291456; //6MB
		int testTry=0;
		
		while((testTry < maximumTries) && !runCompleate){
			//Set the size based on the users limitation
			if((results.get("UploadLimit") != null) && (((Number)results.get("UploadLimit")).longValue() > 512*1024 && (((Number)results.get("UploadLimit")).longValue() < 60*1024*1024))){
				fLimit = ((Number)results.get("UploadLimit")).intValue();
				fLength = (fLimit<fLength*10)? (fLimit / 10) : fLength;
			}
			else{
				// testTry still counts completed tries here; 60 MB applies except when the count
				// is 5, 8, 11 or 14, which use 30 MB.
				if (testTry<3) fLimit = 62914560; //60MB
				else if(testTry%3 == 0) fLimit = 62914560; //60MB
				else if(testTry%3 == 1) fLimit = 62914560; //60MB
				else if(testTry%3 == 2) fLimit = 31457280; //30MB
			}

			//Check for a CDN limit
			if(uURL.equalsIgnoreCase("http://cdn.example/uploads/upload_cf.php")){
				// For this one endpoint the per-thread size is capped at 6 MB, whatever the user
				// limit was.
				if(fLimit > 6291456) fLimit = 6291456;
			}

			//The first three tries use the first transfer, the later ones a second instance of it
			Boolean parallelTransfer = true;
			if(testTry > 2) parallelTransfer = false;
			
			int repeats = fLimit / fLength;
			
			// Incremented only after parallelTransfer was chosen, so the first three tries (counts
			// 0 to 2) use dataTransfer.
			testTry++;
			errorMessage = "";
			uploadedBytes.clear();
			intermediateTime.clear();
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			if (parallelTransfer) dataTransfer.backgroundUpload(fLimit, url, threads, data, repeats, readoutMethodTrafficStats, context);
			else legacyDataTransfer.backgroundUpload(fLimit, url, threads, data, repeats, readoutMethodTrafficStats, context);
			
			//Speed test running
			long uploadThreshold = fLimit*threads;
			int looperCount = 0;
			boolean threadsFinished = false;
			
			if (parallelTransfer) bytesTransfered = dataTransfer.getUploadedBytes();
			else bytesTransfered = legacyDataTransfer.getUploadedBytes();
			
			// The 10 s budget covers the wait for the first bytes; after that the budget shrinks
			// to 7 s once the start is detected.
			long nanotimeStart = System.nanoTime(), nanotime = System.nanoTime() - nanotimeStart;
			maxRunTime =  10L*1000000000L;
			
			while(nanotime < maxRunTime && bytesTransfered <= uploadThreshold && !threadsFinished){
				if(isCancelled()){
					stopTransfers();
					return null;
				}

				//Check if the threads are still alive
				if(parallelTransfer && !dataTransfer.allUploadThreadsAlive()) threadsFinished=true;
				else if(!parallelTransfer && !legacyDataTransfer.allUploadThreadsAlive()) threadsFinished =true;

				//Get the current uploaded bytes
				if(parallelTransfer) bytesTransfered = dataTransfer.getUploadedBytes();
				else bytesTransfered = legacyDataTransfer.getUploadedBytes();

				//Get the current time
				nanotime = System.nanoTime() - nanotimeStart;

				// Once more than 20 bytes have gone out, the clock restarts so that connection
				// setup is left out of the window. uploadStarted lives outside the try loop, so
				// later tries skip this reset: they record from the first poll and keep the 10 s
				// budget.
				if(!uploadStarted && bytesTransfered>20){
					//Reset the start counter
					uploadStarted = true;
					nanotimeStart = System.nanoTime();
					if(parallelTransfer) bytesTransfered = dataTransfer.getUploadedBytes();
					else bytesTransfered = legacyDataTransfer.getUploadedBytes();
					nanotime = System.nanoTime() - nanotimeStart;
					maxRunTime =  7L*1000000000L;
				}
				else if(uploadStarted){
					//Record the sample
					intermediateTime.add(System.nanoTime());
					uploadedBytes.add(bytesTransfered);

					//Publish to not spam the system
					if(looperCount > 2){
						// Percentages in whole numbers, e.g. 62,914,560 of 125,829,120 bytes gives
						// 50, and 3.5 s of 7 s gives 50.
						uploadProgress = (100*bytesTransfered/uploadThreshold);
						timerProgress = (100*nanotime/(maxRunTime));
						results.put("UploadProgressData", uploadProgress);
						results.put("UploadProgressTime", timerProgress);
						results.put("uploadedData", bytesTransfered);
						reportProgress(results);
					}
					looperCount++;
				}

				// The 20 ms sleep sets the sample spacing to roughly 50 samples per second.
				SystemClock.sleep(20);
			}
			testRunning = false;
			
			dataTransfer.stopUpload();
			legacyDataTransfer.stopUpload();
			
			// A final report after the loop, so the end state is published even when fewer than
			// four samples were taken.
			uploadProgress = (100*bytesTransfered/uploadThreshold);
			timerProgress = (100*nanotime/(maxRunTime));
			results.put("UploadProgressData", uploadProgress);
			results.put("UploadProgressTime", timerProgress);
			results.put("uploadedData", bytesTransfered);
			reportProgress(results);
			
			// Whichever limit was nearer wins, so a slow link that ran for the full time still
			// counts as 100 %.
			long currentProgress = Math.max(uploadProgress, timerProgress);

			if(parallelTransfer) errorMessage = dataTransfer.getUploadErrorMessage();
			else errorMessage = legacyDataTransfer.getUploadErrorMessage();

			String errorMessagePrivate = "";
			if(parallelTransfer) errorMessagePrivate = dataTransfer.getUploadErrorMessagePrivate();
			else errorMessagePrivate = legacyDataTransfer.getUploadErrorMessagePrivate();

			// Full success needs an empty error message and 95 %. Otherwise 75 % is still accepted
			// and the error is cleared. Below that, a user-facing message is built.
			if(	((errorMessage == "") && (currentProgress >= 95)) ){
				runCompleate = true;
				analytics.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Upload", "Success-Try-" + testTry);
			}
			else{
				if(currentProgress >= 75){
					runCompleate = true;
					analytics.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Upload", "Success75-Try-" + testTry);
					errorMessage = "";
				}
				else{
					//Set the error message if its just a empty string
					if(errorMessage == ""){
						errorMessage= "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
						// When a proxy exception URL is stored in Settings, it is appended to the
						// message.
						String proxyExceptionURLString = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
						if(!proxyExceptionURLString.equalsIgnoreCase("")) {
							errorMessage= "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
							proxyExceptionURLString = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
							errorMessage += proxyExceptionURLString;
						}
					}

					// The internal message gains a trailing period when a thread ended before the
					// time or byte limit, which marks that case.
					if(errorMessagePrivate == ""){
						errorMessagePrivate = "Unknown Error";
						if(threadsFinished) errorMessagePrivate = "Unknown Error.";
					}
				}

				// The snapshot of the failed try is taken before the next try clears the samples.
				errorMap.clear();
				errorMap.putAll(results);
				errorMap.put("uploadErrorProgress", currentProgress);
				errorMap.put("uploadErrorProgressData", uploadProgress);
				errorMap.put("uploadErrorProgressTime", timerProgress);
				errorMap.put("uploadErrorTry", testTry);
				errorMap.put("uploadErrorMessage", errorMessagePrivate);			
				errorMap.put("errorFailedWhere", "Upload");
				errorMap.put("ErrorMapIdentification", "ErrorMap");

				// Cancellation is also checked between tries, so a pending cancel skips the
				// remaining retries.
				if(isCancelled()){
					stopTransfers();
					return null;
				}
			}				

		}

		if(runCompleate) {
			// Uses the samples of the last try; on failure the same calculation is still stored
			// under "Upload".
			double uSpeed = calculateAverageSpeed(uploadedBytes, intermediateTime);
			results.put("Upload", uSpeed);

			//Generate 20 values that can be plotted as a histogram
			GenerateHistogramValues ghv = new GenerateHistogramValues();
			results.put("UploadHistogram", ghv.histogramValuesFromSpeedTest(uploadedBytes, intermediateTime, uploadProgress, timerProgress, maxRunTime, 20));

			//Signal that the upload speedtest is done
			results.put("SpeedTestProgress", "Upload-Done");
			results.put("UploadSuccessful", true);
			
			finishTest(results);
		}else{
			//Failed
			
			double uSpeedError = calculateAverageSpeed(uploadedBytes, intermediateTime);
			// The failure event is skipped when the cancel flag is set.
			if(!cancelled) analytics.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Upload", "Failed-Try-" + testTry);
			
			
			results.put("Upload", uSpeedError);
			//Generate 20 values that can be plotted as a histogram
			GenerateHistogramValues ghv = new GenerateHistogramValues();
			results.put("UploadHistogram", ghv.histogramValuesFromSpeedTest(uploadedBytes, intermediateTime, uploadProgress, timerProgress, maxRunTime, 20));

			finishTest(results);
		}

		stopTransfers();

		return results;
	}
	
	/**
	 * Stops both instances but interrupts only the threads of dataTransfer. It then waits up to
	 * 500 × 4 ms = 2 s per instance for its threads to end, repeating the stop calls while
	 * waiting.
	 */
	private void stopTransfers(){
		dataTransfer.stopUpload();
		dataTransfer.interruptThreads();
		legacyDataTransfer.stopUpload();
		
		int loopCount=0;
		while(dataTransfer.oneUploadThreadsAlive() && loopCount < 500){
			dataTransfer.stopUpload();
			dataTransfer.interruptThreads();
			SystemClock.sleep(4);
			loopCount++;
		}

		loopCount=0;
		while(legacyDataTransfer.oneUploadThreadsAlive() && loopCount < 500){
			legacyDataTransfer.stopUpload();
			SystemClock.sleep(4);
			loopCount++;
		}
		
	}
	
	private Boolean isCancelled(){
		return cancelled;
	}
	
	/**
	 * Only sets the flag; it takes effect at the next 20 ms poll or after the current try.
	 */
	public void cancel(){
		this.cancelled = true;
	}
	
	private void reportProgress(HashMap<String, Object> results){
		
		// Handle live update stuff
		if(broadcastUpdates && (results.get("ErrorMapIdentification") == null)){
			// Broadcasts need at least 5 samples, and the newest sample must be more than 20 ms
			// (1e9 / 50 ns) after the last broadcast; compared with the 20 ms polling, this skips
			// most polls.
			if(uploadedBytes.size() >= 5 && intermediateTime.get(intermediateTime.size()-1) > (lastBroadcastUpdate+(1000000000L/50L))){

				lastBroadcastUpdate = intermediateTime.get(intermediateTime.size()-1);

				double dSpeed = calculateAverageSpeed(uploadedBytes, intermediateTime);
				results.put("Upload", dSpeed);

				long displayProgress = Math.max(uploadProgress, timerProgress);

				// Integer steps of 2.5 %, e.g. histogramUpdates = 3 needs progress above 300 / 40
				// = 7; each rebuild raises the bar by one step.
				if(displayProgress > (histogramUpdates * 100/40)){
					GenerateHistogramValues ghv = new GenerateHistogramValues();
					results.put("UploadHistogram", ghv.histogramValuesFromSpeedTest(uploadedBytes, intermediateTime, uploadProgress, timerProgress, maxRunTime, 20));
					histogramUpdates++;
				}

				sendBroadcastWithUpdates(results);
			}
		}
	}
	
	private void finishTest(HashMap<String, Object> results){
		stopTransfers();
		if(broadcastUpdates && results != null) {
			sendBroadcastWithUpdates(results);
		}
	}
		
	/**
	 * With more than 10 samples, the rate runs between indices at 30 % and 85 % (100 samples: 30
	 * and 85). With 3 to 10 samples it runs from the first to the last. With 2 or fewer it returns
	 * 0, and -1 in the guarded cases. Example: 10,000,000 bytes in 1e9 ns gives 76.29 Mbit/s.
	 */
	private double calculateAverageSpeed(List<Long> downloadList, List<Long> timeList) {
		int start, end, items;
		start = 0;
		end = Math.min(downloadList.size(), timeList.size()) - 1;
		items = (int) downloadList.size();
		double speed = 0d;

		if ( (items > 2) && (timeList.size() > 2) ) {
			if(downloadList.size()>10 && timeList.size()>10){
				//Use the samples between 30% and 85%
				start = (items) * 30 / 100;
				end = (items) * 85 / 100;
			}
			else{
				if ( end == 0 ){
					return -1;
				}
				if ( timeList.get(end) == timeList.get(start) ){
					return -1;
				}
			}
			// The division runs in long arithmetic, so fractional bytes per second are dropped
			// before the conversion to double.
			speed = 1000000000L * (downloadList.get(end) - downloadList.get(start)) / (timeList.get(end) - timeList.get(start));
			speed = byteToMBit(speed);
		}
		return speed;
	}
	
	/**
	 * Binary megabits: bytes/s × 8 / 1,048,576, e.g. 1,048,576 B/s gives 8.0.
	 */
	private double byteToMBit(double in){
		double outByte = in;

		// Calculate bytes/s to Mbit/s
		outByte = (8d*outByte)/1024d/1024d;
	
		return outByte;
	}
	
	/**
	 * Receivers must register with LocalBroadcastManager for this action string and read the map
	 * from the "Data" extra.
	 */
	private void sendBroadcastWithUpdates(HashMap<String, Object> results){
		Intent resultsIntent = new Intent("TorvoDorSpeedTestUpdate");
		resultsIntent.putExtra("Data", results);
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultsIntent);
	}
}
