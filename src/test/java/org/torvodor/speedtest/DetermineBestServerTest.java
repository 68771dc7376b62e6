/*
 * Checks which backup test server the app stores when it starts on Wi-Fi with location permission
 * granted and a GPS fix of a chosen age. Both tests go through startWithGpsFix, which places the
 * fix in New York, clears the cached server list, starts the app and idles until
 * "BackupTestServer" holds a ServerID. The tests then read the stored position and server. The fix
 * age decides where the position comes from: a ten-minute-old fix gives way to the IP lookup's
 * latitude 52.3791, while a five-second-old fix keeps its own 40.7506.
 */
package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.torvodor.AppTest;

/**
 * The test server chosen at app start: MainActivity, on a connection, runs DetermineBestServer,
 * which stores the fastest of the servers nearest to the phone as the backup test server.
 */
public class DetermineBestServerTest extends AppTest {

    /**
     * The SharedPreferences named "Location", "BackupTestServer" and "Settings" are all read from
     * this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startOnWifiStoresTheBestOfTheNearestServers() throws Exception {
        // the phone's last fix is 10 minutes old
        SharedPreferences backup = startWithGpsFix(10 * 60000L);

        // No usable fix on the phone: the position comes from the IP lookup (the stand-in places
        // the caller in Amsterdam), and the three nearest servers of the list are pinged
        assertEquals(52.3791f, app.getSharedPreferences("Location", 0).getFloat("LastLatitude", 0), 0.0001f);
        assertNotNull(backup.getString("ServerID", null));
        String dURL = backup.getString("dURL", null);
        // Any of the three nearest servers is accepted, because which one pings fastest is not
        // fixed from run to run.
        assertTrue(dURL, Arrays.asList("http://server7.example/testdata/", "http://server4.example/testdata/",
                "http://server2.example/testdata/").contains(dURL));
        assertEquals(dURL.replace("/testdata/", "/api/upload"), backup.getString("uURL", null));
        // The file names are the same whichever candidate wins.
        assertEquals("testfile7250x7250.jpg", backup.getString("dFilename", null));
        assertEquals("upload_cf.php", backup.getString("uFilename", null));
        // the downloaded list is kept as the fallback for a failed download
        assertTrue(app.getSharedPreferences("Settings", 0).getString("ServerListString", "").contains("server7.example"));
    }

    @Test
    public void aFreshFixOfThePhoneChoosesTheServersNearIt() throws Exception {
        SharedPreferences backup = startWithGpsFix(5000L);

        // The stored latitude is the fix's own value, so the five-second-old fix was used in place
        // of the IP lookup.
        assertEquals(40.7506f, app.getSharedPreferences("Location", 0).getFloat("LastLatitude", 0), 0.0001f);
        assertTrue(Arrays.asList("http://server3.example/testdata/", "http://server1.example/testdata/",
                "http://server4.example/testdata/").contains(backup.getString("dURL", null)));
    }

    /**
     * The app starts on Wi-Fi with location on and the GPS fix taken this long ago in New York; the
     * backup test server it stores, once stored.
     */
    private SharedPreferences startWithGpsFix(long age) {
        themeChosen();
        connectWifi();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7506);
        fix.setLongitude(-73.9935);
        fix.setAccuracy(20);
        // The fix time is counted back from now, so age is in milliseconds: 10 * 60000 is ten
        // minutes and 5000 is five seconds.
        fix.setTime(System.currentTimeMillis() - age);
        locationManager.simulateLocation(fix);
        // a fresh process: no server list cached by an earlier start in this JVM
        ServerListSingleton.INSTANCE.setJSONServerList(null);

        // Clearing the server list has to happen before this start, so that the start downloads
        // the list again.
        startApp();

        SharedPreferences backup = app.getSharedPreferences("BackupTestServer", 0);
        // The choice is made off the main thread, so the main looper is idled until ServerID
        // appears; the callers read the other keys only after that.
        idleUntil("the best server", () -> backup.getString("ServerID", null) != null);
        return backup;
    }
}
