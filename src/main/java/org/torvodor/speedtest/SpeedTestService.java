/*
 * Drives the stages of a speed test in a fixed order on one worker thread, with each stage feeding
 * the next. The ping result may replace the chosen server, and the map returned by the download
 * becomes the input of the upload. Cancelling is cooperative: cancelTest sets a volatile flag and
 * calls cancel on every stage object that exists, and the worker checks the flag between steps.
 * The cancelled and finished flags change under the service's lock, so at most one of "Canceled",
 * a Failed stage or "Done" ends a run. Saving hands the results to the SpeedTestInterfaces
 * listeners and to SaveTestsToServer, and background tests then schedule their next run.
 */
package org.torvodor.speedtest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.backgroundSpeedTest.RepeatingSpeedTestAlarmReciever;

/**
 * Runs one speed test at a time on a worker thread: general information, external IP, server and
 * ping, download, upload, saving. After each stage the values so far go out as the local broadcast
 * "TorvoDorSpeedTestUpdate", the map under "Data" and the stage under "SpeedTestProgress".
 * Started without extras it is a manual test from the Speed tab; the alarm receiver and the
 * connection-change handler start background tests with TestType, SSID, ConnectionType, ID,
 * WaitIfBusy, Repeating, EndInMillis, RunNumber and StartTime. stopService and the local broadcast
 * "TorvoDorStopSpeedTest" cancel a running test with "Canceled".
 */
public class SpeedTestService extends Service {

    // Reserved schedule ID of a wait-if-busy retry; a connection change removes it together with
    // the background-test reminder (RemoveAllBackgroundTestsAndWaitIfBusy)
    private static final int WAIT_IF_BUSY_ID = 10000;
    /**
     * RunNumber counts from 0, so retries are scheduled only for runs 1 and 2, and a test is tried
     * at most three times.
     */
    private static final int WAIT_IF_BUSY_MAX_RUNS = 3;
    /**
     * 5 * 60 * 1000 gives 300000 ms between a busy check and the retry.
     */
    private static final long WAIT_IF_BUSY_DELAY_MILLIS = 5 * 60 * 1000L;
    /**
     * The time in seconds that checkNetworkActivity watches for other traffic before a
     * wait-if-busy test.
     */
    private static final long BUSY_CHECK_SECONDS = 10L;

    // Per-network upload readout kept by NetworkInformation; 0 means nothing stored yet
    private static final int UPLOAD_METHOD_TRAFFIC_STATS = 1;
    /**
     * A code is written after every upload and read back by uploadReadoutMethod on the next test
     * of the same network.
     */
    private static final int UPLOAD_METHOD_FIELD_WRITTEN = 2;

    // Limits of 100 MB and more are shown as unlimited in the cellular data-limit dialog
    private static final long UNLIMITED_BYTES = 100L * 1024 * 1024;

    // The settings have no switch for the history, so every test is kept
    private static final boolean HISTORY_ACTIVATED = true;

    /**
     * Set on the first start of this service instance and never cleared, so later starts of the
     * same instance are ignored; stopSelf in the finally ends the instance.
     */
    private Thread worker;
    /**
     * Written from the main thread and read by the worker, hence volatile; changes that have to
     * agree are made under synchronized(this).
     */
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;
    // The last map sent, the base of the "Canceled" update
    private volatile HashMap<String, Object> lastData = new HashMap<>();

    // The running parts, kept so that a cancel can stop them
    private volatile CheckNetworkAktivity networkAktivity;
    /**
     * Each stage object is stored before it runs, so cancelTest can reach it. The cancelled check
     * right after each creation covers a cancel that came before the assignment.
     */
    private volatile ExternalIP externalIP;
    private volatile PingPlusServerTest pingTest;
    private volatile DownloadSpeed downloadSpeed;
    private volatile UploadSpeed uploadSpeed;

