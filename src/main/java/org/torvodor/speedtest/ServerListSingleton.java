/*
 * Holds one JSONArray and the time it was set, shared by the whole process and guarded by the
 * instance's lock. Readers state a maximum age and get null once the list is older than that.
 */
package org.torvodor.speedtest;

import org.json.JSONArray;

/**
 * Process-wide cache of the server list downloaded by GetURLs, kept with the time it was set.
 */
public class ServerListSingleton {

    //singelton instance
    public final static ServerListSingleton INSTANCE = new ServerListSingleton();

    private JSONArray serverList;
    /**
     * 0 until the first set; serverList is null then too, so the getter returns null.
     */
    private long serverListTimeInMillis = 0;

    //private constructor to prevent instantiation
    private ServerListSingleton() {

    }

    /**
     * Returns the cached list if it was set less than maxAgeMillis ago, otherwise null.
     */
    public synchronized JSONArray getJSONServerListIfNewerThen(long maxAgeMillis) {
        // The comparison is strict: with maxAgeMillis 60000, a list set 59999 ms ago is returned
        // and one set 60000 ms ago is not.
        if (serverList != null && System.currentTimeMillis() - serverListTimeInMillis < maxAgeMillis) {
            return serverList;
        }
        return null;
    }

    public synchronized void setJSONServerList(JSONArray serverList) {
        // Setting null clears the cache; the time is updated all the same.
        this.serverList = serverList;
        this.serverListTimeInMillis = System.currentTimeMillis();
    }
}
