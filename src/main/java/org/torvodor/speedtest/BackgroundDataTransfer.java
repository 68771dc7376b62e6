/*
 * Runs a multi-threaded HTTP upload for a speed test and measures how many bytes were sent.
 * backgroundUpload resets all per-run state and starts one daemon thread per requested connection.
 * Each thread posts a CountingFileRequestBody through its own OkHttpClient call. Progress comes
 * either from the app's TrafficStats transmit counter, measured from a baseline taken at start, or
 * from the sum of bytes the request bodies report. stopUpload cancels the recorded calls and
 * interruptThreads asks each body to stop; the call and body lists are shared with the upload
 * threads.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;

public class BackgroundDataTransfer {

    final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;
    private String uploadErrorMessage;
    private String uploadErrorMessagePrivate;

    private List<Thread> uploadThreads = new ArrayList<>();
    /**
     * Synchronized because each upload thread adds its call while stopUpload may be copying the
     * list.
     */
    private List<Call> uploadCalls = Collections.synchronizedList(new ArrayList<Call>());

    Boolean trafficStatsReadout;

    /**
     * Filled by the upload threads as they start, so for a short time after backgroundUpload
     * returns it can hold fewer bodies than there are threads.
     */
    private List<CountingFileRequestBody> requestBodies = Collections.synchronizedList(new ArrayList<CountingFileRequestBody>());
    Context context;
    int uid = 0;
    long startTxBytes = 0;

    /**
     * Set by stopUpload so that the IOException from a cancelled call isn't reported as an
     * analytics event.
     */
    boolean uploadStopped = false;

    private ArrayList<DataOutputStream> outputStreams = new ArrayList<>();

    private Queue<DataOutputStream> pendingOutputStreams = new LinkedList<>();


    /**
     * Call this before the progress and liveness methods. It clears the previous run's threads,
     * bodies, calls, streams and error messages; earlier threads are only dropped from the lists,
     * not stopped.
     */
    public void backgroundUpload(final int size, final URL url, final int noOfThreads, final byte[] buffer, final int repetitions,Boolean trafficStatsReadout, Context context)
    {
        uploadThreads.clear();
        requestBodies.clear();
        uploadCalls.clear();
        uploadErrorMessage = "";
        uploadErrorMessagePrivate = "";
        outputStreams.clear();
        this.trafficStatsReadout = trafficStatsReadout;
        this.context = context;
        uploadStopped = false;
        initUploadThreads(size, url, noOfThreads, buffer, repetitions,trafficStatsReadout, context);
    }

    private void initUploadThreads(final int size, final URL url, int noOfThreads, final byte[] buffer, final int repetitions,Boolean trafficStatsReadout, Context context) {

        SharedPreferences sharedPreferences =  context.getSharedPreferences("TorvoDorApplicationInfos", Context.MODE_PRIVATE);
        // The UID comes from "TorvoDorApplicationInfos" and falls back to 0 when none is stored.
        uid = sharedPreferences.getInt("UID",0);

        // Baseline for getUploadedBytes. It is taken before any thread starts, so all of the
        // threads' traffic falls after it.
        startTxBytes = TrafficStats.getUidTxBytes(uid);
        for(int i = 0; i < noOfThreads; i++) {
            // Each body gets increaseSize set to the opposite of trafficStatsReadout.
            uploadThreads.add(startUploadThread(size, url, buffer, repetitions,! trafficStatsReadout));
        }
    }

    public Long getUploadedBytes() {
        if(trafficStatsReadout) {
            // Counts every byte the UID sent since the baseline, not only this upload's; for
            // example, a baseline of 1000000 and a current 1500000 give 500000.
            return TrafficStats.getUidTxBytes(uid) - startTxBytes;
        }
        else {
            long uploadedBytes = 0;
            // Sums a copy so threads adding bodies meanwhile can't disturb the loop; before any
            // body is added the result is 0.
            List<CountingFileRequestBody> clonedList = new ArrayList<>(requestBodies);
            if(clonedList.size() > 0) {
                for (CountingFileRequestBody requestBody : clonedList) {
                    if(requestBody != null)
                        uploadedBytes += requestBody.getTotalTransferredData();
                }
            }
            return uploadedBytes;
        }
    }


    /**
     * True if at least one thread is still running; an empty list gives false.
     */
    public Boolean oneUploadThreadsAlive() {
        int size = uploadThreads.size();
        for(int i = 0; i < size; i++) {
            if(uploadThreads.get(i).isAlive())
                return true;
        }
        return false;
    }

    /**
     * True only if every thread is alive; with no threads this returns true.
     */
    public Boolean allUploadThreadsAlive() {
        int size = uploadThreads.size();
        for(int i = 0; i < size; i++) {
            if(! uploadThreads.get(i).isAlive())
                return false;
        }
        return true;
    }


    /**
     * Only signals the request bodies and leaves the OkHttp calls open, whereas stopUpload cancels
     * the calls.
     */
    public void interruptThreads() {
        List<CountingFileRequestBody> clonedList = new ArrayList<>(requestBodies);
        if(clonedList.size() > 0) {
            for (CountingFileRequestBody requestBody : clonedList) {
                if(requestBody != null) {
                    requestBody.stopUpload();
                }
            }
        }
    }

    public void stopUpload() {
        uploadStopped = true;
        // Iterates over a copy because the upload threads add to uploadCalls concurrently.
        for (Call call : new ArrayList<>(uploadCalls)) {
            if(call != null)
                call.cancel();
        }
    }

    public String getUploadErrorMessage() {
        return uploadErrorMessage;
    }

    public String getUploadErrorMessagePrivate() {
        return uploadErrorMessagePrivate;
    }

    private Thread startUploadThread(final int size, final URL url, final byte[] buffer, final int repetitions, final boolean increaseSize) {
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();

                CountingFileRequestBody requestBody = new CountingFileRequestBody(buffer, "multipart/form-data", null, size, repetitions, increaseSize);
                // Registered before the call starts, so getUploadedBytes and interruptThreads can
                // reach it during the upload.
                requestBodies.add(requestBody);

                Request request = new Request.Builder().url(url).post(requestBody).build();
                try {
                    Call call = client.newCall(request);
                    // Recorded before execute() blocks, so stopUpload can cancel the call
                    // mid-upload.
                    uploadCalls.add(call);
                    call.execute();
                } catch (IOException e) {
                    // Errors after stopUpload come from cancellation and aren't sent to analytics;
                    // any other error is printed and sent as an Upload event.
                    if(! uploadStopped) {
                        e.printStackTrace();
                        analyticsEvents.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Upload", "ExceptionOkHttp " + e.toString());
                    }
                }
            }
        });
        // As daemon threads, the uploads don't keep the JVM alive on their own.
        upload.setDaemon(true);
        upload.start();
        return upload;
    }

}
