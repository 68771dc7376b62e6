/*
 * Fetches background speed test configuration from the remote configuration endpoint, at most once
 * per configured number of days, and stores it. checkIfUpdateNecessaryAndDo decides whether an
 * update is due from LastUpdate and UpdateInDays in "AnalyticsSettings". It then checks
 * connectivity and posts a request tagged "bst" on a new thread. A JSON reply has its hash saved
 * to "BTestSettings", and its "c" object is applied by updateSettings, which writes through
 * BackgroundSpeedTestSettings.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.support.ServerRequests;

public class BackgroundTestServerSettings {

    BackgroundSpeedTestSettings settings = new BackgroundSpeedTestSettings();

    /**
     * Follows the day interval unless PerformHBTs has never been stored.
     */
    public void checkIfUpdateNecessaryAndDo(Context context) {
        checkIfUpdateNecessaryAndDo(context, false);
    }

    public void checkIfUpdateNecessaryAndDo(Context context, boolean forceUpdate){
        final Context context1 = context;
        boolean hashDeleted = false;
        // differing results for both defaults mean the setting was never stored
        if(context.getSharedPreferences("BackgroundSpeedTestSettings", Context.MODE_PRIVATE).getBoolean("PerformHBTs", false) !=
                context.getSharedPreferences("BackgroundSpeedTestSettings", Context.MODE_PRIVATE).getBoolean("PerformHBTs", true)) {
            // A missing PerformHBTs both forces the update and leaves "h" out of the request, even
            // when the interval hasn't passed.
            forceUpdate = true;
            hashDeleted = true;
        }

        // Whole days since the last update, truncated at each division: 49 hours gives 176400 s,
        // then 2940 min, then 49 h, then 2 days, while 47 hours gives 1. With no LastUpdate stored
        // the baseline is 0, and the huge result always passes the check.
        long timeDiff = System.currentTimeMillis() - getLastUpdate(context);
        timeDiff = timeDiff / 1000;
        timeDiff = timeDiff / 60;
        timeDiff = timeDiff / 60;
        timeDiff = timeDiff / 24;

        if(!forceUpdate) {
            // With the default UpdateInDays of 1, a difference of 1 day still returns, so at least
            // 48 full hours must pass; "uf" from the server changes this.
            if(timeDiff <= getUpdateInDays(context))
                return;
        }

        // check for connectivity
        NetworkInformation networkInformation = new NetworkInformation(context);
        if(!(networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet()))
            return;

        // The timestamp is stored once connectivity is confirmed, before the app identifier check
        // and the request. It counts as an update even if no reply arrives.
        context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("LastUpdate", System.currentTimeMillis()).apply();

        final JSONObject requestJson = new JSONObject();
        String hash = getLastHash(context);
        Identifier identifier = new Identifier();
        String appId = identifier.appIdentifier(context);

        if(appId == null)
            return;

        try {
            // A hash saved by an earlier run is sent unless hashDeleted was set.
            if(hash != null && !hashDeleted)
                requestJson.put("h", hash);
            requestJson.put("p", appId);
            requestJson.put("f", "bst");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request, hash saving and settings updates all run on this thread, and the method
        // returns right after starting it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerRequests serverRequests = new ServerRequests();
                String response = serverRequests.postJsonRequestWithResponse("https://api.config-service.example/configuration", 2000, requestJson);

                // Null, "OK" or "404", compared case-insensitively, end the run and leave the hash
                // and settings unchanged.
                if(response == null || response.equalsIgnoreCase("OK") || response.equalsIgnoreCase("404")) {
                    if(response != null && response.equalsIgnoreCase("404")) {
                        Log.e("NetProbe", "SERVER REQUEST FAILED - bad manifest meta-data value for torvodor_id");
                    }
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    if(responseJson.has("h")) { // we simply save the new hash without checking if it is new
                        saveLastHash(context1, responseJson.getString("h"));
                    }
                    if(responseJson.has("c"))
                        updateSettings(context1, responseJson.getJSONObject("c"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Public, so it can apply a config object from any caller. Each key is read in its own try, so
     * one bad value skips only that key.
     */
    public void updateSettings(Context context, JSONObject json) {
        if(json.has("uf")) {
            try {
                // Sets the day interval for later checks: 0 means an update once a full day has
                // passed, 1 means after two.
                context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putInt("UpdateInDays", json.getInt("uf")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht")) {
            try {
                // These three flags go through a new BackgroundSpeedTestSettings each time, while
                // the later keys use the settings field.
                BackgroundSpeedTestSettings serverSettings = new BackgroundSpeedTestSettings();
                serverSettings.setPerformHBTs(context, json.getBoolean("ht"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_wib")) {
            try {
                BackgroundSpeedTestSettings serverSettings = new BackgroundSpeedTestSettings();
                serverSettings.setWaitIfBusyHBTs(context, json.getBoolean("ht_wib"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_ch")) {
            try {
                BackgroundSpeedTestSettings serverSettings = new BackgroundSpeedTestSettings();
                serverSettings.setPerformHBTsOnlyWhenCharging(context, json.getBoolean("ht_ch"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_bs")) {
            try {
                // getJSONArray fails if "ht_bs" isn't an array, and then nothing is stored for it.
                settings.setBadSSIDContains(context, json.getJSONArray("ht_bs"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_ck")) {
            try {
                settings.setCheckHTWithServer(context, json.getBoolean("ht_ck"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_fm_s")) {
            try {
                settings.setHTFailedContinuousMaxSSID(context, json.getInt("ht_fm_s"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json.has("ht_fm_t")) {
            try {
                settings.setHTFailedContinuousMaxTotal(context, json.getInt("ht_fm_t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String getLastHash(Context context) {
        if(context != null)
            return context.getSharedPreferences("BTestSettings", Context.MODE_PRIVATE).getString("ServerRequestHash", null);
        return null;
    }

    private void saveLastHash(Context context, String hash) {
        if(context != null)
            context.getSharedPreferences("BTestSettings", Context.MODE_PRIVATE).edit().putString("ServerRequestHash", hash).apply();
    }

    /**
     * Falls back to 30 for a null context, but to 1 when the preference is simply unset.
     */
    private int getUpdateInDays(Context context)
    {
        if(context != null)
            return context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).getInt("UpdateInDays", 1);
        return 30;
    }

    /**
     * 0 when unset, so the first run always finds an update due.
     */
    private long getLastUpdate(Context context)
    {
        if(context != null)
            return context.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).getLong("LastUpdate", 0);
        return 0;
    }
}
