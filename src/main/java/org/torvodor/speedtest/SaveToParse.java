/*
 * Turns a speed-test map into values that can be stored, writes them to the local SpeedTestHistory
 * when asked, and saves them as Parse objects in the background. storableValues drops what Gson
 * and Parse cannot keep and flattens the location and the histograms; parseObject then copies only
 * TEST_FIELDS onto a new object along with the current user. A spot save reuses the same test
 * fields plus SPOT_FIELDS and links to the speed test's Parse object. It normally follows a
 * successful saveSpeedTest, whose broadcast delivered that object and its id.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.Broadcasts;

/**
 * Keeps a finished speed test in the local history and saves it to Parse ("Speedtest2"), and
 * saves a shared Wi-Fi spot ("TorvoDor2"). A successful save is announced with the local
 * broadcast "SaveToParse".
 */
public class SaveToParse {

    // The test values stored with a speed test and again with a spot, under the names that
    // ParseHistory, FragmentHistory and CsvCreator read back
    private static final String[] TEST_FIELDS = {"TestDate", "Device", "InternalIP", "Accuracy", "Connection",
            "ConnectionSub", "Ping", "Download", "Upload", "downloadedData", "uploadedData", "SSID", "version",
            "Time", "EncryptionType", "Latitude", "Longitude", "BSSID", "IP", "SignalStrength", "Android",
            "Carrier", "dHist", "uHist"};

    /**
     * These fields are copied only onto spot objects; a speed test object never gets them.
     */
    private static final String[] SPOT_FIELDS = {"Name", "Venue", "FreeOrPaid", "Security", "HotelID", "HotelRoom"};

    /**
     * Used for preferences, the history and the local broadcasts, including from the save
     * callbacks that run after the methods have returned.
     */
    private Context context;

    public SaveToParse(Context context) {
        this.context = context;
    }

    /**
     * The local entry is written at once, so it is kept even when Parse cannot be reached; once
     * the Parse object is saved, the entry gets its "ObjectId" and "ParseUpdates" carries
     * {"SpeedTestID", "SpeedTestObject"} to the Speed tab for sharing the spot.
     */
    public void saveSpeedTest(HashMap<String, Object> speedTestMap, final boolean speedTestHistoryIsActivated) {
        // The map is cleaned once and shared by the history entry and the Parse object, so both
        // hold the same values.
        final HashMap<String, Object> values = storableValues(speedTestMap);

        if (speedTestHistoryIsActivated) {
            // A copy, so UserName goes only into the local entry and never to Parse.
            HashMap<String, Object> historyEntry = new HashMap<>(values);
            // Entries of a logged-in user are shown and deleted by the user name
            String userName = loggedInUserName();
            if (userName != null)
                historyEntry.put("UserName", userName);
            new SpeedTestHistory().addSpeedTestToHistory(historyEntry, context);
            // Listeners hear about the new local entry right away, before the upload has even
            // started.
            new Broadcasts().updateHistroyBroadcast(context, false);
        }

        try {
            // The object is built only after the history write, so an exception here can no longer
            // lose the local entry.
            final ParseObject speedTestObject = parseObject("Speedtest2", values);
            if (values.get("Comment") != null)
                speedTestObject.put("Comment", values.get("Comment"));

            // A failed save skips both the history update and the broadcast, and nothing is
            // retried here.
            speedTestObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    if (speedTestHistoryIsActivated) {
                        // The entry is found again by TestDateInMillis, so a map without that
                        // number leaves the entry without an ObjectId.
                        addObjectIdToHistory(values.get("TestDateInMillis"), speedTestObject.getObjectId());
                        new Broadcasts().updateHistroyBroadcastAfterLocalUpdate(context);
                    }

                    HashMap<String, Object> parseUpdates = new HashMap<>();
                    parseUpdates.put("SpeedTestID", speedTestObject.getObjectId());
                    // The saved object itself is passed along, so addTorvoDor can link to it
                    // without a lookup by id.
                    parseUpdates.put("SpeedTestObject", speedTestObject);
                    Intent intent = new Intent("SaveToParse");
                    intent.putExtra("ParseUpdates", parseUpdates);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            // Parse is not available: the test stays in the local history only
            e.printStackTrace();
        }
    }

