/*
 * Fetches the current non-anonymous Parse user's speed test records from the "Speedtest2" class,
 * and spot records from "TorvoDor2", turning each record into a HashMap of its fields. The
 * context-only getParseTestData starts a paged background fetch in which each callback requests
 * the next 1000-record page and carries the rows gathered so far. When paging ends, the whole list
 * is cached as JSON in the "ParseHistory" preferences together with the sync time, username and
 * row count. If the count changed, an "AnalyticsDashboardUpdate" local broadcast is sent.
 * getParseSpeedTestHistory reads that cache back, and renewParseHistory uses the stored time and
 * user to decide whether a new sync is needed.
 */
package org.torvodor.parse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.torvodor.analytics.Analytics;
import org.torvodor.general.StringReplacements;
import org.torvodor.speedtest.SpeedTestHistory;

public class ParseHistory {

    /**
     * Shared by setParseHistory, which writes the cached JSON, and getParseSpeedTestHistory, which
     * reads it back, so both use the same mapping.
     */
    Gson gson = new Gson();

    public ParseHistory () {

    }


    /**
     * Always returns null, because results arrive later through the background fetch: read them
     * with getParseSpeedTestHistory after the dashboard broadcast. Anonymous users start no fetch.
     */
    public ArrayList<HashMap<String, Object>> getParseTestData (final Context context) {
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

            getParseTestDataBackground (context, 0, null);
        }