    /**
     * A stop broadcast cancels the running stage and ends the service; the cancelTest call in
     * onDestroy then returns at once.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelTest();
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole life of the service and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("TorvoDorStopSpeedTest"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a test is running is dropped
        if (worker == null) {
            // A null intent is treated as a start without extras, that is, as a manual test.
            final Intent startIntent = intent != null ? intent : new Intent();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runSpeedTest(startIntent);
                }
            });
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first, so no stop broadcast arrives during teardown; cancelTest then
        // acts only if a test is still running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        // stopService before the test is done
        cancelTest();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runSpeedTest(Intent intent) {
        HashMap<String, Object> data = new HashMap<>();
        try {
            // A null TestType marks a manual test from here on, in saveResults as well.
            String testType = intent.getStringExtra("TestType");
            boolean waitIfBusy = intent.getBooleanExtra("WaitIfBusy", false);
            // A background test runs only while background tests or the hidden ones are on
            BackgroundSpeedTestSettings settings = new BackgroundSpeedTestSettings();
            // Returning here publishes nothing; the finally block still marks the run finished and
            // stops the service.
            if ("BackgroundSpeedTest".equalsIgnoreCase(testType) && !(settings.performBackgroundTests(this) || settings.performHBTs(this)))
                return;

            // The UID is stored before any stage, so DownloadSpeed and UploadSpeed can read it
            // from the preferences.
            int uid = saveApplicationUID();
            NetworkInformation networkInformation = new NetworkInformation(this);
            // Without a connection the run ends with Failed_NoInternet before anything is
            // measured.
            if (networkInformation.getConnectionType().get("Connection") == null) {
                fail(data, "Failed_NoInternet");
                return;
            }

            // A test scheduled for one network, or one connection type, runs only on it
            String ssid = networkInformation.getCurrentSSID();
            String testSSID = intent.getStringExtra("SSID");
            // The comparisons ignore case; a test scheduled for another network or connection type
            // ends without any update.
            if (testSSID != null && !testSSID.equalsIgnoreCase(ssid))
                return;
            String testConnectionType = intent.getStringExtra("ConnectionType");
            if (testConnectionType != null && !testConnectionType.equalsIgnoreCase((String) networkInformation.getConnectionType().get("Connection")))
                return;
            // With an SSID, the network is marked as having an unfinished test before measuring
            // starts.
            if (ssid != null)
                networkInformation.setTestUnfinished(ssid, waitIfBusy);

            // A busy network postpones the test through retryWhenIdle. If a cancel came during the
            // busy check, no retry is scheduled.
            if (waitIfBusy && networkBusy()) {
                if (!cancelled)
                    retryWhenIdle(intent);
                return;
            }

            // General information, the data limits on cellular and the upload readout
            data = new GeneralSpeedTestInformation(this).getGeneralInformation(data);
            // The limits map is merged into the test data, so its keys travel with every later
            // update.
            if ("Cellular".equals(data.get("Connection")))
                data.putAll(cellularDataLimits(networkInformation));
            data.put("UploadReadoutMethod", uploadReadoutMethod(networkInformation, uid));
            // The live fix is stored as a Location object and also guides chooseServer.
            Location location = IsRelevantForSpeedTesting.lastKnownLocation(this);
            if (location != null)
                data.put("Location", location);
            // Each check between steps ends the run without a further update once cancelTest has
            // published "Canceled".
            if (cancelled)
                return;
            publish(data, "General-Done");

            // External IP
            externalIP = new ExternalIP(this);
            if (cancelled)
                return;
            // The IP lookup may return null; the test then continues without IP fields.
            HashMap<String, Object> ipData = externalIP.startExternalIP();
            if (cancelled)
                return;
            if (ipData != null)
                data.putAll(ipData);
            publish(data, "IP-Done");

            // Server and ping; the ping test keeps the faster of this server and the stored backup
            HashMap<String, Object> server = chooseServer(location);
            pingTest = new PingPlusServerTest(this, server);
            if (cancelled)
                return;
            HashMap<String, Object> pingData = pingTest.startPingTest(5);
            if (cancelled)
                return;
            // The ping result replaces the server only if it names all three of dURL, dFilename
            // and uURL; otherwise the server from chooseServer is kept.
            if (pingData.get("dURL") != null && pingData.get("dFilename") != null && pingData.get("uURL") != null)
                server = pingData;
            // Ping must be a Number; if it is missing, an exception ends the run as
            // Failed_Unknown.
            data.put("Ping", ((Number) pingData.get("Ping")).doubleValue());
            publish(data, "Ping-Done");

            // Download; DownloadSpeed sends the "Download-Running" progress itself
            downloadSpeed = new DownloadSpeed(this, (String) server.get("dURL"), (String) server.get("dFilename"), true);
            if (cancelled)
                return;
            // "Download-Running" is published once here with the data so far; later progress
            // updates come from DownloadSpeed.
            publish(data, "Download-Running");
            HashMap<String, Object> downloadData = downloadSpeed.startDownloadTest(data);
            if (cancelled)
                return;
            // A download map without DownloadSuccessful counts as a transfer that ended short,
            // whatever its other values are.
            if (downloadData.get("DownloadSuccessful") == null) {
                failTransfer(downloadData, networkInformation);
                return;
            }
            // From here on, the map returned by the download stage is the test data; earlier
            // values remain only if that map carries them.
            data = downloadData;
            publish(data, "Download-Done");

            // Upload to uURL as it is: the default and the server-list URLs both name the endpoint;
            // UploadSpeed sends "Upload-Running" and "Upload-Done" itself
            uploadSpeed = new UploadSpeed(this, (String) server.get("uURL"), true);
            if (cancelled)
                return;
            publish(data, "Upload-Running");
            HashMap<String, Object> uploadData = uploadSpeed.startUploadTest(data);
            // A null upload map ends the run with no final update from this class.
            if (uploadData == null || cancelled)
                return;
            // Success means only that UploadSuccessful is present. TrafficStats stays the network
            // default only when it was used and the upload worked; a failure with it, or any run
            // with FieldWritten, stores FieldWritten, and this happens before the failure check.
            boolean uploadSuccessful = uploadData.get("UploadSuccessful") != null;
            // A readout that failed is not tried first again on this network
            networkInformation.setCurrentNetworksDefaultUploadMethod(uploadSuccessful && "TrafficStats".equals(data.get("UploadReadoutMethod")) ? UPLOAD_METHOD_TRAFFIC_STATS : UPLOAD_METHOD_FIELD_WRITTEN);
            if (!uploadSuccessful) {
                failTransfer(uploadData, networkInformation);
                return;
            }
            data = uploadData;

            // From here on the test counts as done and is no longer canceled
            synchronized (this) {
                // finished is set under the same lock that cancelTest takes, so a cancel either
                // wins before this point or is ignored afterwards.
                if (cancelled)
                    return;
                finished = true;
            }
            publish(data, "Saving");
            try {
                // A failure while saving is only logged, and "Done" is still published because the
                // measurement itself succeeded.
                saveResults(data, testType, waitIfBusy, networkInformation, ssid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            publish(data, "Done");
        } catch (Exception e) {
            e.printStackTrace();
            // fail ignores this if "Canceled" or a final stage was already sent.
            fail(data, "Failed_Unknown");
        } finally {
            synchronized (this) {
                // finished is set on every exit, the silent returns included, so a later stop
                // broadcast sends no "Canceled".
                finished = true;
            }
            // stopSelf without a start id ends the service even if more starts arrived meanwhile;
            // those starts were dropped anyway while the worker existed.
            stopSelf();
        }
    }

    private void saveResults(HashMap<String, Object> data, String testType, boolean waitIfBusy, NetworkInformation networkInformation, String ssid) {
        // Without a fix the coordinates stay null, and the statistics entry is then stored without
        // a position.
        Double latitude = null;
        Double longitude = null;
        if (data.get("Location") != null) {
            latitude = ((Location) data.get("Location")).getLatitude();
            longitude = ((Location) data.get("Location")).getLongitude();
        }

        // NetworkInformation counts the tests of a network; the statistics entry only records
        // where and with which access point, so the count is not doubled
        if (ssid != null) {
            networkInformation.addNetworkTestResults(ssid, false);
            if (data.get("BSSID") != null)
                new SpeedTestStatistics().addSpeedTest(this, ssid, (String) data.get("BSSID"), latitude, longitude, true, false, null);
        }

        SharedPreferences statistics = getSharedPreferences("Statistics", Context.MODE_PRIVATE);
        // Read, increment, write: the first successful test turns the missing value 0 into 1.
        statistics.edit().putInt("SuccessuflTests", statistics.getInt("SuccessuflTests", 0) + 1).apply();

        // The field is read once into a local, so a listener replaced on another thread cannot
        // turn null between the check and the call.
        SpeedTestInterfaces.OnSpeedTestServiceListener serviceListener = SpeedTestInterfaces.INSTANCE.onSpeedTestServiceListener;
        if (serviceListener != null)
            serviceListener.onSaveResult(new HashMap<>(data), HISTORY_ACTIVATED);

        // The test goes to SaveTestsToServer after every successful run, whether or not a listener
        // is registered.
        new SaveTestsToServer(this).saveSpeedTest(new HashMap<>(data), true);

        // Tests from the alarm or the connection change; a manual test has no TestType
        if (testType != null) {
            boolean backgroundTest = testType.equalsIgnoreCase("BackgroundSpeedTest");
            SpeedTestInterfaces.OnSendNotificationListener notificationListener = SpeedTestInterfaces.INSTANCE.onSendNotificationListener;
            if (notificationListener != null) {
                if (backgroundTest)
                    notificationListener.onSendNotificationBackground(this, new HashMap<>(data));
                else
                    notificationListener.onSendNotificationRepeating(this, new HashMap<>(data));
            }

            // Repeating tests record only the time of their last success, while background tests
            // schedule their next run.
            if (backgroundTest)
                scheduleNextBackgroundTest(ssid, waitIfBusy);
            else
                networkInformation.setLastSuccessfulRepeatingTest();
        }
    }

    /**
     * The next background test on Wi-Fi, as the reminder with the reserved ID 9999: after the
     * optimal interval for the number of tests of this network, or after the fixed minimum.
     */
    private void scheduleNextBackgroundTest(String ssid, boolean waitIfBusy) {
        BackgroundSpeedTestSettings settings = new BackgroundSpeedTestSettings();
        // With no SSID, background tests off, or repetition off, nothing is scheduled and the
        // chain of background tests stops here.
        if (ssid == null || !(settings.performBackgroundTests(this) || settings.performHBTs(this)) || !settings.repeatBackgroundTests(this))
            return;

        long interval;
        // In optimal mode the interval depends on how many tests this SSID has had; otherwise the
        // configured constant minimum is used.
        if (settings.backgroundTestIntervalTypeOptimal(this))
            interval = new OptimalSpeedTestInterval().determineOptimalIntervalBetweenSpeedTestInMillis(new NetworkInformation(this).numberOfTests(ssid));
        else
            interval = settings.getMinimumConstantRepetitionIntervalInMillis(this);
        // The reminder is set for an absolute time, now plus the interval, and keeps this test's
        // waitIfBusy flag.
        new RepeatingSpeedTestAlarmReciever().setBackgroundTestReminder(this, System.currentTimeMillis() + interval, waitIfBusy);
    }

