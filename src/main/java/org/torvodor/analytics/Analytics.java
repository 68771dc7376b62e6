/*
 * Derives speed-test statistics and chart data from a history held as a list of maps, each map one
 * test with keys such as Ping, Download, Upload, SSID, Connection and a date. getSpeedTestHistory
 * picks the source: for a user not linked through ParseAnonymousUtils it tries the
 * AnalyticsSingleton cache, then ParseHistory, and whenever no list comes from there it parses the
 * JSON kept under history in the speedTestHistory preferences. The selectors narrow that list to
 * one SSID, connection type or symbol, filterHistoryForTime cuts it to a time window, and the
 * public chart methods bin, average or rank what remains. The only instance state is the Context
 * and a NetworkInformation; cached lists live in the singleton and are filled as a side effect of
 * the Parse lookups.
 */
package org.torvodor.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.torvodor.general.StringReplacements;
import org.torvodor.history.SymbolsForHistory;
import org.torvodor.parse.ParseHistory;
import org.torvodor.speedtest.Conversions;
import org.torvodor.speedtest.NetworkInformation;

/**
 * No history is held in instance fields, so every public query starts again from
 * getSpeedTestHistory and reflects the stores at the moment of the call.
 */
public class Analytics {

    /**
     * Needed for the preferences, for the localized connection-type labels from StringReplacements
     * and for symbol lookup through SymbolsForHistory.
     */
    private Context context;
    /**
     * Supplies lastTestInMillis, the time handed to the singleton when asking whether a cached
     * list may be returned.
     */
    private NetworkInformation networkInformation;


    /**
     * The context is kept for the lifetime of the object and handed to NetworkInformation and to
     * every helper that needs one.
     */
    public Analytics(Context context) {
        this.context = context;
        networkInformation = new NetworkInformation(context);
    }