        return null;
    }

    /**
     * Each call fetches one page at offset skip and passes the accumulated rows to the next call.
     * For example, with 2500 records, skip 0 returns 1000, skip 1000 returns 1000 more, and skip
     * 2000 returns 500, so 2500 rows are stored. Pages run from skip 0 up to skip 10000, so at
     * most 11 pages (11000 rows) are gathered.
     */
    public void getParseTestDataBackground (final Context context, final int skip, final ArrayList<HashMap<String, Object>> parseArrayListOld) {
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // Stops any call with an offset past 10000, even if it is invoked directly.
            if (skip <= 10000) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
                query.whereEqualTo("User", ParseUser.getCurrentUser());
                query.orderByDescending("TestDate");
                query.setLimit(1000);
                query.setSkip(skip);
                try {

                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> parseList, ParseException e) {
                            // A null list means this page's query failed. The exception itself is
                            // not inspected.
                            if (parseList != null) {
                                // Each page builds a new list from the previous rows, so the list
                                // passed down the chain is never changed after it is handed on.
                                ArrayList<HashMap<String, Object>> parseArrayList = new ArrayList<>();
                                if (parseArrayListOld != null) {
                                    if (parseArrayListOld.size() > 0) {
                                        parseArrayList.addAll(parseArrayListOld);
                                    }
                                }
                                for (ParseObject parseElement :parseList) {

                                    parseArrayList.add(parseElementToHashMap (parseElement, "SpeedTest"));
                                }
                                // a full page means there may be more results, so fetch the next page
                                if (parseList.size() == 1000 && skip + 1000 <= 10000) {
                                    getParseTestDataBackground (context, skip + 1000, parseArrayList);
                                } else {
                                    boolean update = true;
                                    // The broadcast is skipped only when the row count equals the
                                    // stored count. A sync that replaces records but keeps the
                                    // same count therefore updates the cache silently.
                                    if (lastParseHistoryCount(context) == parseArrayList.size()) {
                                        update = false;
                                    }
                                    // The cache is written even when the count is unchanged, which
                                    // refreshes the sync time and user.
                                    setParseHistory (context, parseArrayList);
                                    if (update) {
                                        updateAnalytics (context);
                                    }
                                }
                            } else {
                                // When a later page fails, the rows from earlier pages are still
                                // stored. When the first page fails, parseArrayListOld is null and
                                // nothing is written.
                                if (parseArrayListOld != null) {
                                    boolean update = true;
                                    if (lastParseHistoryCount(context) == parseArrayListOld.size()) {
                                        update = false;
                                    }
                                    setParseHistory (context, parseArrayListOld);
                                    if (update) {
                                        updateAnalytics (context);
                                    }
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    // Only exceptions thrown while starting the query reach here. Failures inside
                    // the query arrive in the callback instead.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Filters by connection type when ssid matches a type label, either the localized label from
     * StringReplacements or the literal English word (case-insensitive). Otherwise it filters by
     * SSID. For example, "wifi" sets Connection to "Wifi", while "HomeNet" sets SSID to "HomeNet".
     * Only the newest 1000 rows are returned. The call returns null for anonymous users or on a
     * ParseException.
     */
    public ArrayList<HashMap<String, Object>> getParseTestData (Context context, String ssid) {
        StringReplacements stringReplacements = new StringReplacements();
        String type = null;
        if (ssid.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "WiFi")) || ssid.equalsIgnoreCase("WiFi")) {
            type = "Wifi";
        } else if (ssid.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Cellular")) || ssid.equalsIgnoreCase("Cellular")) {
            type = "Cellular";
        } else if (ssid.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Ethernet")) || ssid.equalsIgnoreCase("Ethernet")) {
            type = "Ethernet";
        }
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
            query.whereEqualTo("User", ParseUser.getCurrentUser());
            if (type == null) {
                query.whereEqualTo("SSID", ssid);
            }
            if (type != null) {
                query.whereEqualTo("Connection", type);
            }
            query.orderByDescending("TestDate");
            query.setLimit(1000);
            try {
                // find() is the synchronous Parse call, so this method blocks the calling thread
                // until the network request finishes.
                List<ParseObject> list = query.find ();
                if (list != null) {
                    ArrayList<HashMap<String, Object>> parseArrayList = new ArrayList<>();
                    for (ParseObject parseElement :list) {

                        parseArrayList.add(parseElementToHashMap (parseElement, "SpeedTest"));

                    }
                    return parseArrayList;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the user's "TorvoDor2" objects and tags them "TorvoDor", so the spot-only fields in
     * the mapping are copied.
     */
    public ArrayList<HashMap<String, Object>> getParseSpotData (List<ParseObject> parseTestList) {
        // Anonymous users get null. Only the newest 1000 spot records are read, in a single
        // blocking request.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery ("TorvoDor2");
            query.whereEqualTo ("User", ParseUser.getCurrentUser ());
            query.orderByDescending ("TestDate");
            query.setLimit (1000);
            try {
                List<ParseObject> list = query.find ();
                if (list != null) {
                    ArrayList<HashMap<String, Object>> parseArrayList = new ArrayList<> ();
                    for (ParseObject parseElement : list) {

                        parseArrayList.add (parseElementToHashMap (parseElement, "TorvoDor"));

                    }
                    return parseArrayList;
                }
            } catch (ParseException e) {
                e.printStackTrace ();
            }
        }
        return null;
    }

    /**
     * Copies a fixed set of Parse fields into a map and adds a "Type" tag. Fields that are absent
     * in Parse become null values, with the exceptions noted below.
     */
    private HashMap<String, Object> parseElementToHashMap (final ParseObject parseElement, final String type) {

        HashMap<String, Object> hashMapElement = new HashMap<> ();
        hashMapElement.put ("Type", type);
        hashMapElement.put ("ObjectId", parseElement.getObjectId ().toString ());
        hashMapElement.put ("Device", parseElement.get ("Device"));
        hashMapElement.put ("InternalIP", parseElement.get ("InternalIP"));
        hashMapElement.put ("Accuracy", parseElement.get ("Accuracy"));
        hashMapElement.put ("Connection", parseElement.get ("Connection"));
        hashMapElement.put ("ConnectionSub", parseElement.get ("ConnectionSub"));
        // Ping is converted to Double whatever numeric type Parse returned, so consumers can
        // always treat it as Double.
        Double ping = ((Number) parseElement.get ("Ping")).doubleValue ();
        hashMapElement.put ("Ping", ping);
        hashMapElement.put ("Download", parseElement.get ("Download"));
        hashMapElement.put ("Upload", parseElement.get ("Upload"));
        hashMapElement.put ("downloadedData", parseElement.get ("downloadedData"));
        hashMapElement.put ("uploadedData", parseElement.get ("uploadedData"));
        hashMapElement.put ("SSID", parseElement.get ("SSID"));
        hashMapElement.put ("TestDate", parseElement.get ("TestDate"));

        // SimpleTestDate is the TestDate day in the device's default time zone, for example
        // "2019-03-07", which is suited to grouping results by day.
        SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd");
        String dateString = df.format (parseElement.get ("TestDate"));
        hashMapElement.put ("SimpleTestDate", dateString);


        hashMapElement.put ("version", parseElement.get ("version"));
        hashMapElement.put ("Time", parseElement.get ("Time"));
        hashMapElement.put ("EncryptionType", parseElement.get ("EncryptionType"));
        hashMapElement.put ("Latitude", parseElement.get ("Latitude"));
        hashMapElement.put ("Longitude", parseElement.get ("Longitude"));
        hashMapElement.put ("BSSID", parseElement.get ("BSSID"));
        hashMapElement.put ("IP", parseElement.get ("IP"));
        // SignalStrength is normalized to Double. Integers are widened, and any other type is
        // stored as null. When the field is missing, the key is left out entirely rather than set
        // to null.
        if (parseElement.get ("SignalStrength") != null) {
            if (parseElement.get ("SignalStrength") instanceof Double) {
                Double signalStrength = (Double) parseElement.get ("SignalStrength");
                hashMapElement.put ("SignalStrength", signalStrength);

            } else if (parseElement.get ("SignalStrength") instanceof Integer) {
                Integer signalStrengthInt = ((Integer) parseElement.get ("SignalStrength"));
                Double signalStrength = (double) signalStrengthInt;
                hashMapElement.put ("SignalStrength", signalStrength);

            } else {
                hashMapElement.put ("SignalStrength", null);

            }
        }
        hashMapElement.put ("Android", parseElement.get ("Android"));
        hashMapElement.put ("iOS", parseElement.get ("iOS"));
        hashMapElement.put ("Carrier", parseElement.get ("Carrier"));

        //TorvoDor Object
        if (type.equalsIgnoreCase ("TorvoDor")) {
            hashMapElement.put ("Name", parseElement.get ("Name"));
            hashMapElement.put ("Venue", parseElement.get ("Venue"));
            hashMapElement.put ("Comment", parseElement.get ("Password"));

        } else {
            hashMapElement.put ("Comment", parseElement.get ("Comment"));

        }
        // The histogram keys are added only when present, so readers must handle missing keys.
        if (parseElement.get ("dHist") != null) {
            hashMapElement.put ("dHist", parseElement.get ("dHist"));
        }
        if (parseElement.get ("uHist") != null) {
            hashMapElement.put ("uHist", parseElement.get ("uHist"));
        }
        return hashMapElement;
    }

    /**
     * Returns true when no sync time is stored (0) or when the stored username differs from the
     * current user's, ignoring case. A first run compares against the "" default.
     */
    public Boolean renewParseHistory (final Context context) {
        if (lastParseHistory(context) == 0) {
            return true;
        } else if (!ParseUser.getCurrentUser().getUsername().equalsIgnoreCase(lastParseHistoryUser(context))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 0 means "never synced", both for a null context and for a missing key.
     */
    public Long lastParseHistory (final Context context) {
        if (context != null) {
            return context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).getLong("LastParseHistory", 0);
        } else {
            return 0L;
        }
    }

    public String lastParseHistoryUser (final Context context) {
        if (context != null) {
            return context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).getString("LastParseHistoryUser", "");
        } else {
            return "";
        }
    }

    /**
     * Used only to decide whether a finished sync changed the row count enough to broadcast.
     */
    private int lastParseHistoryCount (final Context context) {
        if (context != null) {
            return context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).getInt("LastParseHistoryCount", 0);
        } else {
            return 0;
        }
    }

    /**
     * Writes the sync time, current username, row count and history JSON. A null context or null
     * data writes nothing. The four separate apply() edits are not committed as one unit.
     */
    private void setParseHistory (final Context context, final ArrayList<HashMap<String, Object>> parseData) {
        if (context != null) {
            if (parseData != null) {
                context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).edit().putLong("LastParseHistory", System.currentTimeMillis()).apply();
                context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).edit().putString("LastParseHistoryUser", ParseUser.getCurrentUser().getUsername()).apply();
                context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).edit().putInt("LastParseHistoryCount", parseData.size()).apply();

                String json = gson.toJson(parseData);

                context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).edit().putString("history", json).apply();
            }
        }
    }


    /**
     * Never returns null. With no cache it starts from an empty list. Gson rebuilds the maps
     * untyped, so numeric fields read back from the cache are Doubles rather than their original
     * types.
     */
    public ArrayList<HashMap<String, Object>> getParseSpeedTestHistory (final Context context, final boolean includeLocal) {
        ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();

        if (context != null) {
            String json = context.getSharedPreferences("ParseHistory", Context.MODE_PRIVATE).getString("history", null);
            if (json != null) {
                Type type = new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType();
                historyList = gson.fromJson(json, type);
            }
        }

        //add results from local history
        if (includeLocal) {
            ArrayList<HashMap<String, Object>> localHistoryList = new ArrayList<>();

            SpeedTestHistory speedTestHistory = new SpeedTestHistory();
            Analytics mAnalytics = new Analytics (context);

            localHistoryList = mAnalytics.filterHistoryForTime (speedTestHistory.getSpeedTestHistory (context), lastParseHistory(context), System.currentTimeMillis ());

            historyList.addAll(localHistoryList);
        }

        return historyList;
    }


    /**
     * The broadcast carries StartUpdate=true and is delivered only inside this app through
     * LocalBroadcastManager.
     */
    private void updateAnalytics (final Context context) {
        Intent i = new Intent ("AnalyticsDashboardUpdate");
        i.putExtra ("StartUpdate", true);
        LocalBroadcastManager.getInstance (context).sendBroadcast(i);
    }

    /**
     * Runs a single-page, blocking fetch of the newest 1000 speed tests on the AsyncTask worker
     * thread, then caches the result through setParseHistory. It does no paging and sends no
     * broadcast.
     */
    private class GetParseTestDataTask extends AsyncTask<String, ArrayList<HashMap<String, Object>>, ArrayList<HashMap<String, Object>>> {
        Context context;

        public GetParseTestDataTask(final Context context) {
            this.context = context;
        }

        /**
         * The String arguments are ignored. Returns null on a ParseException or a null list.
         */
        protected ArrayList<HashMap<String, Object>> doInBackground(final String... nothing) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
            query.whereEqualTo("User", ParseUser.getCurrentUser());
            query.orderByDescending("TestDate");
            query.setLimit(1000);
            try {
                List<ParseObject> list = query.find();
                if (list != null) {
                    ArrayList<HashMap<String, Object>> parseArrayList = new ArrayList<>();
                    for (ParseObject parseElement :list) {
                        parseArrayList.add(parseElementToHashMap (parseElement, "SpeedTest"));
                    }
                    setParseHistory (context, parseArrayList);
                    return parseArrayList;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(final Integer... progress) {

        }

        protected void onPostExecute(final Long result) {

        }
    }

}
