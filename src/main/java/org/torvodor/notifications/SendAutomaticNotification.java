/*
 * Stores the user's notification switches and per-SSID ping, download and upload limits in several
 * private SharedPreferences files, and turns speed-test results into Android notifications.
 * checkForNotification takes a finished test as a HashMap with SSID, BSSID, Ping, Download and
 * Upload entries. It compares the test with each registered limit and with the historical average
 * and standard deviation from Analytics, tracks streaks of bad results, and posts one notification
 * per SSID under a stable random number. checkForNotificationBackgroundTest and
 * notifyCurrentWiFiSpeed post a summary under the shared id -99 instead. CustomNotification builds
 * every notification from two RemoteViews layouts whose texts, colors and quality icons come from
 * the current values, the averages or both.
 */
package org.torvodor.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.torvodor.analytics.Analytics;
import org.torvodor.history.HistoryOneTypeActivity;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedColors;
import org.torvodor.speedtest.SpeedTestStatistics;

/**
 * Holds no fields; every setting lives in SharedPreferences, so separate instances created
 * anywhere read and write the same state, and each call reopens its preferences file by name.
 */
public class SendAutomaticNotification {

    /******************************************************************************************************************************************
    Email
    ******************************************************************************************************************************************/

    public void emailNotificationActive(Context context, boolean active) {
        // Email, Push, Active and the other switches below all share the "AutomaticNotification"
        // file; apply() updates the in-memory copy at once and writes to disk in the background.
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("Email", active).apply();
    }

