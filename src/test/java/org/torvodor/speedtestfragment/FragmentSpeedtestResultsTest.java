/*
 * Drives the results page of FragmentSpeedtest with made-up "TorvoDorSpeedTestUpdate" broadcasts
 * instead of a running service: doneResult builds the map and sendUpdate broadcasts it and idles.
 * The first test checks the colour of each quality icon for a given ping and speed, and that each
 * icon opens a dialog with the matching texts and a blue image, which OK closes. The second test
 * builds the fragment with sharing arguments and calls the save listener directly, so that a Parse
 * test object is made. It then walks through the venue, name and comment steps and queries Parse
 * for the saved spot and the test it points to.
 */
package org.torvodor.speedtestfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestInterfaces;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

/**
 * The results page of the Speed tab after a finished test: the internet-quality icons and their
 * explanation dialogs, and the "add a spot" sharing flow that saves a Wi-Fi spot to Parse.
 */
public class FragmentSpeedtestResultsTest extends AppTest {

    /**
     * Set in setUp: a chosen theme, location permission and Wi-Fi are the starting state of both
     * tests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        connectWifi();
    }

    @Test
    public void qualityIconsExplainTheirRatingInADialog() {
        MainActivity activity = startApp();
        FragmentSpeedtest fragment = speedTab(activity);
        // The greeting animation resets the page, so the result is sent only after it ends;
        // otherwise the reset would hide the results again.
        afterStartAnimation();
        View root = fragment.getView();

        // Start is pressed before the result arrives, as it is during a real test.
        root.findViewById(R.id.buttonStartTest).performClick();
        sendUpdate(doneResult(150.0, 10.0, 2.0));

        // A "Done" update switches the page to its final layout.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_speedtest_final_layout).getVisibility());
        // ping 150 ms, 10 Mbit/s down, 2 Mbit/s up
        assertIcon(R.drawable.internet_quality_email_green, root.findViewById(R.id.internet_quality_email));
        assertIcon(R.drawable.internet_quality_browser_green, root.findViewById(R.id.internet_quality_browser));
        assertIcon(R.drawable.internet_quality_game_orange, root.findViewById(R.id.internet_quality_game));
        assertIcon(R.drawable.internet_quality_stream_orange, root.findViewById(R.id.internet_quality_stream));
        assertIcon(R.drawable.internet_quality_videochat_orange, root.findViewById(R.id.internet_quality_videochat));

        // Each row holds the icon's view id, the dialog's title, description and red-text strings,
        // and the blue drawable shown in the dialog's header.
        int[][] icons = {
                {R.id.internet_quality_email, R.string.InternetQualityEmail, R.string.InternetQualityEmailDiscription, R.string.InternetQualityEmailRed, R.drawable.internet_quality_email_blue},
                {R.id.internet_quality_browser, R.string.InternetQualityBrowsing, R.string.InternetQualityBrowsingDiscription, R.string.InternetQualityBrowsingRed, R.drawable.internet_quality_browser_blue},
                {R.id.internet_quality_game, R.string.InternetQualityGaming, R.string.InternetQualityGamingDiscription, R.string.InternetQualityGamingRed, R.drawable.internet_quality_game_blue},
                {R.id.internet_quality_stream, R.string.InternetQualityStreaming, R.string.InternetQualityStreamingDiscription, R.string.InternetQualityStreamingRed, R.drawable.internet_quality_stream_blue},
                {R.id.internet_quality_videochat, R.string.InternetQualityVideochat, R.string.InternetQualityVideochatDiscription, R.string.InternetQualityVideochatRed, R.drawable.internet_quality_videochat_blue}};
        for (int[] icon : icons) {
            root.findViewById(icon[0]).performClick();
            idle();
            // The latest dialog is the one this click just opened, because the previous one was
            // closed before the click.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(icon[1]), text(dialog, R.id.iqd_TitleText));
            assertEquals(app.getString(icon[2]), text(dialog, R.id.iqd_Discription));
            assertEquals(app.getString(icon[3]), text(dialog, R.id.iqd_RedText));
            assertIcon(icon[4], dialog.findViewById(R.id.iqd_TitleImage));

            dialog.findViewById(R.id.iqd_OK_button).performClick();
            idle();
            // The dialog must close, so that the next row's click is the one that opens the next
            // latest dialog.
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * No screen of the app builds the Speed fragment with ShareLayout=true (both MainActivities
     * pass false), so the fragment is put into the Speed tab's container with the arguments a
     * sharing app would give it.
     */
    @Test
    public void sharedWifiSpotIsSavedToParse() throws Exception {
        // Without askToAddSpot the sharing page would not open after the test.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("askToAddSpot", true).commit();
        MainActivity activity = startApp();
        FragmentSpeedtest fragment = new FragmentSpeedtest();
        Bundle arguments = new Bundle();
        arguments.putBoolean("ShareLayout", true);
        arguments.putBoolean("ResultsLayout", true);
        arguments.putBoolean("HistogramColorSchemeActive", false);
        fragment.setArguments(arguments);
        // commitNow attaches the fragment at once, so its view exists for the lines that follow.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        afterStartAnimation();
        View root = fragment.getView();

        // Only "SaveToParse" broadcasts that carry a ParseState are recorded; the others are
        // skipped by the null check.
        final List<String> parseStates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("ParseState") != null)
                    parseStates.add(intent.getStringExtra("ParseState"));
            }
        }, new IntentFilter("SaveToParse"));

        // The test ends: the service sends "Done" and hands the result to the save listener that
        // the Application connected, which saves the test to Parse and announces its object
        root.findViewById(R.id.buttonStartTest).performClick();
        HashMap<String, Object> result = doneResult(23.0, 12.3456, 4.5);
        Location location = new Location("gps");
        location.setLatitude(52.3791);
        location.setLongitude(4.8914);
        location.setAccuracy(20);
        // The location and the Wi-Fi SSID are the parts of the result that make the venue choice
        // appear.
        result.put("Location", location);
        result.put("SSID", "HomeNet");
        result.put("EncryptionType", "WPA2");
        sendUpdate(result);
        // The listener gets a copy of the same map that was broadcast, so the Parse test object
        // and the page show the same values.
        SpeedTestInterfaces.INSTANCE.onSpeedTestServiceListener.onSaveResult(new HashMap<>(result), true);
        // speedTestObject is set once the test's Parse object exists, and only then is speedTestID
        // read for the comparison at the end.
        idleUntil("the test's Parse object", () -> fragment.speedTestObject != null);
        String speedTestID = fragment.speedTestID;

        // Wi-Fi with a location and askToAddSpot: the sharing page opens on the venue choice
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_speedtest_sharing_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.fragment_speedtest_final_layout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.shareSpot_venue).getVisibility());

        // Picking a venue moves the page on to naming the spot.
        root.findViewById(R.id.venue_button_cafe).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.shareSpot_name).getVisibility());
        assertEquals(app.getString(R.string.SpeedTestNameTheSpot), ((TextView) root.findViewById(R.id.shareSpot_title)).getText().toString());

        // The nanoTime suffix keeps the name unique, so the query finds only this run's spot even
        // if the Parse store holds spots from earlier runs.
        String name = "Cafe Central " + System.nanoTime();
        ((EditText) root.findViewById(R.id.spotNameTextEdit)).setText(name);
        root.findViewById(R.id.spotName_done).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.shareSpot_share).getVisibility());

        root.findViewById(R.id.shareSpot_buttonAddSpot).performClick();
        idle();
        Dialog comment = ShadowDialog.getLatestDialog();
        // The comment dialog is titled with the spot's name, and its text becomes the spot's
        // Password.
        assertEquals(name, text(comment, R.id.warning_dialog_vertical_title));
        ((EditText) comment.findViewById(R.id.warning_dialog_vertical_edit_text)).setText("password at the bar");
        comment.findViewById(R.id.warning_dialog_vertical_button_yes).performClick();
        idle();
        assertFalse(comment.isShowing());

        // "TorvoDorSaved" is broadcast once the spot is saved, and only after that is Parse
        // queried.
        idleUntil("the spot's save", () -> parseStates.contains("TorvoDorSaved"));
        // include fetches the linked SpeedTest object, so its Ping can be read without a second
        // query.
        List<ParseObject> spots = ParseQuery.getQuery("TorvoDor2").whereEqualTo("Name", name).include("SpeedTest").find();
        assertEquals(1, spots.size());
        ParseObject spot = spots.get(0);
        assertEquals("Cafe", spot.getString("Venue"));
        assertEquals("password at the bar", spot.getString("Password"));
        assertEquals("Free", spot.getString("FreeOrPaid"));
        // The result's encryption type was WPA2, and the spot is stored as Secure.
        assertEquals("Secure", spot.getString("Security"));
        assertEquals("HomeNet", spot.getString("SSID"));
        assertEquals(52.3791, spot.getDouble("Latitude"), 1e-6);
        // The spot takes its Download from the test result, 12.3456.
        assertEquals(12.3456, spot.getDouble("Download"), 1e-6);
        // The spot points at the same Parse object the test save made earlier.
        assertEquals(speedTestID, spot.getParseObject("SpeedTest").getObjectId());
        assertEquals(23.0, spot.getParseObject("SpeedTest").getDouble("Ping"), 1e-6);
    }

    /** The fragment greets with a two-second histogram animation that resets the page. */
    private static void afterStartAnimation() {
        // Three seconds outlasts the two-second animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static FragmentSpeedtest speedTab(MainActivity activity) {
        // The Speed tab is found by type among the fragments MainActivity shows.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentSpeedtest)
                return (FragmentSpeedtest) fragment;
        }
        throw new AssertionError("no Speed tab");
    }

    /** A finished test as SpeedTestService sends it, in the value types the fragment reads. */
    private static HashMap<String, Object> doneResult(double ping, double download, double upload) {
        // A 20-point histogram with the values 1.0 to 20.0.
        ArrayList<Double> histogram = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            histogram.add(1.0 + i);
        HashMap<String, Object> data = new HashMap<>();
        data.put("SpeedTestProgress", "Done");
        data.put("Ping", ping);
        data.put("Download", download);
        data.put("Upload", upload);
        data.put("DownloadHistogram", histogram);
        data.put("UploadHistogram", new ArrayList<>(histogram));
        // 5242880 bytes is 5 MiB and 1048576 bytes is 1 MiB; they are kept as Long because the
        // fragment reads them that way.
        data.put("downloadedData", 5242880L);
        data.put("uploadedData", 1048576L);
        data.put("Connection", "Wifi");
        data.put("SignalStrength", -60);
        data.put("InternalIP", "192.168.1.5");
        data.put("IP", "203.0.113.5");
        data.put("BSSID", "00:11:22:33:44:55");
        // The map must be Serializable, since it travels as an Intent extra; HashMap, ArrayList
        // and boxed numbers are.
        data.put("TestDateInMillis", System.currentTimeMillis());
        return data;
    }

    private void sendUpdate(HashMap<String, Object> data) {
        Intent intent = new Intent("TorvoDorSpeedTestUpdate");
        intent.putExtra("Data", data);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Idling delivers the broadcast, so the fragment has handled it before the caller's
        // assertions run.
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertIcon(int drawable, View view) {
        assertNotNull(((ImageView) view).getDrawable());
        // getCreatedFromResId gives the resource the drawable was loaded from, so the colour
        // variant is compared by id.
        assertEquals(drawable, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }
}
