/*
 * Reads and writes background speed test options as SharedPreferences entries, with one getter and
 * usually one setter per key. Most keys live in the "BackgroundSpeedTestSettings" file, while test
 * limits, failed-test limits, the server-check flag and the SSID filter substrings live in
 * "AnalyticsSettings". Every method takes a Context and, when it is null, does nothing or returns
 * a fixed fallback. Setters use apply(), so a write reaches memory at once and disk
 * asynchronously. repeatBackgroundTests and backgroundTestIntervalTypeOptimal read two other flags
 * before their own key, and isBadSSID reads the substring set written by either setBadSSIDContains
 * overload.
 */
package org.torvodor.backgroundSpeedTest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores background test settings in shared preferences.
 */
public class BackgroundSpeedTestSettings {

    /**
     * The default 86400 * 1000 = 86,400,000 is computed in int arithmetic and fits, so it widens
     * to long without overflow.
     */
    public Long getMinimumConstantRepetitionIntervalInMillis(Context context){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getLong("MinimumRepetitionIntervalInMillis", 86400 * 1000); //1 day
        }
        return 86400 * 1000L; //1 day;
    }

    /**
     * The Long argument must be non-null, because putLong takes a primitive and unboxing null
     * throws NullPointerException. With a null context the write is silently dropped.
     */
    public void setMinimumConstantRepetitionIntervalInMillis(Context context, Long minimalIntercalInMillis){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putLong("MinimumRepetitionIntervalInMillis", minimalIntercalInMillis).apply();
        }
    }

    /**
     * Master switch for regular background tests. It is off unless true has been stored.
     */
    public boolean performBackgroundTests(Context context){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("PerformBackgroundTests", false);
        }
        return false;
    }

    public void setPerformBackgroundTests(Context context, Boolean performIfTrue){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("PerformBackgroundTests", performIfTrue).apply();
        }
    }

    /**
     * HBT flag, off by default. repeatBackgroundTests and backgroundTestIntervalTypeOptimal check
     * it together with performBackgroundTests.
     */
    public boolean performHBTs(Context context){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("PerformHBTs", false);
        }
        return false;
    }

    public void setPerformHBTs(Context context, Boolean performIfTrue){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("PerformHBTs", performIfTrue).apply();
        }
    }

    public void setPerformHBTsOnlyWhenCharging(Context context, Boolean onlyWhenCharging){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("PerformHBTsOnlyWhenCharging", onlyWhenCharging).apply();
        }
    }

    /**
     * Unlike most flags here, this one defaults to true both when nothing is stored and when the
     * context is null.
     */
    public boolean performHBTsOnlyWhenCharging(Context context){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("PerformHBTsOnlyWhenCharging", true);
        }
        //Default is true.
        return true;
    }

    /**
     * Separate from backgroundTestWaitIfBusy: it uses a different key and defaults to false
     * instead of true.
     */
    public boolean waitIfBusyHBTs(Context context){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("WaitIfBusyHBTs", false);
        }
        return false;
    }

    public void setWaitIfBusyHBTs(Context context, Boolean wait){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("WaitIfBusyHBTs", wait).apply();
        }
    }

    /**
     * Forced to true whenever HBTs are on and regular tests are off, whatever
     * RepeatBackgroundTests holds. For example, PerformHBTs=true, PerformBackgroundTests=false and
     * RepeatBackgroundTests=false still returns true. Otherwise it returns the stored value, which
     * defaults to true, and a null context also gives true.
     */
    public Boolean repeatBackgroundTests(Context context){
        if(context != null && performHBTs(context) && !performBackgroundTests(context)){
            return true;
        }else if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("RepeatBackgroundTests", true);
        }
        return true;
        //If HBT is performed but not regular background test, repeat background tests.
    }

    /**
     * Stores the raw choice only, so the getter can still override it while the HBT-only condition
     * holds.
     */
    public void setRepeatBackgroundTests(Context context, Boolean repeatIfTrue){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("RepeatBackgroundTests", repeatIfTrue).apply();
        }
    }

    /**
     * Uses the same override as repeatBackgroundTests, so the stored choice matters only when HBTs
     * are off or regular tests are on.
     */
    public Boolean backgroundTestIntervalTypeOptimal(Context context){
        if(context != null && performHBTs(context) && !performBackgroundTests(context)){
            return true;
        }else if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("BackgroundTestIntervalTypeOptimal", true);
        }
        return true;
        //If HBT is performed but not regular background test, use optimal repetition interval.
    }

    public void setBackgroundTestIntervalTypeOptimal(Context context, Boolean optimalIfTrue){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("BackgroundTestIntervalTypeOptimal", optimalIfTrue).apply();
        }
    }

    /**
     * Defaults to true, unlike WaitIfBusyHBTs.
     */
    public Boolean backgroundTestWaitIfBusy(Context context){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("BackgroundTestWaitIfBusy", true);
        }
        return true;
    }

    public void setBackgroundTestWaitIfBusy(Context context, Boolean waitIfTrue){
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BackgroundSpeedTestSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("BackgroundTestWaitIfBusy", waitIfTrue).apply();
        }
    }

    /**
     * Read from the AnalyticsSettings file, not BackgroundSpeedTestSettings, with a default of
     * 200. No setter in this class writes this key.
     */
    public Long MaxTestsPerWeek(Context context){

        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getLong("MaxTestsPerWeek", 200);
        }
        return 200L;
    }

    /**
     * Also read from AnalyticsSettings, with a default of 10.
     */
    public Long MinTestInterval(Context context){

        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getLong("MinTestInterval", 10);
        }
        return 10L;
    }

    /**
     * Collects each map's "Contains" value into a set, skipping maps that have none, so duplicates
     * collapse into one. List entries must be non-null, since get is called on each one.
     */
    public void setBadSSIDContains(Context context, ArrayList<HashMap<String,String>> badSSIDArray){
        if(context == null || badSSIDArray == null)
            return;

        Set<String> badIfContains = new HashSet<>();

        for(HashMap<String, String> hashMap : badSSIDArray){
            if(hashMap.get("Contains") != null)
                badIfContains.add(hashMap.get("Contains"));
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                "AnalyticsSettings", Context.MODE_PRIVATE);
        // Replaces the whole stored set, so an input with no usable values clears any earlier
        // substrings.
        sharedPref.edit().putStringSet("BadIfContains", badIfContains).apply();
    }

    /**
     * JSON variant of the same write. Each element is read with getString, and one that throws
     * JSONException is logged and skipped while the rest are still stored.
     */
    public void setBadSSIDContains(Context context, JSONArray badSSIDArray){
        if(context == null || badSSIDArray == null)
            return;

        Set<String> badIfContains = new HashSet<>();

        for(int i = 0; i < badSSIDArray.length(); i++){
            try {
                badIfContains.add(badSSIDArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                "AnalyticsSettings", Context.MODE_PRIVATE);
        sharedPref.edit().putStringSet("BadIfContains", badIfContains).apply();
    }

    public void setHTFailedContinuousMaxSSID(Context context, int maxFailedTests){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putInt("HTMaxFailedSSID", maxFailedTests).apply();
        }
    }

    /**
     * Returns the stored limit, or 6 if none is stored. With a null context it returns 0 instead.
     */
    public int getHTFailedContinuousMaxSSID(Context context){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getInt("HTMaxFailedSSID", 6);
        }
        return 0;
    }

    public void setHTFailedContinuousMaxTotal(Context context, int maxFailedTests){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putInt("HTMaxFailedTotal", maxFailedTests).apply();
        }
    }

    /**
     * Same pattern: 12 if nothing is stored, 0 for a null context.
     */
    public int getHTFailedContinuousMaxTotal(Context context){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getInt("HTMaxFailedTotal", 12);
        }
        return 0;
    }

    public void setCheckHTWithServer(Context context, boolean check){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            sharedPref.edit().putBoolean("CheckHTWithServer", check).apply();
        }
    }

    /**
     * Off unless true has been stored.
     */
    public boolean checkHTWithServer(Context context){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getBoolean("CheckHTWithServer", false);
        }
        return false;
    }

    /**
     * Returns the stored substring set, or an empty set when none is stored or the context is
     * null. Callers should not modify the result, since SharedPreferences may return its own
     * instance.
     */
    public Set<String> getBadSSIDContains(Context context){
        if(context != null){
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AnalyticsSettings", Context.MODE_PRIVATE);

            return sharedPref.getStringSet("BadIfContains", new HashSet<String>());
        }
        return new HashSet<>();

    }

    /**
     * A null SSID counts as bad. Otherwise the SSID is bad when any stored substring occurs in it,
     * compared case-sensitively. For example, with {"guest"} stored, "Cafe-guest-2" is bad and
     * "Guest" is not. With a null context the set is empty, so only a null SSID is bad.
     */
    public boolean isBadSSID(Context context, String ssid){
        if(ssid == null)
            return true;

        Set<String> badSSIDs = getBadSSIDContains(context);

        if(badSSIDs != null) {
            for (String s : badSSIDs) {
                if(s != null && ssid.contains(s))
                    return true;
            }
        }

        return false;
    }

}
