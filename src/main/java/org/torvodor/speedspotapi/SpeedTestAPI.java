/*
 * Public entry point for speed tests. The constructor builds a SpeedTestAPIHelper from the
 * caller's context and listener, and start, stop and the running check all delegate to it. The
 * nested listener declares callbacks for test start, ping, download and upload progress and
 * results, completion, cancellation and errors.
 */
package org.torvodor.speedspotapi;

import android.content.Context;

import org.torvodor.speedtest.SpeedTestAPIHelper;
import org.torvodor.speedtest.SpeedTestService;

public class SpeedTestAPI {

    /**
     * Created once per SpeedTestAPI, so start and stop act on the same helper; another
     * SpeedTestAPI gets its own helper.
     */
    SpeedTestAPIHelper speedTestAPIHelper;

    public SpeedTestAPI(Context context, SpeedTestListener speedTestListener) {
        speedTestAPIHelper = new SpeedTestAPIHelper(context, speedTestListener);
    }

    public void startSpeedTest() {
        speedTestAPIHelper.startSpeedTest();
    }

    public void stopSpeedTest() {
        speedTestAPIHelper.stopSpeedTest();
    }

    public boolean isSpeedTestRunning() {
        // The answer comes from the helper's isMyServiceRunning check for SpeedTestService, not
        // from state kept in this object.
        return speedTestAPIHelper.isMyServiceRunning( SpeedTestService.class);
    }

    public interface SpeedTestListener {
        public void onSpeedTestStarted(String ip, String provider);
        public void onPingResult(int ping, int radius, String connectionType);
        public void onDownloadUpdate(float speed, int radius, String speedTypeFormat, int progressPercent);
        public void onDownloadResult(float speed, int radius, String connectionType);
        public void onUploadUpdate(float speed, int radius, String speedTypeFormat, int progressPercent);
        public void onUploadResult(float speed, int radius, String connectionType);
        /**
         * Delivers the whole result in one call, with separate radius and format values for ping,
         * download and upload.
         */
        public void onSpeedTestDone(boolean recordedInAndroidBackend, String connectionType, String networkProvider, int ping, int pingMeterRadius, String downloadSpeedTypeFormat, float downloadSpeed, int downloadSpeedMeterRadius, String uploadSpeedTypeFormat, float uploadSpeed, int uploadSpeedMeterRadius, String resultID, int jitterRating, int packetLossRating, int rank, int powerRating, int downloadRating);
        public void onCancel();
        public void onError(String title, String message);
    }
}
