/*
 * Picks a speed-test server and builds its URL map. A server list is taken from
 * ServerListSingleton while it is fresh enough. Otherwise it is downloaded, and the saved copy in
 * the "Settings" preferences or a built-in JSON string is used when the download fails. Each JSON
 * entry becomes a HashMap with string keys, and the list is sorted by great-circle distance from
 * the device location. getClosesedOnlineURLFromParseWithLocation walks that sorted list and takes
 * the first server whose download file passes CheckServer, keeping preference-based defaults when
 * none does.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.support.ServerRequests;

public class GetURLs {

    /**
     * A single instance shared by every GetURLs object, so a list parsed once is reused by later
     * instances until it ages out.
     */
    ServerListSingleton serverList = ServerListSingleton.INSTANCE;
    /**
     * Used for every SharedPreferences read and write; getDefaultServerList tolerates null, but
     * the other preference accesses call it directly.
     */
    Context context;

    public GetURLs(Context context) {
        this.context = context;
    }

    /**
     * The result always has the keys ServerLatitude, ServerLongitude, ServerID, pURL, pFilename,
     * dURL, dFilename and uURL; with a null location or no passing server, these hold the defaults
     * built below.
     */
    public HashMap<String, Object> getClosesedOnlineURLFromParseWithLocation(Location location) {
        // Read on every call, so values stored in "Settings" under these keys replace the built-in
        // fallback URLs and file name.
        String defaultpURL = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("pURL","http://cdn.example/files/");
        String defaultdURL = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("dURL","http://download.example/");
        String defaultdFile = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("dFilename","testfile3000x3000.jpg");
        String defaultuURL = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("uURL","http://cdn.example/files/upload_cf.php");

        HashMap<String,Object> URLInfo = new HashMap<>();
        URLInfo.put("ServerLatitude", 0.0D);
        URLInfo.put("ServerLongitude", 0.0D);
        URLInfo.put("ServerID", "StandardServer");
        URLInfo.put("pURL", defaultpURL);
        URLInfo.put("pFilename", "ping.txt");
        URLInfo.put("dURL", defaultdURL);
        URLInfo.put("dFilename", defaultdFile);
        URLInfo.put("uURL", defaultuURL);

        // Without a location, no server list is loaded or probed at all and the defaults come back
        // unchanged.
        if (location != null) {
            ArrayList<HashMap<String, Object>> allUrls = getAllURLsFromParseSortedByDistance(location);

            // The list is nearest first, so the first map that passes is the closest reachable
            // server; farther servers are probed only when nearer ones fail the check.
            for(HashMap<String, Object> currentUrls : allUrls){
                if(currentUrls != null
                        && currentUrls.get("dURL") != null
                        && currentUrls.get("dFilename") != null
                        && new CheckServer().checkServer("" + currentUrls.get("dURL") + currentUrls.get("dFilename"))){
                    // Server entries carry no ping keys, so the default ping URL and file are
                    // added to the chosen map. That map also keeps ServerDistance and uFilename,
                    // which the default map lacks.
                    currentUrls.put("pURL", defaultpURL);
                    currentUrls.put("pFilename", "ping.txt");
                    URLInfo=currentUrls;
                    break;
                }
            }
        }
        return URLInfo;
    }

    /**
     * Returns one map per usable list entry. ServerDistance is present only when a location is
     * given, and entries that fail to parse are skipped rather than ending the loop.
     */
    public ArrayList<HashMap<String, Object>> getAllURLsFromParse(Location location) {
        ArrayList<HashMap<String,Object>> allServers = new ArrayList<>();

        // Gives null when no cached list exists or it is older than the limit; 1000*60*60*24 is
        // 86,400,000, the number of milliseconds in a day.
        JSONArray serverlist = serverList.getJSONServerListIfNewerThen(1000*60*60*24);
        if(serverlist == null) {
            //download new serverlist
            String URL = "https://api.example/api" + "/servers";
            // A null result marks a failed request; 4000 is passed as the request's timeout
            // argument.
            String serverListString = new ServerRequests().getRequest(URL, 4000);
            if(serverListString == null) {
                //if the request failed, load the saved or built-in server list
                serverListString = getDefaultServerList(context);
            } else {
                // Only a successful download that parses as a JSON array replaces the saved copy.
                try {
                    // Parsed only to validate the text. Invalid downloads are never saved, so they
                    // cannot overwrite a good stored copy.
                    new JSONArray(serverListString);
                    saveServerList(context,serverListString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    serverListString = getDefaultServerList(context);
                }
            }

            // Whichever text was chosen, whether downloaded, saved or built in, is cached in the
            // singleton the same way.
            try {
                serverlist = new JSONArray(serverListString);
                serverList.setJSONServerList(serverlist);
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty array yields an empty server list, which leaves the caller's defaults
                // in place.
                serverlist = new JSONArray();
            }
        }

        for (int i = 0; i < serverlist.length(); i++) {
            try {
                // A non-object entry throws ClassCastException here, and the generic catch below
                // skips it.
                JSONObject parseObject = (JSONObject) serverlist.get(i);

                HashMap<String, Object> myData = new HashMap<String, Object>();

                // getDouble and getString throw JSONException when a key is missing, so an entry
                // must have all six fields used here to be kept.
                myData.put("ServerLatitude", parseObject.getDouble("latitude"));
                myData.put("ServerLongitude", parseObject.getDouble("longitude"));

                if(location != null) {
                    double distance = calculateDistance(location, parseObject.getDouble("latitude"), parseObject.getDouble("longitude"));

                    myData.put("ServerDistance", distance);
                }

                myData.put("ServerID", parseObject.getString("objectId"));
                myData.put("dURL", parseObject.getString("downloadUrl"));
                // dFilename comes from the downloadSize field, which holds a file name in the
                // built-in list.
                myData.put("dFilename", parseObject.getString("downloadSize"));
                myData.put("uURL", parseObject.getString("uploadUrl"));
                // The upload file name is fixed and is not read from the JSON.
                myData.put("uFilename", "upload_cf.php");
                allServers.add(myData);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allServers;
    }

    /**
     * Sorts in place the fresh list from getAllURLsFromParse, so callers get their own copy to
     * modify.
     */
    public ArrayList<HashMap<String, Object>> getAllURLsFromParseSortedByDistance(Location location) {
        ArrayList<HashMap<String, Object>> servers = getAllURLsFromParse(location);
         Collections.sort(servers, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareDistances((HashMap<String, Object>)lhs, (HashMap<String, Object>)rhs);
                    }

                    public int compareDistances(HashMap<String,Object> lhs, HashMap<String,Object> rhs) {
                        if(lhs.get("ServerDistance") != null 
                           && rhs.get("ServerDistance") != null
                           && lhs.get("ServerDistance") instanceof Double
                           && rhs.get("ServerDistance") instanceof Double) {
                                // Ascending Double comparison puts the smallest distance in
                                // kilometres first.
                                return Double.compare(((double)lhs.get("ServerDistance")), ((double)rhs.get("ServerDistance")));
                        }else{
                                // Maps without a distance compare equal to everything. With a null
                                // location none has one, and the stable Collections.sort leaves
                                // the list in loaded order.
                                return 0;
                        }
                    }
                });
        return servers;
    }

    /**
     * Uses the haversine formula on a sphere. For example, two points one degree of latitude apart
     * on the same meridian give dLat = 0.017453 rad, a = sin²(0.008727) ≈ 7.6e-5, c ≈ 0.017453,
     * and a distance of 6371 × 0.017453 ≈ 111.2 km.
     */
    private double calculateDistance(Location location, double latitude, double longitude) {
        // Because this radius is in kilometres, the returned distance and the sort order are in
        // kilometres too.
        int Radius = 6371;//radius of earth in Km
        double lat1 = location.getLatitude();
        double lat2 = latitude;
        double lon1 = location.getLongitude();
        double lon2 = longitude;
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle in radians; doubling it
        // gives the full angle.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return Radius * c;
    }
    private double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }


    /**
     * Returns the copy last saved by saveServerList. The built-in JSON is the fallback when
     * nothing was saved, and it is used directly when context is null.
     */
    private String getDefaultServerList(Context context) {
        String output;
        if(context != null) {
            output = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("ServerListString", "[{\"location\":[103.842035,1.307523],\"id\":4,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Singapure\",\"uploadUrl\":\"http://server5.example/api/upload\",\"downloadUrl\":\"http://server5.example/testdata/\",\"latitude\":1.307523,\"longitude\":103.842035,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"rKdLKQlZxp\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-122.41803,37.749014],\"id\":6,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"San Francisco\",\"uploadUrl\":\"http://server1.example/api/upload\",\"downloadUrl\":\"http://server1.example/testdata/\",\"latitude\":37.749014,\"longitude\":-122.41803,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"sesYUs3kdw\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[4.891404,52.379117],\"id\":5,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Amsterdam\",\"uploadUrl\":\"http://server7.example/api/upload\",\"downloadUrl\":\"http://server7.example/testdata/\",\"latitude\":52.379117,\"longitude\":4.891404,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"sGSj45L2gx\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[8.677248,50.119891],\"id\":7,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Frankfurt\",\"uploadUrl\":\"http://server2.example/api/upload\",\"downloadUrl\":\"http://server2.example/testdata/\",\"latitude\":50.119891,\"longitude\":8.677248,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"tDDgkWS25V\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-73.985861,40.749885],\"id\":1,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"New York City\",\"uploadUrl\":\"http://server3.example/api/upload\",\"downloadUrl\":\"http://server3.example/testdata/\",\"latitude\":40.749885,\"longitude\":-73.985861,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"3zdDnVvmmK\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-0.117735,51.511551],\"id\":2,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"London\",\"uploadUrl\":\"http://server4.example/api/upload\",\"downloadUrl\":\"http://server4.example/testdata/\",\"latitude\":51.511551,\"longitude\":-0.117735,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"Rd9WjOVcgJ\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[77.595877,12.973911],\"id\":3,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Bangelore\",\"uploadUrl\":\"http://server6.example/api/upload\",\"downloadUrl\":\"http://server6.example/testdata/\",\"latitude\":12.973911,\"longitude\":77.595877,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"eam6BMGumi\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"}]");
        }else{
            output="[{\"location\":[103.842035,1.307523],\"id\":4,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Singapure\",\"uploadUrl\":\"http://server5.example/api/upload\",\"downloadUrl\":\"http://server5.example/testdata/\",\"latitude\":1.307523,\"longitude\":103.842035,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"rKdLKQlZxp\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-122.41803,37.749014],\"id\":6,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"San Francisco\",\"uploadUrl\":\"http://server1.example/api/upload\",\"downloadUrl\":\"http://server1.example/testdata/\",\"latitude\":37.749014,\"longitude\":-122.41803,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"sesYUs3kdw\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[4.891404,52.379117],\"id\":5,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Amsterdam\",\"uploadUrl\":\"http://server7.example/api/upload\",\"downloadUrl\":\"http://server7.example/testdata/\",\"latitude\":52.379117,\"longitude\":4.891404,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"sGSj45L2gx\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[8.677248,50.119891],\"id\":7,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Frankfurt\",\"uploadUrl\":\"http://server2.example/api/upload\",\"downloadUrl\":\"http://server2.example/testdata/\",\"latitude\":50.119891,\"longitude\":8.677248,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"tDDgkWS25V\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-73.985861,40.749885],\"id\":1,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"New York City\",\"uploadUrl\":\"http://server3.example/api/upload\",\"downloadUrl\":\"http://server3.example/testdata/\",\"latitude\":40.749885,\"longitude\":-73.985861,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"3zdDnVvmmK\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[-0.117735,51.511551],\"id\":2,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"London\",\"uploadUrl\":\"http://server4.example/api/upload\",\"downloadUrl\":\"http://server4.example/testdata/\",\"latitude\":51.511551,\"longitude\":-0.117735,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"Rd9WjOVcgJ\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"},{\"location\":[77.595877,12.973911],\"id\":3,\"node_version\":\"0.12.5\",\"updated\":true,\"base\":\"Bangelore\",\"uploadUrl\":\"http://server6.example/api/upload\",\"downloadUrl\":\"http://server6.example/testdata/\",\"latitude\":12.973911,\"longitude\":77.595877,\"uploadSize\":1,\"downloadSize\":\"testfile7250x7250.jpg\",\"objectId\":\"eam6BMGumi\",\"createdAt\":\"2016-07-27T17:03:43.649Z\",\"updatedAt\":\"2016-07-27T17:03:43.649Z\"}]";
        }
        return output;
    }

    /**
     * Overwrites the single "ServerListString" entry; apply() queues the write without blocking
     * the caller.
     */
    private void saveServerList(Context context, String ServerListString) {
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("ServerListString",ServerListString).apply();
    }

}
