/*
 * Two caches that follow the same rules: one list for the whole history and a map of lists by key.
 * Each list is paired with the time it was stored and the username it was stored for. Setters
 * record both values, and getters check them through isCurrent before copying the list out. All
 * public methods synchronize on the single instance, so a set and a get never interleave.
 */
package org.torvodor.analytics;

import android.content.Context;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.parse.ParseHistory;

/**
 * In-memory cache of the signed-in user's speed-test history, whole and per SSID, connection
 * type or symbol key. A stored list is handed out only while it is newer than the last test and
 * the last Parse history load, and was stored for the same user; otherwise the getters return
 * null and the caller reloads. Lists go in and out as copies: callers sort and refill the lists
 * they get in place.
 */
public class AnalyticsSingleton {

    public static final AnalyticsSingleton INSTANCE = new AnalyticsSingleton();

    /**
     * Null until the first set, which keeps the whole-history getter returning null.
     */
    private ArrayList<HashMap<String, Object>> speedTestHistory = null;
    private long speedTestHistoryTime = 0;
    private String speedTestHistoryUser = null;

    /**
     * The three maps share keys, and a key is always put into all three together, so a list found
     * here always has a time and a user.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> speedTestHistorySSID = new HashMap<>();
    private HashMap<String, Long> speedTestHistorySSIDTime = new HashMap<>();
    private HashMap<String, String> speedTestHistorySSIDUser = new HashMap<>();

    private AnalyticsSingleton() {
    }

    public synchronized ArrayList<HashMap<String, Object>> getSpeedTestHistoryIfNewerThen(Context context, Long lastTestMillis) {
        if (speedTestHistory != null && isCurrent(context, speedTestHistoryTime, speedTestHistoryUser, lastTestMillis)) {
            return new ArrayList<>(speedTestHistory);
        }
        return null;
    }

    public synchronized void setSpeedTestHistory(ArrayList<HashMap<String, Object>> history) {
        // The copy is shallow: the maps inside the list are shared with the caller.
        speedTestHistory = new ArrayList<>(history);
        speedTestHistoryTime = System.currentTimeMillis();
        speedTestHistoryUser = currentUser();
    }

    public synchronized ArrayList<HashMap<String, Object>> getSpeedTestHistorySSIDOrTypeIfNewerThen(Context context, String key, Long lastTestMillis) {
        ArrayList<HashMap<String, Object>> history = speedTestHistorySSID.get(key);
        if (history != null && isCurrent(context, speedTestHistorySSIDTime.get(key), speedTestHistorySSIDUser.get(key), lastTestMillis)) {
            return new ArrayList<>(history);
        }
        return null;
    }

    public synchronized void setSpeedTestHistorySSID(String key, ArrayList<HashMap<String, Object>> history) {
        speedTestHistorySSID.put(key, new ArrayList<>(history));
        speedTestHistorySSIDTime.put(key, System.currentTimeMillis());
        speedTestHistorySSIDUser.put(key, currentUser());
    }

    private boolean isCurrent(Context context, long storedTime, String storedUser, Long lastTestMillis) {
        // A null lastTestMillis skips this test. Example: a list stored at 5000 with a last test
        // at 5000 is stale, while a last test at 4999 lets it pass on.
        if (lastTestMillis != null && storedTime <= lastTestMillis) {
            return false;
        }
        if (storedTime < new ParseHistory().lastParseHistory(context)) {
            return false;
        }
        String user = currentUser();
        // Two signed-out states, both null, match each other. A list stored while signed out is
        // never handed to a signed-in user, and the reverse also holds.
        return user == null ? storedUser == null : user.equals(storedUser);
    }

    private String currentUser() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null ? user.getUsername() : null;
    }
}
