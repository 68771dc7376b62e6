package org.torvodor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import speedstub.StubServer;

/**
 * Base of the tests that run the app: the stand-in server is up, and the app's Application has
 * initialised Parse against the parse-server on this machine (bash parse-server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.start();
    }

    /** The phone is on the Wi-Fi network "HomeNet", as a device reports it. */
    public static void connectWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi.setSubtype(0, "");
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID("HomeNet");
        shadowInfo.setBSSID("00:11:22:33:44:55");
        shadowInfo.setRssi(-60);
    }

    /** No network (Robolectric's default is a mobile network without the subtype name a device reports). */
    public static void disconnect() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Robolectric builds a new Application for every test, while LocalBroadcastManager keeps the
     * first one (and every receiver registered since) in a static instance, as one process would.
     */
    @After
    public void resetLocalBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Robolectric builds a new Application for every test, and Parse may be initialised once. */
    @After
    public void resetParse() throws Exception {
        Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
        eventuallyQueue.setAccessible(true);
        // Parse.initialize builds the queue in the background; a short test can end before that
        long deadline = System.currentTimeMillis() + 5000;
        while (eventuallyQueue.get(null) == null && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        eventuallyQueue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
