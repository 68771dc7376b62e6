/*
 * Runs the same upload measurement as an AsyncTask. doInBackground drives one
 * BackgroundDataTransfer on a worker thread with a fixed 60 MB per thread in 512 KB chunks, for up
 * to six tries. It samples the bytes sent every 20 ms into uploadedBytes and intermediateTime.
 * publishProgress hands the results map to onProgressUpdate on the UI thread, which throttles it,
 * adds the live speed and histogram, and broadcasts it; onPostExecute broadcasts the final map.
 * The sample lists and progress fields are written by the worker and read by onProgressUpdate.
 * Cancelling the task makes the loop stop the upload and return null.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class UploadSpeedBackup extends AsyncTask<HashMap<String, Object>, HashMap<String, Object>, HashMap<String, Object>>{
	private String uURL;
	private String uFilename;
	private Context context;

	List<Long> uploadedBytes = new ArrayList<Long>();
	List<Long> intermediateTime = new ArrayList<Long>();
	HashMap<String, Object> errorMap = new HashMap<String, Object>();
	int uid;
	boolean averageSpeed = false;
	boolean testRunning = true;
	boolean runCompleate = false;
	/**
	 * A fixed try count; unlike the readout choice, it does not depend on the inputs.
	 */
	int maximumTries = 6;
	int threads = 2;
	int histogramUpdates = 0;
	long lastBroadcastUpdate =0;
	long uploadProgress = 0;
	long timerProgress = 0;
	String errorMessage;
	String errorMessagePrivate;
	long maxRunTime;
	
	public UploadSpeedBackup(Context context, String uURL, String uFilename){
		this.context = context;
		this.uURL = uURL;
		this.uFilename = uFilename;
	}
	
	@Override
	protected HashMap<String, Object> doInBackground(@SuppressWarnings("unchecked") HashMap<String, Object>... incomming) {
		HashMap<String, Object> results = new HashMap<String, Object>();
		// Only the first argument is read, so execute must be given at least one map.
		results.putAll(incomming[0]);
		//Signal that the speedtest has started
		results.put("SpeedTestProgress", "Upload-Running");

		// Base URL and file name are joined with no separator added.
		String urlString = uURL +uFilename;
		System.setProperty("http.keepAlive", "false");
		SharedPreferences getPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		averageSpeed = getPrefs.getBoolean("AverageWhileRunning", true);

		SharedPreferences settings=context.getSharedPreferences("ApplicationInfos", Context.MODE_PRIVATE);
		uid = settings.getInt("UID", 0); 
		errorMessage = "";

		Boolean uploadStarted = false;
		long readTransferedBytes = 20;
		long bytesTransfered = 0;
		TrafficStats traffic = new TrafficStats();
		
		BackgroundDataTransfer dataTransfer = new BackgroundDataTransfer();
		int fLength = 62914560; //60MB
		int threadSize = 512*1024;
		// 62,914,560 / 524,288 = 120 chunks per thread.
		int repeats = fLength / (threadSize);
		byte[] data = new byte[threadSize];
		Random rand = new Random();

		//Random payload for the HTTP POST
		rand.nextBytes(data);

		int testTry=0;
		while((testTry < maximumTries) && !runCompleate){
			testTry++;
			errorMessage = "";
			uploadedBytes.clear();
			intermediateTime.clear();
			Log.e("UploadTry", ""+testTry);
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			Boolean readoutMethodTrafficStats = true;
			// Re-read on every try, though results does not change this key in the loop, so every
			// try uses the same method.
			if(results.get("UploadReadoutMethod") != null && ((String)results.get("UploadReadoutMethod")).equalsIgnoreCase("FieldWritten")) readoutMethodTrafficStats = false;
			
			dataTransfer.backgroundUpload(fLength, url, threads, data, repeats, readoutMethodTrafficStats, context);
			
			//Speed test running
			long uploadThreshold = fLength*threads;
			int looperCount = 0;
			boolean threadsFinished = false;
			bytesTransfered = dataTransfer.getUploadedBytes();
			long nanotimeStart = System.nanoTime(), nanotime = System.nanoTime() - nanotimeStart;
			maxRunTime =  10L*1000000000L;
			
			while(nanotime < maxRunTime && bytesTransfered <= uploadThreshold && !threadsFinished){
				if(isCancelled()){
					Log.d("UploadTest", "Cancelled");
					dataTransfer.stopUpload();
					return null;
				}

				//Check if the threads are still alive
				if(!dataTransfer.allUploadThreadsAlive()) threadsFinished=true;

				//Get the current uploaded bytes
				bytesTransfered = dataTransfer.getUploadedBytes();

				//Get the current time
				nanotime = System.nanoTime() - nanotimeStart;

				// The clock restarts and the budget drops to 7 s. uploadStarted is declared
				// outside the try loop, so later tries record from the first poll with the 10 s
				// budget.
				if(!uploadStarted && bytesTransfered>readTransferedBytes){
					//Reset the start counter
					nanotimeStart = System.nanoTime();
					bytesTransfered = dataTransfer.getUploadedBytes();
					nanotime = System.nanoTime() - nanotimeStart;
					uploadStarted = true;
					maxRunTime =  7L*1000000000L;
				}
				else if(uploadStarted){

					//Record the sample
					intermediateTime.add(System.nanoTime());
					uploadedBytes.add(bytesTransfered);

					//Publish to not spam the system
					if(looperCount > 2){
						// Whole-number percentages of the byte threshold and the time budget, e.g.
						// 3.5 s of 7 s gives 50.
						uploadProgress = (100*bytesTransfered/uploadThreshold);
						timerProgress = (100*nanotime/(maxRunTime));
						results.put("UploadProgressData", uploadProgress);
						results.put("UploadProgressTime", timerProgress);
						results.put("uploadedData", bytesTransfered);
						publishProgress(results);
					}
					looperCount++;
				}

				SystemClock.sleep(20);
			}
			testRunning = false;
			
			uploadProgress = (100*bytesTransfered/uploadThreshold);
			timerProgress = (100*nanotime/(maxRunTime));
			results.put("UploadProgressData", uploadProgress);
			results.put("UploadProgressTime", timerProgress);
			results.put("uploadedData", bytesTransfered);
			// Set after every try, before its outcome is known; the final map sets it again.
			results.put("SpeedTestProgress", "Upload-Done");
			publishProgress(results);

			long currentProgress = Math.max(uploadProgress, timerProgress);

			errorMessage = dataTransfer.getUploadErrorMessage();
			String errorMessagePrivate = dataTransfer.getUploadErrorMessagePrivate();

			// 95 % with no error, or 75 % with any error, ends the retries; the upload is stopped
			// on both branches before anything else.
			if(	((errorMessage == "") && (currentProgress >= 95)) ){
				runCompleate = true;
				dataTransfer.stopUpload();
			}
			else{
				dataTransfer.stopUpload();
				if(currentProgress >= 75){
					runCompleate = true;			
					errorMessage = "";
				}
				else{
					//Set the error message if its just a empty string
					if(errorMessage == ""){
						errorMessage= "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus)";
						String proxyExceptionURL = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
						if(!proxyExceptionURL.equalsIgnoreCase("")) {
							errorMessage= "Unknown Error - This might be related to your proxy settings (e.g. for AdblockPlus). Try to make an exception for: ";
							proxyExceptionURL = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("proxyExceptionURL", "");
							errorMessage += proxyExceptionURL;
						}
					}

					if(errorMessagePrivate == ""){
						errorMessagePrivate = "Unknown Error";
						if(threadsFinished) errorMessagePrivate = "Unknown Error.";
					}
				}

				//Forward this map to "publish update"
				errorMap.clear();
				errorMap.putAll(results);
				errorMap.put("uploadErrorProgress", currentProgress);
				errorMap.put("uploadErrorProgressData", uploadProgress);
				errorMap.put("uploadErrorProgressTime", timerProgress);
				errorMap.put("uploadErrorTry", testTry);
				errorMap.put("uploadErrorMessage", errorMessagePrivate);			
				errorMap.put("errorFailedWhere", "Upload");
				errorMap.put("ErrorMapIdentification", "ErrorMap");

				if(isCancelled()){
					Log.d("UploadTest", "Cancelled");
					dataTransfer.stopUpload();
					return null;
				}

				// This map carries ErrorMapIdentification, so onProgressUpdate ignores it and
				// nothing is broadcast for it.
				publishProgress(errorMap);
			}
		}
		dataTransfer.stopUpload();
		// Computed even when every try failed; only a completed run is flagged as successful.
		double uSpeed = SpeedCalculationAverage(uploadedBytes, intermediateTime);
		Log.e("UploadSpeed",""+uSpeed);
		results.put("Upload", uSpeed);

		//Generate 20 values that can be plotted as a histogram
		GenerateHistogramValues ghv = new GenerateHistogramValues();
		results.put("UploadHistogram", ghv.histogramValuesFromSpeedTest(uploadedBytes, intermediateTime, uploadProgress, timerProgress, maxRunTime, 20));

		//Signal that the upload speedtest is done
		results.put("SpeedTestProgress", "Upload-Done");
		// A missing UploadSuccessful key is how a failed run shows in the returned map.
		if(runCompleate) results.put("UploadSuccessful", true);
		
		return results;
	}
	
	@Override
	protected void onPreExecute(){ 
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(HashMap<String, Object> ... progress){
		super.onProgressUpdate(progress);

		// Handle live update stuff
		if(progress[0].get("ErrorMapIdentification") == null){
			// Throttle: needs at least 5 samples and a newest sample more than 20 ms after the
			// last broadcast.
			if(uploadedBytes.size() >= 5 && intermediateTime.get(intermediateTime.size()-1) > (lastBroadcastUpdate+(1000000000L/50L))){

				lastBroadcastUpdate = intermediateTime.get(intermediateTime.size()-1);

				double dSpeedTest = SpeedCalculationAverage(uploadedBytes, intermediateTime);

				HashMap<String, Object> update = progress[0];
				
				update.put("Upload",dSpeedTest);

				long displayProgress = Math.max(uploadProgress, timerProgress);

				// The histogram is rebuilt at each further 2.5 % step, e.g. histogramUpdates = 3
				// needs progress above 7.
				if(displayProgress > (histogramUpdates * 100/40)){
					GenerateHistogramValues ghv = new GenerateHistogramValues();
					update.put("UploadHistogram", ghv.histogramValuesFromSpeedTest(uploadedBytes, intermediateTime, uploadProgress, timerProgress, maxRunTime, 20));
					histogramUpdates++;
				}

				sendBroadcastWithUpdates(update);
			}
		}
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		sendBroadcastWithUpdates(result);
	}

	@Override
	protected void onCancelled(HashMap<String, Object> result){
	}
	
	/**
	 * With more than 10 samples, the rate uses indices at 30 % and 85 % (20 samples: 6 and 17);
	 * otherwise it uses the first and last. Returns -1 for 0 or 1 samples, where end <= start. The
	 * quotient is taken in long arithmetic.
	 */
	private double SpeedCalculationAverage(List<Long> downloadList, List<Long> timeList) {
		int start, end, items;
		start = 0;
		end = downloadList.size() - 1;
		items = (int) downloadList.size();

		if ( items > 10 ){
			//Use the samples between 30% and 85%
			start = (items) * 30 / 100;
			end = (items) * 85 / 100;
		}else if ( end <= start ){
			return -1;
		}
		double speed = 1000000000L * (downloadList.get(end) - downloadList.get(start)) / (timeList.get(end) - timeList.get(start));

		return byteToMBit(speed);
	}
	
	/**
	 * Splits the sampled span into 40 equal slices and takes one rate each time a sample passes
	 * the next slice boundary. It sorts the rates and averages the upper half: with 40 rates,
	 * regionMin = 39 × 50 / 100 = 19, so indices 19 to 39 are averaged. The lists must not be
	 * empty.
	 */
	private double SpeedCalculationSpeedTest(List<Long> downloadList, List<Long> timeList) {

		//Calculate results
		long timeSpamStart = timeList.get(0);
		long timeSpamEnd = timeList.get(timeList.size()-1);
		long timeSpamDown = timeSpamEnd - timeSpamStart;
		int slices = 40;
		long timeIncrementPerSlice = timeSpamDown/slices;

		List<Double> speedList = new ArrayList<Double>();

		int sliceIndex=1;
		long timeStampLast = timeList.get(0),timeStampNow=0,timeStampDiff=0;
		long downloadLast = downloadList.get(0),downloadNow=0,downloadDiff=0;
		double speedNow=0;

		//Get the speed for each time slice
		for(int j=0;j<timeList.size();j++){
			timeStampNow= timeList.get(j);
			if(timeStampNow >= (timeIncrementPerSlice)*sliceIndex+timeSpamStart){
				timeStampDiff = timeList.get(j) - timeStampLast;

				downloadNow = downloadList.get(j);
				downloadDiff = downloadNow - downloadLast;

				speedNow = (double) (downloadDiff*1000000000L)/timeStampDiff;

				speedList.add(speedNow);

				timeStampLast = timeList.get(j);
				downloadLast = downloadList.get(j);

				sliceIndex++;
			}
		}

		//order List
		Collections.sort(speedList, new Comparator<Double>() {
			@Override
			public int compare(Double obj1, Double obj2) {
				return obj1.compareTo(obj2);           
			}
		});

		int regionMin = (speedList.size()-1)*50/100;
		int regionMax = (speedList.size())*100/100;

		speedList = speedList.subList(regionMin, regionMax);

		double averageTotalSpeed=0;
		double totalSpeed=0;
		for(double set : speedList) {
			totalSpeed += set;
		}

		// The sum is cast to long before dividing by the count, so the average is a whole number
		// of bytes per second.
		averageTotalSpeed = (long) totalSpeed/speedList.size();

		return byteToMBit(averageTotalSpeed);
	}
	
	@SuppressWarnings("unused")
	private double CurrentSpeed(List<Long> downloadList, List<Long> timeList) {
		long avgThreshold = 500000000L; // 0.5 seconds in nanoseconds
		long timeShift = timeList.get(timeList.size() -1) - avgThreshold;
		int end, pos;
		end = timeList.size() - 1;

		pos = end;
		while ( (pos > 0) && (timeList.get(pos) >= timeShift) ) {
			pos--;
		}

		// Only when a sample older than the averaging interval was found
		if ( pos > 0 ){
			if ( pos > (end -1) ){
				pos = end - 1;
			}

			// A length mismatch between the lists is only logged; the calculation still runs.
			if ( downloadList.size() != timeList.size() ){
				Log.v("CurrentSpeed", "!!!" + downloadList.size() + " and " + timeList.size());
			}
		}

		double speed = 1E09 * (downloadList.get(end) - downloadList.get(pos)) / (timeList.get(end) - timeList.get(pos));
		return byteToMBit(speed);
	}

	private double byteToMBit(double in){
		double outByte = in;

		// Calculate bytes/s to Mbit/s
		outByte = (8d*outByte)/1024d/1024d;

		return outByte;
	}

	/**
	 * Binary megabytes: bytes / 1,048,576.
	 */
	private double byteToMByte(double in){
		double outByte = in;

		// Calculate bytes to MB
		outByte = (outByte)/1024d/1024d;

		return outByte;
	}
	
	/**
	 * Uses the same action and extra key as UploadSpeed, so one receiver serves both classes.
	 */
	private void sendBroadcastWithUpdates(HashMap<String, Object> results){
		Intent resultsIntent = new Intent("TorvoDorSpeedTestUpdate");
		resultsIntent.putExtra("Data", results);
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultsIntent);
	}
}
