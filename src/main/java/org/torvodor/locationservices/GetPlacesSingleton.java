/*
 * Keeps one shared instance that holds place-search UI references, result lists and the current
 * GetPlaces task. initializePlacesSearch must run before startPlacesSearch, because the latter
 * calls cancel on the existing task first.
 */
package org.torvodor.locationservices;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;
import java.util.List;

public class GetPlacesSingleton {
    public static final GetPlacesSingleton INSTANCE = new GetPlacesSingleton();
    GetPlaces getPlaces;

    public List<HashMap<String, String>> searchPlacesAutocompleteList = null;
    public List<HashMap<String, Object>> currentMarkerTorvoDorDetailsList = null;
    public View searchIndicator = null;
    public AutoCompleteTextView searchFieldPlaces = null;

    private GetPlacesSingleton() {}

    public void initializePlacesSearch(Activity act) {
        getPlaces = new GetPlaces(act);
    }

    public void startPlacesSearch(String searchParam, Activity act) {
        // The earlier task is told to cancel before its replacement runs with searchParam.
        getPlaces.cancel(true);
        getPlaces = new GetPlaces(act);
        getPlaces.execute(new String[]{searchParam});
    }
}
