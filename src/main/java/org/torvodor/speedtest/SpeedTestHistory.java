package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores all saved results as a single JSON list under "history" in the "speedTestHistory"
 * preferences.
 */
public class SpeedTestHistory {

    /**
     * Provides helper functions for saving
     */

    // json serializer/deserializer
    Gson gson = new Gson();

    /**
     * Adds a speed test result to history
     *
     * @param speedTestMap Hashmap containing one speed test result, format as used in statistics arrays
     */
    public void addSpeedTestToHistory(HashMap<String, Object> speedTestMap, Context context) {

        // cleanup - do not save NaN / infinite doubles
        for (String s : speedTestMap.keySet()) {
            Object value = speedTestMap.get(s);
            if (value instanceof Double) {
                if (Double.isNaN((Double) value)) {
                    speedTestMap.put(s, -1.0);
                }
                if (Double.isInfinite((Double) value)) {
                    speedTestMap.put(s, -1.0);
                }
            }
        }


        // The whole list is read, extended and written back on every add. With a null context, the
        // list is empty and nothing is saved.
        ArrayList<HashMap<String, Object>> history = getSpeedTestHistory(context);

        history.add(speedTestMap);

        try {
            String serializedHistory = gson.toJson(history);

            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
                prefs.edit().putString("history", serializedHistory).apply();
            }
        } catch (Exception e) {
            // serialization or storage failures are ignored
        }
    }

    /**
     * Replaces stored speed test statistics with a new set
     * Be very careful with this function, it may destroy stored data
     *
     * @param newSpeedTestHistory New set of data to be saved
     */
    public void replaceSpeedTestHistory(ArrayList<HashMap<String, Object>> newSpeedTestHistory, Context context) {
        // Overwrites the stored list as given, with no NaN cleanup.
        String serializedHistory = gson.toJson(newSpeedTestHistory);

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
            prefs.edit().putString("history", serializedHistory).apply();
        }
    }


    /**
     * Gets current speed test history
     *
     * @return Arraylist of Hashmaps<String, Object> with key as speed test value (same as hashmap) and value as Type string/number and Object as Value
     */
    public ArrayList<HashMap<String, Object>> getSpeedTestHistory(Context context) {

        ArrayList<HashMap<String, Object>> history = new ArrayList<>();

        if (context != null) {

            // test if we have stored a speed test history
            SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
            String serializedHistory = prefs.getString("history", null);

            if (serializedHistory != null) {
                Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType();
                // An unreadable stored string makes Gson throw here. This method does not catch
                // it.
                history = gson.fromJson(serializedHistory, type);
            }
        }

        return history;
    }


    /**
     * Clears speed test history
     */
    public void clearHistory(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
            // Clears the whole "speedTestHistory" preferences file, not only the "history" key.
            prefs.edit().clear().apply();
        }
    }
}
