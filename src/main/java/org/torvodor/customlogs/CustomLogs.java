package org.torvodor.customlogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.torvodor.speedspotapi.R;

/**
 * CustomLogs saves your custom strings (logs) in your SharedPreferences on the
 * device. The logs can be deleted and viewed with the CustomLogsDialog. Logging
 * is switched on and off with the bool resource settingsLogsActive.
 *
 */
public class CustomLogs {

    //JSON Utility
    Gson gson = new Gson();

    /**
     * add a log entry
     *
     * @param context add context
     * @param log     log message as string
     */
    public void addLogEntry(Context context, String log) {

        // Logging happens only when the bool resource settingsLogsActive is true; otherwise
        // nothing is stored and no "LogUpdate" broadcast is sent.
        if (context.getResources().getBoolean(R.bool.settingsLogsActive)) {

            //new log entry
            HashMap<String, Object> logEntry = new HashMap<>();

            //Now-Date
            Date nowDate = new Date();

            //fill all strings into a logEntry object
            logEntry.put("TestDateInMillis", System.currentTimeMillis());

            //get the date as a string e.g. 2016-09-16 for 16th of Sep. 2016
            SimpleDateFormat sdfNormalDate = new SimpleDateFormat("yyyy-MM-dd");
            // SimpleDateFormat built from a pattern uses the device's default locale and time
            // zone, so entries show local wall-clock date and time.
            String simpleTestDate = sdfNormalDate.format(nowDate);
            logEntry.put("SimpleTestDate", simpleTestDate);

            //time as string e.g. 18:00:01 fo 6 pm (18 o'clock) and 1 second
            SimpleDateFormat sdfNormalTime = new SimpleDateFormat("HH:mm:ss");
            String simpleTestTime = sdfNormalTime.format(new Date());
            logEntry.put("Time", simpleTestTime);

            //add Log string
            logEntry.put("Log", log);

            //Log for debugging
            Log.e("Log", log);

            //load existing logs
            ArrayList<HashMap<String, Object>> logs = getLogs(context);

            //add logEntry to existing logs
            logs.add(logEntry);

            //check if logs are bigger than 500 entries
            if (logs.size() > 500) {
                //try to shorten the logs to the last 500 entries
                try {
                    // Reverse, keep the first 500, and reverse back: this keeps the newest 500
                    // entries in oldest-first order. For example, with 501 entries only the oldest
                    // is dropped.
                    Collections.reverse(logs);
                    logs = new ArrayList<>(logs.subList(0, 500));
                    Collections.reverse(logs);

                    //if not possible to shorten we could have more entries
                    //than allowed...
                } catch (Exception e) {
                    // If trimming throws, the untrimmed list plus the new entry is stored, so the
                    // stored list can hold more than 500 entries.
                    logs = getLogs(context);
                    logs.add(logEntry);
                }
            }

            //Save logs to SharedPreferences
            String entry_JSON = null;
            // Serialization and save errors are swallowed, and the update broadcast below is still
            // sent.
            try {
                //create JSON representation
                entry_JSON = gson.toJson(logs);
                //try get sharedPreferences
                if (context != null) {

                    // The whole list is stored as one JSON array under key "Logs" in the private
                    // file "TorvoDorLogs", and every add rewrites it. apply() writes
                    // asynchronously.
                    SharedPreferences logsSharedPreferences = context.getSharedPreferences(
                            "TorvoDorLogs", 0);
                    //save settings with JSON Object
                    logsSharedPreferences.edit()
                            .putString("Logs", entry_JSON)
                            .apply();

                }
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }

            // Receivers of "LogUpdate", such as CustomLogsDialog, reload the list from
            // preferences.
            sendLogUpdate(context);
        }
    }

    /**
     * return all saved logs
     *
     * @param context add context
     * @return logs as list of entries
     */
    public ArrayList<HashMap<String, Object>> getLogs(Context context) {

        //get logs from settings...
        ArrayList<HashMap<String, Object>> logs = new ArrayList<>();

        //try getting logs
        String entry_JSON = null;
        //try get sharedPreferences
        if (context != null) {

            // A null context or nothing stored yields an empty list, never null.
            SharedPreferences logsSharedPreferences = context.getSharedPreferences(
                    "TorvoDorLogs", 0);

            entry_JSON = logsSharedPreferences.getString(
                    "Logs", null);

            // Gson reads JSON numbers into Object fields as Double, so "TestDateInMillis" comes
            // back as a Double and not a Long.
            if(entry_JSON!=null) {
                //get Type
                Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType();
                //build logs from JSON Object
                logs = gson.fromJson(entry_JSON, type);
            }
        }

        return logs;
    }

    /**
     * delete all saved logs from shared preferences
     */
    public void clearLog(Context context) {
        //try get sharedPreferences
        if (context != null) {

            SharedPreferences logsSharedPreferences = context.getSharedPreferences(
                    "TorvoDorLogs", 0);
            // clear() removes every key in "TorvoDorLogs", not only "Logs".
            logsSharedPreferences.edit().clear().apply();
        }
    }

    private void sendLogUpdate(Context context) {
        //send bradcast
        Intent intent = new Intent("LogUpdate");
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns null for a null context and "" when there are no logs. Otherwise it builds one line
     * per entry in stored order, as "yyyy-MM-dd-HH:mm:ss : message".
     */
    private String buildLogText(Context context) {
        String logText = null;
        if (context != null) {
            //get logs
            ArrayList<HashMap<String, Object>> logs = getLogs(context);
            //build log strings
            logText = "";
            for (HashMap<String, Object> logEntry : logs) {
                String singleLog = logEntry.get("SimpleTestDate") + "-"
                        + logEntry.get("Time") + " : " + logEntry.get("Log") + "\n";
                logText += singleLog;
            }
        }
        return logText;
    }

    /**
     * Opens a chooser with the log text as the mail body. Any exception is printed and does not
     * reach the caller.
     */
    public void sendLogEmail(Activity activity) {
        if (activity != null) {
            try {
                ArrayList<HashMap<String, Object>> logs = getLogs(activity);

                String emailBody = buildLogText(activity);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SpeedAnalytics-Test-Log");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                //let the user choose the app to send the mail
                activity.startActivity(Intent.createChooser(emailIntent, ""));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