    /**
     * The same test again later, through the alarm receiver with RunNumber one higher, at most
     * WAIT_IF_BUSY_MAX_RUNS runs.
     */
    private void retryWhenIdle(Intent intent) {
        int runNumber = intent.getIntExtra("RunNumber", 0) + 1;
        if (runNumber >= WAIT_IF_BUSY_MAX_RUNS)
            return;

        Intent retry = new Intent(this, RepeatingSpeedTestAlarmReciever.class);
        // Copying all extras keeps TestType, SSID and ConnectionType, so the retry runs under the
        // same conditions; the four puts below then override the scheduling fields.
        if (intent.getExtras() != null)
            retry.putExtras(intent.getExtras());
        retry.putExtra("ID", WAIT_IF_BUSY_ID);
        retry.putExtra("Repeating", false);
        retry.putExtra("WaitIfBusy", true);
        retry.putExtra("RunNumber", runNumber);

        // FLAG_CANCEL_CURRENT with the fixed request code replaces any pending wait-if-busy retry,
        // so at most one is pending.
        PendingIntent pendingRetry = PendingIntent.getBroadcast(this, WAIT_IF_BUSY_ID, retry, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; set() is inexact, so newer Android
        // versions may deliver the alarm late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAIT_IF_BUSY_DELAY_MILLIS, pendingRetry);
    }

    /**
     * Without TrafficStats the traffic of other apps cannot be seen, and the network counts as idle.
     */
    private boolean networkBusy() {
        if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED || TrafficStats.getTotalTxBytes() == TrafficStats.UNSUPPORTED)
            return false;
        networkAktivity = new CheckNetworkAktivity();
        // A cancel during setup reports busy, and runSpeedTest then returns without a retry
        // because it checks cancelled first.
        if (cancelled)
            return true;
        // The result is the negation of the activity check, which watches the network for
        // BUSY_CHECK_SECONDS seconds.
        return !networkAktivity.checkNetworkActivity(BUSY_CHECK_SECONDS, null);
    }

