/*
 * Queries a configurable IP lookup service and returns the public IP and coordinates in a map. The
 * coordinates are also saved to the Location preferences as LastLatitude and LastLongitude. The
 * URL comes from the externalIPURL setting, with a default service. The result is null when the
 * object was cancelled first or when the request or parsing throws.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.support.ServerRequests;

public class ExternalIPWithLocation{

    private Context context;
    SpeedTestAnalyticsEvents analytics = SpeedTestAnalyticsEvents.INSTANCE;

    public ExternalIPWithLocation(Context context){
        // Get context
        this.context = context;
    }
    Boolean cancelled = false;
    protected HashMap<String,Object> startExternalIP() {

        // Stays null when cancelled or when the request fails
        HashMap<String,Object> result = null;
        HashMap<String,Object> data = new HashMap<>();

        try {
            SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            // The setting is read before the cancel check, so a cancelled call still reads
            // preferences but makes no request.
            String serverJSONURL = settings.getString("externalIPURL", "http://ip-api.com/json");
            if (!isCancelled()) {
                // Request IP and location from the configured service
                ServerRequests serverRequest = new ServerRequests();
                String jString = serverRequest.getRequest(serverJSONURL,2000);

                JSONObject jsonObj = new JSONObject(jString);
                // Each field is read in its own try block, so a missing or malformed key skips
                // only that field; IP comes from the query key.
                try{
                    if(jsonObj.get("query") != null)
                        data.put("IP", jsonObj.get("query"));
                } catch(Exception e){}

                try{
                    // Latitude is used only when present and non-empty. It stays a Double in the
                    // result but is stored as a float in preferences; apply() writes in the
                    // background.
                    if(jsonObj.get("lat") != null && !jsonObj.getString("lat").equalsIgnoreCase("")) {
                        Double LastLatitude = jsonObj.getDouble("lat");
                        data.put("gLat",LastLatitude);
                        SharedPreferences Locations = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        Locations.edit().putFloat("LastLatitude", LastLatitude.floatValue()).apply();
                    }
                } catch(Exception e){}

                try{
                    if(jsonObj.get("lon") != null && !jsonObj.getString("lon").equalsIgnoreCase("")) {
                        Double LastLongitude = jsonObj.getDouble("lon");
                        data.put("gLng",LastLongitude);
                        SharedPreferences Locations = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        Locations.edit().putFloat("LastLongitude", LastLongitude.floatValue()).apply();
                    }
                } catch(Exception e){}
                // Set even when no field was found, so an empty map means the request succeeded
                // without usable data.
                result = data;
            }
        } catch(JSONException e){
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private Boolean isCancelled(){
        return cancelled;
    }

    public void cancel(){ cancelled = true; }
}
