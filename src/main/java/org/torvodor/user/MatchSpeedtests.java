/*
 * Walks the history stored on the device after a log in or sign up. Each entry with no owner is
 * stamped with the user's name, and Parse is asked in the background to attach the user to that
 * entry's stored object. The changed history is then written back and a history-update broadcast
 * is sent. Both happen right away, without waiting for the Parse saves to finish.
 */
package org.torvodor.user;

import android.app.Activity;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.Broadcasts;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * Links the tests and spots stored on this device to the account that just logged in or signed up.
 */
public class MatchSpeedtests {

    /**
     * Local entries that belong to no account yet get the current user's name, and their Parse
     * objects ("Speedtest2" for tests, "TorvoDor2" for spots) get the current user as "User".
     *
     * @param activity     The activity of the log in or sign up dialog
     * @param localHistory The speed-test history stored on the device
     */
    public void SynchroniseSpeedTests(Activity activity, ArrayList<HashMap<String, Object>> localHistory) {

        ParseUser currentUser = ParseUser.getCurrentUser();
        // With no logged-in user or no history there is nothing to link, so nothing is saved and
        // no broadcast is sent.
        if (currentUser == null || localHistory == null)
            return;

        for (HashMap<String, Object> element : localHistory) {

            // Entries already owned by any account are left alone, so running this again for the
            // same history changes nothing.
            if (element.get("UserName") != null)
                continue;

            // The map is changed in place, so the replaceSpeedTestHistory call below stores this
            // name.
            element.put("UserName", currentUser.getUsername());

            // Entries without an ObjectId only get the name on the device; no Parse object is
            // touched for them.
            if (element.get("ObjectId") != null) {
                // Type is compared ignoring case, and any other or missing Type is treated as a
                // speed test.
                String className = "TorvoDor".equalsIgnoreCase((String) element.get("Type")) ? "TorvoDor2" : "Speedtest2";
                ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
                query.getInBackground((String) element.get("ObjectId"), new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e == null && parseObject != null) {
                            // The current user is read again when the fetch finishes, which can
                            // happen after this method has returned.
                            parseObject.put("User", ParseUser.getCurrentUser());
                            parseObject.saveInBackground();
                        }
                    }
                });
            }
        }

        new SpeedTestHistory().replaceSpeedTestHistory(localHistory, activity);
        new Broadcasts().updateHistroyBroadcast(activity, true);
    }
}
