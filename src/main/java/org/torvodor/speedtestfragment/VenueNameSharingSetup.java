/*
 * Builds spot-name suggestions for a venue near a location and writes them into the list behind a
 * ListView. getParseItemsForVenue clears the list and refreshes it, then starts a bounding-box
 * query on Parse. When the answer arrives, the callback passes the results through suggestions,
 * which filters by exact distance, sorts and removes duplicate names. The callback then refreshes
 * the list and switches the spinner and title. The caller's list is the shared state: it is
 * changed once right away and once in the callback, and notifyList can only show those changes if
 * the ListView's adapter reads that same list.
 */
package org.torvodor.speedtestfragment;

import android.location.Location;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Spot-name suggestions for the sharing page: the names of shared spots ("TorvoDor2") of the same
 * venue within RADIUS metres of the test location, nearest first, each name once.
 */
public class VenueNameSharingSetup {

    /**
     * In metres. It sizes the query box and is also the exact distance cutoff used in suggestions.
     */
    private static final double RADIUS = 500;

    /**
     * Empties the list at once and shows the spinner. When Parse answers, the list holds one map
     * per name with "Name" and "HotelID" (null when the spot has none), the spinner is hidden and
     * the title shows only when there are suggestions. The list must be the adapter's own list.
     */
    public void getParseItemsForVenue(String venue, final Location location, final View titleView, final View spinner, final ListView listView, final ArrayList<HashMap<String, Object>> list) {

        // The list is cleared before querying so that suggestions for an earlier venue or location
        // do not show while the new answer is pending.
        list.clear();
        notifyList(listView);
        titleView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        // A box around the location, about RADIUS metres each way; the exact distance is checked
        // on the results.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // One degree of latitude is about 111320 m, so 500 m becomes about 0.00449 degrees.
        double latitudeDelta = RADIUS / 111320.0;
        // Degrees of longitude shrink by cos(latitude). At 48.2° the cosine is about 0.667, so the
        // delta is about 0.00673°. The 0.01 floor avoids dividing by zero near the poles and caps
        // the delta at 100 times the latitude delta.
        double longitudeDelta = latitudeDelta / Math.max(Math.cos(Math.toRadians(latitude)), 0.01);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("TorvoDor2");
        query.whereEqualTo("Venue", venue);
        query.whereGreaterThanOrEqualTo("Latitude", latitude - latitudeDelta);
        query.whereLessThanOrEqualTo("Latitude", latitude + latitudeDelta);
        query.whereGreaterThanOrEqualTo("Longitude", longitude - longitudeDelta);
        query.whereLessThanOrEqualTo("Longitude", longitude + longitudeDelta);
        // At most 100 spots in the box come back, and the distance filter and name deduplication
        // only see those.
        query.setLimit(100);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseList, ParseException e) {
                // The answer replaces the whole list. On an error or a null result the list stays
                // empty, so the title stays hidden.
                list.clear();
                if (e == null && parseList != null) {
                    list.addAll(suggestions(parseList, location));
                }
                spinner.setVisibility(View.GONE);
                titleView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                notifyList(listView);
            }
        });
    }

    /**
     * Keeps spots that have a name and both coordinates and lie at most RADIUS metres from the
     * location, sorts them nearest first, then keeps only the nearest spot for each name, compared
     * after trimming and lower-casing. For example, "Cafe " at 40 m and "cafe" at 120 m give one
     * item, "Cafe ", carrying the 40 m spot's HotelID.
     */
    private ArrayList<HashMap<String, Object>> suggestions(List<ParseObject> parseList, Location location) {

        final HashMap<ParseObject, Float> distances = new HashMap<>();
        ArrayList<ParseObject> nearby = new ArrayList<>();
        // Location.distanceBetween writes the distance in metres into result[0], and the same
        // array is reused for every spot.
        float[] result = new float[1];
        for (ParseObject spot : parseList) {
            Number latitude = spot.getNumber("Latitude");
            Number longitude = spot.getNumber("Longitude");
            // Spots without a name or either coordinate are dropped before measuring, so
            // name.trim() further down never meets null.
            if (spot.getString("Name") != null && latitude != null && longitude != null) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude.doubleValue(), longitude.doubleValue(), result);
                if (result[0] <= RADIUS) {
                    distances.put(spot, result[0]);
                    nearby.add(spot);
                }
            }
        }
        // Collections.sort is stable, so spots at equal distances keep the order Parse returned
        // them in.
        Collections.sort(nearby, new Comparator<ParseObject>() {
            @Override
            public int compare(ParseObject a, ParseObject b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });

        ArrayList<HashMap<String, Object>> names = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (ParseObject spot : nearby) {
            String name = spot.getString("Name");
            // HashSet.add returns false for a key it already holds, so later and farther spots
            // with the same name are skipped.
            if (seen.add(name.trim().toLowerCase())) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("Name", name);
                item.put("HotelID", spot.getString("HotelID"));
                names.add(item);
            }
        }
        return names;
    }

    /**
     * Refreshes only when the adapter is a BaseAdapter. Any other adapter gets no
     * notifyDataSetChanged call.
     */
    private void notifyList(ListView listView) {
        if (listView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
