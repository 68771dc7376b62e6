/*
 * Asks Parse in the background for the newest InfoScreen object and shows it through
 * WarningDialogs.showWarning at most once per device. The object id of the last screen shown is
 * kept under "LastShown" in the private "InfoScreen" preferences, and that id decides whether a
 * screen counts as new.
 */
package org.torvodor.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.torvodor.notifications.WarningDialogs;

/**
 * Info screens are announcements kept in the Parse class "InfoScreen" (fields "Title" and "Text").
 */
public class ParseCheckForUpdates {

    /**
     * Shows the newest info screen once, when it differs from the last one shown on this device.
     *
     * @param activity The activity that shows the info screen
     */
    public void infoScreenUpdates(final Activity activity) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("InfoScreen");
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject infoScreen, ParseException e) {
                // A failed query, an empty result, or an activity that is already closing all end
                // without output, since the dialog needs a live window.
                if (e != null || infoScreen == null || activity.isFinishing())
                    return;

                SharedPreferences prefs = activity.getSharedPreferences("InfoScreen", Context.MODE_PRIVATE);
                if (infoScreen.getObjectId().equals(prefs.getString("LastShown", null)))
                    return;

                // The id is saved before the dialog appears, so the screen counts as seen even if
                // the user never taps OK.
                prefs.edit().putString("LastShown", infoScreen.getObjectId()).apply();
                new WarningDialogs().showWarning(activity, infoScreen.getString("Title"), infoScreen.getString("Text"));
            }
        });
    }
}