    /**
     * Saves the spot with the values of its speed test, a pointer "SpeedTest" to the saved test
     * and the comment as "Password"; success sends "ParseState" = "TorvoDorSaved".
     */
    public void addTorvoDor(HashMap<String, Object> torvoDorMap, String speedTestID, ParseObject speedTestObject) {
        // The spot map is cleaned the same way as a test map, so the spot object carries the test
        // values alongside its own fields.
        HashMap<String, Object> values = storableValues(torvoDorMap);

        try {
            ParseObject torvoDorObject = parseObject("TorvoDor2", values);
            for (String field : SPOT_FIELDS) {
                if (values.get(field) != null)
                    torvoDorObject.put(field, values.get(field));
            }
            if (values.get("Comment") != null)
                torvoDorObject.put("Password", values.get("Comment"));

            // With only the id, a pointer object without data is created. With neither the id nor
            // the object, the spot is saved without a link.
            if (speedTestObject == null && speedTestID != null)
                speedTestObject = ParseObject.createWithoutData("Speedtest2", speedTestID);
            if (speedTestObject != null)
                torvoDorObject.put("SpeedTest", speedTestObject);

            torvoDorObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    Intent intent = new Intent("SaveToParse");
                    intent.putExtra("ParseState", "TorvoDorSaved");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // The history update goes out only after the spot is saved, with true where
                    // saveSpeedTest passes false.
                    new Broadcasts().updateHistroyBroadcast(context, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ParseObject parseObject(String className, HashMap<String, Object> values) {
        ParseObject parseObject = new ParseObject(className);
        // Any current user is attached, anonymous ones included; only the UserName of the history
        // entry leaves anonymous users out.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null)
            parseObject.put("User", user);
        // Parse refuses null values, so missing fields are left out
        for (String field : TEST_FIELDS) {
            if (values.get(field) != null)
                parseObject.put(field, values.get(field));
        }
        return parseObject;
    }

    /**
     * A copy without null, NaN and infinite values, which neither Gson nor Parse stores. The
     * Location becomes Latitude, Longitude and Accuracy, and the histograms become dHist and uHist
     * (bytes per second as text, as the history details read them).
     */
    private HashMap<String, Object> storableValues(HashMap<String, Object> speedTestMap) {
        HashMap<String, Object> values = new HashMap<>();
        for (String key : speedTestMap.keySet()) {
            Object value = speedTestMap.get(key);
            // Location and ParseObject values are not copied as plain values; the location is
            // flattened below instead.
            if (value == null || value instanceof Location || value instanceof ParseObject)
                continue;
            // Every Number is checked as a double, so Integer and Long values always pass. A Ping
            // of Double.NaN is dropped, and the key is then missing from both the history and
            // Parse.
            if (value instanceof Number && (Double.isNaN(((Number) value).doubleValue()) || Double.isInfinite(((Number) value).doubleValue())))
                continue;
            values.put(key, value);
        }

        // The flattened coordinates overwrite any Latitude, Longitude or Accuracy already copied
        // from the map.
        if (speedTestMap.get("Location") instanceof Location) {
            Location location = (Location) speedTestMap.get("Location");
            values.put("Latitude", location.getLatitude());
            values.put("Longitude", location.getLongitude());
            values.put("Accuracy", location.getAccuracy());
        }

        Conversions conversions = new Conversions();
        // instanceof also rejects null, so a test without a histogram gets no dHist or uHist.
        if (speedTestMap.get("DownloadHistogram") instanceof ArrayList)
            values.put("dHist", conversions.speedHistogramForParse((ArrayList<Double>) speedTestMap.get("DownloadHistogram")));
        if (speedTestMap.get("UploadHistogram") instanceof ArrayList)
            values.put("uHist", conversions.speedHistogramForParse((ArrayList<Double>) speedTestMap.get("UploadHistogram")));
        // The raw lists are removed whether or not they were converted, so only the text forms are
        // stored.
        values.remove("DownloadHistogram");
        values.remove("UploadHistogram");
        return values;
    }

    /**
     * Null for an anonymous user, or when Parse is not available.
     */
    private String loggedInUserName() {
        try {
            ParseUser user = ParseUser.getCurrentUser();
            // isLinked is true for an anonymous user, and such a user gets no name.
            if (user != null && !ParseAnonymousUtils.isLinked(user))
                return user.getUsername();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the entry written by saveSpeedTest by its test time, newest first.
     */
    private void addObjectIdToHistory(Object testDateInMillis, String objectId) {
        // A missing or non-numeric test time, or a null id, leaves the history unchanged.
        if (!(testDateInMillis instanceof Number) || objectId == null)
            return;
        SpeedTestHistory speedTestHistory = new SpeedTestHistory();
        ArrayList<HashMap<String, Object>> history = speedTestHistory.getSpeedTestHistory(context);
        // Only the first match from the end is updated, so of two tests with the same millisecond
        // the later one in the list gets the id.
        for (int i = history.size() - 1; i >= 0; i--) {
            Object millis = history.get(i).get("TestDateInMillis");
            // Gson reads the stored number back as a Double
            if (millis instanceof Number && ((Number) millis).longValue() == ((Number) testDateInMillis).longValue()) {
                history.get(i).put("ObjectId", objectId);
                // The whole list is written back after the one change.
                speedTestHistory.replaceSpeedTestHistory(history, context);
                break;
            }
        }
    }
}
