/*
 * Each start runs a background thread that gathers general network information, external IP data
 * and the last saved location into one map. The map is queued through SaveTestsToServer, and then
 * the whole queue is sent. The service keeps no fields; every start builds a fresh map.
 */
package org.torvodor.speedtest;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Started on each connection change: records the external IP with the network details and the
 * last saved location, queues it and sends the queue when SaveTestsToServer allows it.
 */
public class IPLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The work uses the network, which Android does not allow on the main thread, so every
        // start gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveCurrentIP();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Stops only once the newest start has finished
                    stopSelf(startId);
                }
            }
        }).start();

        // Not sticky: if the process is killed during a run, the system does not restart the
        // service with the lost intent.
        return START_NOT_STICKY;
    }

    private void saveCurrentIP() {
        HashMap<String, Object> values = new GeneralSpeedTestInformation(this).getGeneralInformation(new HashMap<String, Object>());

        // A null result leaves the map with only the general information, and the IP check below
        // then skips queuing.
        HashMap<String, Object> ipData = new ExternalIP(this).startExternalIP();
        if (ipData != null)
            values.putAll(ipData);

        Location location = new GetLastSavedLocation().getLastLocation(this);
        if (location != null) {
            values.put("Latitude", location.getLatitude());
            values.put("Longitude", location.getLongitude());
            values.put("Accuracy", location.getAccuracy());
            // Altitude is added only when the fix has one, so the entry then has no Altitude key
            // rather than a 0.
            if (location.hasAltitude())
                values.put("Altitude", location.getAltitude());
        }

        SaveTestsToServer saveTestsToServer = new SaveTestsToServer(this);
        // Without an IP there is nothing to report
        if (values.get("IP") != null)
            saveTestsToServer.saveIPTestLocaly(values);
        // The send runs even when nothing new was queued on this start, so entries queued earlier
        // get sent as well.
        saveTestsToServer.saveAllLocalIPTestsToServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
