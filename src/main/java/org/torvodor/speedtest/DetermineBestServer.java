/*
 * Background task that picks a test server by ping and saves its URLs, server ID and file names in
 * the BackupTestServer shared preferences. It first finds a location: the one passed in, else the
 * last known one, else the one geolocated from the external IP. It then loads the server list,
 * sorted by distance when a location exists, and asks Ping for the best entry. onPostExecute
 * writes the preferences on the main thread, and nothing is stored when no server is returned.
 */
package org.torvodor.speedtest;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.locationservices.GetLastKnownLocationWaitForResult;

public class DetermineBestServer extends AsyncTask<String, HashMap<String, Object>, HashMap<String, Object>>
{

    private Context appc;
    private Location location;

    public DetermineBestServer(Context appc, Location currentLocation)
    {
        this.appc = appc;
        this.location = currentLocation;
    }

    @Override
    protected HashMap<String, Object> doInBackground(String... params)
    {

        Ping ping = new Ping();

        try
        {
            // The last known location is looked up only when none was passed in; this blocking
            // call runs on the task's background thread.
            if (location == null)
                location = new GetLastKnownLocationWaitForResult().GetLastKnownLocationWaitForResult(appc,false);
            //Fall back to the location of the external IP
            if (location == null)
            {
                ExternalIPWithLocation loc = new ExternalIPWithLocation(appc);
                HashMap<String, Object> ClientDetail = loc.startExternalIP();
                // Both coordinates must be present; the location built from them uses an empty
                // provider name.
                if (ClientDetail != null && ClientDetail.get("gLat") != null && ClientDetail.get("gLng") != null)
                {
                    location = new Location("");
                    location.setLatitude((Double) ClientDetail.get("gLat"));
                    location.setLongitude((Double) ClientDetail.get("gLng"));
                    location.setAccuracy(999);
                }
            }
        }
        catch (Exception e)
        {
            // A failure while locating leaves location as found so far, and the server search goes
            // on with it.
            e.printStackTrace();
        }

        try
        {
            // location != null is true exactly when getServerList returns the list sorted by
            // distance.
            return ping.bestServerOfListByPing(getServerList(), location != null, 3, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("serverList", "failed");
        }

        // A null result reaches onPostExecute, which then stores nothing.
        return null;
    }

    public ArrayList<HashMap<String, Object>> getServerList()
    {
        ArrayList<HashMap<String, Object>> serverList = null;

        // This reads location as left by doInBackground, so the location resolved there decides
        // whether the list is sorted.
        if (location == null)
            serverList = new GetURLs(appc).getAllURLsFromParse(null);
        else
            serverList = new GetURLs(appc).getAllURLsFromParseSortedByDistance(location);

        return serverList;
    }

    @Override
    protected void onPostExecute(HashMap<String, Object> WinnerServer)
    {

        if (appc != null && WinnerServer != null)
        {

            // Each key is written only when present, so a missing value keeps the one stored
            // before; each put is applied on its own.
            if (WinnerServer.get("dURL") != null)
                appc.getSharedPreferences("BackupTestServer", Application.MODE_PRIVATE).edit().putString("dURL", (String) WinnerServer.get("dURL")).apply();
            if (WinnerServer.get("uURL") != null)
                appc.getSharedPreferences("BackupTestServer", Application.MODE_PRIVATE).edit().putString("uURL", (String) WinnerServer.get("uURL")).apply();
            if (WinnerServer.get("ServerID") != null)
                appc.getSharedPreferences("BackupTestServer", Application.MODE_PRIVATE).edit().putString("ServerID", (String) WinnerServer.get("ServerID")).apply();
            if (WinnerServer.get("dFilename") != null)
                appc.getSharedPreferences("BackupTestServer", Application.MODE_PRIVATE).edit().putString("dFilename", (String) WinnerServer.get("dFilename")).apply();
            if (WinnerServer.get("uFilename") != null)
                appc.getSharedPreferences("BackupTestServer", Application.MODE_PRIVATE).edit().putString("uFilename", (String) WinnerServer.get("uFilename")).apply();

        }
    }

}
