package org.torvodor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.torvodor.AppTest;

/**
 * The test server chosen at app start: MainActivity, on a connection, runs DetermineBestServer,
 * which stores the fastest of the servers nearest to the phone as the backup test server.
 */
public class DetermineBestServerTest extends AppTest {

    @Test
    public void startOnWifiStoresTheBestOfTheNearestServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        themeChosen();
        connectWifi();
        // a fresh process: no server list cached by an earlier start in this JVM
        ServerListSingleton.INSTANCE.setJSONServerList(null);

        startApp();

        SharedPreferences backup = app.getSharedPreferences("BackupTestServer", 0);
        idleUntil("the best server", () -> backup.getString("ServerID", null) != null);

        // No fix on the phone: the position comes from the IP lookup (the stand-in places the
        // caller in Amsterdam), and the three nearest servers of the list are pinged
        assertEquals(52.3791f, app.getSharedPreferences("Location", 0).getFloat("LastLatitude", 0), 0.0001f);
        assertNotNull(backup.getString("ServerID", null));
        String dURL = backup.getString("dURL", null);
        assertTrue(dURL, Arrays.asList("http://server7.example/testdata/", "http://server4.example/testdata/",
                "http://server2.example/testdata/").contains(dURL));
        assertEquals(dURL.replace("/testdata/", "/api/upload"), backup.getString("uURL", null));
        assertEquals("testfile7250x7250.jpg", backup.getString("dFilename", null));
        assertEquals("upload_cf.php", backup.getString("uFilename", null));
        // the downloaded list is kept as the fallback for a failed download
        assertTrue(app.getSharedPreferences("Settings", 0).getString("ServerListString", "").contains("server7.example"));
    }
}
