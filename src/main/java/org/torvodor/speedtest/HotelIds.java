/*
 * Persists a list of hotel IDs as a JSON array string, together with a validity window in
 * milliseconds. The IDs are handed back only while the current time falls inside that window. A
 * separate key per SSID remembers the last check id. Everything lives in the private "HotelIds"
 * preferences, and every setter writes with apply().
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores the hotel IDs an embedding app provides, with their validity window, and the last Wi-Fi
 * check id per SSID, in the "HotelIds" preferences.
 */
public class HotelIds {

    /**
     * A null list removes the stored IDs. A null validFrom makes them valid at once.
     */
    public void setHotelIds(Context context, List<Integer> hotelIds, Long validFrom, long validUntil) {
        SharedPreferences.Editor editor = context.getSharedPreferences("HotelIds", Context.MODE_PRIVATE).edit();
        if (hotelIds == null) {
            // Removing all three keys makes getHotelIds return null, because it needs the
            // "HotelIds" string.
            editor.remove("HotelIds").remove("ValidFrom").remove("ValidUntil").apply();
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (Integer hotelId : hotelIds) {
            // Null entries are dropped, so the stored list can be shorter than the given one;
            // duplicates are kept.
            if (hotelId != null) {
                jsonArray.put(hotelId);
            }
        }
        editor.putString("HotelIds", jsonArray.toString());
        if (validFrom != null) {
            editor.putLong("ValidFrom", validFrom);
        } else {
            // Without a ValidFrom key the reader defaults to 0, so the window is already open.
            editor.remove("ValidFrom");
        }
        editor.putLong("ValidUntil", validUntil).apply();
    }

    /**
     * Returns the stored IDs while now lies between validFrom and validUntil, otherwise null.
     */
    public List<Integer> getHotelIds(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("HotelIds", Context.MODE_PRIVATE);
        String hotelIdsString = sharedPref.getString("HotelIds", null);
        long now = System.currentTimeMillis();
        // Both ends of the window are inclusive. For example, ValidFrom 1000 and ValidUntil 5000
        // return the IDs for any now from 1000 to 5000 ms, and null at 5001.
        if (hotelIdsString == null
                || now < sharedPref.getLong("ValidFrom", 0)
                || now > sharedPref.getLong("ValidUntil", 0)) {
            return null;
        }

        List<Integer> hotelIds = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(hotelIdsString);
            for (int i = 0; i < jsonArray.length(); i++) {
                // A single entry that cannot be read as an int aborts the whole list, and the
                // method returns null rather than part of the list.
                hotelIds.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return hotelIds;
    }

    public void setLastCheckId(Context context, int checkId, String ssid) {
        // The SSID is part of the key, so every network keeps its own id, and a new call
        // overwrites only that network's value.
        context.getSharedPreferences("HotelIds", Context.MODE_PRIVATE).edit().putInt("LastCheckId-" + ssid, checkId).apply();
    }

    /**
     * Returns null when no check id was stored for this SSID.
     */
    public Integer lastCheckId(Context context, String ssid) {
        SharedPreferences sharedPref = context.getSharedPreferences("HotelIds", Context.MODE_PRIVATE);
        // contains() is checked first because getInt needs a default value, and 0 could be a real
        // check id.
        if (!sharedPref.contains("LastCheckId-" + ssid))
            return null;
        return sharedPref.getInt("LastCheckId-" + ssid, 0);
    }
}
