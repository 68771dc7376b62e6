/*
 * Measures download throughput by reading the same resource over two parallel HTTP connections for
 * a fixed window, recording cumulative byte counts with nanosecond timestamps, and reducing those
 * samples to one megabit-per-second figure. startDownloadTest drives the read loop. It feeds the
 * sample lists to publishProgress, which broadcasts intermediate results, and at the end to
 * calculateSpeed and the histogram builder. The two sample lists and the progress fields are
 * instance state shared by these methods, so one instance serves one run at a time. cancel may be
 * called while the loop runs and is checked once per iteration.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DownloadSpeed {

    private Context context;
    private String url;
    private String filename;
    private String errorText;
    private int downloadLimit;
    /**
     * Length reported by the server for the first connection, or -1 when it sent none; used to
     * derive the default download limit.
     */
    int contentLength;
    private int uid;

    private boolean sendBroadcast = true;

    /**
     * Parallel lists: entry i of byteSamples is the total bytes read from both streams at the
     * System.nanoTime() value in entry i of timeSamples. They are cleared when the first data
     * arrives, so the first kept sample is the first nonzero reading.
     */
    private List<Long> byteSamples = new ArrayList<>();
    private List<Long> timeSamples = new ArrayList<>();

    /**
     * Length of the measurement window; it also sets the connect and read timeouts and caps the
     * span calculateSpeed evaluates.
     */
    private long testDurationSeconds = 7;

    public DownloadSpeed(Context context, String dURL, String dFilename, boolean sendBroadcast){
        // Get context
        this.context = context;
        this.url = dURL;
        this.filename = dFilename;
        this.sendBroadcast = sendBroadcast;
    }

    /**
     * Set by cancel and polled once per read iteration; a cancelled run returns the copied map
     * without a Download result.
     */
    boolean cancelled = false;
    /**
     * progressUpdates counts histogram refreshes in publishProgress, lastPublishNanos throttles
     * broadcasts, and progressData and progressTime hold the latest percentages so publishProgress
     * and the final histogram can read them.
     */
    private int progressUpdates = 0;
    private long lastPublishNanos = 0;
    private long progressData = 0;
    private long progressTime = 0;

    /**
     * Returns a new map holding everything in speedTestData plus the download results; the
     * argument is not modified. Download, DownloadHistogram and DownloadSuccessful are added only
     * when the loop ends normally. On cancellation or an exception the map is returned with just
     * the progress keys written so far.
     */
    protected HashMap<String,Object> startDownloadTest(HashMap<String,Object> speedTestData) {

        HashMap<String,Object> results = new HashMap<>();
        results.putAll(speedTestData);

        results.put("SpeedTestProgress", "Download-Running");

        final String downloadURL = url + filename;
        HttpURLConnection urlConnection = null;
        HttpURLConnection secondUrlConnection = null;
        // Process-wide setting that turns off HTTP keep-alive for every later HttpURLConnection,
        // not only these two.
        System.setProperty("http.keepAlive", "false");
        errorText = "";

        SharedPreferences AppInfos = context.getSharedPreferences("TorvoDorApplicationInfos", Context.MODE_PRIVATE);
        // UID defaults to 0 when not stored; it selects whose received-byte counter TrafficStats
        // reports for the comparison after the loop.
        uid = AppInfos.getInt("UID", 0);
        try {
            URL url = new URL(downloadURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 7000 ms, matching the test window.
            urlConnection.setConnectTimeout((int) (testDurationSeconds * 1000));
            urlConnection.setReadTimeout((int) (testDurationSeconds * 1000));

            urlConnection.connect();
            secondUrlConnection = (HttpURLConnection) url.openConnection();
            secondUrlConnection.setConnectTimeout((int) (testDurationSeconds * 1000));
            secondUrlConnection.setReadTimeout((int) (testDurationSeconds * 1000));
            secondUrlConnection.connect();
            // A non-OK status only records errorText. For 4xx and 5xx statuses getInputStream
            // below throws, which ends in the catch block.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorText = "Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            contentLength = urlConnection.getContentLength();

            // download the file
            InputStream input = urlConnection.getInputStream();
            InputStream secondInput = secondUrlConnection.getInputStream();

            long downloadedData = 0;


            // Baseline of the received-byte counter for uid, compared with the reading taken after
            // both streams are closed.
            long startTrafficStats = TrafficStats.getUidRxBytes(uid);
            int readUntilMillis = (int) (testDurationSeconds * 1000);
            // Provisional deadline; it is moved forward once the first bytes arrive, so connection
            // set-up does not use up the window.
            long finishTime = System.currentTimeMillis() + readUntilMillis;

            long lastPublish = System.currentTimeMillis();

            // Each stream may skip up to 1 MiB (1048576 bytes) per iteration.
            int bufferSizeBytes = 1024*1024;

            // A configured limit is used only above 512 KiB. Otherwise the limit is twice the
            // content length, since each stream may read the whole file once: a 10 MB file allows
            // 20 MB. Without a known content length only the time limit applies.
            if(speedTestData.get("DownloadLimit") != null && ((Number)speedTestData.get("DownloadLimit")).intValue() > 512*1024){
                downloadLimit = ((Number)speedTestData.get("DownloadLimit")).intValue();
            } else {
                downloadLimit = contentLength > 0 ? contentLength * 2 : Integer.MAX_VALUE;
            }

            boolean testTimeStarted = false;

            // Ends when either the byte limit or the deadline is reached. Each iteration drains
            // both connections in turn and appends one sample pair.
            while (downloadedData < downloadLimit && System.currentTimeMillis()<finishTime) {

                if(isCancelled()){
                    return results;
                }

                // Bytes are discarded rather than stored; each call stops after its 100 ms budget,
                // five skips, end of stream or 1 MiB.
                downloadedData += skipInputStreamWithTimeout(input,bufferSizeBytes,100);
                downloadedData += skipInputStreamWithTimeout(secondInput,bufferSizeBytes,100);

                // The first iteration that brings data restarts the window and drops the empty
                // samples taken while waiting, so timing starts at the first received byte.
                if(!testTimeStarted){
                    testTimeStarted = downloadedData > 0;
                    if(testTimeStarted){
                        // Only delay test timer, when first data is downloaded
                        finishTime = System.currentTimeMillis()+readUntilMillis;
                        byteSamples.clear();
                        timeSamples.clear();
                    }
                }

                byteSamples.add(downloadedData);
                timeSamples.add(System.nanoTime());


                // Progress is published only after at least five samples and with more than 10 ms
                // between publishes; publishProgress throttles broadcasts further to 20 ms.
                if((System.currentTimeMillis()-lastPublish)>10 && downloadedData > 0 && byteSamples.size() >= 5){
                    lastPublish=System.currentTimeMillis();


                    // Percent of the byte limit read, and percent of the window elapsed. Example:
                    // readUntilMillis 7000 with 3500 ms left gives progressTime
                    // (7000-3500)*100/7000 = 50.
                    progressData= 100L*downloadedData/downloadLimit;
                    progressTime= (readUntilMillis - (finishTime-System.currentTimeMillis()))*100L/readUntilMillis;

                    results.put("DownloadProgressData", progressData);
                    results.put("DownloadProgressTime", progressTime);
                    results.put("downloadedData", downloadedData);
                    publishProgress(results);
                }

            }
            input.close();
            secondInput.close();

            urlConnection.disconnect();
            secondUrlConnection.disconnect();
            long endTrafficStats = TrafficStats.getUidRxBytes(uid);
            float TrafficStatsDifference = endTrafficStats - startTrafficStats;

            // Difference between the bytes counted by the loop and the bytes the system counted
            // for uid, also given as a percent of downloadedData.
            results.put("DownloadTrafficStatsDifference", downloadedData - TrafficStatsDifference);
            results.put("DownloadTrafficStatsDifferencePercent", (downloadedData - TrafficStatsDifference)*100.0f / downloadedData);

            // Progress is recomputed after the loop, so the last broadcast and the histogram use
            // the end state.
            progressData= 100L*downloadedData/downloadLimit;
            progressTime= (readUntilMillis - (finishTime-System.currentTimeMillis()))*100L/readUntilMillis;

            results.put("DownloadProgressData", progressData);
            results.put("DownloadProgressTime", progressTime);
            results.put("downloadedData", downloadedData);
            publishProgress(results);
        } catch (Exception e) {
            e.printStackTrace();
            if(errorText.equalsIgnoreCase("")){
                errorText= "Connection was interupted";
            }
            return results;
        } finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
            if (secondUrlConnection != null){
                secondUrlConnection.disconnect();
            }

        }
        // Reached only when the loop ended by limit or deadline; speed and histogram use the full
        // sample lists.
        results.put("Download", calculateSpeed(byteSamples,timeSamples));
        GenerateHistogramValues histogramValues = new GenerateHistogramValues();
        // 7 s in nanoseconds; the multiplication by a long makes it long arithmetic, so it does
        // not overflow int.
        long testDurationNanos=1000000000*testDurationSeconds;
        results.put("DownloadHistogram", histogramValues.histogramValuesFromSpeedTest(byteSamples,timeSamples,progressData,progressTime,testDurationNanos,20));
        results.put("DownloadSuccessful", true);
        return results;
    }

    private Boolean isCancelled(){
        return cancelled;
    }

    public void cancel(){ cancelled = true; }

    /**
     * Broadcasts only when enabled, with at least five samples, and when the newest sample is more
     * than 20 ms (20000000 ns) after the last broadcast. The current speed is added each time. A
     * histogram is added when progress passes progressUpdates*100/40 in integer arithmetic, which
     * gives thresholds of 0, 2, 5, 7, 10 and so on.
     */
    protected void publishProgress(HashMap<String,Object> progressAsHashMap){
        if(sendBroadcast && byteSamples.size() >= 5 && timeSamples.get(timeSamples.size()-1) > (lastPublishNanos+20000000)) {
            lastPublishNanos=timeSamples.get(timeSamples.size() - 1);
            progressAsHashMap.put("Download", calculateSpeed(byteSamples, timeSamples));
            double currentProgress = Math.max(progressData, progressTime);

            if (currentProgress > progressUpdates * 100 / 40) {
                GenerateHistogramValues histogramValues = new GenerateHistogramValues();
                long testDurationNanos = 1000000000 * testDurationSeconds;
                progressAsHashMap.put("DownloadHistogram", histogramValues.histogramValuesFromSpeedTest(byteSamples, timeSamples, progressData, progressTime, testDurationNanos, 20));
                progressUpdates++;
            }
            broadcastProgress(progressAsHashMap);
        }
    }

    /**
     * Splits the sampled span, capped at the test duration, into 20 equal intervals and computes a
     * speed for each. Byte deltas are multiplied by 1e9, so dividing by the interval length in
     * nanoseconds yields bytes per second. The sorted interval speeds between the 40th and 90th
     * percentile are averaged and converted to megabits per second. Fewer than two samples give 0.
     */
    private double calculateSpeed(List<Long> bytes, List<Long> times){
        List<Double> speeds = new ArrayList<>();
        double doubleSpeed = 0;
        if(bytes != null && bytes.size()>1 && times != null && times.size()>1){
            long startTimeInNanos = times.get(0);
            long endTimeInNanos = times.get(Math.min(bytes.size(),times.size())-1) - startTimeInNanos;
            if(endTimeInNanos > (testDurationSeconds*1000000000)){
                endTimeInNanos = (testDurationSeconds*1000000000);
            }
            long deltaTimeInNanos = endTimeInNanos / 20;
            boolean projectSpeed = false;
            double lastTime = times.get(0);
            double lastData = bytes.get(0);
            double dataSum = 0;
            int currentData = 1;
            double deltaProjectedTime = 0;
            // Walks the samples and emits one speed each time an interval boundary is reached,
            // stopping after 20 intervals.
            for(int i=0;i<=(Math.min(bytes.size(),times.size())-1);i++){
                if(currentData > 20){
                    break;
                }
                double currentTime = times.get(i);
                double currentDeltaData = (bytes.get(i)-lastData)*1000000000;
                // A sample exactly on the boundary closes the interval. After a projection only
                // one interval length's share of its delta is added; otherwise the whole delta is
                // added.
                if(currentTime == (startTimeInNanos + currentData * deltaTimeInNanos)){
                    if(projectSpeed){
                        dataSum += currentDeltaData*deltaTimeInNanos/(currentTime-lastTime);
                        projectSpeed = false;
                    } else {
                        dataSum += currentDeltaData;
                    }
                    speeds.add((dataSum/((double)deltaTimeInNanos)));
                    dataSum = 0;
                    projectSpeed = false;
                    lastTime = times.get(i);
                    lastData = bytes.get(i);
                    currentData++;
                } else if (currentTime > (startTimeInNanos + currentData * deltaTimeInNanos)){

                    // The sample lies beyond the current interval: project the data onto it and
                    // process the same sample again for the following interval
                    double deltaTime = currentTime-lastTime;
                    // Example with intervals of 100: lastTime 0 and a sample at 250 carrying 100
                    // bytes. Boundary 100 is crossed first, so 100/250 of the bytes, 40, close
                    // interval 1. The same sample is revisited; boundary 200 is still crossed, and
                    // a full interval's share, 40, closes interval 2. At boundary 300 the sample
                    // falls inside, so the remaining 100*(250-200)/250 = 20 start interval 3.
                    if(projectSpeed){
                        dataSum += deltaTimeInNanos * currentDeltaData / deltaTime;
                        deltaProjectedTime += deltaTimeInNanos;
                    } else {
                        // First boundary crossed by this delta: deltaProjectedTime is the time
                        // from the previous sample to the boundary, and that fraction of the bytes
                        // goes into the closing interval.
                        deltaProjectedTime = (startTimeInNanos + currentData * deltaTimeInNanos) - lastTime;
                        dataSum += deltaProjectedTime * currentDeltaData / deltaTime;
                        projectSpeed = true;
                    }
                    speeds.add((dataSum/((double)deltaTimeInNanos)));
                    dataSum = 0;

                    currentData++;
                    // Stepping i back makes the loop test this same sample against the next
                    // boundary.
                    i--;
                } else {
                    // Sample inside the current interval: after a projection only the bytes for
                    // the time beyond the last boundary are added, otherwise the whole delta. The
                    // sample then becomes the new reference point.
                    if(projectSpeed){
                        double deltaTime = currentTime-lastTime;
                        dataSum += currentDeltaData * (deltaTime-deltaProjectedTime)/deltaTime;
                        projectSpeed=false;
                    } else {
                        dataSum += currentDeltaData;
                    }
                    lastTime = times.get(i);
                    lastData = bytes.get(i);
                }
            }

            Collections.sort(speeds,new Comparator<Double>() {
                @Override
                public int compare(Double lhs, Double rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            // Keeps the sorted range from 40% up to, but not including, 90%. With 20 speeds: lower
            // is 20*40/100-1 = 7 and higher is 20*90/100-1 = 17, so subList(7,17) averages 10
            // values. Short lists whose band would hold one value or fewer are averaged whole.
            int lowerMeasure = speeds.size()*40/100-1;
            int higherMeasure = speeds.size()*90/100-1;

            if(higherMeasure > (lowerMeasure + 1)){
                speeds = speeds.subList(lowerMeasure,higherMeasure);
            }

            double totalSpeed = 0;
            for(double speed: speeds){
                totalSpeed+=speed;
            }

            // The cast applies to totalSpeed before the division, so the sum is truncated to whole
            // bytes per second and divided as a long.
            totalSpeed=(long) totalSpeed/speeds.size();

            doubleSpeed = toMegabits(totalSpeed);

        }
        return doubleSpeed;
    }

    /**
     * Multiplies by 8 and divides by 1024*1024, so 1048576 B/s gives 8.0.
     */
    private double toMegabits(double bytes){
        return 8*bytes/1024/1024;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for the
     * TorvoDorSpeedTestUpdate action get it; the map travels under the Data extra.
     */
    private void broadcastProgress(HashMap<String,Object> data) {
        Intent intent = new Intent("TorvoDorSpeedTestUpdate");
        intent.putExtra("Data", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads into b only up to half its length and returns the number of bytes read; stops at end
     * of stream or after timeoutMillis. The read length is capped by available(), so when nothing
     * is available it asks for zero bytes and keeps polling until the timeout.
     */
    public static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis)
            throws IOException {
        int bufferOffset = 0;
        long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length/2) {
            int readLength = Math.min(is.available(),b.length/2-bufferOffset);
            readLength = is.read(b, bufferOffset, readLength);
            if (readLength == -1) {
                break;
            }
            bufferOffset += readLength;
        }
        return bufferOffset;
    }

    /**
     * Discards up to maxLength bytes. Stops at the time limit, at end of stream, or after five
     * skips, since skipCount counts every skip. Asks for at least one byte when none are
     * available, so skip waits for data rather than returning at once.
     */
    public static int skipInputStreamWithTimeout(InputStream is, int maxLength, int timeoutMillis)
            throws IOException {

        long maxTimeMillis = timeoutMillis + System.currentTimeMillis();

        int totalSkippedBytes = 0;
        int skipCount = 0;
        while (System.currentTimeMillis() < maxTimeMillis && totalSkippedBytes < maxLength && skipCount < 5) {
            int readLength = Math.min(is.available(),maxLength-totalSkippedBytes);
            if(readLength == 0){
                readLength = 1;
            }

            long skippedBytes = is.skip(readLength);
            if (skippedBytes <= 0) {
                break;
            }

            totalSkippedBytes += skippedBytes;
            skipCount ++;
        }

        return (int) totalSkippedBytes;
    }
}
