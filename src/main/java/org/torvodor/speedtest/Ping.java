/*
 * Measures how quickly HTTP requests complete. Each helper opens a fresh HttpURLConnection for
 * every attempt, reads the body for up to one second, and keeps the shortest elapsed time.
 * startPingTest reports a failure as null, with a reason in lastMessage. pingServer lowers its
 * timeout to the fastest attempt and gives up after a run of slow or failed attempts.
 * bestServerOfListByPing calls pingServer on each candidate's dURL plus "ping.txt" and returns the
 * candidate with the lowest time, while cancel stops those two loops before their next attempt.
 */
package org.torvodor.speedtest;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class Ping {

	/**
	 * Reason for the last failure in startPingTest; it is reset to empty at the start of each run.
	 */
	String lastMessage;
	/**
	 * Checked only between attempts, so a request already in progress still finishes.
	 */
	boolean cancelled = false;

	/**
	 * Returns the shortest of the full request-and-read cycles in milliseconds, capped as below,
	 * or null as soon as any attempt throws. With times 0 no attempt runs, minVal stays infinite
	 * and 999.0 is returned.
	 */
	protected Double startPingTest(int times, String url, String fileName) {
		InputStream stream = null;
		HttpURLConnection urlConnection = null;
		double minVal = Double.POSITIVE_INFINITY;

		try {
			
			String fileURLString = url + fileName;
			lastMessage = "";
			for (int x = 0; x < times; x++) {
				try {
					double startTime = System.currentTimeMillis();
					URL mediaUrl = new URL(fileURLString);
					urlConnection = (HttpURLConnection) mediaUrl
							.openConnection();
					urlConnection.connect();

					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

						// This is important to know if an error has occured
						// during the download
						Log.d("DownloadManager", "Server returned HTTP "
								+ urlConnection.getResponseCode() + " "
								+ urlConnection.getResponseMessage());
						// Set before getInputStream, which throws for error statuses such as 404,
						// so the catch below keeps this message instead of the generic one.
						lastMessage = "Server returned HTTP "
								+ urlConnection.getResponseCode() + " "
								+ urlConnection.getResponseMessage();
					}

					stream = urlConnection.getInputStream();
					byte buffer[] = new byte[1024];

					// read until the end or for at most one second
					while (stream.read(buffer) != -1) {
						if (System.currentTimeMillis() - startTime >= 1000) {
							break;
						}
					}

					double endTime = System.currentTimeMillis();
					if (endTime - startTime < minVal) {

						minVal = endTime - startTime;

					}

				} catch (Exception e) {

					Log.d("DownloadManager", "Exception " + e.toString());
					if( lastMessage.equalsIgnoreCase("") ){
						lastMessage = "Connection was interupted";
					}
					// A single failed attempt aborts the whole measurement; the finally block
					// still closes the last stream and connection.
					return null;
				}
			}

			// if int is too large it is not possible to connect
			// mark it as disconnected
			if (minVal > 1000) {
				// Example: a best time of 1500 ms becomes 999, while exactly 1000 is kept because
				// the test is strict.
				minVal = 999;
			}
			return minVal;

		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Returns the shortest attempt time in milliseconds, or Long.MAX_VALUE when no attempt
	 * completes. timeOut applies to both connect and read and is lowered to each new fastest time,
	 * so later attempts must beat it or count as timeouts.
	 */
	public long pingServer(int timeOut, final String url, int times, int maxTimeouts) {
		InputStream stream = null;
		HttpURLConnection urlConnection = null;
		long minVal = Long.MAX_VALUE;

		try {

			URL mediaUrl = new URL(url);
			int numberOfConsectiveTimeOuts = 0;

			for (int x = 0; x < times && !cancelled; x++) {
				try {
					long startTime = System.currentTimeMillis();
					urlConnection = (HttpURLConnection) mediaUrl.openConnection();
					urlConnection.setConnectTimeout(timeOut);
					urlConnection.setReadTimeout(timeOut);
					urlConnection.connect();
					// the status is requested but not acted upon
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					}

					stream = urlConnection.getInputStream();
					byte buffer[] = new byte[1024];

					// read until the end or for at most one second
					while (stream.read(buffer) != -1) {
						if (System.currentTimeMillis() - startTime >= 1000) {
							break;
						}
					}

					long endTime = System.currentTimeMillis();
					long downloadTime = endTime - startTime;

					if (downloadTime < minVal) {
						minVal = downloadTime;
					}
					
					// Example: timeOut 1000 and a 120 ms attempt lower timeOut to 120, and a later
					// 150 ms attempt then counts as a timeout even though it succeeded.
					// maxTimeouts such attempts in a row end the loop.
					if( downloadTime < timeOut ) {
						timeOut = Long.valueOf(downloadTime).intValue();
						numberOfConsectiveTimeOuts = 0;
					} else {
						numberOfConsectiveTimeOuts++;
						if( numberOfConsectiveTimeOuts >= maxTimeouts ) {
							// Setting x to times ends the for loop after this pass.
							x = times;
						} 
					}
					
				} catch (Exception e) {

					// A thrown attempt, including a connect or read timeout, counts the same as a
					// slow one.
					numberOfConsectiveTimeOuts++;
					if( numberOfConsectiveTimeOuts >= maxTimeouts ) {
						x = times;
					} 
				}
			}

			return minVal;

		} catch (Exception e) {
			// an invalid URL yields no measurement
			return minVal;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * serversList must not be empty, since its first entry is the default result, and entries
	 * without dURL are skipped. The chosen map is changed in place: its "Ping" entry gets the best
	 * time as a Long, or Long.MAX_VALUE if nothing answered.
	 */
	public HashMap<String, Object> bestServerOfListByPing(List<HashMap<String, Object>> serversList, Boolean getOnly3Servers, int numberOfPings, String ignoreServer) {
		long bestPing = Long.MAX_VALUE;
		HashMap<String, Object> bestServerTest = serversList.get(0);
		int timeOutPing = 1000;
		int numberOfTests = 2;
		int numberOfPingTests = 1;
		
		// Three-server mode runs a single round of numberOfPings pings on at most the first three
		// entries; otherwise there are two rounds, the first with one ping per server.
		if( getOnly3Servers ) {
			if( serversList.size() > 3 ) {
				serversList = serversList.subList(0, 3);
			}
			numberOfPingTests = numberOfPings;
			numberOfTests = 1;
		}

		for (int x = 0; x < numberOfTests && !cancelled; x++) {
			
			if( !cancelled ) {
				
				if( x == 1 && !getOnly3Servers ) {
					// Example: numberOfPings 5 gives one ping each in round one and four each in
					// round two, five per server in total.
					numberOfPingTests = numberOfPings - 1;
				}

				for (HashMap<String, Object> test : serversList) {

					long ping;
					if (test.get("dURL") != null) {
						String dURL = (String) test.get("dURL");

						if (ignoreServer != null && dURL.equalsIgnoreCase(ignoreServer)) {
							Log.e("PingServer", "ignored " + ignoreServer);
							// A fixed 1000 means the ignored server is chosen only when no other
							// server measures below 1000.
							ping = 1000;
						} else {
							ping = pingServer(timeOutPing, dURL + "ping.txt", numberOfPingTests, 2 );
						}
						
						// Each result tightens the timeout handed to the next server, so later
						// servers get less time to connect and read.
						if( ping < timeOutPing ) {
							timeOutPing = Long.valueOf(ping).intValue();
						}

						if (ping < bestPing) {
							bestPing = ping;
							bestServerTest = test;
						}
					}
				}
				
			}
		}

		bestServerTest.put("Ping", bestPing);
		return bestServerTest;
	}


	public void cancel() {
		cancelled = true;

	}

}
