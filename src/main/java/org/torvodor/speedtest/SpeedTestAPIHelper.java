package org.torvodor.speedtest;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;

import org.torvodor.speedspotapi.R;
import org.torvodor.speedspotapi.SpeedTestAPI;

/**
 * Wraps one speed-test run in SpeedTestService for a single listener. It turns the service's local
 * broadcasts into listener calls and makes sure each one-time result is reported at most once per
 * run.
 */
public class SpeedTestAPIHelper {

    /**
     * Provides helper functions for running SpeedTests
     */


    // internal speed colors object
    SpeedColors speedColors = new SpeedColors();

    Context context; // application context
    SpeedTestAPI.SpeedTestListener listener; // speed test listener to report results to

    // flags to keep track of locally running speed tests
    Boolean running = false;
    Boolean cancelRequested = false;




    /**
     * Initialize the speedtest helper with a context and listener object
     *
     * @param context
     * @param listener A SpeedTestListener or child object
     * @see SpeedTestAPI.SpeedTestListener
     */
    public SpeedTestAPIHelper(Context context, SpeedTestAPI.SpeedTestListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * broadcast receiver to receive events from SpeedTestService / SpeedTest
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // Updates that arrive after the run ended or was cancelled are dropped, because running is
        // cleared before or with unregistering.
        if (running && intent.getSerializableExtra("Data") != null) {
            try {
                    HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("Data");
                    handleUpdate(data);
            } catch (Exception e) {
                // Any failure in one update is logged and swallowed, so the receiver keeps
                // handling later updates.
                e.printStackTrace();
                }
            }
        }
    };

    // tracking of which status items we received already
    boolean connectionReported = false;
    boolean downloadStartSeen = false;
    boolean uploadStartSeen = false;
    boolean pingReported = false;
    boolean downloadResultReported = false;
    boolean uploadResultReported = false;

    // last status update Hashmap
    HashMap<String, Object> lastData = new HashMap<>();


    /**
     * Starts a Speed Test
     */
    public void startSpeedTest() {
        this.startSpeedTest(context);
    }

    /**
     * Stops a Speed Test, if a test was started locally using this class
     */
    public void stopSpeedTest() {
        this.stopSpeedTest(context);
    }

    /**
     * Checks for a service if it is running
     *
     * @param serviceClass
     * @return True if the service is running
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        return isMyServiceRunning(serviceClass, context);
    }





    /**
     * Start a new Speed Test with current context
     *
     * @param context
     */
    public void startSpeedTest(Context context) {
        if (context!=null){
            // start a new speed test
            resetFlags();

            // check if we still have a connection
            NetworkInformation networkInformation = new NetworkInformation(context);
            // With no WiFi, cellular or ethernet connection, only onError fires. Nothing is
            // registered, no service is started, and running stays false.
            if (!networkInformation.connectionIsWiFi() && !networkInformation.connectionIsCellular() && !networkInformation.connectionIsEthernet()){
                // trigger error message
                listener.onError("noConnection", context.getResources().getString(R.string.SpeedTestNoDataConnection));
            } else {

                // register our update receiver
                running = true;
                // Registered before the service is started, so the service's earliest updates
                // already reach this receiver.
                LocalBroadcastManager.getInstance(context).registerReceiver((updateReceiver), new IntentFilter("TorvoDorSpeedTestUpdate"));

                // run the service
                Intent messengerIntent = new Intent(context, SpeedTestService.class);
                context.startService(messengerIntent);
            }
        }
    }

    /**
     * Stops a test if it is running
     *
     * @param context
     */
    public void stopSpeedTest(Context context){
        if (context!=null) {
            // Set before the stop broadcast so that the "Canceled" update it triggers reaches
            // onCancel instead of onError. resetFlags does not clear this flag; only a non-saved
            // "Canceled" update does. It is only set while a local run is active.
            if (running) cancelRequested = true;
            Intent broadcastIntent = new Intent("TorvoDorStopSpeedTest");
            // Stopping only sends a broadcast. The receiver stays registered until the service
            // answers with a "Canceled" update.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Checks for a service if it is running
     *
     * @param serviceClass
     * @param context
     * @return True if the service is running
     */
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        if (context != null){
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE removes the cap on how many services are listed. A match needs the
            // fully qualified class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } else {
            // With no context, the service is reported as not running.
            return false;
        }
    }

    /**
     * Only the per-run "reported once" flags are cleared here. running, cancelRequested and
     * lastData are left as they are.
     */
    private void resetFlags() {
        connectionReported = false;
        downloadStartSeen = false;
        uploadStartSeen = false;
        pingReported = false;
        downloadResultReported = false;
        uploadResultReported = false;
    }


    /**
     * Handles Updates received from Speed test and creates correspondig calls for listeners
     *
     * @param data
     */
    private void handleUpdate(HashMap<String, Object> data) {

        // Stays 0 when an update lacks either progress key, and is passed to the listener as 0.
        int progressTime = 0;
        // Kept even when the update later fails to parse.
        lastData = data;
        try {

            Boolean savedInstance = false;

            // Make sure to report every update only once

            // updates flagged as saved instance state do not end the test on cancel or failure
            if (data.get("SavedInstanceState") != null && (Boolean) data.get("SavedInstanceState")) {
                savedInstance = true;
            }


            // connection type report data (Cellular/Wifi)
            if (!connectionReported && data.get("Connection") != null) {
                // connection only reported once
                connectionReported = true;
                listener.onSpeedTestStarted((String) data.get("Connection"), (String) data.get("SSID"));
            }


            // process any incoming data per SpeedTestProgress
            if (data.get("SpeedTestProgress") != null) {
                String progress = (String) data.get("SpeedTestProgress");

                // Progress names are compared case-insensitively.
                if (progress.equalsIgnoreCase("Download-Running")) {
                    // PING
                    if (!pingReported && data.get("Ping") != null) {
                        pingReported = true;
                        listener.onPingResult(((Number) data.get("Ping")).intValue(), speedColors.pingColor(((Number) data.get("Ping")).doubleValue()), context.getResources().getString(R.string.PingUnit));
                    }
                    // DOWNLOAD
                    if (data.get("DownloadProgressData") != null && data.get("DownloadProgressTime") != null) {
                        // Both values must be Long, not Integer. Any other type throws, and the
                        // outer catch then skips the rest of this update. The larger of the two
                        // becomes the progress, e.g. data 4200 and time 3800 give 4200.
                        progressTime = (int) Math.max(((Long) data.get("DownloadProgressData")).longValue(), ((Long) data.get("DownloadProgressTime")).longValue()); // data time and total time can be seen as progress times
                    }

                    if (data.get("Download") != null) {
                        float downloadValue = ((Number) data.get("Download")).floatValue();
                        listener.onDownloadUpdate(downloadValue, speedColors.downloadSpeedColor(downloadValue), context.getResources().getString(R.string.DownloadUnit), progressTime);
                    }

                } else if (progress.equalsIgnoreCase("Upload-Running")) {
                    // upload progress send when switching => download data complete

                    if (!downloadResultReported && data.get("Download") != null && data.get("DownloadHistogram") != null && data.get("downloadedData") != null) {
                        // final download results
                        downloadResultReported = true;
                        listener.onDownloadResult(((Number) data.get("Download")).floatValue(), speedColors.downloadSpeedColor(((Number) data.get("Download")).doubleValue()), context.getResources().getString(R.string.DownloadUnit));
                    }

                    // UPLOAD
                    if (data.get("UploadProgressData") != null && data.get("UploadProgressTime") != null) {
                        progressTime = (int) Math.max(((Long) data.get("UploadProgressData")).longValue(), ((Long) data.get("UploadProgressTime")).longValue());
                    }

                    if (data.get("Upload") != null) {
                        float upload = ((Number) data.get("Upload")).floatValue();
                        listener.onUploadUpdate(upload, speedColors.uploadSpeedColor(upload), context.getResources().getString(R.string.UploadUnit), progressTime);
                    }


                } else if (progress.equalsIgnoreCase("Upload-Done") || progress.equalsIgnoreCase("Saving")) {

                    // send upload results if not received already
                    if (!uploadResultReported && data.get("Upload") != null && data.get("UploadHistogram") != null && data.get("uploadedData") != null) {
                        uploadResultReported = true;
                        listener.onUploadResult(((Number) data.get("Upload")).floatValue(), speedColors.uploadSpeedColor(((Number) data.get("Upload")).doubleValue()), context.getResources().getString(R.string.UploadUnit));
                    }

                } else if (progress.equalsIgnoreCase("Done")) {

                    // A fallback in case no "Upload-Running" update carried the complete download
                    // result. The flags keep it from being reported twice.
                    if (!downloadResultReported && data.get("Download") != null && data.get("DownloadHistogram") != null && data.get("downloadedData") != null) {
                        // download results
                        downloadResultReported = true;
                        listener.onDownloadResult(((Number) data.get("Download")).floatValue(), speedColors.downloadSpeedColor(((Number) data.get("Download")).doubleValue()), context.getResources().getString(R.string.DownloadUnit));
                    }

                    if (!uploadResultReported && data.get("Upload") != null && data.get("UploadHistogram") != null && data.get("uploadedData") != null) {
                        // upload results
                        uploadResultReported = true;
                        listener.onUploadResult(((Number) data.get("Upload")).floatValue(), speedColors.uploadSpeedColor(((Number) data.get("Upload")).doubleValue()), context.getResources().getString(R.string.UploadUnit));
                    }

                    // unregister broadcast receiver
                    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(updateReceiver);
                    running = false;

                    // Defaults used when a key is missing. A ping of 999 is above every ping bound
                    // in the quality methods, e.g. the browse limit of 998, so a missing ping
                    // never earns a ping-based quality above 1.
                    int ping = 999;
                    float download = 0;
                    float upload = 0;

                    if (data.get("Ping") != null)
                        ping = ((Number) data.get("Ping")).intValue();

                    if (data.get("Download") != null)
                        download = ((Number) data.get("Download")).floatValue();

                    if (data.get("Upload") != null)
                        upload = ((Number) data.get("Upload")).floatValue();


                    listener.onSpeedTestDone(true,
                                (String) data.get("Connection"), (String) data.get("SSID"),
                                ping, speedColors.pingColor(ping), context.getResources().getString(R.string.PingUnit),
                                download, speedColors.downloadSpeedColor(download), context.getResources().getString(R.string.DownloadUnit),
                                upload, speedColors.uploadSpeedColor(upload), context.getResources().getString(R.string.UploadUnit),
                                qualityEmail(ping, download, upload),
                                qualityBrowse(ping, download, upload),
                                qualityGame(ping, download, upload),
                                qualityStream(ping, download, upload),
                                qualityVideochat(ping, download, upload)
                        );
                } else if (progress.equalsIgnoreCase("Canceled")) {

                    // Updates replayed from saved instance state must not end the run or call the
                    // listener.
                    if (!savedInstance) {
                        // Speed Test canceled, unregister receiver
                        running = false;
                        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(updateReceiver);

                            // A cancel that was not requested through stopSpeedTest is reported as
                            // an interrupted connection.
                            if (this.cancelRequested) {
                                listener.onCancel();
                            } else {
                                listener.onError("connectionInterrupted", context.getResources().getString(R.string.ConnectionInterrupted));
                            }

                        cancelRequested = false;
                    }
                } else if (progress.equalsIgnoreCase("Failed_Unknown")) {
                    if (!savedInstance) {
                        running = false;
                        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(updateReceiver);
                        listener.onError("connectionInterrupted", context.getResources().getString(R.string.TryAgainLaterAndLetUsKnow));
                    }
                }
            }
        } catch (Exception e) {
            // A cast failure ends processing of this update. Listener calls made before it are not
            // undone.
            e.printStackTrace();
        }
    }


    /**
     * Determines Email Quality
     *
     * @param ping     Ping Value in Milliseconds
     * @param download Download Result in Mbps
     * @param upload   Upload Result in Mbps
     * @return Email Quality as integer from 1 (lowest) to 5 (higest)
     */
    public int qualityEmail(int ping, float download, float upload) {
        // ping is not considered for email


        int quality = 1;

        // Bands are tried from best to worst, and the first match wins. All bounds are inclusive.
        // Ping is not used. Example: download 4 and upload 0.5 miss band 4 on upload (0.5 < 0.6)
        // and land at 3.
        if (download >= 5 && upload >= 1) {
            quality = 5;
        } else if (download >= 3 && upload >= 0.6) {
            quality = 4;
        } else if (download >= 1 && upload >= 0.2) {
            quality = 3;
        } else if (download >= 0.5 && upload >= 0.1) {
            quality = 2;
        }

        return quality;
    }

    /**
     * Determines Browsing Quality
     *
     * @param ping     Ping Value in Milliseconds
     * @param download Download Result in Mbps
     * @param upload   Upload Result in Mbps
     * @return Browsing Quality as integer from 1 (lowest) to 5 (highest)
     */
    public int qualityBrowse(int ping, float download, float upload) {
        // upload values can be ignored


        int quality = 1;
        // Upload is not used. Example: ping 300 with download 6 misses band 5 on ping and lands at
        // 4.
        if (ping <= 200 && download >= 5) {
            quality = 5;
        } else if (ping <= 600 && download >= 3) {
            quality = 4;
        } else if (ping <= 800 && download >= 1) {
            quality = 3;
        } else if (ping <= 998 && download >= 0.5) {
            quality = 2;
        }

        return quality;
    }

    /**
     * Determines Quality for Gaming
     *
     * @param ping     Ping Value in Milliseconds
     * @param download Download Result in Mbps
     * @param upload   Upload Result in Mbps
     * @return Gaming Qualitiy as integer from 1 (lowest) to 5 (highest)
     */
    public int qualityGame(int ping, float download, float upload) {

        int quality = 1;

        // Bands 3 and 2 share the same bandwidth floors and differ only in ping. Example: ping 250
        // with 1/1 Mbps gives 2.
        if ((ping <= 100 && download >= 2 && upload >= 2)) {
            quality = 5;
        } else if ((ping <= 150 && download >= 1 && upload >= 1)) {
            quality = 4;
        } else if ((ping <= 200 && download >= 0.5 && upload >= 0.5)) {
            quality = 3;
        } else if ((ping <= 300 && download >= 0.5 && upload >= 0.5)) {
            quality = 2;
        }

        return quality;
    }

    /**
     * Determines Quality for watching streams
     *
     * @param pingMillis
     * @param downloadMbps
     * @param uploadMbps
     * @return Streaming Quality as integer from 1 (lowest) to 5 (highest)
     */
    public int qualityStream(int pingMillis, float downloadMbps, float uploadMbps) {

        int quality = 1;
        // upload values can be ignored for streaming

        if (downloadMbps >= 25) {
            quality = 5;
        } else if (downloadMbps >= 15) {
            quality = 4;
        } else if (downloadMbps >= 6) {
            quality = 3;
        } else if (downloadMbps >= 3) {
            quality = 2;
        }

        return quality;
    }

    /**
     * Determines Quality for video chats
     *
     * @param ping     Ping Result in Milliseconds
     * @param download Download Result in Mbps
     * @param upload   Upload Result in Mbps
     * @return Video Chat Qualitiy as integer from 1 (lowest) to 5 (highest)
     */
    public int qualityVideochat(int ping, float download, float upload) {

        int quality = 1;

        // Example: ping 150, download 5 and upload 3.5 miss band 5 on ping and land at 4.
        if ((ping <= 100 && download >= 4 && upload >= 4)) {
            quality = 5;
        } else if ((ping <= 200 && download >= 1 && upload >= 3)) {
            quality = 4;
        } else if ((ping <= 300 && download >= 1 && upload >= 2)) {
            quality = 3;
        } else if ((ping <= 400 && download >= 1 && upload >= 1)) {
            quality = 2;
        }

        return quality;
    }

}
