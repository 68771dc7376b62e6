package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.customlogs.CustomLogs;
import org.torvodor.locationservices.Distance;
import org.torvodor.support.CleanString;

/**
 * Keeps per-SSID JSON arrays of location entries. Visible networks go to "SpeedTestStatistics",
 * all others to "HSpeedTestStatistics". Each entry holds lat/lon, "last" (millis, 0 when never
 * counted), "tests", "BSSIDs" and an optional "testNetwork".
 */
public class SpeedTestStatistics {

    // makes sure we update entries within a certain distance
    static int maxMatchDistance = 2000; // in meters

    // custom logs
    CustomLogs logs = new CustomLogs();

    /**
     * Add a speed test for a certain SSID
     *  @param context
     * @param ssid    SSID to be updated
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @param updateStats
     */
    public void addSpeedTest(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible, boolean updateStats, Boolean updateTestNetwork) {
        try {
            // always add to global networks
            recordSpeedTest(context, ssid, bssid, lat, lon, false, updateStats, updateTestNetwork);
            // add to local networks
            if (visible == true) {
                // A visible network is recorded in both stores. A hidden one only in
                // "HSpeedTestStatistics".
                recordSpeedTest(context, ssid, bssid, lat, lon, true, updateStats, updateTestNetwork);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // can't really think of something else to do here
        }
    }

    /**
     * adds results to stored values
     *  @param context
     * @param ssid
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @param updateStats
     * @param updateTestNetwork
     */
    private void  recordSpeedTest(Context context,  String ssid, String bssid, Double lat, Double lon, boolean visible, boolean updateStats, Boolean updateTestNetwork) throws JSONException {

        // get current values
        JSONArray recorded = loadEntries(context, ssid, visible);

        //Mark SSID as quick tested
        if (visible == true && updateStats == true){
            String cleanedSsid = new CleanString().stringWithoutPathSeperators(ssid);
            NetworkInformation networkInformation = new NetworkInformation(context);
            networkInformation.setTestFinished(cleanedSsid);
        }

        if (recorded == null) {
            // first entry
            JSONArray updatedEntries = new JSONArray();

            // create initial entry and write
            JSONObject entry = buildEntry(context, null, bssid, lat, lon, updateStats, updateTestNetwork);

            updatedEntries.put(entry);
            saveEntries(context, ssid, updatedEntries, visible);
        } else {
            // find the right entry (BSSID or GPS)
            JSONObject matchingEntry = null;
            int matchingIndex = 0;
            for (int i = 0; i < recorded.length(); i++) {
                JSONObject storedEntry = recorded.getJSONObject(i);

                // check if BSSIDs match
                JSONArray bssids = storedEntry.getJSONArray("BSSIDs");
                for (int j = 0; j < bssids.length(); j++) {
                    // The last entry listing the BSSID wins. The location search below runs only
                    // when no entry matches the BSSID.
                    if (bssids.getString(j).equalsIgnoreCase(bssid)) {
                        matchingEntry = storedEntry;
                        matchingIndex = i;
                    }
                }
            }

            // search for matches GPS based
            if (matchingEntry == null && lat!=null && lon!=null) {
                Distance distance = new Distance();
                for (int i = 0; i < recorded.length(); i++) {
                    JSONObject storedEntry = recorded.getJSONObject(i);
                    // A fallback used only with coordinates. The last entry closer than
                    // maxMatchDistance wins.
                    if (storedEntry.has("lat") && storedEntry.has("lon") && distance.distanceInM(storedEntry.getDouble("lat"), storedEntry.getDouble("lon"), lat, lon) < maxMatchDistance) {
                        matchingEntry = storedEntry;
                        matchingIndex = i;
                    }
                }
            }

            if (matchingEntry == null) {

                // no match yet, add entry fresh and write
                JSONObject newEntry = buildEntry(context, null, bssid, lat, lon, updateStats, updateTestNetwork);
                recorded.put(newEntry);
                saveEntries(context, ssid, recorded, visible);
            } else {
                // start a new array - check for matching index, replace
                JSONArray updatedEntries = new JSONArray();
                for (int i = 0; i < recorded.length(); i++) {
                    if (i != matchingIndex) {
                        updatedEntries.put(recorded.get(i));
                    }
                }

                // add most recent (replaced) entry
                updatedEntries.put(buildEntry(context, matchingEntry, bssid, lat, lon, updateStats, updateTestNetwork));
                saveEntries(context, ssid, updatedEntries, visible);
            }
        }

    }


    /**
     * Loading recorded entries
     * @param ssid
     * @param visible
     * @return
     */
    private JSONArray loadEntries(Context context, String ssid, boolean visible) throws JSONException {
        String record = null;
        if (visible) {
            SharedPreferences preferences2 = context.getSharedPreferences("SpeedTestStatistics", Context.MODE_PRIVATE);
            record = preferences2.getString(ssid, null);
        } else {
            SharedPreferences preferences2 = context.getSharedPreferences("HSpeedTestStatistics", Context.MODE_PRIVATE);
            record = preferences2.getString(ssid, null);
        }

        JSONArray entries = null;
        // Returns null when the SSID has no stored array. Malformed JSON throws JSONException.
        if (record != null) {
            entries = new JSONArray(record);
        }
        return entries;
    }

    /**
     * saves recorded entries for one SSID / network name
     * @param context
     * @param ssid
     * @param recorded
     * @param visible
     */
    private void saveEntries(Context context, String ssid, JSONArray recorded, boolean visible) {
        if (visible) {
            SharedPreferences.Editor editor = context.getSharedPreferences("SpeedTestStatistics", Context.MODE_PRIVATE).edit();
            editor.putString(ssid, recorded.toString());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("HSpeedTestStatistics", Context.MODE_PRIVATE).edit();
            editor.putString(ssid, recorded.toString());
            editor.apply();
        }
    }

    /**
     * builds an entry to be added to the recorded statistics
     *  @param context
     * @param entry
     * @param bssid
     * @param lat
     * @param lon
     * @param updateStats
     * @return
     */
    private JSONObject buildEntry(Context context,  JSONObject entry, String bssid, Double lat, Double lon, boolean updateStats, Boolean updateTestNetwork) throws JSONException {
        if (entry == null) {
            entry = new JSONObject();
            if (lat!=null) entry.put("lat", lat);
            if (lon!=null) entry.put("lon", lon);
            int t = 0;
            // An uncounted first entry gets tests 0 and last 0, so later lookups see no test time
            // from it.
            if (updateStats == true) {
                t = 1;
                entry.put("last", System.currentTimeMillis());
            } else {
                // never record an update, as this could be misleading
                entry.put("last", 0);
            }
            entry.put("tests", t);
            // A null updateTestNetwork leaves the stored value untouched. Only true or false
            // overwrite it.
            if (updateTestNetwork != null){
                entry.put("testNetwork", updateTestNetwork);
            }
            JSONArray bssids = new JSONArray().put(bssid);
            entry.put("BSSIDs", bssids);
        } else {
            int tests = entry.getInt("tests");

            // Average out coordinates, if applicable
            if (entry.has("lat") && entry.has("lon") && lat!=null && lon!=null) {
                // Coordinates move only for counted tests, and are weighted by the count taken
                // before this test.
                if (updateStats == true) {
                    Double oldLat = entry.getDouble("lat");
                    Double oldLon = entry.getDouble("lon");
                    entry.put("lat", averageCoordinate(context, tests, oldLat, lat));
                    entry.put("lon", averageCoordinate(context, tests, oldLon, lon));
                }
            } else if (lat!=null && lon!=null) {
                // no stored coordinates yet, take the new ones
                entry.put("lat", lat);
                entry.put("lon", lon);
            }

            if (updateStats == true) {
                entry.put("last", System.currentTimeMillis());
            }

            if (updateStats == true) {
                // increase test numbers
                entry.put("tests", tests + 1);
            }

            if (updateTestNetwork != null){
                entry.put("testNetwork", updateTestNetwork);
            }

            // verify that BSSID is registered for this entry
            JSONArray bssids = entry.getJSONArray("BSSIDs");
            boolean found = false;
            for (int i = 0; i < bssids.length(); i++) {
                // TODO: make sure using equalsingnorecase here is correct (did previous codes use forced lowercase?)
                if (bssids.getString(i).equalsIgnoreCase(bssid)) {
                    found = true;
                }
            }
            // An entry can gather several BSSIDs, one per access point seen at that place.
            if (found == false) {
                bssids.put(bssid);
                entry.put("BSSIDs", bssids);
            }
        }
        return entry;
    }


    /**
     * Running average of a coordinate: the old value is weighted by the number of tests,
     * i.e. (tests * old + newValue) / (tests + 1)
     * @return
     */
    private double averageCoordinate(Context context, int tests, double old, double newValue) {
        // Example: tests 3, old 10.0 and new 10.4 give (30 + 10.4) / 4 = 10.1. With tests 0 the
        // new value replaces the old one.
        return (tests * old + newValue) / (tests + 1);
    }


    /**
     * Fetch time since last test (from statistics, considering local measurements)
     *
     * @param ssid
     * @return
     */
    public long lastTested(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) {
        long last = Long.MAX_VALUE;
        try {
            last = computeLastTested(context, ssid, bssid, lat, lon, visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * How many tests have been performed
     * Combines local hotspot tests (hidden)
     *
     * @param context
     * @param visible
     * @return
     */
    public int numberOfTests(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) {
        int tests = 999; // pretend having run a lot of tests
        try {
            tests = computeTestCount(context, ssid, bssid, lat, lon, visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tests;
    }


    /**
     *
     * @param context
     * @param ssid
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @return
     */
    private long computeLastTested(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) throws JSONException {
        // We take the newer date if other measurements differ

        long last = 0;


        // get data from TorvoDor database
        if (visible == true) {
            // find newest available result from TorvoDor results
            last = new NetworkInformation(context).lastTestedInMillis(ssid);
        } else {
            // find newest available result from TorvoDor results for hidden networks
            last = new NetworkInformation(context).lastHiddenTestedInMillis(ssid);
        }

        // get data from loval statistics
        JSONObject entry = findEntry(context, ssid, bssid, lat, lon, visible);
        // Takes whichever is newer, the NetworkInformation time or the local "last".
        if (entry != null && entry.has("last")) {
            if (last > entry.getLong("last")) {
                last = last;
            } else {
                last = entry.getLong("last");
            }
        } else {
            // no local measurment, check if TorvoDor had at least one measurement
            if (hasEntries(context, ssid, visible) && (lat==null || lon==null)) {
                // ignore network => has no position based measurements
                last = -1;
            } else if (last > 0) {
                last = last;
            } else {
                // no TorvoDor measurements or local measurements
                last = 0;
            }
        }

        return last;
    }


    /**
     *
     * @param context
     * @param ssid
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @return
     */
    private int computeTestCount(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) throws JSONException {
        int tests = 0;

        if (visible == true){
            tests = new NetworkInformation(context).numberOfTests(ssid);
        } else {
            tests = new NetworkInformation(context).numberOfHiddenTests(ssid);
        }

        // get data from local statistics
        JSONObject entry = findEntry(context, ssid, bssid, lat, lon, visible);
        if (entry != null && entry.has("tests")) {
            // Local counts are added to the NetworkInformation count, e.g. 2 plus a local 3 gives
            // 5.
            tests = tests + entry.getInt("tests");
        } else {
            // no local measurment, check if TorvoDor had at least one measurement
            if (hasEntries(context, ssid, visible) && (lat==null || lon==null)) {
                // ignore network => has no position based measurements
                tests = -1;
            }
        }

        return tests;
    }

    private boolean hasEntries(Context context,  String ssid, boolean visible) throws JSONException {
        JSONArray entries = loadEntries(context, ssid, visible);
        // True as soon as any array is stored for the SSID, even an empty one.
        return entries != null;
    }

    /**
     *  Check if a test for the given SSID has been made
     *  Includes local measurements
     *  All measurements combined
     * @return True if speed test was performed, false if not
     */
    public boolean ssidTestedCombined(Context context, String ssid, boolean visible) {
        // get data from TorvoDor
        Boolean matching = false;

        if (visible == true){
            matching = new NetworkInformation(context).networkTestedBefore(ssid);
        } else {
            matching = new NetworkInformation(context).networkHiddenTestedBefore(ssid);
        }

        if (matching == false) {
            // check for local entries
            JSONArray recorded = null;
            try {
                recorded = loadEntries(context, ssid, visible);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A stored string that fails to parse counts as no local entry.
            if (recorded != null) {
                matching = true;
            }
        }
        return matching;
    }


    /**
     * Checks if a network is enabled for testing within NetworkInformation
     * Locally overwrites database values
     *
     * @return True if speed tests should be performed on this network
     */
    public Boolean testWiFiNetwork(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) {
        Boolean test = null;
        Boolean testAll = new NetworkInformation(context).testNetwork(ssid);
        // A false from NetworkInformation overrides local data. null means no local override was
        // found.
        if (testAll == false) {
            test = false; // this setting overrides any locally stored value
        } else {
            // check if local overwrite data is available
            try {
                JSONObject entry = findEntry(context, ssid, bssid, lat, lon, visible);
                if (entry != null && entry.has("testNetwork")) {
                    test = entry.getBoolean("testNetwork");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return test;
    }


    /**
     *
     * @param context
     * @param ssid
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @return true of false
     */
    public boolean hasMatch(Context context, String ssid, String bssid, Double lat, Double lon, boolean visible) {
        JSONObject entry = null;
        try {
            // Can rewrite the stored entries as a side effect of findEntry.
            entry = findEntry(context, ssid, bssid, lat, lon, visible);
            if (entry != null) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * @param context
     * @param ssid
     * @param bssid
     * @param lat
     * @param lon
     * @param visible
     * @return
     * @throws JSONException
     */
    private JSONObject findEntry(Context context,  String ssid, String bssid, Double lat, Double lon, boolean visible) throws JSONException {
        // find the right entry (BSSID or GPS)

        JSONObject matchingEntry = null;
        JSONArray recorded = loadEntries(context, ssid, visible);

        if (recorded == null) {
            // no data recorded
            return matchingEntry;
        }

        // search for BSSID matches
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject storedEntry = recorded.getJSONObject(i);
            // check if BSSIDs match
            JSONArray bssids = storedEntry.getJSONArray("BSSIDs");
            for (int j = 0; j < bssids.length(); j++) {
                // There is no break, so when several entries list the BSSID the last one wins. A
                // null bssid never matches.
                if (bssids.getString(j).equalsIgnoreCase(bssid)) {
                    matchingEntry = storedEntry;
                    if (lat!=null && lon!=null){
                        // do not log null
                        if (storedEntry.has("lat") ||  storedEntry.has("lon")){
                            // update location and write without counting a test
                            recordSpeedTest(context, ssid, bssid, lat, lon, visible, false, null);
                        }
                    }
                }
            }
        }

        // search for matches GPS based
        if (matchingEntry == null && lat!=null && lon!=null) {
            Distance distance = new Distance();
            for (int i = 0; i < recorded.length(); i++) {
                JSONObject storedEntry = recorded.getJSONObject(i);
                if (storedEntry.has("lat") && storedEntry.has("lon") && distance.distanceInM(storedEntry.getDouble("lat"), storedEntry.getDouble("lon"), lat, lon) < maxMatchDistance) {
                    matchingEntry = storedEntry;
                    // write before loosing info
                    recordSpeedTest(context,ssid, bssid, lat, lon, visible, false, null);
                }
            }
        }
        return matchingEntry;
    }
}
