/*
 * Runs a Parse query off the main thread and publishes the matches through the shared fields of
 * GetPlacesSingleton. onPreExecute shows the indicator and doInBackground builds the place maps.
 * onPostExecute hides the indicator, stores the list and fills the search field's dropdown with
 * the names in the same order, so a dropdown position indexes the stored list.
 */
package org.torvodor.locationservices;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Place search for GetPlacesSingleton: shared spots ("TorvoDor2") whose name contains the text,
 * ignoring case, newest first, each name and venue once. Each place is a map of "Name", "Venue",
 * "ObjectId" and, when stored, "Latitude" and "Longitude" as text. The results replace
 * searchPlacesAutocompleteList and feed searchFieldPlaces; searchIndicator shows while it runs.
 */
public class GetPlaces extends AsyncTask<String, Void, List<HashMap<String, String>>> {

    private final Activity activity;

    public GetPlaces(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        View indicator = GetPlacesSingleton.INSTANCE.searchIndicator;
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null when Parse fails, so the previous results stay.
     */
    @Override
    protected List<HashMap<String, String>> doInBackground(String... params) {
        List<HashMap<String, String>> places = new ArrayList<>();
        // A blank search returns an empty list without querying, and onPostExecute still publishes
        // it, which clears the previous results.
        if (params.length == 0 || params[0] == null || params[0].trim().length() == 0) {
            return places;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("TorvoDor2");
        // Pattern.quote makes the typed text match literally, so characters such as "." or "(" are
        // not read as regex syntax.
        query.whereMatches("Name", Pattern.quote(params[0].trim()), "i");
        query.orderByDescending("TestDate");
        // At most 50 spots are fetched and duplicates are dropped afterwards, so fewer than 50
        // places can come back.
        query.setLimit(50);
        try {
            HashSet<String> seen = new HashSet<>();
            for (ParseObject spot : query.find()) {
                String name = spot.getString("Name");
                String venue = spot.getString("Venue");
                // The key joins the lower-cased name with the venue. "Cafe" and "CAFE" at one
                // venue collapse to the first, newest one, while the same name at two venues is
                // kept twice. Spots without a name are skipped.
                if (name != null && seen.add(name.toLowerCase() + "\n" + venue)) {
                    HashMap<String, String> place = new HashMap<>();
                    place.put("Name", name);
                    place.put("Venue", venue);
                    place.put("ObjectId", spot.getObjectId());
                    // Coordinates are added only as a pair; a spot with just one of them keeps
                    // neither.
                    if (spot.getNumber("Latitude") != null && spot.getNumber("Longitude") != null) {
                        place.put("Latitude", spot.getNumber("Latitude").toString());
                        place.put("Longitude", spot.getNumber("Longitude").toString());
                    }
                    places.add(place);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return places;
    }

    /**
     * Not called for a cancelled search, which leaves the indicator to the search that replaced
     * it.
     */
    @Override
    protected void onPostExecute(List<HashMap<String, String>> places) {
        GetPlacesSingleton singleton = GetPlacesSingleton.INSTANCE;
        if (singleton.searchIndicator != null) {
            singleton.searchIndicator.setVisibility(View.GONE);
        }
        if (places == null) {
            return;
        }
        singleton.searchPlacesAutocompleteList = places;
        // A finishing activity gets no new adapter, but the list is still stored in the singleton.
        if (singleton.searchFieldPlaces != null && !activity.isFinishing()) {
            ArrayList<String> names = new ArrayList<>();
            for (HashMap<String, String> place : places) {
                names.add(place.get("Name"));
            }
            singleton.searchFieldPlaces.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, names));
        }
    }
}
