/*
 * A singleton whose event methods all come down to one log line tagged "Analytics", with the
 * fields joined by "; ". The shorter createEvent overload forwards the stored context, and
 * category also falls back to that context, so both overloads behave alike when the field is set.
 */
package org.torvodor.notifications;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide event and screen tracker. The analytics service is not connected, so events and
 * screen views are written to the log. The category is a string resource resolved through the
 * given or the stored context; without any context its id is logged instead.
 */
public class CreateAnalyticsEvent {

    //singelton instance
    public final static CreateAnalyticsEvent INSTANCE = new CreateAnalyticsEvent();

    // Set by MainActivity and ConnectToSpeedTestApi, used by the overloads without a context
    public Context context;

    // Last screen or action, read for crash descriptions
    public String lastUsed;

    //private constructor to prevent instantiation
    private CreateAnalyticsEvent()
    {

    }

    public void setLastUsed(String lastUsed){
        this.lastUsed = lastUsed;
    }

    public void changeAnalyticView(String screenName){
        Log.i("Analytics", "Screen: " + screenName);
    }

    public void createEvent(int categoryResId, String action, String label){
        createEvent(context, categoryResId, action, label);
    }

    public void createEvent(Context contextLocal, int categoryResId, String action, String label){
        // Example: with category id 5, no context at all, action "Open" and label "Tap", the line
        // is "Event: 5; Open; Tap".
        Log.i("Analytics", "Event: " + category(contextLocal, categoryResId) + "; " + action + "; " + label);
    }

    public void createEvent(Context contextLocal, int categoryResId, String action, String label, int value){
        Log.i("Analytics", "Event: " + category(contextLocal, categoryResId) + "; " + action + "; " + label + "; " + value);
    }

    /**
     * Events are logged when created, so nothing is left to send.
     */
    public void dispatchHits(){
    }

    private String category(Context contextLocal, int categoryResId){
        // A null argument falls back to the stored context before the lookup.
        if(contextLocal == null)
            contextLocal = context;
        if(contextLocal != null) {
            try {
                // A failed lookup, such as an id that is not a string resource, is printed and
                // falls through to the numeric id.
                return contextLocal.getResources().getString(categoryResId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return String.valueOf(categoryResId);
    }
}
