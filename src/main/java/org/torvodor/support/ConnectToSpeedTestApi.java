/*
 * Connects the speed test library's singleton callbacks to this app. Analytics events go to the
 * CreateAnalyticsEvent singleton, finished test summaries are saved through SaveToParse, and
 * notification requests are handled by SendAutomaticNotification. The notification listener is
 * registered only when speedAnalytics is true. The context passed in is stored on the analytics
 * singleton and captured by the listeners.
 */
package org.torvodor.support;

import android.content.Context;

import java.util.HashMap;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.notifications.AnalyticsHelper;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.notifications.SendAutomaticNotification;
import org.torvodor.speedtest.SaveToParse;
import org.torvodor.speedtest.SpeedTestInterfaces;

/*
    This class handles all the calls to the SpeedTest library from your app
 */

public class ConnectToSpeedTestApi {

    public void connectToSpeedTestAPI(final Context context,
                                      boolean speedAnalytics){

        // listener for the SpeedTestAnalyticsEvents-class in the library
        // giving back the analytics information in the library back to your app
        final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
        // Stores the caller's context on the shared analytics singleton. Because this is shared
        // state, each later call to this method replaces it.
        createAnalyticsEvent.context = context;

        SpeedTestAnalyticsEvents.INSTANCE.setAnalyticsListener(new SpeedTestAnalyticsEvents.AnalyticsEventListener() {
            @Override
            public void onCreateEvent(Context context, int screen, String category, String action) {
                // Overloads that receive a context pass that context through, not the one captured
                // from connectToSpeedTestAPI.
                createAnalyticsEvent.createEvent(context,screen,category,action);
            }

            @Override
            public void onCreateEvent(int screen, String category, String action) {
                // Forwards without any context, unlike the matching value-carrying overload below.
                createAnalyticsEvent.createEvent(screen,category,action);
            }

            @Override
            public void onCreateEvent(Context context, int screen, String category, String action, int value) {
                createAnalyticsEvent.createEvent(context,screen,category,action,value);
            }

            @Override
            public void onCreateEvent(int screen, String category, String action, int value) {
                // This overload has no context parameter, so it supplies the context captured from
                // connectToSpeedTestAPI.
                createAnalyticsEvent.createEvent(context,screen,category,action,value);
            }

            @Override
            public void onDispatchHits() {
                createAnalyticsEvent.dispatchHits();
            }

            @Override
            public void initAnalytics() {
                // Analytics setup uses the captured outer context.
                AnalyticsHelper.initAnalytics(context);
            }
        });


        // listener for the SpeedTestInterfaces-class in the library
        // giving back the results and also allowing for notification to be sent
        // back to your app, if needed in your app setup
        SpeedTestInterfaces.INSTANCE.setServiceListener(new SpeedTestInterfaces.OnSpeedTestServiceListener() {
            @Override
            public void onSaveResult(HashMap<String, Object> speedTestSummaryMap, boolean speedTestHistoryIsActivated) {
                // A new SaveToParse is built for each result, bound to the captured outer context.
                SaveToParse saveToParse = new SaveToParse(context);
                saveToParse.saveSpeedTest(speedTestSummaryMap,speedTestHistoryIsActivated);
            }
        });

        // When speedAnalytics is false, no notification listener is set by this method.
        if(speedAnalytics){
            SpeedTestInterfaces.INSTANCE.setOnSendNotificationListener(new SpeedTestInterfaces.OnSendNotificationListener() {
                @Override
                public void onSendNotificationRepeating(Context context, HashMap<String, Object> speedTestSummaryMap) {
                    // Each notification callback builds a fresh SendAutomaticNotification and uses
                    // the context the library supplies.
                    SendAutomaticNotification sendAutomaticNotification = new SendAutomaticNotification();
                    sendAutomaticNotification.checkForNotification(context,speedTestSummaryMap);
                }

                @Override
                public void onSendNotificationBackground(Context context, HashMap<String, Object> speedTestSummaryMap) {
                    SendAutomaticNotification sendAutomaticNotification = new SendAutomaticNotification();
                    sendAutomaticNotification.checkForNotificationBackgroundTest(context,speedTestSummaryMap);
                }

                @Override
                public void onDismissCurrentWiFiNotification(Context context) {
                    SendAutomaticNotification sendAutomaticNotification = new SendAutomaticNotification();
                    sendAutomaticNotification.dismissCurrentWiFiSpeed(context);
                }

                @Override
                public void onNotifyCurrentWiFiSpeed(Context context) {
                    SendAutomaticNotification sendAutomaticNotification = new SendAutomaticNotification();
                    sendAutomaticNotification.notifyCurrentWiFiSpeed(context);
                }
            });
        }

    }
}