    /**
     * DownloadSpeed reads the UID from "TorvoDorApplicationInfos", UploadSpeed from
     * "ApplicationInfos".
     */
    private int saveApplicationUID() {
        // TrafficStats counts the app's traffic under this process UID.
        int uid = Process.myUid();
        getSharedPreferences("TorvoDorApplicationInfos", Context.MODE_PRIVATE).edit().putInt("UID", uid).apply();
        getSharedPreferences("ApplicationInfos", Context.MODE_PRIVATE).edit().putInt("UID", uid).apply();
        return uid;
    }

    /**
     * "FieldWritten" counts the bytes written into the request bodies; it is used where
     * TrafficStats has no count for the app, or where the TrafficStats readout failed before.
     */
    private String uploadReadoutMethod(NetworkInformation networkInformation, int uid) {
        // On a device that counts UID bytes, a stored default of 0 or 1 chooses TrafficStats,
        // while a stored 2 forces FieldWritten.
        if (TrafficStats.getUidTxBytes(uid) == TrafficStats.UNSUPPORTED || networkInformation.getCurrentNetworksDefaultUploadMethod() == UPLOAD_METHOD_FIELD_WRITTEN)
            return "FieldWritten";
        return "TrafficStats";
    }

    private HashMap<String, Object> cellularDataLimits(NetworkInformation networkInformation) {
        HashMap<String, Object> limits = networkInformation.getCellularDataLimitsInByte(this);
        for (String key : new String[]{"DownloadLimit", "UploadLimit"}) {
            // The comparison includes the bound: a limit of exactly 104857600 bytes is removed,
            // and one of 104857599 stays.
            if (limits.get(key) != null && ((Number) limits.get(key)).longValue() >= UNLIMITED_BYTES)
                limits.remove(key);
        }
        return limits;
    }