    /**
     * Mean of the type key, for example Download, over the tests for one SSID, connection type or
     * symbol inside the window. Null bounds become 0 and Long.MAX_VALUE, which
     * filterHistoryForTime treats as no window at all, so the whole selected list is averaged.
     * With both ssidOrType and symbol null the list is empty and the result is 0.
     */
    public double averageHistoricalSpeed(String ssidOrType, String symbol, String type, Long startTime, Long endTime){
        if (startTime == null)
            startTime = (long) 0;
        if (endTime == null)
            endTime = Long.MAX_VALUE;
        ArrayList<HashMap<String, Object>> speedTestHistory = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssidOrType, symbol);
        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = filterHistoryForTime(speedTestHistory, startTime, endTime);
        return averageValuesFromList(filteredSpeedTestHistory, type);
    }

    /**
     * Counts tests in the window without looking at any speed value, so a test missing Upload or
     * Ping is still counted here even though the averages skip it.
     */
    public int numberOfSpeedTestsInPeriod(String ssidOrType, String symbol, Long startTime, Long endTime){
        if (startTime == null)
            startTime = (long) 0;
        if (endTime == null)
            endTime = Long.MAX_VALUE;
        ArrayList<HashMap<String, Object>> speedTestHistory = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssidOrType, symbol);
        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = filterHistoryForTime(speedTestHistory, startTime, endTime);
        return filteredSpeedTestHistory.size();
    }

    /**
     * Same selection and window as averageHistoricalSpeed, then the spread of the type values
     * around that mean.
     */
    public double standardDeviationHistoricalSpeed(String ssidOrType, String symbol, String type, Long startTime, Long endTime){
        if (startTime == null)
            startTime = (long) 0;
        if (endTime == null)
            endTime = Long.MAX_VALUE;
        // The average call loads and filters the history on its own; the two lines after it load
        // and filter it again, so the mean and the deviation are taken over separately fetched
        // lists.
        double average = averageHistoricalSpeed(ssidOrType, symbol, type, startTime, endTime);
        ArrayList<HashMap<String, Object>> speedTestHistory = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssidOrType, symbol);
        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = filterHistoryForTime(speedTestHistory, startTime, endTime);
        return standardDeviationFromListValues(average, filteredSpeedTestHistory, type);
    }


    /**
     * Entries where the key is absent or null are left out of both the sum and the divisor.
     * Example: values 10, missing, 20 give 30 / 2 = 15. An empty list gives 0; a non-empty list
     * where no entry holds the key divides 0 by 0 and gives NaN.
     */
    private double averageValuesFromList(ArrayList<HashMap<String, Object>> speedTestList, String type){
        double average;
        double totalValue = 0;
        double numberOfTest = (double)speedTestList.size();
        if (speedTestList.size() > 0) {
            for (HashMap<String, Object> speedtest : speedTestList) {
                if (speedtest.get(type) != null)
                    totalValue = totalValue + ((Number) speedtest.get(type)).doubleValue();
                else
                    --numberOfTest;
            }
            average = totalValue / numberOfTest;
        }
        else
            average = 0;
        return average;
    }


    /**
     * Population standard deviation: divides by the number of entries holding the key, not n − 1.
     * Example: 10 and 20 around 15 give sqrt((25 + 25)/2) = 5. An empty list returns 0, as the
     * average does. A non-empty list where no entry has the key gives 0/0, NaN.
     */
    private double standardDeviationFromListValues(double average, ArrayList<HashMap<String, Object>> speedTestList, String type){
        double totalValue = 0;
        double numberOfTest = (double)speedTestList.size();
        if (speedTestList.size() > 0) {
            for (HashMap<String, Object> speedtest : speedTestList) {
                if (speedtest.get(type) != null)
                    totalValue = totalValue + Math.pow((((Number) speedtest.get(type)).doubleValue() - average), 2.0);
                else
                    --numberOfTest;
            }
        }
        return speedTestList.size() > 0 ? Math.sqrt(totalValue / numberOfTest) : 0;
    }


    /**
     * Stores whether the Parse history is large enough to load per SSID, in the same preferences
     * file as the history; apply() writes to disk asynchronously.
     */
    private void setLoadSpeedTestHistoryParseSSIDSeparate(Boolean separate) {
        SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("LoadSpeedTestHistoryParseSSIDSeparate", separate).apply();
        return;
    }

    /**
     * Returns false without reading the flag written above, so
     * getSpeedTestHistoryForSSIDOrConnectionType takes its filtering branch rather than loading
     * one SSID from Parse.
     */
    private Boolean getLoadSpeedTestHistoryParseSSIDSeparate() {
        return false;
    }

    /**
     * Returns the full history. When Parse yields nothing, or the current user is anonymously
     * linked, the locally stored JSON is used instead.
     */
    public ArrayList<HashMap<String, Object>> getSpeedTestHistory() {

        // Parse-backed sources, the singleton cache included, are only tried when the current user
        // is not anonymously linked.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

            AnalyticsSingleton analyticsSingleton= AnalyticsSingleton.INSTANCE;

            // A non-null answer from the singleton, asked with the time of the last test, is
            // returned at once without touching Parse.
            ArrayList<HashMap<String, Object>> speedTestHistoryIfNewerThen = analyticsSingleton.getSpeedTestHistoryIfNewerThen(context, networkInformation.lastTestInMillis());
            if (speedTestHistoryIfNewerThen != null) {
                return speedTestHistoryIfNewerThen;
            }

            ParseHistory parseHistory = new ParseHistory();
            ArrayList<HashMap<String, Object>> parseTestHistory;
            // renewParseHistory decides which of the two ParseHistory loaders runs; both results
            // are handled the same way below.
            if (parseHistory.renewParseHistory(context)) {
                parseTestHistory = parseHistory.getParseTestData(context);
            } else {
                parseTestHistory = parseHistory.getParseSpeedTestHistory(context, true);
            }
            // Only a non-null Parse result is cached in the singleton and returned; a null one
            // falls through to the local preferences.
            if (parseTestHistory != null) {
                analyticsSingleton.setSpeedTestHistory(parseTestHistory);
                // Lists of 999 or more tests set the per-SSID loading flag to true, smaller ones
                // set it to false.
                if (parseTestHistory.size() < 999)
                    setLoadSpeedTestHistoryParseSSIDSeparate(false);
                else
                    setLoadSpeedTestHistoryParseSSIDSeparate(true);
                return parseTestHistory;
            }
        }

        // Local store: a JSON array of objects under the key history. When that key is absent an
        // empty list is returned.
        SharedPreferences prefs = context.getSharedPreferences("speedTestHistory", Context.MODE_PRIVATE);
        String storedHistory = prefs.getString("history", null);
        ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();
        if(storedHistory != null) {
            Gson gson = new Gson();
            // The TypeToken gives Gson the generic target type; Gson then fills the maps with
            // strings, doubles, booleans, nested maps and lists, never Date, so local entries are
            // dated through SimpleTestDate and Time in calendarFromHistory.
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
            historyList = gson.fromJson(storedHistory, type);
        }
        return historyList;
    }


    /**
     * Keeps tests after startTime and before endTime, both in milliseconds. When both bounds are
     * null, or are 0 and Long.MAX_VALUE, the input list object itself is returned rather than a
     * new list. Tests whose date cannot be read are dropped only when a real window applies.
     */
    public ArrayList<HashMap<String, Object>> filterHistoryForTime(ArrayList<HashMap<String, Object>> speedTestHistory, Long startTime, Long endTime){
        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = speedTestHistory;
        if (startTime != null || endTime != null) {
            if (startTime == null)
                startTime = (long) 0;
            if (endTime == null)
                endTime = Long.MAX_VALUE;
            // Default bounds mean no window, so the list goes back untouched even if some of its
            // tests are undated.
            if (startTime != 0 ||  endTime != Long.MAX_VALUE) {
                filteredSpeedTestHistory = new ArrayList<>();
                Conversions conversions = new Conversions();
                long time;
                if (speedTestHistory.size() > 0) {
                    for (HashMap<String, Object> element : speedTestHistory) {
                        Calendar cal = calendarFromHistory(element);
                        if (cal != null) {
                            time = cal.getTimeInMillis();
                            // Both edges are exclusive. Example: a window of 1000 to 2000 keeps a
                            // test at 1500 but drops tests at exactly 1000 and 2000.
                            if (time > startTime && time < endTime)
                                filteredSpeedTestHistory.add(element);
                        }
                    }
                }
            }
        }
        return filteredSpeedTestHistory;
    }


    /**
     * Keeps tests whose SSID equals ssidOrType ignoring case, plus tests whose Connection matches
     * when ssidOrType names a connection type.
     */
    public ArrayList<HashMap<String, Object>> filterHistoryForSSID(ArrayList<HashMap<String, Object>> speedTestHistory, String ssidOrType){
        StringReplacements stringReplacements = new StringReplacements();
        String connectionType = null;
        // ssidOrType names a connection type when it matches, ignoring case, the
        // StringReplacements label for WiFi, Cellular or Ethernet or the English name itself; the
        // first match in that order wins. Any other value leaves connectionType null and only the
        // SSID check applies.
        if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "WiFi")) || ssidOrType.equalsIgnoreCase("WiFi"))
            connectionType = "WiFi";
        else if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Cellular")) || ssidOrType.equalsIgnoreCase("Cellular"))
            connectionType = "Cellular";
        else if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Ethernet")) || ssidOrType.equalsIgnoreCase("Ethernet"))
            connectionType = "Ethernet";

        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = new ArrayList<>();
        if (speedTestHistory.size() > 0) {
            for (HashMap<String, Object> element : speedTestHistory) {
                if (element.get("SSID") != null && ((String)element.get("SSID")).equalsIgnoreCase(ssidOrType)) {
                    filteredSpeedTestHistory.add(element);
                }
                if (connectionType != null && element.get("Connection") != null && ((String)element.get("Connection")).equalsIgnoreCase(connectionType)) {
                    filteredSpeedTestHistory.add(element);
                }
            }
        }
        return filteredSpeedTestHistory;
    }

    /**
     * Keeps tests whose symbol key from SymbolsForHistory equals symbol ignoring case; tests for
     * which no key is found are dropped. A new SymbolsForHistory is built for each element.
     */
    public ArrayList<HashMap<String, Object>> filterHistoryForSymbol(ArrayList<HashMap<String, Object>> speedTestHistory, String symbol){
        ArrayList<HashMap<String, Object>> filteredSpeedTestHistory = new ArrayList<>();
        if (speedTestHistory.size() > 0) {
            for (HashMap<String, Object> element : speedTestHistory) {
                SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
                String elementSymbolKey = symbolsForHistory.symbolColorKeyForHistoryElement(context, element);
                if (elementSymbolKey != null && elementSymbolKey.equalsIgnoreCase(symbol)) {
                    filteredSpeedTestHistory.add(element);
                }
            }
        }
        return filteredSpeedTestHistory;
    }


    /**
     * ssidOrType wins when both arguments are given; with both null nothing is loaded and an empty
     * list comes back.
     */
    public ArrayList<HashMap<String, Object>> getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(String ssidOrType, String symbol) {
        ArrayList<HashMap<String, Object>> speedTestHistory = new ArrayList<>();
        if (ssidOrType != null)
            speedTestHistory = getSpeedTestHistoryForSSIDOrConnectionType(ssidOrType);
        else if (symbol != null)
            speedTestHistory = getSpeedTestHistoryForSymbol(symbol);
        return speedTestHistory;
    }

    /**
     * Tests for one SSID or connection type. For a user not anonymously linked the singleton cache
     * is tried first, then the full history is filtered and the result stored in the singleton
     * under ssidOrType. The code after that block therefore serves linked users, and there the
     * SSID comparison uses equals, so case must match, unlike filterHistoryForSSID.
     */
    public ArrayList<HashMap<String, Object>> getSpeedTestHistoryForSSIDOrConnectionType(String ssidOrType) {
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            AnalyticsSingleton analyticsSingleton = AnalyticsSingleton.INSTANCE;
            ArrayList<HashMap<String, Object>> speedTestHistorySSIDOrTypeIfNewerThen = analyticsSingleton.getSpeedTestHistorySSIDOrTypeIfNewerThen(context, ssidOrType, networkInformation.lastTestInMillis());
            if (speedTestHistorySSIDOrTypeIfNewerThen != null) {
                return speedTestHistorySSIDOrTypeIfNewerThen;
            }

            // getLoadSpeedTestHistoryParseSSIDSeparate returns false, so the else branch is the
            // one taken.
            if (getLoadSpeedTestHistoryParseSSIDSeparate()) {
                ParseHistory parseHistory = new ParseHistory();
                ArrayList<HashMap<String, Object>> parseTestHistory = parseHistory.getParseTestData(context, ssidOrType);
                if (parseTestHistory != null) {
                    analyticsSingleton.setSpeedTestHistorySSID(ssidOrType, parseTestHistory);
                    return parseTestHistory;
                }

            } else {
                // The full history may itself come from the singleton, Parse or preferences.
                // filterHistoryForSSID always builds a new list, so this branch always caches and
                // returns.
                ArrayList<HashMap<String, Object>> parseTestHistoryAll = getSpeedTestHistory();
                ArrayList<HashMap<String, Object>> parseTestHistorySSID = filterHistoryForSSID(parseTestHistoryAll, ssidOrType);
                if (parseTestHistorySSID != null) {
                    analyticsSingleton.setSpeedTestHistorySSID(ssidOrType, parseTestHistorySSID);
                    return parseTestHistorySSID;
                }
            }
        }
        // Same connection-type detection as filterHistoryForSSID, applied to the full history.
        ArrayList<HashMap<String, Object>>  historyList = getSpeedTestHistory();
        ArrayList<HashMap<String, Object>>  historyListWithSSID = new ArrayList<>();
        if(historyList != null && historyList.size()> 0) {
            StringReplacements stringReplacements = new StringReplacements();
            String connectionType = null;
            if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "WiFi")) || ssidOrType.equalsIgnoreCase("WiFi"))
                connectionType = "WiFi";
            else if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Cellular")) || ssidOrType.equalsIgnoreCase("Cellular"))
                connectionType = "Cellular";
            else if (ssidOrType.equalsIgnoreCase(stringReplacements.connectionTypeReplacements(context, "Ethernet")) || ssidOrType.equalsIgnoreCase("Ethernet"))
                connectionType = "Ethernet";
            for (HashMap<String, Object> entry : historyList) {
                if (entry != null && entry.get("SSID") != null && entry.get("SSID").equals(ssidOrType))
                    historyListWithSSID.add(entry);
                if (connectionType != null && entry.get("Connection")!= null && ((String) entry.get("Connection")).equalsIgnoreCase(connectionType))
                    historyListWithSSID.add(entry);
            }
        }
        return historyListWithSSID;
    }

    /**
     * Mirrors the SSID lookup for symbols: the singleton is asked with the symbol as key, and a
     * filtered result is cached through setSpeedTestHistorySSID under that symbol string, in the
     * same store that holds the SSID lists.
     */
    public ArrayList<HashMap<String, Object>> getSpeedTestHistoryForSymbol(String symbol) {
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            AnalyticsSingleton analyticsSingleton = AnalyticsSingleton.INSTANCE;
            ArrayList<HashMap<String, Object>> speedTestHistorySSIDOrTypeIfNewerThen = analyticsSingleton.getSpeedTestHistorySSIDOrTypeIfNewerThen(context, symbol, networkInformation.lastTestInMillis());
            if (speedTestHistorySSIDOrTypeIfNewerThen != null) {
                return speedTestHistorySSIDOrTypeIfNewerThen;
            }
            ArrayList<HashMap<String, Object>> parseTestHistoryAll = getSpeedTestHistory();
            ArrayList<HashMap<String, Object>> parseTestHistorySymbol = filterHistoryForSymbol(parseTestHistoryAll, symbol);
            if (parseTestHistorySymbol != null) {
                analyticsSingleton.setSpeedTestHistorySSID(symbol, parseTestHistorySymbol);
                return parseTestHistorySymbol;
            }
        }

        // Reached by anonymously linked users; the result is the full history filtered by symbol.
        ArrayList<HashMap<String, Object>>  historyList = getSpeedTestHistory();
        ArrayList<HashMap<String, Object>>  historyListWithSymbol;
        ArrayList<HashMap<String, Object>> testHistorySymbol = filterHistoryForSymbol(historyList, symbol);
        if (testHistorySymbol != null) {
            historyListWithSymbol = testHistorySymbol;
        } else {
            historyListWithSymbol = new ArrayList<>();
        }

        return historyListWithSymbol;
    }

    /**
     * Builds bins for Ping, Download and Upload at once over the selected tests, ignoring time.
     * Each entry holds a bin centre as XVal and the number of tests inside the bin as Count, both
     * as doubles. Every test must carry numeric Ping, Download and Upload values, since
     * doubleValue is called without a null check.
     */
    public ArrayList<HashMap<String, Double>> getHistogramForSSID(String ssid, String symbol){
        ArrayList<HashMap<String, Double>> histogramListWithSSID;
        ArrayList<HashMap<String, Object>>  historyListWithSSID = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssid, symbol);
        histogramListWithSSID = new ArrayList<>();
        HashMap<String, Double> histogramCreationValues;
        // Start and width for each measure come from the best and worst values; see
        // histogramCreationValuesForTwelveBins for the rounding.
        histogramCreationValues = histogramCreationValuesForTwelveBins(bestAndWorstValues(historyListWithSSID));
        Double pingBinStart = histogramCreationValues.get("PingStart");
        Double pingBinInterval = histogramCreationValues.get("PingInterval");
        Double downloadBinStart = histogramCreationValues.get("DownloadStart");
        Double downloadBinInterval = histogramCreationValues.get("DownloadInterval");
        Double uploadBinStart = histogramCreationValues.get("UploadStart");
        Double uploadBinInterval = histogramCreationValues.get("UploadInterval");

        // i runs from 0 to 10, eleven bins, so the grid covers start to start plus eleven widths
        // and values beyond that are not counted.
        for (int i = 0; i < 11; i++) {
            int pingNumber = 0;
            int downloadNumber = 0;
            int uploadNumber = 0;
            for (HashMap<String, Object> element : historyListWithSSID) {
                Double elementPingDouble = ((Number) element.get("Ping")).doubleValue();
                Double elementDownloadDouble = ((Number) element.get("Download")).doubleValue();
                Double elementUploadDouble = ((Number) element.get("Upload")).doubleValue();
                // Both bin edges are exclusive, so a value equal to an edge is counted in neither
                // neighbour. Example: start 0 and width 8 make bin 1 the open range 8 to 16; a
                // ping of exactly 8 or 16 is counted nowhere.
                if (elementPingDouble > (pingBinStart + (pingBinInterval * i)) &&
                        elementPingDouble < (pingBinStart + (pingBinInterval * (i + 1)))) {
                    pingNumber ++;
                }
                if (elementDownloadDouble > (downloadBinStart + (downloadBinInterval * i)) &&
                        elementDownloadDouble < (downloadBinStart + (downloadBinInterval * (i + 1)))) {
                    downloadNumber ++;
                }
                if (elementUploadDouble > (uploadBinStart + (uploadBinInterval * i)) &&
                        elementUploadDouble < (uploadBinStart + (uploadBinInterval * (i + 1)))) {
                    uploadNumber ++;
                }
            }
            HashMap<String, Double> histogramEntry = new HashMap<>();
            // The centre of bin i is start plus width times i + 0.5; with start 0 and width 8, bin
            // 1 is centred at 12.
            histogramEntry.put("PingXVal", (pingBinStart + (pingBinInterval * (i + 0.5))));
            histogramEntry.put("PingCount", (double)pingNumber);
            histogramEntry.put("DownloadXVal", (downloadBinStart + (downloadBinInterval * (i + 0.5))));
            histogramEntry.put("DownloadCount", (double)downloadNumber);
            histogramEntry.put("UploadXVal", (uploadBinStart + (uploadBinInterval * (i + 0.5))));
            histogramEntry.put("UploadCount", (double)uploadNumber);
            histogramListWithSSID.add(histogramEntry);
        }
        return histogramListWithSSID;
    }

    /**
     * Best ping is the lowest ping and worst ping the highest; for Download and Upload best is the
     * highest and worst the lowest. Maxima start at Double.MIN_VALUE, the smallest positive
     * double, not the most negative one. With an empty list all six keep their starting values.
     */
    private HashMap<String, Double> bestAndWorstValues(ArrayList<HashMap<String, Object>>  historyList){
        Double bestDownload = Double.MIN_VALUE;
        Double bestPing = Double.MAX_VALUE;
        Double bestUpload = Double.MIN_VALUE;
        Double worstDownload = Double.MAX_VALUE;
        Double worstPing = Double.MIN_VALUE;
        Double worstUpload = Double.MAX_VALUE;
        for (HashMap<String, Object> element : historyList) {
            if (((Number) element.get("Ping")).doubleValue() < bestPing)
                bestPing = ((Number) element.get("Ping")).doubleValue();
            if (((Number) element.get("Download")).doubleValue() > bestDownload)
                bestDownload = ((Number) element.get("Download")).doubleValue();
            if (((Number) element.get("Upload")).doubleValue() > bestUpload)
                bestUpload = ((Number) element.get("Upload")).doubleValue();

            if (((Number) element.get("Ping")).doubleValue() > worstPing)
                worstPing = ((Number) element.get("Ping")).doubleValue();
            if (((Number) element.get("Download")).doubleValue() < worstDownload)
                worstDownload = ((Number) element.get("Download")).doubleValue();
            if (((Number) element.get("Upload")).doubleValue() < worstUpload)
                worstUpload = ((Number) element.get("Upload")).doubleValue();
        }
        HashMap<String, Double> bestAndWorstValues = new HashMap<>();
        bestAndWorstValues.put("BestPing", bestPing);
        bestAndWorstValues.put("BestDownload", bestDownload);
        bestAndWorstValues.put("BestUpload", bestUpload);
        bestAndWorstValues.put("WorstPing", worstPing);
        bestAndWorstValues.put("WorstDownload", worstDownload);
        bestAndWorstValues.put("WorstUpload", worstUpload);
        return bestAndWorstValues;
    }


    /**
     * Turns the extremes into a bin width and a start for each measure. The width is a step times
     * the rounded-up range over a divisor, raised to a floor and snapped to coarser multiples as
     * it grows. The start is one width below the multiple of the width at or below the lowest
     * value, clamped at 0.
     */
    private HashMap<String, Double> histogramCreationValuesForTwelveBins(HashMap<String, Double> bestAndWorstValues){
        Double bestPing = bestAndWorstValues.get("BestPing");
        Double bestDownload = bestAndWorstValues.get("BestDownload");
        Double bestUpload = bestAndWorstValues.get("BestUpload");
        Double worstPing = bestAndWorstValues.get("WorstPing");
        Double worstDownload = bestAndWorstValues.get("WorstDownload");
        Double worstUpload = bestAndWorstValues.get("WorstUpload");

        // Ping: range over 20, rounded up, times 2, at least 2. Above 20 it snaps to multiples of
        // 4, above 50 to 10, above 100 to 20. Example: best 12 and worst 85 give 2 × ceil(3.65) =
        // 8; a range of 1100 gives 2 × 55 = 110, then 20 × round(5.5) = 120.
        Double pingBinIntervall = 2.0 * Math.ceil((worstPing - bestPing) / 20.0);
        if (pingBinIntervall < 2)
            pingBinIntervall = 2.0;
        else if (pingBinIntervall > 100.0)
            pingBinIntervall = 20.0 * Math.round(pingBinIntervall / 20.0);
        else if (pingBinIntervall > 50.0)
            pingBinIntervall = 10.0 * Math.round(pingBinIntervall / 10.0);
        else if (pingBinIntervall > 20.0)
            pingBinIntervall = 4.0 * Math.round(pingBinIntervall / 4.0);
        // Example: width 8 and best 12 give 8 × floor(1.5) − 8 = 0; with best 30 it is 8 × 3 − 8 =
        // 16, so the lowest value falls in the second bin, 24 to 32.
        Double pingBinStart = pingBinIntervall * Math.floor(bestPing / pingBinIntervall) - pingBinIntervall;
        if (pingBinStart < 0.0)
            pingBinStart = 0.0;

        // Download: 0.2 times the ceiling of half the range, at least 0.2, snapped to 0.4 above 2,
        // to whole units above 5, to 2 above 10 and to 4 above 20. Example: best 95.3 and worst
        // 10.1 give 0.2 × ceil(42.6) = 8.6, which rounds to 9.
        Double downloadBinIntervall = 0.2 * Math.ceil((bestDownload - worstDownload) / 2.0);
        if (downloadBinIntervall < 0.2)
            downloadBinIntervall = 0.2;
        else if (downloadBinIntervall > 20.0)
            downloadBinIntervall = 4.0 * Math.round(downloadBinIntervall / 4.0);
        else if (downloadBinIntervall > 10.0)
            downloadBinIntervall = 2.0 * Math.round(downloadBinIntervall / 2.0);
        else if (downloadBinIntervall > 5.0)
            downloadBinIntervall = 1.0 * Math.round(downloadBinIntervall / 1.0);
        else if (downloadBinIntervall > 2.0)
            downloadBinIntervall = 0.4 * Math.round(downloadBinIntervall / 0.4);
        // The start is taken from the worst, that is the lowest, download. Example: width 9 and
        // worst 30 give 9 × 3 − 9 = 18.
        Double downloadBinStart = downloadBinIntervall * Math.floor(worstDownload / downloadBinIntervall) - downloadBinIntervall;
        if (downloadBinStart < 0.0)
            downloadBinStart = 0.0;

        // Upload uses the same steps as Download except that widths above 20 snap to multiples of
        // 5 instead of 4.
        Double uploadBinIntervall = 0.2 * Math.ceil((bestUpload - worstUpload) / 2.0);
        if (uploadBinIntervall < 0.2)
            uploadBinIntervall = 0.2;
        else if (uploadBinIntervall > 20.0)
            uploadBinIntervall = 5.0 * Math.round(uploadBinIntervall / 5.0);
        else if (uploadBinIntervall > 10.0)
            uploadBinIntervall = 2.0 * Math.round(uploadBinIntervall / 2.0);
        else if (uploadBinIntervall > 5.0)
            uploadBinIntervall = 1.0 * Math.round(uploadBinIntervall / 1.0);
        else if (uploadBinIntervall > 2.0)
            uploadBinIntervall = 0.4 * Math.round(uploadBinIntervall / 0.4);
        Double uploadBinStart = uploadBinIntervall * Math.floor(worstUpload / uploadBinIntervall) - uploadBinIntervall;
        if (uploadBinStart < 0.0)
            uploadBinStart = 0.0;

        HashMap<String, Double> histogramCreationValues = new HashMap<>();
        histogramCreationValues.put("PingStart", pingBinStart);
        histogramCreationValues.put("PingInterval", pingBinIntervall);
        histogramCreationValues.put("DownloadStart", downloadBinStart);
        histogramCreationValues.put("DownloadInterval", downloadBinIntervall);
        histogramCreationValues.put("UploadStart", uploadBinStart);
        histogramCreationValues.put("UploadInterval", uploadBinIntervall);
        return histogramCreationValues;
    }

    /**
     * Returns 24 values, index 0 to 23 for the hour of day in the device's default time zone, each
     * the mean of the type key over the tests started in that hour. Hours with no dated test give
     * 0.0, as do hours whose tests all lack the key.
     */
    public ArrayList<Double> getDayDistributionHistogramForSSIDAndType(String ssid, String symbol, String type, Long startTime, Long endTime){

        ArrayList<Double> histogramListWithSSIDAndType = new ArrayList<>();
        ArrayList<HashMap<String, Object>>  historyList = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssid, symbol);

        // Null bounds leave the list as it is.
        historyList = filterHistoryForTime(historyList, startTime, endTime);

        ArrayList<HashMap<String, Object>>  hourlyList;
        // The whole list is scanned once per hour, 24 passes in all, rebuilding a Calendar for
        // every test on each pass; tests without a readable date never match.
        for (int i = 0; i < 24; i++) {
            hourlyList = new ArrayList<>();
            for (HashMap<String, Object> element : historyList) {
                Calendar cal;
                cal = calendarFromHistory(element);
                if (cal != null) {
                    // HOUR_OF_DAY runs from 0 to 23, so it lines up with the loop index directly.
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    if (hour == i) {
                        hourlyList.add(element);
                    }
                }
            }

            Double histogramValue = 0.0;
            if (hourlyList.size() > 0) {
               histogramValue = averageHashmapValuesForKey(hourlyList, type);
            }
            histogramListWithSSIDAndType.add(histogramValue);
        }
        return histogramListWithSSIDAndType;
    }


    /**
     * Counts tests per value bin for one measure and returns the counts under Histogram, together
     * with the unrounded minimum, midpoint and maximum under ValueStart, ValueMid and ValueEnd.
     * Every test must hold a numeric value for type.
     */
    public HashMap<String, Object> getSpeedHistogramForSSIDAndType(String ssidOrType, String symbol, String type, Long startTime, Long endTime){
        HashMap<String, Object> results = new HashMap<>();
        ArrayList<Double> histogramListWithSSIDAndType = new ArrayList<>();
        ArrayList<HashMap<String, Object>>  historyList = getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssidOrType, symbol);

        historyList = filterHistoryForTime(historyList, startTime, endTime);

        // The bin count grows with the number of tests: under 50 gives 9, 50 to 99 gives 15, 100
        // to 199 gives 29, 200 to 299 gives 59, and 300 or more gives 89.
        int bins = 9;
        if (historyList.size() >= 300) {
            bins = 89;
        } else if (historyList.size() >= 200) {
            bins = 59;
        } else if (historyList.size() >= 100) {
            bins = 29;
        } else if (historyList.size() >= 50) {
            bins = 15;
        }
        ArrayList<HashMap<String, Object>>  binList;
        // For an empty list both helpers return 0, so the range and every bin width are 0 and all
        // counts stay 0.
        double min = minimumValue(historyList, type);
        double max = maximumValue(historyList, type);
        // Midpoint of the raw range. Example: 3.37 to 5.81 gives 1.22 + 3.37 = 4.59.
        double mid = ((max - min)/2) + min;
        results.put("ValueStart", min);
        results.put("ValueMid", mid);
        results.put("ValueEnd", max);
        // The edges are widened to a round grid matched to the range: whole units from 5 up,
        // fifths from 2, tenths from 1, left raw below 1. Example: 3.37 to 5.81 has range 2.44, so
        // min becomes floor(16.85) / 5 = 3.2 and max ceil(29.05) / 5 = 6.0.
        if (max - min >= 5.0) {
            min = (double) Math.floor(min);
            max = (double) Math.ceil(max);
        } else if (max - min >= 2.0) {
            min = (double) Math.floor(min * 5.0) / 5.0;
            max = (double) Math.ceil(max * 5.0) / 5.0;
        } else if (max - min >= 1.0) {
            min = (double) Math.floor(min * 10.0) / 10.0;
            max = (double) Math.ceil(max * 10.0) / 10.0;
        }
        // The range is split into bins + 1 widths, and the loop shifts both edges before each
        // filter, so bin i covers [min + iw, min + (i+1)w) and the last bin has no upper edge.
        // Example: 0 to 10 with 9 bins gives w = 1 and bins [0, 1) … [8, ∞).
        double binWidth = (max - min) / (bins + 1.0);
        double minBin = min - binWidth;
        double maxBin = min;
        for (int i = 0; i < bins; i++) {
            minBin = minBin + binWidth;
            maxBin = maxBin + binWidth;
            // Opening the last bin upward catches values at and above the top edge, max itself
            // included, which the exclusive upper edge of filterValues would otherwise leave out.
            if (i == (bins - 1)) {
                maxBin = Double.MAX_VALUE;
            }
            // Adjacent bins share an edge, and since only the lower edge is inclusive no value is
            // counted in two bins.
            binList = filterValues(historyList, type, minBin, maxBin);
            Double histogramValue = 0.0;
            if (binList.size()>0) {
                histogramValue = (double) binList.size();
            }
            histogramListWithSSIDAndType.add(histogramValue);
        }
        results.put("Histogram", histogramListWithSSIDAndType);
        return results;
    }

    /**
     * Line-graph points for one measure. With period Day, Week, Month or Year it makes one point
     * per hour, day, day or month going back from now, each averaging the tests in that slot; any
     * other non-null period yields a single point at the current time with no value. With period
     * null every dated test becomes its own point, numbered from 1 in history order.
     */
    public ArrayList<HashMap<String, Object>>  getAveragedProgressLineGraphValuesForSSIDAndType(String ssid, String symbol, String type, Long startTime, Long endTime, String period){
        // A null or unrecognised period keeps a single pass of the loop below.
        int maxPoints = 1;
        if (period != null) {
            if (period.equalsIgnoreCase("Day")) {
                maxPoints = 24;
            } else if (period.equalsIgnoreCase("Week")) {
                maxPoints = 7;
            } else if (period.equalsIgnoreCase("Month")) {
                maxPoints = 30;
            } else if (period.equalsIgnoreCase("Year")) {
                maxPoints = 12;
            }
        }
        ArrayList<HashMap<String, Object>>  historyListWithSSID =    getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssid, symbol);

        historyListWithSSID = filterHistoryForTime(historyListWithSSID, startTime, endTime);

        ArrayList<HashMap<String, Object>>  progressLineGraphList = new ArrayList<>();
        // Point 0 is the current slot; point k steps k hours, days or months back from
        // Calendar.getInstance(), so slot times move with the moment of the call.
        for (int point = 0; point < maxPoints; point++) {
            Calendar pointCal = Calendar.getInstance();
            if (period != null) {
                if (period.equalsIgnoreCase("Day")) {
                    pointCal.add(pointCal.HOUR_OF_DAY, -point);
                } else if (period.equalsIgnoreCase("Week") || period.equalsIgnoreCase("Month")) {
                    pointCal.add(pointCal.DATE, -point);
                } else if (period.equalsIgnoreCase("Year")) {
                    pointCal.add(pointCal.MONTH, -point);
                }
            }
            ArrayList<Double> pointValueArrayList = new ArrayList<>();
            // x numbers the raw points only when period is null; maxPoints is then 1, so the list
            // is walked once and no test appears twice.
            int x = 1;
            for (HashMap<String, Object> element : historyListWithSSID) {
                Calendar cal = calendarFromHistory(element);
                if (cal != null) {
                    if (period == null) {
                        Double yElement = ((Number) element.get(type)).doubleValue();
                        HashMap<String, Object> entry = new HashMap<>();
                        entry.put("xValue", x);
                        entry.put("yValue", yElement);
                        progressLineGraphList.add(entry);
                        ++x;
                    } else if (period.equalsIgnoreCase("Day")) {
                        // A Day slot matches on year, day of year and hour; Week and Month slots
                        // match on year and day of year; a Year slot matches on year and month.
                        if ((pointCal.get(pointCal.DAY_OF_YEAR) == cal.get(cal.DAY_OF_YEAR)) && (pointCal.get(pointCal.YEAR) == cal.get(cal.YEAR)) &&
                                (pointCal.get(pointCal.HOUR_OF_DAY) == cal.get(cal.HOUR_OF_DAY))) {
                            pointValueArrayList.add(((Number) element.get(type)).doubleValue());
                        }

                    } else if (period.equalsIgnoreCase("Week") || period.equalsIgnoreCase("Month")) {
                        if ((pointCal.get(pointCal.DAY_OF_YEAR) == cal.get(cal.DAY_OF_YEAR) && (pointCal.get(pointCal.YEAR) == cal.get(cal.YEAR)))) {
                            pointValueArrayList.add(((Number) element.get(type)).doubleValue());
                        }
                    } else if (period.equalsIgnoreCase("Year")) {
                        if ((pointCal.get(pointCal.MONTH) == cal.get(cal.MONTH) && (pointCal.get(pointCal.YEAR) == cal.get(cal.YEAR)))) {
                            pointValueArrayList.add(((Number) element.get(type)).doubleValue());
                        }
                    }
                }
            }
            // Each slot gets an entry with xValue in milliseconds; yValue is left out when the
            // slot holds no test, so consumers must accept entries without it.
            if (period != null) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("xValue", pointCal.getTimeInMillis());
                if (pointValueArrayList.size() > 0)
                    entry.put("yValue", averageArrayList(pointValueArrayList));
                progressLineGraphList.add(entry);
            }
        }
        // Points were built newest first; reversing puts the oldest first. Raw points for a null
        // period keep history order.
        if (period != null)
            Collections.reverse(progressLineGraphList);
        return progressLineGraphList;
    }

    /**
     * Mean of a list; an empty list would divide 0 by 0 and give NaN, and the caller only passes a
     * non-empty list.
     */
    private Double averageArrayList(ArrayList<Double> pointValueArrayList) {
        Double returnAverage = 0.0;

        for ( Double element :pointValueArrayList) {
            returnAverage = returnAverage +element;
        }
        return (returnAverage / pointValueArrayList.size());
    }

    /**
     * Mean over entries where the key is present; returns 0.0 when none has it, where
     * averageValuesFromList gives NaN in that case.
     */
    private Double averageHashmapValuesForKey(ArrayList<HashMap<String, Object>> hashmapList, String key) {
        double returnAverage = 0.0;
        double number = 0.0;
        for ( HashMap<String, Object> element :hashmapList) {
            if (element.get(key) != null) {
                returnAverage = returnAverage + ((Number) element.get(key)).doubleValue();
                ++number;
            }
        }
        if (number > 0.0) {
            returnAverage = (returnAverage / number);
        }
        return returnAverage;
    }

    /**
     * Prefers TestDate when it is exactly a java.util.Date, checked with getClass so subclasses do
     * not qualify. Otherwise it joins SimpleTestDate in yyyy-MM-dd and Time in HH:mm:ss, both read
     * in the default time zone. Returns null when neither form is present or either string fails
     * to parse.
     */
    private static Calendar calendarFromHistory(HashMap<String, Object> historyElement) {
        Calendar cal = null;
        if (historyElement.get("TestDate") != null && historyElement.get("TestDate").getClass() == java.util.Date.class) {
            cal = Calendar.getInstance();
            cal.setTime((java.util.Date) historyElement.get("TestDate"));
        } else if (historyElement.get("SimpleTestDate") != null && historyElement.get("Time") != null){
            cal = Calendar.getInstance();
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                cal.setTime(df.parse((String) historyElement.get("SimpleTestDate")));
                Calendar calTime = Calendar.getInstance();
                df = new SimpleDateFormat("HH:mm:ss");
                calTime.setTime(df.parse((String) historyElement.get("Time")));
                // Only hour, minute and second are copied from the parsed time; milliseconds stay
                // at the 0 left by parsing the date alone.
                cal.set(cal.HOUR_OF_DAY, calTime.get(calTime.HOUR_OF_DAY));
                cal.set(cal.MINUTE, calTime.get(calTime.MINUTE));
                cal.set(cal.SECOND, calTime.get(calTime.SECOND));
            } catch (ParseException e) {
                e.printStackTrace();
                cal = null;
            }
        }
        return cal;
    }

    /**
     * Distinct SSIDs, most-tested first, over the whole history; null SSIDs and NO SSID in any
     * case are not counted. Counting is case-sensitive, so names differing only in case are
     * separate entries.
     */
    public ArrayList<String> getTestedNetworksSortedByTests(){

        HashMap<String, Integer> testsForSSID = new HashMap<>();
        ArrayList<HashMap<String, Object>> historyList = getSpeedTestHistory();
        for (HashMap<String, Object> entry : historyList) {

            if (entry.get("SSID")!= null && ! ((String) entry.get("SSID")).equalsIgnoreCase("NO SSID")) {
                Integer numberOfTestWithSSID = testsForSSID.get(entry.get("SSID"));
                if (numberOfTestWithSSID == null) {
                    numberOfTestWithSSID = 0;
                }
                ++numberOfTestWithSSID;
                testsForSSID.put((String) entry.get("SSID"), numberOfTestWithSSID);
            }
        }

        ArrayList<String> sortedSSIDs = new ArrayList<>();

        // Each pass picks the key with the highest count and removes it. Every stored count is at
        // least 1, above the starting 0, so each pass removes one key and the loop ends. Ties go
        // to whichever key the HashMap yields first, so their order is not fixed.
        while (testsForSSID.size()> 0) {
            String ssidWithMostTests = "";
            Integer numberOfTests = 0;
            for (String key : testsForSSID.keySet()) {
                if (testsForSSID.get(key) != null &&
                        testsForSSID.get(key) > numberOfTests) {
                    ssidWithMostTests = key;
                    numberOfTests = testsForSSID.get(key);
                }
            }
            sortedSSIDs.add(ssidWithMostTests);
            testsForSSID.remove(ssidWithMostTests);
        }

        return sortedSSIDs;
    }

    /**
     * Like getTestedNetworksSortedByTests, but counts only tests from the last 365 days and puts
     * the three localized connection-type labels, WiFi, Cellular and Ethernet, before the SSIDs.
     * SSIDs whose tests are all older or undated never enter the count map and so do not appear.
     */
    public ArrayList<String> getTestedNetworksSortedByTestsLastYear(){

        HashMap<String, Integer> testsForSSID = new HashMap<>();
        HashMap<String, Long> lastTestForSSID = new HashMap<>();
        ArrayList<HashMap<String, Object>> historyList = getSpeedTestHistory();
        for (HashMap<String, Object> entry : historyList) {

            if (entry.get("SSID")!= null && ! ((String) entry.get("SSID")).equalsIgnoreCase("NO SSID")) {
                Integer numberOfTestWithSSID = testsForSSID.get(entry.get("SSID"));
                if (numberOfTestWithSSID == null) {
                    numberOfTestWithSSID = 0;
                }

                Long lastTest = lastTestForSSID.get(entry.get("SSID"));
                Calendar cal;
                cal = calendarFromHistory(entry);
                if (cal != null) {
                    if (lastTest == null || lastTest < cal.getTimeInMillis())
                        lastTestForSSID.put((String) entry.get("SSID"), cal.getTimeInMillis());

                    // 31536000000 ms is 365 × 86,400,000, a window of 365 days ending at the
                    // current time.
                    if (cal.getTimeInMillis() > System.currentTimeMillis() - 31536000000L) {
                        ++numberOfTestWithSSID;
                        testsForSSID.put((String) entry.get("SSID"), numberOfTestWithSSID);
                    }
                }
            }
        }

        ArrayList<String> sortedSSIDs = new ArrayList<>();

        // The labels are added whether or not any test used those connection types.
        StringReplacements stringReplacements = new StringReplacements();
        sortedSSIDs.add(stringReplacements.connectionTypeReplacements(context, "WiFi"));
        sortedSSIDs.add(stringReplacements.connectionTypeReplacements(context, "Cellular"));
        sortedSSIDs.add(stringReplacements.connectionTypeReplacements(context,"Ethernet"));

        while (testsForSSID.size()> 0) {
            String ssidWithMostTests = "";
            Integer numberOfTests = 0;
            for (String key : testsForSSID.keySet()) {
                if (testsForSSID.get(key) != null &&
                        testsForSSID.get(key) > numberOfTests) {
                    ssidWithMostTests = key;
                    numberOfTests = testsForSSID.get(key);
                }
            }
            sortedSSIDs.add(ssidWithMostTests);
            testsForSSID.remove(ssidWithMostTests);
        }

        return sortedSSIDs;
    }

    /**
     * Same ranking over symbol keys from SymbolsForHistory instead of SSIDs, with no
     * connection-type labels in front; tests giving no symbol key are skipped.
     */
    public ArrayList<String> getTestedNetworksSymbolsSortedByTestsLastYear(){

        HashMap<String, Integer> testsForSymbol = new HashMap<>();
        HashMap<String, Long> lastTestForSymbol = new HashMap<>();
        ArrayList<HashMap<String, Object>> historyList = getSpeedTestHistory();
        for (HashMap<String, Object> entry : historyList) {
            SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
            String symbolKey = symbolsForHistory.symbolColorKeyForHistoryElement(context , entry);
            if (symbolKey != null) {
                Integer numberOfTestsWithSymbol = testsForSymbol.get(symbolKey);
                if (numberOfTestsWithSymbol == null) {
                    numberOfTestsWithSymbol = 0;
                }

                Long lastTest = lastTestForSymbol.get(symbolKey);
                Calendar cal;
                cal = calendarFromHistory(entry);
                if (cal != null) {
                    if (lastTest == null || lastTest < cal.getTimeInMillis())
                        lastTestForSymbol.put(symbolKey, cal.getTimeInMillis());

                    if (cal.getTimeInMillis() > System.currentTimeMillis() - 31536000000L) {
                        ++numberOfTestsWithSymbol;
                        testsForSymbol.put(symbolKey, numberOfTestsWithSymbol);
                    }
                }
            }
        }

        ArrayList<String> sortedSymbols = new ArrayList<>();

        while (testsForSymbol.size()> 0) {
            String symbolWithMostTests = "";
            Integer numberOfTests = 0;
            for (String key : testsForSymbol.keySet()) {
                if (testsForSymbol.get(key) != null &&
                        testsForSymbol.get(key) > numberOfTests) {
                    symbolWithMostTests = key;
                    numberOfTests = testsForSymbol.get(key);
                }
            }
            sortedSymbols.add(symbolWithMostTests);
            testsForSymbol.remove(symbolWithMostTests);
        }
        // Writes the ranked list to the log at error level on every call.
        Log.e("NetworkSymbols", "" + sortedSymbols);

        return sortedSymbols;
    }

    /**
     * Fixed chart names, always in this order.
     */
    public ArrayList<String> possibleGraphTypes(){
        ArrayList<String> possibleGraphTypes = new ArrayList<>();
        possibleGraphTypes.add("DayGraph");
        possibleGraphTypes.add("SpeedHistogram");
        possibleGraphTypes.add("ProgressGraphTime");
        possibleGraphTypes.add("ProgressGraphTests");
        possibleGraphTypes.add("Statistics");
        return possibleGraphTypes;
    }

    /**
     * The three measure keys used by the history maps, suitable as the type argument of the chart
     * methods.
     */
    public ArrayList<String> possibleDataTypes(){
        ArrayList<String> possibleDataTypes = new ArrayList<>();
        possibleDataTypes.add("Download");
        possibleDataTypes.add("Upload");
        possibleDataTypes.add("Ping");
        return possibleDataTypes;
    }

    /**
     * Smallest value of the key; an empty list, or values that are all Double.MAX_VALUE, give 0. A
     * missing value makes doubleValue throw NullPointerException.
     */
    private double minimumValue(ArrayList<HashMap<String, Object>> list, String value) {
        double min = Double.MAX_VALUE;
        for (HashMap<String, Object> element : list) {
            double val = ((Number) element.get(value)).doubleValue();
            if (val < min)
                min = val;
        }
        if (min == Double.MAX_VALUE)
            min = 0;
        return min;
    }

    /**
     * Largest value above Double.MIN_VALUE, the smallest positive double; when no value exceeds
     * it, as with an empty list or only zero and negative values, the result is 0.
     */
    private double maximumValue(ArrayList<HashMap<String, Object>> list, String value) {
        double max = Double.MIN_VALUE;
        for (HashMap<String, Object> element : list) {
            double val = ((Number) element.get(value)).doubleValue();
            if (val > max)
                max = val;
        }
        if (max == Double.MIN_VALUE)
            max = 0;
        return max;
    }

    /**
     * The lower edge is inclusive, the upper exclusive.
     */
    private ArrayList<HashMap<String, Object>> filterValues(ArrayList<HashMap<String, Object>> list, String value, double min, double max) {
        ArrayList<HashMap<String, Object>> filterValues = new ArrayList<>();
        for (HashMap<String, Object> element : list) {
            // A missing value throws here as in the two helpers above, since doubleValue is called
            // without a null check.
            double val = ((Number) element.get(value)).doubleValue();
            if (val >= min && val < max)
                filterValues.add(element);
        }
        return filterValues;
    }
}
