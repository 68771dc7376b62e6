/*
 * Checks the place search of GetPlacesSingleton against spots saved to Parse. Before each test the
 * shared singleton gets a fresh AutoCompleteTextView and a hidden indicator view, and is then
 * initialized. search clears the result list, starts a search and waits until a list is set.
 * Meanwhile it checks that the indicator is VISIBLE while the search runs and GONE after it.
 */
package org.torvodor.locationservices;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.torvodor.AppTest;

/**
 * The place search that GetPlacesSingleton runs: shared spots whose name holds the typed text,
 * from Parse.
 */
public class GetPlacesTest extends AppTest {

    Activity activity;
    /** Makes the names of this run's spots its own. */
    String run;

    @Before
    public void searchField() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The base-36 nanoTime suffix keeps this run's spot names apart from spots left in Parse
        // by earlier runs, since a name only needs to hold the typed text.
        run = Long.toString(System.nanoTime(), 36);
        GetPlacesSingleton places = GetPlacesSingleton.INSTANCE;
        // INSTANCE is shared by every test, so its fields are replaced before each one.
        places.searchPlacesAutocompleteList = null;
        places.searchFieldPlaces = new AutoCompleteTextView(activity);
        places.searchIndicator = new View(activity);
        places.searchIndicator.setVisibility(View.GONE);
        places.initializePlacesSearch(activity);
    }

    /** A spot with the fields the sharing page saves. */
    void spot(String name, String venue, double latitude, double longitude) throws Exception {
        ParseObject spot = new ParseObject("TorvoDor2");
        spot.put("Name", name);
        spot.put("Venue", venue);
        spot.put("Latitude", latitude);
        spot.put("Longitude", longitude);
        spot.put("Connection", "Wifi");
        spot.put("Ping", 20.0);
        spot.put("Download", 50.0);
        spot.put("Upload", 10.0);
        spot.save();
    }

    List<HashMap<String, String>> search(String text) {
        GetPlacesSingleton places = GetPlacesSingleton.INSTANCE;
        // Clearing the list first makes null mean that no answer has come yet, which the wait
        // condition below relies on.
        places.searchPlacesAutocompleteList = null;
        places.startPlacesSearch(text, activity);
        assertEquals(View.VISIBLE, places.searchIndicator.getVisibility());
        idleUntil("the places", () -> places.searchPlacesAutocompleteList != null);
        assertEquals(View.GONE, places.searchIndicator.getVisibility());
        return places.searchPlacesAutocompleteList;
    }

    @Test
    public void typedTextFindsTheSharedPlacesIgnoringCaseAndRegexCharacters() throws Exception {
        // The two names differ only by the parentheses the search text holds, so matching them as
        // plain text rather than as a regex keeps only the first; the lower-case central checks
        // that case is ignored.
        spot("Cafe (Central) " + run, "Cafe", 48.2104, 16.3656);
        spot("Cafe Central " + run, "Cafe", 48.2104, 16.3656);

        List<HashMap<String, String>> places = search("(central) " + run);

        assertEquals(1, places.size());
        assertEquals("Cafe (Central) " + run, places.get(0).get("Name"));
        assertEquals("Cafe", places.get(0).get("Venue"));
        // Values come back as strings, so the latitude 48.2104 is "48.2104".
        assertEquals("48.2104", places.get(0).get("Latitude"));
        ListAdapter suggestions = GetPlacesSingleton.INSTANCE.searchFieldPlaces.getAdapter();
        // The search field's suggestion adapter is filled from the same result, listing the name.
        assertEquals("Cafe (Central) " + run, suggestions.getItem(0));
    }
}
