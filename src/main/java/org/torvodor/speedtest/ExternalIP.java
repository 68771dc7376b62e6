/*
 * Looks up the device's public IP address and its type from a fixed HTTPS endpoint and returns
 * them in a map. Calling cancel before startExternalIP makes it return null.
 */
package org.torvodor.speedtest;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;
import org.torvodor.support.ServerRequests;

public class ExternalIP{

    private Context context;
    SpeedTestAnalyticsEvents analytics = SpeedTestAnalyticsEvents.INSTANCE;

    public ExternalIP(Context context){
        // Get context
        this.context = context;
    }
    Boolean cancelled = false;
    /**
     * The response must be a JSON object. org.json's get throws when a key is absent, so a missing
     * ip key also skips type. Any exception is reported as an analytics event, and the map filled
     * so far, possibly empty, is returned.
     */
    protected HashMap<String,Object> startExternalIP() {

        // This will be returned
        HashMap<String,Object> data = new HashMap<>();
        try {
            if(isCancelled()){
                data = null;
            } else {
                // Make a https request
                ServerRequests serverRequest = new ServerRequests();
                String serverJSONURL = "https://ip.speedservice.example/ip";
                String jString = serverRequest.getRequest(serverJSONURL,2000);

                JSONObject jsonObj = new JSONObject(jString);
                if (jsonObj.get("ip") != null)
                    data.put("IP", jsonObj.get("ip"));

                if (jsonObj.get("type") != null)
                    data.put("IPType", jsonObj.get("type"));
            }
        } catch(Exception e) {
            analytics.createEvent(R.string.AnalyticsCategoryRunningSpeedtest,"ExternalIP", "Exception "+e.toString());
        }

        return data;
    }

    private Boolean isCancelled(){
        return cancelled;
    }

    public void cancel(){ cancelled = true; }
}
