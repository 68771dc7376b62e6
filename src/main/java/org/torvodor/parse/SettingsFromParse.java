/*
 * Copies remote settings from the newest "SpeedAnalyticsSettings" Parse object that has a
 * PerformHiddenTests field into the "AnalyticsSettings" preferences. checkIfUpdateNecessaryAndDo
 * limits this to once per configured number of days, by stamping LastUpdate and then starting the
 * asynchronous fetch in updateSettings.
 */
package org.torvodor.parse;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.speedtest.NetworkInformation;

public class SettingsFromParse {

    BackgroundSpeedTestSettings backgroundSpeedTestSettings;

    public SettingsFromParse(){
        backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();
    }

    /**
     * Queries only when the device reports a WiFi, cellular or Ethernet connection. Each setting
     * is overwritten only when the remote object has it, so missing fields keep their previous
     * local values.
     */
    public void updateSettings(final Context context) {
       NetworkInformation mNetworkInformation = new NetworkInformation(context);
        if (mNetworkInformation.connectionIsWiFi()||mNetworkInformation.connectionIsCellular()||mNetworkInformation.connectionIsEthernet()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("SpeedAnalyticsSettings");
            query.orderByDescending("createdAt");
            query.whereExists("PerformHiddenTests");
            query.setLimit(1);

            query.findInBackground(new FindCallback<ParseObject>() {

                @Override
                public void done(List<ParseObject> objects, ParseException e) {

                    try {
                        // Errors and empty results leave every setting untouched.
                        if (e == null && objects.size() > 0) {
                            ParseObject object = objects.get(0);

                            if (object.get("MaxTestsPerWeek") != null) {
                                // longValue() truncates fractional values, so a remote 2.9 is
                                // stored as 2.
                                context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("MaxTestsPerWeek", object.getNumber("MaxTestsPerWeek").longValue()).apply();
                            }
                            if (object.get("MinTestInterval") != null) {
                                context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("MinTestInterval", object.getNumber("MinTestInterval").longValue()).apply();

                            }
                            if (object.get("ReplaceUURLIfDownloadFails") != null) {
                                context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putBoolean("ReplaceUURLIfDownloadFails", object.getBoolean("ReplaceUURLIfDownloadFails")).apply();
                            }
                        }
                    }catch(Exception e1){
                        // This also catches failures such as a null context, so one bad callback
                        // does not crash the app.
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    public void checkIfUpdateNecessaryAndDo (final Context context) {
        // Elapsed whole days, using integer division. For example, 31 days 5 hours gives 31, which
        // exceeds the default 30 and triggers an update, while 30 days 23 hours gives 30 and does
        // not. With no LastUpdate (0), the result is very large, so the first call always updates.
        long timeSinceLastUpdate = (System.currentTimeMillis() - lastUpdate(context))/1000/60/60/24;
        if (timeSinceLastUpdate > updateInterval(context)) {
            // LastUpdate is stamped before the asynchronous fetch runs, so a fetch that fails or
            // is skipped for lack of a connection still waits a full interval before the next try.
            context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("LastUpdate", System.currentTimeMillis()).apply();
            updateSettings(context);
        }
    }

    /**
     * Defaults to 30 days when UpdateInDays is absent or the context is null.
     */
    private int updateInterval (final Context context) {
        if (context != null) {
            return context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).getInt("UpdateInDays", 30);
        } else {
            return 30;
        }
    }

    private long lastUpdate (final Context context) {
        if (context != null) {
            return context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).getLong("LastUpdate", 0);
        } else {
            return 0;
        }
    }
}