    /**
     * Nearest server to the fix, or to the last saved location; an unreadable server list leaves
     * the configured default server.
     */
    private HashMap<String, Object> chooseServer(Location location) {
        GetURLs getURLs = new GetURLs(this);
        if (location == null)
            location = new GetLastSavedLocation().getLastLocation(this);
        try {
            // When neither source has a fix, null is passed, the same value the fallback below
            // uses after an exception.
            return getURLs.getClosesedOnlineURLFromParseWithLocation(location);
        } catch (Exception e) {
            e.printStackTrace();
            return getURLs.getClosesedOnlineURLFromParseWithLocation(null);
        }
    }

    /**
     * A transfer that ended short: "Failed_NoInternet" when the connection is gone.
     */
    private void failTransfer(HashMap<String, Object> data, NetworkInformation networkInformation) {
        // The connection is checked again after the transfer, so a network lost midway is reported
        // as no internet rather than unknown.
        if (networkInformation.getConnectionType().get("Connection") == null)
            fail(data, "Failed_NoInternet");
        else
            fail(data, "Failed_Unknown");
    }

    private void fail(HashMap<String, Object> data, String stage) {
        synchronized (this) {
            // A run that was canceled or has already ended publishes no failure, so a receiver
            // never sees two final stages.
            if (cancelled || finished)
                return;
            finished = true;
        }
        publish(data, stage);
    }

    /**
     * Stops the running part and sends "Canceled" once, unless the test is done.
     */
    private void cancelTest() {
        synchronized (this) {
            // There is nothing to cancel before the worker exists or once a final stage is set.
            // The flag is set only once, so "Canceled" goes out only once.
            if (worker == null || finished || cancelled)
                return;
            cancelled = true;
        }
        // Every stage field that is set gets cancel(), because the stage that is running cannot be
        // told apart here.
        if (networkAktivity != null)
            networkAktivity.cancel();
        if (externalIP != null)
            externalIP.cancel();
        if (pingTest != null)
            pingTest.cancel();
        if (downloadSpeed != null)
            downloadSpeed.cancel();
        if (uploadSpeed != null)
            uploadSpeed.cancel();

        // "Canceled" carries the values of the last update, so receivers keep what was shown so
        // far.
        publish(new HashMap<>(lastData), "Canceled");
    }

    /**
     * Each update is a copy, so receivers keep a map that does not change any more; the given map
     * may be one that DownloadSpeed or UploadSpeed has already sent, and is left as it is.
     */
    private void publish(HashMap<String, Object> data, String stage) {
        HashMap<String, Object> update = new HashMap<>(data);
        update.put("SpeedTestProgress", stage);
        // lastData is the copy itself, so a "Canceled" update reflects exactly what was last sent.
        lastData = update;
        Intent intent = new Intent("TorvoDorSpeedTestUpdate");
        intent.putExtra("Data", update);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