    public boolean emailNotificationActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Off until it is explicitly switched on.
        return preferences.getBoolean("Email", false);
    }

    public void emailNotificationSubject(Context context, String s) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Stored as given, so passing null or an empty string is kept as such rather than removing
        // the key.
        preferences.edit().putString("EmailSubject", s).apply();
    }

    public String emailNotificationSubject(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Returns null when no subject was ever stored or after removeNotificationSubject.
        return preferences.getString("EmailSubject", null);
    }

    public void removeNotificationSubject(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Removing the key makes the getter fall back to its null default.
        preferences.edit().remove("EmailSubject").apply();
    }



    /***************************************************************************************************************************************
    Settings
    ****************************************************************************************************************************************/

    public void pushNotificationActive(Context context, boolean active) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Push and the other switches share one file but use distinct keys, so toggling one never
        // touches another.
        preferences.edit().putBoolean("Push", active).apply();
    }

    public boolean pushNotificationActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Defaults to true, like ConfirmBadResults; every other switch in this file defaults to
        // false.
        return preferences.getBoolean("Push", true);
    }

    public void notificationActive(Context context, boolean active) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Master switch for checkForNotification only; the background-test and current-Wi-Fi
        // notifications have their own switches.
        preferences.edit().putBoolean("Active", active).apply();
    }

    public boolean notificationActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // While this is false, checkForNotification returns without reading any limit or changing
        // any streak.
        return preferences.getBoolean("Active", false);
    }

    public void notificationsForNewBackgroundTests(Context context, boolean running) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // The only switch read by checkForNotificationBackgroundTest.
        preferences.edit().putBoolean("NewBackgroundTests", running).apply();
    }

    public boolean notificationsForNewBackgroundTests(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Off by default, so background-test notifications must be enabled explicitly.
        return preferences.getBoolean("NewBackgroundTests", false);
    }

    public void notificationsForCurrentWiFiSpeed(Context context, boolean running) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Gates both notifyCurrentWiFiSpeed and dismissCurrentWiFiSpeed, so with this off the
        // summary under id -99 is neither posted by the first nor cancelled by the second.
        preferences.edit().putBoolean("CurrentWiFiSpeed", running).apply();
    }

    public boolean notificationsForCurrentWiFiSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Off by default.
        return preferences.getBoolean("CurrentWiFiSpeed", false);
    }

    public void notificationAfterEveryTest(Context context, boolean active) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // When true, checkForNotification also notifies after a test whose value is within the
        // limit, as long as a limit is registered for that metric and both average and result are
        // known.
        preferences.edit().putBoolean("AfterEveryTest", active).apply();
    }

    public boolean notificationAfterEveryTest(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // Off by default, so a good result normally resets the streak silently.
        return preferences.getBoolean("AfterEveryTest", false);
    }

    public void confirmBadResults(Context context, boolean active) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("ConfirmBadResults", active).apply();
    }

    public boolean confirmBadResults(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotification", Context.MODE_PRIVATE);
        // When true, a single bad result is not enough: the streak for that metric must exceed
        // one, that is two bad tests in a row, before checkForNotification notifies.
        return preferences.getBoolean("ConfirmBadResults", true);   //this is set to TRUE by default
    }

    /**************************************************************************************************************************************************
    Notification on Ping
    ***************************************************************************************************************************************************/

    public void registerSSIDForNotificationPing (Context context, String SSID, float absolutWartlatenz, boolean absolutPing) {
        // The limit is keyed by SSID in its own file and the absolute flag in a second file, so
        // one SSID can hold a ping, a download and an upload limit side by side.
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationPing", Context.MODE_PRIVATE);
        preferences1.edit().putFloat(SSID, absolutWartlatenz).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationPingAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().putBoolean(SSID, absolutPing).apply();
        // Registering any of the three metrics makes sure the SSID has a notification number; an
        // existing number is kept, so re-registering does not change the id.
        generateNumberForSSID(context, SSID);
    }

    public float notificationForSSIDPing(Context context, String SSID) {
        // -2 marks a null SSID and -1 an SSID without a ping limit; callers only test for a
        // negative value, so both mean not registered, while 0 is a valid limit that selects the
        // standard-deviation rule.
        float wartlatenz = -2;
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationPing", Context.MODE_PRIVATE);
            // The -1 default is what lets a stored 0 be told apart from no entry.
            wartlatenz = preferences.getFloat(SSID, -1);
        }
        return wartlatenz;
    }

    public boolean notificationForSSIDAbsolutPing (Context context, String SSID) {
        // Defaults to true for null or unknown SSIDs; checkForNotification reads it only after a
        // nonzero limit was found.
        boolean absolut = true;     //default return value
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationPingAbsolut", Context.MODE_PRIVATE);
            absolut = preferences.getBoolean(SSID, true);
        }
        return absolut;
    }

    //Counts how often a ping is above the limit in a row
    public void numberOfRepeatingBadResultsForSSIDPingUpdate (Context context, String SSID, boolean resultIsBad) {
        // A bad result increments the stored streak and a good one deletes the key, so the getter
        // reports 0 again. Example: bad, bad, good gives 1, 2, then 0.
        if (resultIsBad) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationPingBad", Context.MODE_PRIVATE);
            // apply() updates the in-memory map immediately, so the getter called right afterwards
            // in checkForNotification already sees the new count.
            preferences.edit().putInt(SSID, numberOfRepeatingBadResultsForSSIDPing(context, SSID)+1).apply();
        }
        else {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationPingBad", Context.MODE_PRIVATE);
            // Deleting rather than writing 0 keeps the file free of SSIDs without an active
            // streak; the getter still returns 0.
            preferences.edit().remove(SSID).apply();
        }
    }

    public int numberOfRepeatingBadResultsForSSIDPing (Context context, String SSID) {
        // A null SSID or an SSID with no streak counts as 0.
        int badResultCount = 0;
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationPingBad", Context.MODE_PRIVATE);
            badResultCount = preferences.getInt(SSID, 0);
        }
        return badResultCount;
    }


    /**************************************************************************************************************************************************
    Notification on Download
    ***************************************************************************************************************************************************/

    public void registerSSIDForNotificationDownload (Context context, String SSID, float absolutWartlatenz, boolean absolutDownload) {
        // Same layout as the ping registration, but in the download files; the flag chooses
        // between an absolute floor and a margin below the average.
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationDownload", Context.MODE_PRIVATE);
        preferences1.edit().putFloat(SSID, absolutWartlatenz).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationDownloadAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().putBoolean(SSID, absolutDownload).apply();
        // Shares the number with ping and upload, so all three metrics of one SSID end up in the
        // same notification.
        generateNumberForSSID(context, SSID);
    }

    public float notificationForSSIDDownload (Context context, String SSID) {
        // Same -2 and -1 values as the ping getter; the unregister methods rely on both being
        // negative.
        float wartlatenz = -2;
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDownload", Context.MODE_PRIVATE);
            wartlatenz = preferences.getFloat(SSID, -1);
        }
        return wartlatenz;
    }

    public boolean notificationForSSIDAbsolutDownload (Context context, String SSID) {
        // The default only matters for SSIDs without a registered download limit.
        boolean absolut = true;     //default return value
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDownloadAbsolut", Context.MODE_PRIVATE);
            absolut = preferences.getBoolean(SSID, true);
        }
        return absolut;
    }

    //Counts how often a download is below the limit in a row
    public void numberOfRepeatingBadResultsForSSIDDownloadUpdate (Context context, String SSID, boolean resultIsBad) {
        // Counted separately from ping and upload, so with confirmation on each metric needs its
        // own two bad results in a row.
        if (resultIsBad) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDownloadBad", Context.MODE_PRIVATE);
            preferences.edit().putInt(SSID, numberOfRepeatingBadResultsForSSIDDownload(context, SSID)+1).apply();
        }
        else {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDownloadBad", Context.MODE_PRIVATE);
            // A good download clears only the download streak; ping and upload streaks are
            // untouched.
            preferences.edit().remove(SSID).apply();
        }
    }

    public int numberOfRepeatingBadResultsForSSIDDownload (Context context, String SSID) {
        int badResultCount = 0;
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDownloadBad", Context.MODE_PRIVATE);
            // Missing entries read as 0.
            badResultCount = preferences.getInt(SSID, 0);
        }
        return badResultCount;
    }

    private int notificationDismissesForSSID (Context context, String SSID) {
        // Returns the dismissal count stored under the SSID in its own file, or 0 when the context
        // is null or nothing was stored.
        int return_value = 0;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDismissedCount", Context.MODE_PRIVATE);
            return_value = preferences.getInt(SSID, 0);
        }
        return return_value;
    }

    private long notificationLastDismissedForSSID (Context context, String SSID) {
        // Time of the last dismissal in milliseconds, compared with System.currentTimeMillis in
        // notifyCurrentWiFiSpeed; 0 when nothing is stored, which lets that comparison pass.
        long return_value = 0;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationDismissedLast", Context.MODE_PRIVATE);
            return_value = preferences.getLong(SSID, 0);
        }
        return return_value;
    }

    /**************************************************************************************************************************************************
    Notification on Upload
    ***************************************************************************************************************************************************/

    public void registerSSIDForNotificationUpload (Context context, String SSID, float absolutWartlatenz, boolean absolutUpload) {
        // Upload registration mirrors download: the stored float is either an absolute floor or a
        // margin below the average.
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationUpload", Context.MODE_PRIVATE);
        preferences1.edit().putFloat(SSID, absolutWartlatenz).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationUploadAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().putBoolean(SSID, absolutUpload).apply();
        // Keeps an SSID's existing number when it already has a ping or download limit.
        generateNumberForSSID(context, SSID);
    }

    public float notificationForSSIDUpload (Context context, String SSID) {

        // Same -2 and -1 values as the ping and download getters.
        float wartlatenz = -2;
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationUpload", Context.MODE_PRIVATE);
            wartlatenz = preferences.getFloat(SSID, -1);
        }
        return wartlatenz;
    }

    public boolean notificationForSSIDAbsolutUpload (Context context, String SSID) {
        // Only read once a nonzero upload limit exists.
        boolean absolut = true;     //default return value
        if (SSID!=null) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationUploadAbsolut", Context.MODE_PRIVATE);
            absolut = preferences.getBoolean(SSID, true);
        }
        return absolut;
    }

    //Counts how often the upload is below the limit in a row
    public void numberOfRepeatingBadResultsForSSIDUploadUpdate (Context context, String SSID, boolean resultIsBad) {
        // Upload streak, independent of the ping and download streaks.
        if (resultIsBad) {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationUploadBad", Context.MODE_PRIVATE);
            preferences.edit().putInt(SSID, numberOfRepeatingBadResultsForSSIDUpload(context, SSID)+1).apply();
        }
        else {
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationUploadBad", Context.MODE_PRIVATE);
            // A good upload clears only the upload streak.
            preferences.edit().remove(SSID).apply();
        }
    }

    public int numberOfRepeatingBadResultsForSSIDUpload (Context context, String SSID) {
        int badResultCount = 0;
        if (SSID!=null) {
            SharedPreferences  preferences = context.getSharedPreferences("AutomaticNotificationUploadBad", Context.MODE_PRIVATE);
            // Missing entries read as 0.
            badResultCount = preferences.getInt(SSID, 0);
        }
        return badResultCount;
    }


    /**************************************************************************************************************************************************
     Delete SSID for Notifications
     ***************************************************************************************************************************************************/

    public void unregisterSSIDForNotificationPing (Context context, String SSID) {
        // Removing the ping entries first means the check below only has to look at the other two
        // metrics.
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationPing", Context.MODE_PRIVATE);
        preferences1.edit().remove(SSID).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationPingAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().remove(SSID).apply();

        //the SSID number can only be deleted, after ping, download and upload notifications were removed
        if (notificationForSSIDDownload(context, SSID)<0 && notificationForSSIDUpload(context, SSID)<0) {
            // Both getters return a negative value when no limit is stored, so the number is
            // dropped only when this SSID has no limit left; a later registration then draws a
            // fresh random number.
            SharedPreferences preferences3 = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
            preferences3.edit().remove(SSID).apply();
        }
    }

    public void unregisterSSIDForNotificationDownload (Context context, String SSID) {
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationDownload", Context.MODE_PRIVATE);
        // Removing the download limit makes notificationForSSIDDownload return -1, which stops
        // checkForNotification from testing downloads for this SSID.
        preferences1.edit().remove(SSID).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationDownloadAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().remove(SSID).apply();

        //the SSID number can only be deleted, after ping, download and upload notifications were removed
        if (notificationForSSIDPing(context, SSID)<0 && notificationForSSIDUpload(context, SSID)<0) {
            SharedPreferences preferences3 = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
            // Same rule as for ping: the number survives while a ping or upload limit remains.
            preferences3.edit().remove(SSID).apply();
        }
    }

    public void unregisterSSIDForNotificationUpload (Context context, String SSID) {
        SharedPreferences preferences1 = context.getSharedPreferences("AutomaticNotificationUpload", Context.MODE_PRIVATE);
        // Removing the upload limit and flag; any upload streak stays stored until the next upload
        // comparison.
        preferences1.edit().remove(SSID).apply();
        SharedPreferences preferences2 = context.getSharedPreferences("AutomaticNotificationUploadAbsolut", Context.MODE_PRIVATE);
        preferences2.edit().remove(SSID).apply();

        //the SSID number can only be deleted, after ping, download and upload notifications were removed
        if (notificationForSSIDPing(context, SSID)<0 && notificationForSSIDDownload(context, SSID)<0) {
            SharedPreferences preferences3 = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
            // Reached only when neither a ping nor a download limit remains for this SSID.
            preferences3.edit().remove(SSID).apply();
        }
    }

    /***************************************************************************************************************************************************
     Number for Notifications
     **************************************************************************************************************************************************/

    //SSID number used as notification id, so that the notification of an SSID can be updated
    private void generateNumberForSSID (Context context, String SSID) {
        // -1 means no number yet; only then is one drawn, so the id stays stable while any limit
        // of the SSID is registered.
        int previous_number = numberForSSID(context, SSID);
        if (previous_number<0) {
            // Drawn against all numbers already stored, so each SSID normally gets its own id.
            int ownNumber = generateNumber (context);
            SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
            // The number is what checkForNotification later reads as the notification id and
            // PendingIntent request code.
            preferences.edit().putInt(SSID, ownNumber).apply();
        }
    }

    //Attempts to generate an unused random number up to 100 times, falls back to 0
    private int generateNumber (Context context) {
        // 0 is also the result when every draw collides with a stored number.
        int number = 0;
        int attempts = 100;
        for (int i = 0; i < attempts; i++) {
            int min = 0;
            int max = 100000000;
            Random r = new Random();
            // nextInt(max - min) + min yields 0 to 99,999,999; with min 0 this is just
            // nextInt(100000000).
            int generated_number = r.nextInt(max - min) + min;
            // The first draw not held by any SSID wins and ends the loop.
            boolean number_available = numberAvailable (context, generated_number);
            if (number_available) {
                number = generated_number;
                break;
            }
        }
        return number;
    }

    //Cycles through the SSIDs to see if the number is available
    private boolean numberAvailable (Context context, int generated_number) {

        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
        // getAll returns every SSID-to-number entry; an empty file means every number is free.
        Map<String,?> keys = preferences.getAll();

        Set<String> set = keys.keySet();
        for (String key: set) {
            // Only Integer values are compared; an entry of another type never blocks a number.
            if (keys.get(key) instanceof Integer) {
                if ((int) keys.get(key) == generated_number)
                    return false;
            }
        }
        return true;        //Only happens if number is NOT found in the list
    }

    private int numberForSSID (Context context, String SSID) {
        int i = -1;
        SharedPreferences preferences = context.getSharedPreferences("AutomaticNotificationNumbers", Context.MODE_PRIVATE);
        // -1 for an SSID without a number, which generateNumberForSSID uses as its trigger.
        i = preferences.getInt(SSID, -1);
        return i;
    }

    /***************************************************************************************************************************************************
    Checks if NotificationsForSSID are required and activates them
    ***************************************************************************************************************************************************/

    //The test results are compared with the SSID-specific limit values.
    public void checkForNotification (Context context, HashMap<String, Object> SpeedTestHashMap) {

        Log.e ("Test", "test4-1");

        // One Analytics instance supplies the historical averages and deviations for all three
        // checks and for the notification itself.
        Analytics analytics = new Analytics(context);

        // With a factor of 1, a stored limit of 0 puts the threshold one standard deviation away
        // from the average.
        double deviation_factor = 1;        //Deviation in standard deviations
        // Compared with a strict greater-than, so confirmation needs a streak of at least 2.
        int number_of_bad_results_required = 1;

        // The map must hold Strings under SSID and BSSID and Doubles under Ping, Download and
        // Upload; other types fail these casts.
        String SSID = (String) SpeedTestHashMap.get("SSID");
        String BSSID = (String) SpeedTestHashMap.get("BSSID");

        // Both SSID and BSSID must be present, and notifications switched on. Otherwise no limit
        // is checked and no streak is touched.
        if ( (SSID != null) && (BSSID != null) && notificationActive(context) ) {

            Log.e ("Test", "test4-2");

            // Set by any of the three checks and never reset, so one bad or reported metric is
            // enough for a single notification covering all three.
            boolean notify = false;
            Log.e("checkForNotification", "start");

            Double average_value;
            Double testergebnis;
            double factor;
            double critical_value;
            Double standard_deviation;

            //A stored limit of 0 means: use the standard deviation
            if (notificationForSSIDPing(context, SSID) >= 0) {
                Log.e ("Test", "test4-3");
                // Runs only when a ping limit is registered (any value of 0 or more); average and
                // deviation are taken over this SSID's stored ping results.
                average_value = analytics.averageHistoricalSpeed(SSID, null, "Ping", null, null);
                testergebnis = (Double) SpeedTestHashMap.get("Ping");
                standard_deviation = analytics.standardDeviationHistoricalSpeed(SSID, null, "Ping", null, null);
                factor = notificationForSSIDPing(context, SSID);
                // Ping is bad when it is higher than the critical value, so the margin is added.
                // Example: average 40, stored limit 30 gives 70 in relative mode and 30 in
                // absolute mode; limit 0 with a deviation of 12 gives 52.
                critical_value = average_value + factor;
                if (factor == 0) {
                    factor = deviation_factor*standard_deviation;
                    critical_value = average_value + factor;
                }
                else if (notificationForSSIDAbsolutPing(context, SSID)) {
                    critical_value = factor;
                }

                // A ping of 80 against a critical value of 70 is bad; an equal value is not.
                // Without an average or a result, the streak is left unchanged and nothing is
                // reported.
                if ( (average_value != null) && (testergebnis != null) && (critical_value < testergebnis)) {
                    numberOfRepeatingBadResultsForSSIDPingUpdate(context, SSID, true);
                    // With confirmation on, the first bad ping only starts the streak; the
                    // notification follows once the stored count exceeds 1.
                    if (confirmBadResults(context)) {
                        if (numberOfRepeatingBadResultsForSSIDPing(context, SSID)>number_of_bad_results_required) {
                            notify = true;
                        }
                    }
                    else {
                        notify = true;
                    }
                }
                else if ( (average_value != null) && (testergebnis != null) ) {
                    // A good ping resets the streak, so bad results must be consecutive to count.
                    numberOfRepeatingBadResultsForSSIDPingUpdate(context, SSID, false);
                    if (notificationAfterEveryTest(context)) notify = true;
                }
            }

            //A stored limit of 0 means: use the standard deviation
            if (notificationForSSIDDownload(context, SSID) >= 0) {

                Log.e ("Test", "test4-4");
                // Runs only when a download limit is registered; the same Analytics queries as for
                // ping, for the download values.
                average_value = analytics.averageHistoricalSpeed(SSID, null, "Download", null, null);
                testergebnis = (Double) SpeedTestHashMap.get("Download");
                standard_deviation = analytics.standardDeviationHistoricalSpeed(SSID, null, "Download", null, null);

                factor = notificationForSSIDDownload(context, SSID);
                // Download is bad when it falls below the critical value, so the margin is
                // subtracted. Example: average 50, stored limit 20 gives 30 in relative mode and
                // 20 in absolute mode; limit 0 with a deviation of 8 gives 42.
                critical_value = average_value - factor;
                if (factor == 0) {
                    factor = deviation_factor*standard_deviation;
                    critical_value = average_value - factor;
                }
                else if (notificationForSSIDAbsolutDownload(context, SSID)) {
                    critical_value = factor;
                }

                // A download of 25 against a critical value of 30 is bad; an equal value is not.
                if ( (average_value != null) && (testergebnis != null) && (critical_value > testergebnis) ) {
                    numberForSSID(context, SSID);
                    numberOfRepeatingBadResultsForSSIDDownloadUpdate(context, SSID, true);
                    // Same confirmation rule as for ping, applied to the download streak alone.
                    if (confirmBadResults(context)) {
                        if (numberOfRepeatingBadResultsForSSIDDownload(context, SSID)>number_of_bad_results_required) {
                            notify = true;
                        }
                    }
                    else {
                        notify = true;
                    }
                }
                else if ( (average_value != null) && (testergebnis != null) ) {
                    // A good download resets its streak and may still notify when reports after
                    // every test are on.
                    numberOfRepeatingBadResultsForSSIDDownloadUpdate(context, SSID, false);
                    if (notificationAfterEveryTest(context)) notify = true;
                }
            }

            if (notificationForSSIDUpload(context, SSID) >= 0) {
                // Runs only when an upload limit is registered.
                average_value = analytics.averageHistoricalSpeed(SSID, null, "Upload", null, null);
                testergebnis = (Double) SpeedTestHashMap.get("Upload");
                standard_deviation = analytics.standardDeviationHistoricalSpeed(SSID, null, "Upload", null, null);
                factor = notificationForSSIDUpload(context, SSID);
                // Same rule as download: a subtracted margin, an absolute floor, or one standard
                // deviation below the average. Example: average 10, limit 4 gives 6 relative and 4
                // absolute.
                critical_value = average_value - factor;
                if (factor == 0) {
                    factor = deviation_factor*standard_deviation;
                    critical_value = average_value - factor;
                }
                else if (notificationForSSIDAbsolutUpload(context, SSID)) {
                    critical_value = factor;
                }

                // Bad when the upload is strictly below the critical value.
                if ((average_value != null) && testergebnis != null && critical_value > testergebnis) {
                    numberOfRepeatingBadResultsForSSIDUploadUpdate(context, SSID, true);
                    // Same confirmation rule, on the upload streak.
                    if (confirmBadResults(context)) {
                        if (numberOfRepeatingBadResultsForSSIDUpload(context, SSID)>number_of_bad_results_required) {
                            notify = true;
                        }
                    }
                    else {
                        notify = true;
                    }
                }
                else if ( (average_value != null) && (testergebnis != null) ){
                    // A good upload resets its streak.
                    numberOfRepeatingBadResultsForSSIDUploadUpdate(context, SSID, false);
                    if (notificationAfterEveryTest(context)) notify = true;
                }
            }

            //Notify
            if (notify) {

                Log.e ("Test", "test4-5");
                Log.e("checkForNotification", "notify");
                // The SSID's own number is both the notification id and the PendingIntent request
                // code, so a new alert for this SSID replaces its previous one instead of
                // stacking.
                int id = numberForSSID(context, SSID);
                Double ping = (Double) SpeedTestHashMap.get("Ping");
                Double download = (Double) SpeedTestHashMap.get("Download");
                Double upload = (Double) SpeedTestHashMap.get("Upload");
                // Averages and deviations are fetched for all three metrics, including any without
                // a registered limit, because the notification always shows all three.
                Double ping_av = analytics.averageHistoricalSpeed(SSID, null, "Ping", null, null);
                Double download_av = analytics.averageHistoricalSpeed(SSID, null, "Download", null, null);
                Double upload_av = analytics.averageHistoricalSpeed(SSID, null, "Upload", null, null);
                Double ping_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Ping", null, null);
                Double download_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Download", null, null);
                Double upload_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Upload", null, null);

                // Shown as #n in the expanded view.
                int number_of_tests = analytics.numberOfSpeedTestsInPeriod(SSID, null, null, null);

                // Current values and history are both passed, so the expanded view shows each
                // current value next to its average.
                CustomNotification(context, id, SSID, BSSID, ping, ping_av, ping_sd, download, download_av, download_sd, upload, upload_av, upload_sd, number_of_tests);

            }
            else {
                Log.e("checkForNotification", "dont Notify");
            }
        }
    }

    //The user will be notified after each test in the background, but ONLY if this function is activated in the app settings
    public void checkForNotificationBackgroundTest (Context context, HashMap<String, Object> SpeedTestHashMap) {

        // Only the background-test switch is checked; the master switch and the per-SSID limits
        // play no part here.
        if (notificationsForNewBackgroundTests(context)) {

            String SSID = (String) SpeedTestHashMap.get("SSID");
            String BSSID = (String) SpeedTestHashMap.get("BSSID");

            if ( (SSID != null) && (BSSID != null) ) {

                // The count includes the test just stored, so 1 means this is the first test for
                // the network: there is no history, so only the raw values are shown and the
                // counter is fixed at 1.
                if (new SpeedTestStatistics().numberOfTests(context, SSID, BSSID, null, null, true) == 1) {

                    Double ping = (Double) SpeedTestHashMap.get("Ping");
                    Double download = (Double) SpeedTestHashMap.get("Download");
                    Double upload = (Double) SpeedTestHashMap.get("Upload");

                    // -99 is shared with notifyCurrentWiFiSpeed and dismissCurrentWiFiSpeed, so
                    // background results and the current-Wi-Fi summary occupy one notification
                    // slot and replace each other.
                    int id = -99;
                    // Cancels the current-Wi-Fi summary, when that switch is on, before the
                    // first-test result is posted under the same id.
                    dismissCurrentWiFiSpeed(context);
                    CustomNotification(context, id, SSID, BSSID, ping, null, null, download, null, null, upload, null, null, 1);

                }
                else if (new SpeedTestStatistics().numberOfTests(context, SSID, BSSID, null, null, true) > 1) {

                    // From the second test on, the current values are shown next to the historical
                    // averages; a count of 0 or below posts nothing.
                    Double ping = (Double) SpeedTestHashMap.get("Ping");
                    Double download = (Double) SpeedTestHashMap.get("Download");
                    Double upload = (Double) SpeedTestHashMap.get("Upload");
                    Analytics analytics = new Analytics(context);
                    Double ping_av = analytics.averageHistoricalSpeed(SSID, null, "Ping", null, null);
                    Double download_av = analytics.averageHistoricalSpeed(SSID, null, "Download", null, null);
                    Double upload_av = analytics.averageHistoricalSpeed(SSID, null, "Upload", null, null);
                    Double ping_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Ping", null, null);
                    Double download_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Download", null, null);
                    Double upload_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Upload", null, null);

                    // Counts the tests of this SSID for the #n label.
                    int number_of_tests = analytics.numberOfSpeedTestsInPeriod(SSID, null, null, null);

                    int id = -99;
                    // Uses the same fixed id as the first-test branch, so each background result
                    // overwrites the last one.
                    CustomNotification(context, id, SSID, BSSID, ping, ping_av, ping_sd, download, download_av, download_sd, upload, upload_av, upload_sd, number_of_tests);

                }
            }

        }

    }

    public void notifyCurrentWiFiSpeed (Context context) {

        // Gated only by the current-Wi-Fi switch.
        if (notificationsForCurrentWiFiSpeed(context)) {

            // SSID and BSSID come from the live connection rather than from a test result.
            NetworkInformation connectivityInformation = new NetworkInformation(context);
            Analytics analytics = new Analytics(context);

            String SSID = connectivityInformation.getCurrentSSID();
            String BSSID = connectivityInformation.getCurrentBSSID();

            //Suppress notification for 20 hrs after dismiss
            long time_difference = 20L*60L*60L*1000L;

            // Needs three things: the 20-hour window since the last dismissal has passed
            // (72,000,000 ms; an SSID never dismissed reads 0 and passes), an SSID is reported,
            // and at least one test exists for this network. Example: dismissed at time t, it can
            // show again once the clock is past t + 72,000,000 ms.
            if ((((notificationLastDismissedForSSID(context, SSID)) + time_difference) < System.currentTimeMillis()) && (SSID != null) && (new SpeedTestStatistics().numberOfTests(context, SSID, BSSID, null, null, true) > 0)) {


                // Only averages and deviations are passed and the current values are null, so the
                // expanded view shows average ± deviation and the icons rate the averages.
                Double ping_av = analytics.averageHistoricalSpeed(SSID, null, "Ping", null, null);
                Double download_av = analytics.averageHistoricalSpeed(SSID, null, "Download", null, null);
                Double upload_av = analytics.averageHistoricalSpeed(SSID, null, "Upload", null, null);
                Double ping_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Ping", null, null);
                Double download_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Download", null, null);
                Double upload_sd = analytics.standardDeviationHistoricalSpeed(SSID, null, "Upload", null, null);

                int number_of_tests = analytics.numberOfSpeedTestsInPeriod(SSID, null, null, null);

                int id = -99;
                // The test count goes to the #n label.
                CustomNotification(context, id, SSID, BSSID, null, ping_av, ping_sd, null, download_av, download_sd, null, upload_av, upload_sd, number_of_tests);
            }

        }

    }

    public void dismissCurrentWiFiSpeed (Context context) {
        if (notificationsForCurrentWiFiSpeed(context)) {
            NotificationManager mNotificationManager;
            // Uses the system NotificationManager, the same service CustomNotification posts
            // through.
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int id = -99;
            // Cancelling id -99 removes whichever summary holds that slot, including a
            // background-test result.
            mNotificationManager.cancel(id);
        }
    }

    // Custom notification
    private void CustomNotification(Context context, int id, String SSID, String BSSID, Double ping, Double ping_av, Double ping_sd, Double download, Double download_av, Double download_sd, Double upload, Double upload_av, Double upload_sd, Integer number_of_SpeedTests) {

        //Open the SSID history when the notification is clicked
        Intent resultIntent = new Intent(context, HistoryOneTypeActivity.class);
        // HistoryOneTypeActivity receives the network, the notification id and a flag marking that
        // it was opened from a notification.
        resultIntent.putExtra("SSID",SSID);
        resultIntent.putExtra("BSSID",BSSID);
        resultIntent.putExtra("ID",id);

        resultIntent.putExtra("Notification", true);

        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance of the activity in
        // the task, closing activities above it, instead of starting a second instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code id keeps the PendingIntents of different SSIDs apart; FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier one with the same code, so a tap opens the latest
        // data.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Broadcast sent when the notification is cleared, carrying the SSID of the cleared
        // notification.
        Intent intent = new Intent("com.pelbedex.speedcheck.speedtestfree.NOTIFICATION_DELETED");
        intent.putExtra("SSID", SSID);
        //Pending intent to handle dismiss of notification, per notification id like the content intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.tabbar_speedtest_blue)
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntent)
                .setContentIntent(pIntent);

        // DecoratedCustomViewStyle wraps both custom layouts in the system header; the compact
        // view shows only the quality icons, the expanded one also the values, SSID and test
        // count.
        mBuilder.setStyle(new android.support.v7.app.NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(getComplexNotificationView(context, SSID, ping, ping_av, ping_sd, download, download_av, download_sd, upload, upload_av, upload_sd))
                .setCustomBigContentView(getComplexNotificationViewBig(context, SSID, BSSID, ping, ping_av, ping_sd, download, download_av, download_sd, upload, upload_av, upload_sd, number_of_SpeedTests));

        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already on screen replaces that notification.
        mNotificationManager.notify(id, mBuilder.build());

    }

    private RemoteViews getComplexNotificationView(Context context, String SSID, Double ping, Double ping_av, Double ping_sd, Double download, Double download_av, Double download_sd, Double upload, Double upload_av, Double upload_sd) {

        // The compact layout carries only the five quality icons.
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification);

        // Icons prefer the averages when all three exist and fall back to the current test; with
        // neither complete, the layout keeps its default images.
        if ( (ping_av != null) && (download_av != null) && (upload_av != null) ) {
            notificationView.setImageViewResource(R.id.notification_internet_quality_email, setInternetQualityImageEmail(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_browser, setInternetQualityImageBrowsing(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_game, setInternetQualityImageGaming(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_stream, setInternetQualityImageStreaming(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_videochat, setInternetQualityImageVideochat(ping_av, download_av, upload_av));
        }
        else if ( (ping != null) && (download != null) && (upload != null) ) {
            notificationView.setImageViewResource(R.id.notification_internet_quality_email, setInternetQualityImageEmail(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_browser, setInternetQualityImageBrowsing(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_game, setInternetQualityImageGaming(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_stream, setInternetQualityImageStreaming(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_videochat, setInternetQualityImageVideochat(ping, download, upload));
        }

        return notificationView;

    }

    private RemoteViews getComplexNotificationViewBig(Context context, String SSID, String BSSID, Double ping, Double ping_av, Double ping_sd, Double download, Double download_av, Double download_sd, Double upload, Double upload_av, Double upload_sd, Integer number_of_SpeedTests) {

        // The expanded layout repeats the five icons and adds the three speed texts, the SSID and
        // the test count.
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_big);

        // Same icon choice as the compact view: averages first, then the current test.
        if ( (ping_av != null) && (download_av != null) && (upload_av != null) ) {
            notificationView.setImageViewResource(R.id.notification_internet_quality_email, setInternetQualityImageEmail(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_browser, setInternetQualityImageBrowsing(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_game, setInternetQualityImageGaming(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_stream, setInternetQualityImageStreaming(ping_av, download_av, upload_av));
            notificationView.setImageViewResource(R.id.notification_internet_quality_videochat, setInternetQualityImageVideochat(ping_av, download_av, upload_av));
        }
        else if ( (ping != null) && (download != null) && (upload != null) ) {
            notificationView.setImageViewResource(R.id.notification_internet_quality_email, setInternetQualityImageEmail(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_browser, setInternetQualityImageBrowsing(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_game, setInternetQualityImageGaming(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_stream, setInternetQualityImageStreaming(ping, download, upload));
            notificationView.setImageViewResource(R.id.notification_internet_quality_videochat, setInternetQualityImageVideochat(ping, download, upload));
        }

        // Stay null and 0 unless one of the branches below fills them; the texts are set only when
        // all three strings exist.
        String PingSpeed = null;
        String DSpeed = null;
        String USpeed = null;
        int ping_color = 0;
        int download_color = 0;
        int upload_color = 0;

        SpeedColors speedColors = new SpeedColors();

        if ( (ping != null) && (download != null) && (upload != null) ) {
            // Locale.ENGLISH fixes the decimal point whatever the device language. Example: ping
            // 23.6, download 12.345, upload 3.2 become 24, 12.35 and 3.20.
            PingSpeed = String.format(Locale.ENGLISH,"%.0f", ping);
            DSpeed = String.format(Locale.ENGLISH,"%.2f", download);
            USpeed = String.format(Locale.ENGLISH,"%.2f", upload);

            // With more than one test the average follows the ∅ sign and the color follows the
            // average, e.g. 24 ∅ 31; with a single test the color follows the current value. If
            // averages are missing here, the text has no suffix and the colors stay 0.
            if ( (SSID != null) && (new SpeedTestStatistics().numberOfTests(context, SSID, BSSID, null, null, true) > 1) ) {

                if ( (ping_av != null) && (download_av != null) && (upload_av != null) ) {
                    PingSpeed += String.format(Locale.ENGLISH," \u2205 %.0f", ping_av);
                    DSpeed += String.format(Locale.ENGLISH," \u2205 %.2f", download_av);
                    USpeed += String.format(Locale.ENGLISH," \u2205 %.2f", upload_av);
                    ping_color = speedColors.pingColor(ping_av);
                    download_color = speedColors.downloadSpeedColor(download_av);
                    upload_color = speedColors.uploadSpeedColor(upload_av);
                }
            }
            else {
                ping_color = speedColors.pingColor(ping);
                download_color = speedColors.downloadSpeedColor(download);
                upload_color = speedColors.uploadSpeedColor(upload);
            }
        }
        else if ( (ping_av != null) && (download_av != null) && (upload_av != null) ) {
            // Average-only path, as used by notifyCurrentWiFiSpeed: the averages set both text and
            // color.
            PingSpeed = String.format(Locale.ENGLISH,"%.0f", ping_av);
            DSpeed = String.format(Locale.ENGLISH,"%.2f", download_av);
            USpeed = String.format(Locale.ENGLISH,"%.2f", upload_av);
            ping_color = speedColors.pingColor(ping_av);
            download_color = speedColors.downloadSpeedColor(download_av);
            upload_color = speedColors.uploadSpeedColor(upload_av);

            // The deviation suffix needs more than one test, so a single result shows its average
            // alone.
            if ( (SSID != null) && (new SpeedTestStatistics().numberOfTests(context, SSID, BSSID, null, null, true) > 1) ) {
                if ( (ping_sd != null) && (download_sd != null) && (upload_sd != null) ) {
                    // Example: average download 48.2 with deviation 5.678 reads 48.20 ± 5.68.
                    PingSpeed += String.format(Locale.ENGLISH, " \u00b1 %.0f", ping_sd);
                    DSpeed += String.format(Locale.ENGLISH, " \u00b1 %.2f", download_sd);
                    USpeed += String.format(Locale.ENGLISH, " \u00b1 %.2f", upload_sd);
                }
            }
        }

        // Either all three texts with their colors are written or none, so the layout never shows
        // a partial set.
        if ( (PingSpeed != null) && (DSpeed != null) && (USpeed != null) ) {
            notificationView.setTextViewText(R.id.notification_big_TextViewPingSpeed, PingSpeed);
            notificationView.setTextColor(R.id.notification_big_TextViewPingSpeed, ping_color);
            notificationView.setTextViewText(R.id.notification_big_TextViewDSpeed, DSpeed);
            notificationView.setTextColor(R.id.notification_big_TextViewDSpeed, download_color);
            notificationView.setTextViewText(R.id.notification_big_TextViewUSpeed, USpeed);
            notificationView.setTextColor(R.id.notification_big_TextViewUSpeed, upload_color);
        }

        if (SSID != null) {
            // Without an SSID the label keeps its layout text.
            notificationView.setTextViewText(R.id.notification_big_SSID, SSID);
        }

        if (number_of_SpeedTests != null) {
            // Example: 17 tests read #17.
            notificationView.setTextViewText(R.id.notification_big_Number, String.format(Locale.ENGLISH,"#%d", number_of_SpeedTests));
        }

        return notificationView;

    }

    /**
     * Ping is ignored; green needs download of at least 5 and upload of at least 1, orange at
     * least 0.5 and 0.1. Example: 4.0 down and 2.0 up misses green on download and is orange.
     */
    private int setInternetQualityImageEmail(double ping, double download, double upload) {

        int source;

        if (download >= 5 && upload >= 1) {
            source = R.drawable.internet_quality_email_green;
        }
        else if (download >= 0.5 && upload >= 0.1) {
            source = R.drawable.internet_quality_email_orange;
        }
        else {
            source = R.drawable.internet_quality_email_red;
        }

        return source;

    }

    /**
     * Upload is ignored; green needs ping up to 200 with download of at least 5, orange ping up to
     * 998 with download of at least 0.5. Example: ping 250 with 10 down is orange.
     */
    private int setInternetQualityImageBrowsing(double ping, double download, double upload) {

        int source;

        if (ping <= 200 && download >= 5) {
            source = R.drawable.internet_quality_browser_green;
        }
        else if (ping <= 998 && download >= 0.5) {
            source = R.drawable.internet_quality_browser_orange;
        }
        else {
            source = R.drawable.internet_quality_browser_red;
        }

        return source;

    }

    /**
     * Green needs ping up to 100, orange up to 300, both with download and upload of at least 0.5;
     * a link below either 0.5 floor is red whatever its ping. Example: ping 150, 20 down and 0.4
     * up is red.
     */
    private int setInternetQualityImageGaming (double ping, double download, double upload) {

        int source;

        if ( (ping <= 100) && (download >= 0.5) && (upload >= 0.5) ) {
            source = R.drawable.internet_quality_game_green;
        }
        else if ( (ping <= 300) && (download >= 0.5) && (upload >= 0.5) ) {
            source = R.drawable.internet_quality_game_orange;
        }
        else {
            source = R.drawable.internet_quality_game_red;
        }

        return source;

    }

    /**
     * Only download counts: at least 25 is green, at least 3 orange, anything lower red. Example:
     * 10 is orange.
     */
    private int setInternetQualityImageStreaming(double ping, double download, double upload) {

        int source;

        if (download >= 25) {
            source = R.drawable.internet_quality_stream_green;
        }
        else if (download >= 3) {
            source = R.drawable.internet_quality_stream_orange;
        }
        else {
            source = R.drawable.internet_quality_stream_red;
        }

        return source;

    }

    /**
     * Green needs ping up to 100 and at least 4 in both directions, orange ping up to 400 and at
     * least 1 in both. Example: ping 80, 10 down and 2 up misses green on upload and is orange.
     */
    private int setInternetQualityImageVideochat(double ping, double download, double upload) {

        int source;

        if ( (ping <= 100) && (download >= 4) && (upload >= 4) ) {
            source = R.drawable.internet_quality_videochat_green;
        }
        else if ( (ping <= 400) && (download >= 1) && (upload >= 1) ) {
            source = R.drawable.internet_quality_videochat_orange;
        }
        else {
            source = R.drawable.internet_quality_videochat_red;
        }

        return source;

    }

}
