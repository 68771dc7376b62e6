package org.torvodor.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.torvodor.speedtest.SpeedTestHistory;

/**
 * Builds CSV exports from local history or from the user's Parse records, and hands them to a
 * share chooser.
 */
public class CsvCreator {

    final SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();

    /**
     * Create an CSV Table with the local data from the SpeedTest History and send it via "Send Email" Method
     *
     * @param context The context of the application
     */
    public void exportFromHistory(Context context) {

        // The local history entries must use the same keys as createCsvTextFromArray, for example
        // "SimpleTestDate" for the date column.
        ArrayList<HashMap<String, Object>> speedTestHistory = speedTestHistoryMethod.getSpeedTestHistory(context);

        String csvText = createCsvTextFromArray(speedTestHistory);

        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = df.format(date);

        File filePath = null;

        try {
            File folder = context.getExternalCacheDir();
            // createTempFile inserts a unique number between prefix and suffix, so exports on the
            // same day do not overwrite each other. If getExternalCacheDir() returns null, the
            // system temp directory is used.
            filePath = File.createTempFile("TorvoDorExport_" + dateString, ".csv", folder);

            FileOutputStream fOut = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(csvText);
            osw.flush();
            osw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("text/plain");
        context.getExternalCacheDir();

        Uri uriEmailAttachment;

        uriEmailAttachment = Uri.fromFile(filePath);

        intentEmail.putExtra(Intent.EXTRA_STREAM, uriEmailAttachment);
        context.startActivity(Intent.createChooser(intentEmail, "Send email..."));
    }

    /**
     * Create an CSV Table with the Parse data from the SpeedTest Tables and send it via "Send Email" Method
     *
     * @param context The context of the application
     */
    public void exportFromParse(final Context context) {
        // Asynchronous. The share chooser opens only after both Parse queries have succeeded.
        getParseTestData(context);
    }

    /**
     * Create an CSV Table with the given ArrayList data and send it via "Send Email" Method
     *
     * @param speedTestArray ArrayList with any data from the tables of type: Speedtest2, TorvoDor2
     * @param context        The context of the application
     */
    private void exportFromParseFinal(ArrayList<HashMap<String, Object>> speedTestArray, Context context) {

        String csvText = createCsvTextFromArray(speedTestArray);

        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = df.format(date);

        File filePath = null;

        try {

            File folder = context.getExternalCacheDir();
            filePath = File.createTempFile("TorvoDorExport_" + dateString, ".csv", folder);

            FileOutputStream fOut = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(csvText);
            osw.flush();
            osw.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("text/plain");

        context.getExternalCacheDir();

        Uri uriEmailAttachment;

        uriEmailAttachment = Uri.fromFile(filePath);

        intentEmail.putExtra(Intent.EXTRA_STREAM, uriEmailAttachment);
        context.startActivity(Intent.createChooser(intentEmail, "Send email..."));

    }

    /**
     * Create a CSV Table from an ArrayList
     *
     * @param speedTestArray ArrayList with any data from the tables of type: Speedtest2, TorvoDor2
     */
    public String createCsvTextFromArray(ArrayList<HashMap<String, Object>> speedTestArray) {

        // A null list yields just the header line.
        if (speedTestArray == null)
            speedTestArray = new ArrayList<>();

        Log.d("Export History", "" + speedTestArray);

        String csvFile = "";
        // Column order must match objectKeys entry for entry. There are 15 of each.
        String header = "Type,Venue,Date,Time,Ping [ms],Download [Mbps],Upload [Mbps],SSID,Internal IP,External IP,Connection,Latitude,Longitude,SignalStrength,AP_MAC";

        List<String> objectKeys = new ArrayList<>();
        objectKeys.add("Type");
        objectKeys.add("Venue");
        objectKeys.add("SimpleTestDate");
        objectKeys.add("Time");
        objectKeys.add("Ping");
        objectKeys.add("Download");
        objectKeys.add("Upload");
        objectKeys.add("SSID");
        objectKeys.add("InternalIP");
        objectKeys.add("IP");
        objectKeys.add("Connection");
        objectKeys.add("Latitude");
        objectKeys.add("Longitude");
        objectKeys.add("SignalStrength");
        objectKeys.add("BSSID");

        csvFile += header;

        for (HashMap<String, Object> entry : speedTestArray) {

            csvFile += "\n";

            for (String key : objectKeys) {

                if (key.equalsIgnoreCase("Type")) {
                    String type = "" + entry.get(key);
                    // A missing Type becomes the literal "null" through string concatenation. It
                    // is written as "SpeedTest" instead.
                    if (type.equalsIgnoreCase("") || type.equalsIgnoreCase("null")) {
                        csvFile += "SpeedTest";
                    } else {
                        csvFile += csvEscape("" + entry.get(key));

                    }
                } else {
                    // A missing key is written as the text "null". SpeedTest rows from Parse, for
                    // example, have no Venue.
                    csvFile += csvEscape("" + entry.get(key));

                }

                csvFile += ",";
            }

            // remove last ","
            if (csvFile.length() > 0 && csvFile.charAt(csvFile.length() - 1) == ',') {
                csvFile = csvFile.substring(0, csvFile.length() - 1);
            }
        }

        return csvFile;
    }

    private static String csvEscape(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }


    /**
     * Get the user's SpeedTest data (Speedtest2) and continue with the TorvoDor data
     *
     * @param context      The context of the application
     */
    public void getParseTestData(final Context context) {

        // Anonymous users get no export at all, and no callback or message follows.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");
            query.whereEqualTo("User", ParseUser.getCurrentUser()); // only from the User
            query.orderByDescending("TestDate");
            // Only the 1000 newest tests are included, and older ones are left out of the export.
            query.setLimit(1000);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(final List<ParseObject> parseList, ParseException e) {
                    // On error the chain stops here and nothing is shared.
                    if (e == null) {
                        getParseSpotData(parseList, context);
                    }
                }
            });
        }
    }

    /**
     * Get all TorvoDor data (TorvoDor2)and call the function
     *
     * @param parseTestList List of all SpeedTest data in ParseObjects
     * @param context       The context of the application
     */
    private void getParseSpotData(final List<ParseObject> parseTestList, final Context context) {

        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("TorvoDor2");
            query.whereEqualTo("User", ParseUser.getCurrentUser()); // only from the User
            query.orderByDescending("TestDate");
            query.setLimit(1000);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseList, ParseException e) {
                    if (e == null) {
                        parseTestAndSpotListToArrayList(parseTestList, parseList, context);
                    }
                }
            });
        }
    }

    /**
     * Transform Parse SpeedTest Data and TorvoDor Data in a common ArrayList
     *
     * @param parseTestList List of all SpeedTest data in ParseObjects
     * @param parseSpotList List of all TorvoDor data in ParseObjects
     * @param context       The context of the application
     */
    private void parseTestAndSpotListToArrayList(List<ParseObject> parseTestList, List<ParseObject> parseSpotList, Context context) {

        // Test rows come first, then spot rows. Each group is newest first, but the two groups are
        // not merged by date.
        ArrayList<HashMap<String, Object>> combinedArrayList = new ArrayList<>();

        for (ParseObject parseElement : parseTestList) {
            combinedArrayList.add(parseElementToHashMap(parseElement, "SpeedTest"));
        }

        for (ParseObject parseElement : parseSpotList) {
            combinedArrayList.add(parseElementToHashMap(parseElement, "TorvoDor"));
        }

        exportFromParseFinal(combinedArrayList, context);
    }


    /**
     * Transform any Parse Object (from the Tables Speedtest2, TorvoDor2) into the ArrayList Format
     *
     * @param parseElement list of all Parse Objects
     * @param type         Is the type of the Parse Object SpeedTest or TorvoDor
     */
    private HashMap<String, Object> parseElementToHashMap(ParseObject parseElement, String type) {

        HashMap<String, Object> hashMapElement = new HashMap<>();

        hashMapElement.put("Type", type);
        hashMapElement.put("ObjectId", parseElement.getObjectId().toString());
        hashMapElement.put("Device", parseElement.get("Device"));
        hashMapElement.put("InternalIP", parseElement.get("InternalIP"));
        hashMapElement.put("Accuracy", parseElement.get("Accuracy"));
        hashMapElement.put("Connection", parseElement.get("Connection"));
        hashMapElement.put("ConnectionSub", parseElement.get("ConnectionSub"));

        // need to cast to number and Double -.-
        Number testNumber = (Number) parseElement.get("Ping");
        Double ping = testNumber.doubleValue();
        hashMapElement.put("Ping", ping);

        hashMapElement.put("Download", parseElement.get("Download"));
        hashMapElement.put("Upload", parseElement.get("Upload"));
        hashMapElement.put("downloadedData", parseElement.get("downloadedData"));
        hashMapElement.put("uploadedData", parseElement.get("uploadedData"));
        hashMapElement.put("SSID", parseElement.get("SSID"));
        hashMapElement.put("TestDate", parseElement.get("TestDate"));

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The CSV date column comes from this formatted value, not from the raw TestDate.
        String dateString = df.format(parseElement.get("TestDate"));
        hashMapElement.put("SimpleTestDate", dateString);

        hashMapElement.put("version", parseElement.get("version"));
        hashMapElement.put("Time", parseElement.get("Time"));
        hashMapElement.put("EncryptionType", parseElement.get("EncryptionType"));
        hashMapElement.put("Latitude", parseElement.get("Latitude"));
        hashMapElement.put("Longitude", parseElement.get("Longitude"));

        // Basic Service Set Identifier, the MAC address of the access point
        hashMapElement.put("BSSID", parseElement.get("BSSID"));

        hashMapElement.put("IP", parseElement.get("IP"));

        // Double is kept as is, and Integer is widened, for example -67 becomes -67.0. Other types
        // are stored as null. When absent, the key is not set at all.
        if (parseElement.get("SignalStrength") != null) {
            if (parseElement.get("SignalStrength") instanceof Double) {
                Double signalStrength = (Double) parseElement.get("SignalStrength");
                hashMapElement.put("SignalStrength", signalStrength);

            } else if (parseElement.get("SignalStrength") instanceof Integer) {
                Integer signalStrengthInt = (Integer) parseElement.get("SignalStrength");
                Double signalStrength = (double) signalStrengthInt;
                hashMapElement.put("SignalStrength", signalStrength);
            } else {
                hashMapElement.put("SignalStrength", null);
            }
        }

        hashMapElement.put("Android", parseElement.get("Android"));
        hashMapElement.put("iOS", parseElement.get("iOS"));
        hashMapElement.put("Carrier", parseElement.get("Carrier"));

        if (type.equalsIgnoreCase("TorvoDor")) {

            hashMapElement.put("Name", parseElement.get("Name"));
            hashMapElement.put("Venue", parseElement.get("Venue"));
            // For spots, the Password field is stored under "Comment".
            hashMapElement.put("Comment", parseElement.get("Password"));

        } else {

            hashMapElement.put("Comment", parseElement.get("Comment"));
        }

        return hashMapElement;
    }

}
