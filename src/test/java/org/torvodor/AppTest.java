package org.torvodor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.torvodor.speedtest.SpeedTestService;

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

    /**
     * Runs the SpeedTestService start that the app requested last, as the system would. With the
     * default server settings a run is short: the download reads the 9 MB test file at most twice,
     * the upload sends at most 2 x 60 MB or stops after 7 s.
     */
    public static ServiceController<SpeedTestService> runStartedSpeedTest() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start == null || !SpeedTestService.class.getName().equals(start.getComponent().getClassName()))
            throw new AssertionError("no SpeedTestService start: " + start);
        return Robolectric.buildService(SpeedTestService.class, start).create().startCommand(0, 1);
    }

    /** Polls the condition for up to 30 s, idling the main looper between looks. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Robolectric builds a new Application for every test, and Parse may be initialised once. */
    @After
    public void resetParse() throws Exception {
        Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
        eventuallyQueue.setAccessible(true);
        eventuallyQueue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
