/*
 * Turns speed-test and IP-test records, kept as string-keyed maps, into JSON for the test service.
 * saveSpeedTest maps one finished speed test onto the API's field names and posts it right away
 * when asked. saveIPTestLocaly appends each IP test to a Gson-encoded list in the
 * "IPTestLocalStore" preferences. saveAllLocalIPTestsToServer runs at most once per ten minutes:
 * it converts the stored list with buildIPTestJson, posts it as one array and clears the store
 * only when the send reports success. The last send time lives in the "IPLocationTests"
 * preferences.
 */
package org.torvodor.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.torvodor.support.ServerRequests;

public class SaveTestsToServer {

    private Context context;
    /**
     * Used for both writing and reading the stored IP list, so both sides share one encoding.
     */
    Gson gson = new Gson();

    public SaveTestsToServer(Context context) {
        this.context = context;
    }

    /**
     * Does nothing unless Ping, Download and Upload are all present. Capitalised input keys are
     * copied to lower-camel keys, absent values are left out rather than sent as null, and os is
     * set to "Android".
     */
    @SuppressLint("SimpleDateFormat")
    public void saveSpeedTest(HashMap<String, Object> input, boolean saveToServer) {

        HashMap<String, Object> values = new HashMap<String, Object>();

        if (input.get("Ping") != null
                && input.get("Download") != null
                && input.get("Upload") != null) {

            // Post Test


            Identifier id = new Identifier();
            // Added only when an identifier is available.
            String identifier = id.appIdentifier(context);
            if (identifier != null) {
                values.put("provider", identifier);
            }
            if (input.get("ConnectionSub") != null) {
                values.put("connectionSub", input.get("ConnectionSub"));
            }
            if (input.get("SignalStrength") != null) {
                values.put("signalStrength", input.get("SignalStrength"));
            }

            // Connection is matched case-insensitively and decides which network fields are
            // copied. Cellular sends connectionType "cell" and internalIp. WiFi also adds ssid, a
            // check id, bssid and encryptionType. Ethernet adds bssid. Any other or missing value
            // copies every network field, with connectionType taken as given when present.
            if (input.get("Connection") != null
                    && ((String) input.get("Connection"))
                    .equalsIgnoreCase("Cellular")) {

                values.put("connectionType", "cell");

                if (input.get("InternalIP") != null) {
                    values.put("internalIp", input.get("InternalIP"));
                }

            } else if (input.get("Connection") != null
                    && ((String) input.get("Connection"))
                    .equalsIgnoreCase("WiFi")) {

                values.put("connectionType", "wifi");
                if (input.get("SSID") != null) {
                    values.put("ssid", input.get("SSID"));
                    // A null check id leaves wificheckId out of the request.
                    Integer checkId = new HotelIds().lastCheckId(context, (String) input.get("SSID"));
                    if( checkId != null ) {
                        values.put("wificheckId", checkId);
                    }
                }
                if (input.get("InternalIP") != null) {
                    values.put("internalIp", input.get("InternalIP"));
                }
                if (input.get("BSSID") != null) {
                    values.put("bssid", input.get("BSSID"));
                }
                if (input.get("EncryptionType") != null) {
                    values.put("encryptionType", input.get("EncryptionType"));
                }

            } else if (input.get("Connection") != null
                    && ((String) input.get("Connection"))
                    .equalsIgnoreCase("Ethernet")) {

                values.put("connectionType", "ethernet");

                if (input.get("InternalIP") != null) {
                    values.put("internalIp", input.get("InternalIP"));
                }
                if (input.get("BSSID") != null) {
                    values.put("bssid", input.get("BSSID"));
                }

            } else {

                if (input.get("InternalIP") != null) {
                    values.put("internalIp", input.get("InternalIP"));
                }
                if (input.get("BSSID") != null) {
                    values.put("bssid", input.get("BSSID"));
                }
                if (input.get("Connection") != null) {
                    values.put("connectionType", input.get("Connection"));
                }
                if (input.get("EncryptionType") != null) {
                    values.put("encryptionType", input.get("EncryptionType"));
                }
                if (input.get("SSID") != null) {
                    values.put("ssid", input.get("SSID"));
                }

            }

            if (input.get("Carrier") != null) {
                values.put("carrier", input.get("Carrier"));
            }
            if (input.get("Ping") != null) {
                values.put("ping", input.get("Ping"));
            }
            if (input.get("Download") != null) {
                values.put("download", input.get("Download"));
            }
            if (input.get("downloadedData") != null) {
                values.put("downloadedData", input.get("downloadedData"));
            }
            if (input.get("DownloadHistogram") != null) {
                values.put("downloadHistogram",
                        (ArrayList<Integer>) input.get("DownloadHistogram"));
                // The histogram is also written back into input under the lower-camel key, so
                // afterwards the caller's map carries both spellings.
                input.put("downloadHistogram",
                        (ArrayList<Integer>) input.get("DownloadHistogram"));
            }

            if (input.get("Upload") != null) {
                values.put("upload", input.get("Upload"));
            }
            if (input.get("uploadedData") != null) {
                values.put("uploadedData", input.get("uploadedData"));
            }
            if (input.get("UploadHistogram") != null) {
                values.put("uploadHistogram",
                        (ArrayList<Integer>) input.get("UploadHistogram"));
                // Same mirroring as the download histogram, under "uploadHistogram".
                input.put("uploadHistogram",
                        (ArrayList<Integer>) input.get("UploadHistogram"));
            }
            if (input.get("IP") != null) {
                values.put("ip", input.get("IP"));
            }
            if (input.get("IPType") != null) {
                values.put("ipType", input.get("IPType"));
            }

            if (input.get("Location") != null) {

                Location location = (Location) input.get("Location");
                values.put("latitude", location.getLatitude());
                values.put("longitude", location.getLongitude());
                values.put("accuracy", location.getAccuracy());

                // Set the most recent location on this device
                try {
                    // Coordinates are narrowed to float for the stored last location; any
                    // exception is swallowed so the rest of the test is still saved.
                    new GetLastSavedLocation().setLastLocation(context, Double.valueOf(location.getLatitude()).floatValue(), Double.valueOf(location.getLongitude()).floatValue());
                } catch (Exception e) {
                    // DO NOT CRASH IN THE APP
                }
            }
            if (input.get("TestDate") != null) {
                values.put("testDate", input.get("TestDate"));
            }

            if (input.get("Device") != null) {
                values.put("device", input.get("Device"));
            }

            values.put("os", "Android");

            if (input.get("Android") != null) {
                values.put("osVersion", input.get("Android"));
            }
            if (input.get("versionString") != null) {
                values.put("version", input.get("versionString"));
            }

            final JSONObject json = new JSONObject(values);

            if (saveToServer) {
                // Posted only when saveToServer is true; otherwise the JSON is built and not used.
                new ServerRequests().sendSpeedTestJSONViaPostForTestServer(
                        "https://api.testservice.example/api/test",
                        json,
                        10000);
            }
        }
    }

