/*
 * Holds the two callbacks that SpeedTestService calls after a test, as public fields of one
 * instance shared by the whole process. The service reads a field into a local and checks it for
 * null before each use. An app that never registers a listener therefore gets no onSaveResult and
 * no notification calls, while the rest of the saving still runs. The fields are set and read
 * without locking.
 */
package org.torvodor.speedtest;

import android.content.Context;

import java.util.HashMap;

/**
 * A process-wide singleton holding the app's callbacks for the speed-test service: one listener
 * that saves each finished test and one that sends notifications. While a listener is null, the
 * calls meant for it are skipped.
 */
public class SpeedTestInterfaces {

    //singelton instance
    public final static SpeedTestInterfaces INSTANCE = new SpeedTestInterfaces();

    public interface OnSpeedTestServiceListener {

        /**
         * Receives a copy of the test map; SpeedTestService always passes true as the flag.
         */
        void onSaveResult(HashMap<String, Object> speedTestSummaryMap, boolean speedTestHistoryIsActivated);
    }

    public interface OnSendNotificationListener {

        /**
         * SpeedTestService calls onSendNotificationBackground for TestType BackgroundSpeedTest and
         * onSendNotificationRepeating for any other non-null TestType, each with a copy of the
         * map.
         */
        void onSendNotificationRepeating(Context context, HashMap<String, Object> speedTestSummaryMap);
        void onSendNotificationBackground(Context context, HashMap<String, Object> speedTestSummaryMap);
        void onDismissCurrentWiFiNotification(Context context);
        void onNotifyCurrentWiFiSpeed(Context context);
    }

    //listeners for middle ware communication
    public OnSpeedTestServiceListener onSpeedTestServiceListener;
    public OnSendNotificationListener onSendNotificationListener;

    //private constructor to prevent instantiation
    private SpeedTestInterfaces()
    {

    }

    /**
     * Only one listener of each kind is held: a new one replaces the previous one, and null
     * switches the calls off.
     */
    public void setServiceListener(OnSpeedTestServiceListener listener)
    {
        onSpeedTestServiceListener = listener;
    }

    public void setOnSendNotificationListener(OnSendNotificationListener listener)
    {
        onSendNotificationListener = listener;
    }
}
