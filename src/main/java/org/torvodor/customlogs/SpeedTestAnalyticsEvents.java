/*
 * A single shared instance forwards analytics calls to one pluggable listener. Callers reach it
 * through INSTANCE, and each call goes to whatever implementation was last passed to
 * setAnalyticsListener. Until a listener is set, or after null is set, every call does nothing.
 * The createEvent overloads that take a context choose between the listener's context and
 * context-free variants.
 */
package org.torvodor.customlogs;

import android.content.Context;

public class SpeedTestAnalyticsEvents{

    //singelton instance
    public final static SpeedTestAnalyticsEvents INSTANCE = new SpeedTestAnalyticsEvents();

    /**
     * The implementer decides which analytics backend receives these calls. It must supply all six
     * methods, because the forwarding methods below may call any of them.
     */
    public interface AnalyticsEventListener {

        void initAnalytics();
        void onCreateEvent(int categoryResId, String action, String label);
        void onCreateEvent(int categoryResId, String action, String label, int value);
        void onCreateEvent(Context contextLocal, int categoryResId, String action, String label);
        void onCreateEvent(Context contextLocal, int categoryResId, String action, String label, int value);
        void onDispatchHits();
    }

    //listener for middle ware communication
    public AnalyticsEventListener analyticsEventListener;

    //private constructor to prevent instantiation
    private SpeedTestAnalyticsEvents()
    {

    }

    public void setAnalyticsListener(AnalyticsEventListener listener)
    {
        // This replaces any earlier listener outright, and passing null turns all forwarding off.
        analyticsEventListener = listener;
    }

    public void createEvent(Context contextLocal, int categoryResId, String action,
                            String label){
        //if provider
        if(analyticsEventListener!=null){
            // A null context falls back to the context-free overload, so an implementation must
            // handle events both with and without a context.
            if(contextLocal!=null) {
                analyticsEventListener.onCreateEvent(contextLocal, categoryResId, action, label);
            }else{
                analyticsEventListener.onCreateEvent(categoryResId, action, label);
            }
        }
    }


    public void createEvent(Context contextLocal, int categoryResId, String action,
                            String label, int value){
        //if provider
        if(analyticsEventListener!=null){
            if(contextLocal!=null) {
                analyticsEventListener.onCreateEvent(contextLocal, categoryResId, action, label, value);
            }else{
                analyticsEventListener.onCreateEvent(categoryResId, action, label, value);
            }
        }
    }

    /**
     * This overload never passes a context, so it always reaches the three-argument listener
     * method.
     */
    public void createEvent(int categoryResId, String action, String label){
        //if provider
        if(analyticsEventListener!=null) {
            analyticsEventListener.onCreateEvent(categoryResId, action, label);
        }
    }

    /**
     * Like initAnalytics below, this is only forwarded when a listener is set, and it is silently
     * dropped otherwise.
     */
    public void dispatchHits(){
        //if provider call method
        if(analyticsEventListener!=null){
            analyticsEventListener.onDispatchHits();
        }
    }

    public void initAnalytics(){
        //if provider call method
        if(analyticsEventListener!=null){
            analyticsEventListener.initAnalytics();
        }
    }

}
