/*
 * Pulls general app configuration from a remote configuration endpoint and stores it locally.
 * checkIfUpdateNecessaryAndDo first needs a Wi-Fi, cellular or Ethernet connection and an app
 * identifier. It then builds a request that carries the last stored hash and posts it on a new
 * thread. A JSON reply has its hash saved, and its "c" object is passed to updateSettings, which
 * copies each known key into GeneralAdvertisementInfos, ObletiaSettings or the "Settings" and
 * "AnalyticsSettings" preference files. The hash is kept in the "GeneralSettings" preferences
 * file, apart from other hashes stored under the same key name.
 */
package org.torvodor.settings;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.customlogs.CustomLogs;
import org.torvodor.obletia.ObletiaSettings;
import org.torvodor.speedtest.Identifier;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.support.ServerRequests;

public class GeneralSettings {

    /**
     * Returns at once, because the request and any settings changes happen later on the started
     * thread. Callers can't rely on new values being stored when this returns.
     */
    public void checkIfUpdateNecessaryAndDo(final Activity activity)
    {
        // check for connectivity
        NetworkInformation networkInformation = new NetworkInformation(activity);
        // With none of the three connection types active, no request is sent and the stored hash
        // and settings stay as they are.
        if (!(networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet()))
            return;

        final JSONObject requestJson = new JSONObject();
        // Null on the first run or when no hash was saved; the request then goes out without an
        // "h" field.
        String hash = getLastHash(activity);
        Identifier identifier = new Identifier();
        String appId = identifier.appIdentifier(activity);

        // Without an app identifier the request would have no "p" field, so the method stops
        // before any thread starts.
        if(appId == null)
            return;

        // The fields are "h" for the previous hash, "p" for the app identifier and "f" for the
        // section requested: "gen" here, versus "bst" in BackgroundTestServerSettings.
        try {
            if(hash != null)
                requestJson.put("h", hash);

            requestJson.put("p", appId);
            requestJson.put("f", "gen");

        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever fields were added before it.
            e.printStackTrace();
        }

        // Runs the request off the calling thread, and updateSettings below also runs on this
        // thread. The thread isn't kept, so it can't be joined or cancelled.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerRequests serverRequests = new ServerRequests();
                // 2000 is the timeout handed to ServerRequests; the reply comes back as plain text
                // or null.
                String response = serverRequests.postJsonRequestWithResponse("https://api.config-service.example/configuration", 2000, requestJson);

                // Case-insensitive "OK", "404" or no response all end the run without touching the
                // hash or settings; only "404" is logged, as an identifier problem.
                if(response == null || response.equalsIgnoreCase("OK") || response.equalsIgnoreCase("404")) {
                    if(response != null && response.equalsIgnoreCase("404")) {
                        Log.e("NetProbe", "SERVER REQUEST FAILED - bad manifest meta-data value for torvodor_id");
                    }
                    return;
                }

                try {
                    // Any other text must parse as a JSON object; if it doesn't, the exception is
                    // printed and nothing is stored.
                    JSONObject responseJson = new JSONObject(response);
                    if(responseJson.has("h")) // we simply save the new hash without checking if it is new
                        saveLastHash(activity, responseJson.getString("h"));
                    // The hash is saved before "c" is read, so if "c" is present but isn't an
                    // object, the new hash is still kept.
                    if(responseJson.has("c"))
                        updateSettings(activity, responseJson.getJSONObject("c"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Applies each recognised key of the "c" object on its own. Each lookup has its own try, so a
     * value of the wrong type skips only that key and the rest still apply. Keys missing from the
     * object leave the stored value unchanged.
     */
    private void updateSettings(Activity activity, JSONObject jsonObject)
    {
        CustomLogs logs = new CustomLogs();
        // One log entry is written for every update, before any key is applied.
        logs.addLogEntry(activity, "GeneralSettings-update");

        GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

        // ads
        if(jsonObject.has("ads")) {
            try {
                boolean status = jsonObject.getBoolean("ads");
                logs.addLogEntry(activity, "GeneralSettings-updateads-" + jsonObject.getBoolean("ads"));
                // The server value takes effect only if no advertisement status has been set yet;
                // once set, later "ads" values are logged but ignored.
                if (!generalAdvertisementInfos.advertisementStatusSet(activity)) {
                    logs.addLogEntry(activity, "GeneralSettings-updateads-set" + jsonObject.getBoolean("ads"));
                    generalAdvertisementInfos.setAdvertisementStatus(activity, status);
                    // Initialization runs only for a newly stored true; a stored false triggers no
                    // further calls.
                    if(status)
                        generalAdvertisementInfos.initialize(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ads on cancel
        if(jsonObject.has("ads_on_cancel")) {
            try {
                generalAdvertisementInfos.setAdsOnCancel(activity, jsonObject.getBoolean("ads_on_cancel"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ads on cancel after test position
        if(jsonObject.has("ads_on_cancel_after_pos")) {
            try {
                generalAdvertisementInfos.setAdsOnCancelAfterTestPosition(activity, jsonObject.getInt("ads_on_cancel_after_pos"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate to remove ads
        if(jsonObject.has("remove_ads_rate")) {
            try {
                generalAdvertisementInfos.setRateToRemoveAds(activity, jsonObject.getBoolean("remove_ads_rate"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate to remove ads popup
        if(jsonObject.has("remove_ads_popup")) {
            try {
                generalAdvertisementInfos.setRateToRemoveAdsPopup(activity, jsonObject.getBoolean("remove_ads_popup"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate to remove ads popup - after test position
        if(jsonObject.has("remove_ads_popup_after")) {
            try {
                generalAdvertisementInfos.setRateToRemoveAdsPopupAfterTest(activity, jsonObject.getInt("remove_ads_popup_after"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate to remove ads - 5 stars
        if(jsonObject.has("rate_5_stars")) {
            try {
                generalAdvertisementInfos.setRateToRemoveAds5Stars(activity, jsonObject.getBoolean("rate_5_stars"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate - show popup asking to rate
        if(jsonObject.has("rate_ask_popup")) {
            try {
                // apply() writes asynchronously: a read right after this sees the new value in
                // memory, while the disk write may still be pending.
                activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("AskToRateAndroid", jsonObject.getBoolean("rate_ask_popup")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate - show popup asking to rate - after x tests
        if(jsonObject.has("rate_ask_after_tests")) {
            try {
                // Read with getLong, so a fractional JSON number such as 4.7 is stored as 4.
                activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putLong("AskToRateAfterTests", jsonObject.getLong("rate_ask_after_tests")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // rate - show popup asking to rate - after x millis
        if(jsonObject.has("rate_ask_after_millis")) {
            try {
                activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putLong("AskToRateTimeInMillis", jsonObject.getLong("rate_ask_after_millis")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // maximum tests per week
        if(jsonObject.has("rt_max_per_week")) {
            try {
                // Stored in "AnalyticsSettings", the same file in which
                // BackgroundTestServerSettings keeps LastUpdate and UpdateInDays.
                activity.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("MaxTestsPerWeek", jsonObject.getLong("rt_max_per_week")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // minimum test interval
        if(jsonObject.has("rt_min_test_interval")) {
            try {
                activity.getSharedPreferences("AnalyticsSettings", Context.MODE_PRIVATE).edit().putLong("MinTestInterval", jsonObject.getLong("rt_min_test_interval")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new ObletiaSettings is created for each update that carries this key.
        if(jsonObject.has("obletia")) {
            try {
                ObletiaSettings obletiaSettings = new ObletiaSettings();
                obletiaSettings.setObletiaActive(activity, jsonObject.getBoolean("obletia"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null both for a null context and when nothing was saved, so callers can't tell the
     * two apart.
     */
    private String getLastHash(Context context)
    {
        if(context != null)
            return context.getSharedPreferences("GeneralSettings", Context.MODE_PRIVATE).getString("ServerRequestHash", null);
        return null;
    }

    /**
     * With a null context nothing is written, so the next request sends the previously stored hash
     * again.
     */
    private void saveLastHash(Context context, String hash)
    {
        if(context != null)
            context.getSharedPreferences("GeneralSettings", Context.MODE_PRIVATE).edit().putString("ServerRequestHash", hash).apply();
    }
}