    /**
     * A read-modify-write of the whole list: the stored JSON is loaded, the new map is appended
     * and the full list is written back.
     */
    public void saveIPTestLocaly(HashMap<String, Object> values) {

        ArrayList<HashMap<String, Object>> ipAdresses = loadIPTests();
        ipAdresses.add(values);

        String jsonString = gson.toJson(ipAdresses);
        context.getSharedPreferences("IPTestLocalStore", Context.MODE_PRIVATE).edit()
                .putString("IPTests", jsonString).apply();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> loadIPTests() {

        String json = context.getSharedPreferences("IPTestLocalStore", Context.MODE_PRIVATE).getString("IPTests", null);
        ArrayList<HashMap<String, Object>> ipaddresses = new ArrayList<HashMap<String, Object>>();
        if (json != null) {
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            ipaddresses = gson.fromJson(json, type);
        }

        return ipaddresses;
    }

    public int numberIPTestResults() {

        ArrayList<HashMap<String, Object>> ipAdresses = loadIPTests();

        return ipAdresses.size();

    }

    /**
     * Clears every key in IPTestLocalStore, not just IPTests.
     */
    private void clearIPTests() {
        context.getSharedPreferences("IPTestLocalStore", Context.MODE_PRIVATE).edit()
                .clear().apply();
    }

    private boolean shouldSaveToServer() {

        // 10 * 60 * 1000 is 600000 ms. With no stored time the default 0 is older than any cutoff,
        // so the first call returns true; a save five minutes ago gives false.
        long tenMinutesAgo = System.currentTimeMillis() - (10 * 60 * 1000);

        long lastTime = context
                .getSharedPreferences("IPLocationTests", Context.MODE_PRIVATE).getLong(
                        "LastSaveToServer", 0);

        return lastTime < tenMinutesAgo;
    }

    public void saveAllLocalIPTestsToServer() {

        if (shouldSaveToServer()) {

            // The timestamp is stored before sending, so a failed send also waits ten minutes
            // before the next try, and the records stay stored until then.
            context.getSharedPreferences("IPLocationTests", Context.MODE_PRIVATE)
                    .edit().putLong("LastSaveToServer", System.currentTimeMillis()).apply();

            ArrayList<HashMap<String, Object>> ipAdresses = loadIPTests();
            JSONArray array = new JSONArray();
            for (HashMap<String, Object> adress : ipAdresses) {
                JSONObject json = buildIPTestJson(adress);
                if (json != null) {
                    array.put(json);
                }
            }

            // Nothing is sent when no stored record has an IP, and the store is then not cleared.
            if (array.length() > 0) {
                if (new ServerRequests()
                        .sendJSONArryViaPostForIPServer("https://api.testservice.example/ip", array, 10000)) {
                    // Cleared only when the send reports success; otherwise the same records go
                    // out again on a later run.
                    clearIPTests();
                }
            }
        }
    }

    /**
     * Returns null for a record without IP, which the caller skips. Otherwise it renames stored
     * keys to the IP endpoint's names, such as IPType to type, Altitude to height and TestDate to
     * date. It also adds osType, plus deviceId from the UUID in the Statistics preferences when
     * one exists.
     */
    private JSONObject buildIPTestJson(HashMap<String, Object> values) {
        if (values.get("IP") != null) {
            HashMap<String, Object> testToSend = new HashMap<String, Object>();

            if (values.get("AppType") != null) {
                testToSend.put("app", values.get("AppType"));
            }

            if (values.get("Connection") != null) {
                testToSend.put("connectionType", values.get("Connection"));
            }

            if (values.get("ConnectionSub") != null) {
                testToSend.put("connectionSub", values.get("ConnectionSub"));
            }

            if (values.get("Carrier") != null) {
                testToSend.put("carrier", values.get("Carrier"));
            }

            if (values.get("IP") != null) {
                testToSend.put("IP", values.get("IP"));
            }

            if (values.get("IPType") != null) {
                testToSend.put("type", values.get("IPType"));
            }

            if (values.get("SSID") != null) {
                testToSend.put("ssid", values.get("SSID"));
            }
            if (values.get("BSSID") != null) {
                testToSend.put("bssid", values.get("BSSID"));
            }
            if (values.get("InternalIP") != null) {
                testToSend.put("internalIP", values.get("InternalIP"));
            }

            if (values.get("Latitude") != null) {
                testToSend.put("latitude", values.get("Latitude"));
            }
            if (values.get("Longitude") != null) {
                testToSend.put("longitude", values.get("Longitude"));
            }
            if (values.get("Accuracy") != null) {
                testToSend.put("accuracy", values.get("Accuracy"));
            }
            if (values.get("Altitude") != null) {
                testToSend.put("height", values.get("Altitude"));
            }
            if (values.get("TestDate") != null) {
                testToSend.put("date", values.get("TestDate"));
            }

            if (values.get("Device") != null) {
                testToSend.put("device", values.get("Device"));
            }
            if (values.get("Android") != null) {
                testToSend.put("os", values.get("Android"));
            }

            testToSend.put("osType", "Android");

            if (context.getSharedPreferences("Statistics", Context.MODE_PRIVATE)
                    .getString("UUID", null) != null) {
                // Mode 0 is the same value as the MODE_PRIVATE used in the check above.
                testToSend.put("deviceId", context.getSharedPreferences(
                        "Statistics", 0).getString("UUID", null));
            }

            if (values.get("adId") != null) {
                testToSend.put("adId", values.get("adId"));
            }

            if (values.get("version") != null) {
                testToSend.put("version", values.get("version"));
            }

            return new JSONObject(testToSend);
        }
        return null;
    }
}
