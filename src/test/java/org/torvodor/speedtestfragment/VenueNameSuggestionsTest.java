/*
 * Shares speed-test spots to Parse, each with a name and venue, at chosen distances north of a
 * random place. It then runs VenueNameSharingSetup.getParseItemsForVenue with a fresh list and
 * adapter, and reads back the names the list rows show. share asserts the "TorvoDorSaved" state
 * before going on, so every spot is stored before any query runs. suggestionsFor treats the
 * spinner going back to GONE as the sign that Parse answered. The single test checks which spots
 * are suggested, their order, how duplicate names are handled, and whether the title is shown.
 */
package org.torvodor.speedtestfragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.torvodor.AppTest;
import org.torvodor.speedtest.SaveToParse;

/**
 * The spot-name suggestions of the sharing page: the names of spots shared before at the venue
 * near the test's location, from Parse.
 */
public class VenueNameSuggestionsTest extends AppTest {

    Activity activity;
    /** A place of its own for each test, so that spots of earlier runs stay out of the way. */
    Location here;

    @Before
    public void somewhere() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        here = new Location("gps");
        // Latitude stays within ±60°, so the largest offset used (2000 m, about 0.018°) never
        // passes a pole, and longitude stays at least 10° from ±180.
        here.setLatitude(-60 + Math.random() * 120);
        here.setLongitude(-170 + Math.random() * 340);
        here.setAccuracy(20);
    }

    /** A location this many metres north of here. */
    Location north(double metres) {
        Location location = new Location(here);
        // One degree of latitude is taken as 111320 m, so 300 m north adds 300 / 111320 ≈ 0.0027°
        // and leaves longitude unchanged.
        location.setLatitude(here.getLatitude() + metres / 111320.0);
        return location;
    }

    /** Shares a spot as the sharing page does, and waits until Parse holds it. */
    void share(String name, String venue, Location location) {
        HashMap<String, Object> spot = new HashMap<>();
        spot.put("Connection", "Wifi");
        spot.put("SSID", "HomeNet");
        spot.put("Ping", 20.0);
        spot.put("Download", 50.0);
        spot.put("Upload", 10.0);
        spot.put("Location", location);
        spot.put("Name", name);
        spot.put("Venue", venue);
        spot.put("FreeOrPaid", "Free");
        spot.put("Security", "Secure");
        Intent saved = savedToParse(() -> new SaveToParse(activity).addTorvoDor(spot, null, null));
        // Any other ParseState fails the test here, before the suggestion query can run against an
        // incomplete set of spots.
        assertEquals("TorvoDorSaved", saved.getStringExtra("ParseState"));
    }

    /** The suggestion list as the sharing page sets it up, and the names it shows once Parse answered. */
    List<String> suggestionsFor(String venue, View title) {
        ArrayList<HashMap<String, Object>> spotNameList = new ArrayList<>();
        ListView list = new ListView(activity);
        list.setAdapter(new VenueNameDialogListAdapter(activity, spotNameList));
        View spinner = new ProgressBar(activity);
        // The spinner starts hidden, so the VISIBLE check after the call proves the call itself
        // showed it.
        spinner.setVisibility(View.GONE);

        new VenueNameSharingSetup().getParseItemsForVenue(venue, here, title, spinner, list, spotNameList);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Only the spinner's return to GONE marks the answer; the list is read after that, never
        // before.
        idleUntil("the suggestions", () -> spinner.getVisibility() == View.GONE);

        List<String> names = new ArrayList<>();
        // Each row is built through the adapter and its text view read, so the check covers what
        // the row shows, not only spotNameList.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(org.torvodor.speedspotlibrary.R.id.venue_name_dialog_text)).getText().toString());
        return names;
    }

    @Test
    public void onlyNearbySpotsOfTheVenueComeNearestFirstAndEachNameOnce() {
        // Spots lie at 300, 50, 80, 10 and 2000 m: the 10 m spot has another venue, the 2000 m
        // spot is too far, and the 80 m name differs from the 50 m one only in case and a trailing
        // space.
        share("Cafe Landtmann", "Cafe", north(300));
        share("Cafe Central", "Cafe", north(50));
        share("cafe central ", "Cafe", north(80));
        share("Bar Central", "Bar", north(10));
        share("Cafe Far", "Cafe", north(2000));

        TextView title = new TextView(activity);
        // The 50 m name comes before the 300 m one even though the 300 m spot was shared first,
        // and the 80 m variant of the 50 m name is dropped.
        assertEquals(Arrays.asList("Cafe Central", "Cafe Landtmann"), suggestionsFor("Cafe", title));
        assertEquals(View.VISIBLE, title.getVisibility());

        // no spot of this venue: the title stays hidden
        title = new TextView(activity);
        // No spot was shared with this venue, so the list is empty.
        assertEquals(Arrays.asList(), suggestionsFor("Hotel", title));
        assertEquals(View.GONE, title.getVisibility());
    }
}
