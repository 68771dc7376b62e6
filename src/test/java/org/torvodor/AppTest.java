/*
 * Gives the Robolectric app tests a common base and a set of static helpers. Around each test it
 * clears the static state that outlives Robolectric's per-test Application: the
 * LocalBroadcastManager singleton, HistorySingleton's list and the connection handlers' debounce
 * times. It also tears Parse down so that the next Application can initialise it again. The
 * helpers set the network and preferences before a start, start MainActivity and switch tabs, and
 * then wait. idle() pumps the main looper once, and idleUntil repeats it against a wall-clock
 * deadline. broadcastAfter, savedToParse and withTheFullHistoryUpdate build on idleUntil to wait
 * for the app's local broadcasts after a save.
 */
package org.torvodor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.torvodor.history.HistorySingleton;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.ConnectionChangeHandlerBST;
import org.torvodor.speedtest.ConnectionChangeHandlerIPL;
import org.torvodor.speedtest.ConnectionChangeHandlerSN;
import org.torvodor.speedtest.SaveToParse;
import org.torvodor.speedtest.SpeedTestService;

import speedstub.StubServer;

/**
 * Base of the tests that run the app: the stand-in server is up, and the app's Application has
 * initialised Parse against the parse-server on this machine (bash parse-server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Runs once per test class, before any test builds an Application.
     */
    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.start();
    }

    /**
     * Each test stands for a new app process, while Robolectric keeps static state: the receivers
     * that the screens of earlier tests registered, and the History list they shared. The broadcast
     * manager is made at once for this test's app: a background thread of an earlier test would
     * otherwise make one for its own app, whose preferences the receivers would then be handed.
     */
    @Before
    @After
    public void forgetProcessState() throws Exception {
        // a History update that the app has delayed (Broadcasts, on a Timer) goes to its own test's app
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                thread.join(2000);
        // The singleton is replaced under LocalBroadcastManager's own mLock, the lock getInstance
        // takes. A thread calling getInstance at the same time waits and then sees the instance
        // made here for this test's Application.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        Field lock = LocalBroadcastManager.class.getDeclaredField("mLock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            localBroadcasts.set(null, null);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        }
        // Cleared so the screens of this test start with no History list left by an earlier one.
        HistorySingleton.INSTANCE.historyHashmapArray = null;
        // the connection handlers' debounce: a new process handles its first change
        for (Class<?> handler : Arrays.asList(ConnectionChangeHandlerBST.class, ConnectionChangeHandlerIPL.class, ConnectionChangeHandlerSN.class)) {
            // lastChangeTime is a static field on each handler class; setting it to 0 makes the
            // next connection change count as the first.
            Field lastChangeTime = handler.getDeclaredField("lastChangeTime");
            lastChangeTime.setAccessible(true);
            lastChangeTime.set(null, 0L);
        }
    }

    /** Robolectric builds a new Application for every test, and Parse may be initialised once. */
    @After
    public void resetParse() throws Exception {
        // The loop waits for eventuallyQueue to appear, checking every 5 ms for up to 5 s, and
        // goes on after the deadline even if it is still null.
        Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
        eventuallyQueue.setAccessible(true);
        // Parse.initialize creates its command cache in the background; a short test may end
        // before it does, and a cache created after this reset fails Parse.destroy
        long deadline = System.currentTimeMillis() + 5000;
        while (eventuallyQueue.get(null) == null && System.currentTimeMillis() < deadline)
            Thread.sleep(5);
        // Cleared before destroy, which is reached by reflection, so the next test's
        // Parse.initialize starts from nothing.
        eventuallyQueue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** The phone is on the Wi-Fi network "HomeNet", as a device reports it. */
    public static void connectWifi() {
        connectWifi("HomeNet");
    }

    /** The phone is on this Wi-Fi network, as a device reports it. */
    public static void connectWifi(String ssid) {
        // TYPE_WIFI with subtype 0, available and connected. setSubtype then gives the empty
        // subtype name a device reports, in place of Robolectric's null.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi.setSubtype(0, "");
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both the active network and the per-type lookup for TYPE_WIFI return this info, so code
        // that asks either way sees Wi-Fi.
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // SSID, BSSID and an RSSI of -60 dBm are set through the shadow of the WifiInfo that the
        // manager hands out.
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID("00:11:22:33:44:55");
        shadowInfo.setRssi(-60);
    }

    /** The phone is on a mobile LTE network, as a device reports it. */
    public static void connectCellular() {
        // Only the active network is replaced. A TYPE_WIFI entry set by an earlier connectWifi in
        // the same test stays.
        NetworkInfo cellular = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // a device names the subtype; Robolectric's NetworkInfo leaves the name null
        cellular.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(cellular);
    }

    /**
     * The phone has no network. (Robolectric's default network is a mobile one without the
     * subtype name that a device reports.)
     */
    public static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The user has chosen a theme, so the first-run theme picker does not show. */
    public static void themeChosen() {
        // commit() writes at once, so an activity built next reads "Selected" as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("Theme", 0).edit().putBoolean("Selected", true).commit();
    }

    /** Runs what is due on the main looper, where the app's screens and Parse hand their callbacks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most 30 s; then fails, naming what it
     * waited for. The condition may ask Parse.
     */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock, not looper time: background work such as Parse calls needs
        // real time, hence the 20 ms sleep between turns. An already-true condition costs one
        // idle. An exception thrown by the condition fails at once, with that exception as the
        // cause.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            try {
                if (condition.call())
                    return;
            } catch (Exception e) {
                throw new AssertionError("waiting for " + what, e);
            }
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps the row with this text in the selection dialog that is showing. */
    public static void select(String text) {
        // Rows are maps whose "Text" entry is the label. Every matching row is clicked; with no
        // match, nothing is clicked and nothing fails.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("Text")))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** MainActivity from its start, on the network and with the preferences the test has set. */
    public static MainActivity startApp() {
        // Takes the network and preferences as they stand; unlike startAtTab it sets neither Wi-Fi
        // nor the theme.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Shows the tab at this position (1 Automatic, 2 History, 3 Analytics, 4 Settings) of a started MainActivity. */
    public static MainActivity showTab(MainActivity activity, int position) {
        // Idles before the change as well as after: pending transactions from the start must
        // finish first, and the tab's fragment transaction runs only on the idle that follows.
        idle();
        activity.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
        return activity;
    }

    /**
     * The app from its start on Wi-Fi, with the theme chosen and the help tips off, showing the tab
     * at this position.
     */
    public static MainActivity startAtTab(int position) {
        connectWifi();
        themeChosen();
        // "ShowHelp" false keeps the help tips from opening over the tab.
        RuntimeEnvironment.getApplication().getSharedPreferences("HelpAndTips", 0).edit().putBoolean("ShowHelp", false).commit();
        return showTab(startApp(), position);
    }

    /**
     * A finished Wi-Fi speed test as SpeedTestService hands it to SaveToParse, taken at dateTime
     * ("yyyy-MM-dd HH:mm:ss"); the histograms hold three values around the result.
     */
    public static HashMap<String, Object> speedTestResult(String ssid, String dateTime, double ping, double download, double upload) {
        Date date;
        try {
            // Parsed in the JVM's default time zone. A string that does not parse becomes an
            // IllegalArgumentException naming it.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(dateTime);
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("Type", "SpeedTest");
        result.put("Connection", "Wifi");
        result.put("SignalStrength", -60);
        result.put("SSID", ssid);
        result.put("BSSID", "00:11:22:33:44:55");
        result.put("EncryptionType", "WPA2");
        result.put("InternalIP", "192.168.1.20");
        result.put("IP", "203.0.113.7");
        result.put("Device", "Google Pixel");
        result.put("Android", "15");
        result.put("TestDate", date);
        result.put("TestDateInMillis", date.getTime());
        // Relies on the exact pattern: characters 0 to 9 are the date, the space at index 10 is
        // dropped, and index 11 on is the time.
        result.put("SimpleTestDate", dateTime.substring(0, 10));
        result.put("Time", dateTime.substring(11));
        result.put("Ping", ping);
        result.put("Download", download);
        result.put("Upload", upload);
        // A download of 50 gives a histogram of about 45, 50 and 55, held in a mutable ArrayList.
        result.put("DownloadHistogram", new ArrayList<>(Arrays.asList(download * 0.9, download, download * 1.1)));
        result.put("UploadHistogram", new ArrayList<>(Arrays.asList(upload * 0.9, upload, upload * 1.1)));
        result.put("downloadedData", 12000000L);
        result.put("uploadedData", 3000000L);
        return result;
    }

    /**
     * Runs the call and idles until a local broadcast with this action that the test accepts comes
     * after it; returns that broadcast.
     */
    public static Intent broadcastAfter(String what, String action, final Predicate<Intent> accepted, Callable<?> call) {
        // compareAndSet keeps only the first accepted broadcast, so later ones do not replace it.
        final AtomicReference<Intent> received = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (accepted.test(intent))
                    received.compareAndSet(null, intent);
            }
        };
        // Registered before the call runs, so a broadcast the call sends cannot be missed.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(action));
        try {
            call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idleUntil(what, () -> received.get() != null);
        // Reached only when the wait succeeds. On a timeout the receiver stays registered until
        // forgetProcessState replaces the manager.
        broadcasts.unregisterReceiver(receiver);
        return received.get();
    }

    /**
     * Runs a save of SaveToParse and returns its "SaveToParse" broadcast, which comes once Parse has
     * stored the object (and the local entry has its ObjectId).
     */
    public static Intent savedToParse(Runnable save) {
        // Executors.callable wraps the Runnable as a Callable returning null. Every "SaveToParse"
        // broadcast is accepted.
        return broadcastAfter("the save to Parse", "SaveToParse", intent -> true, Executors.callable(save));
    }

    /**
     * Runs the call, which saves a test with the history on, and idles until the full History
     * update has come that the app sends once Parse has stored the test (600 ms later on the wall
     * clock).
     */
    public static void withTheFullHistoryUpdate(Callable<?> save) {
        // Only a "HistoryUpdate" with FullUpdate true ends the wait; History updates without it
        // are ignored.
        broadcastAfter("the full History update after the save", "HistoryUpdate",
                intent -> intent.getBooleanExtra("FullUpdate", false), save);
    }

    /**
     * Saves a test result through the app's saving path, SaveToParse with the history on (the
     * local history and Parse "Speedtest2"), and waits for the History update that follows; the
     * objectId of its Parse object once saved.
     */
    public static String saveTest(HashMap<String, Object> result) {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand the broadcast out, since a captured local must
        // be effectively final.
        Intent[] saved = new Intent[1];
        // The save and its "SaveToParse" wait run inside the History wait, so the "HistoryUpdate"
        // receiver is registered before the save starts. The History update is awaited only after
        // the save's broadcast has come.
        withTheFullHistoryUpdate(() -> saved[0] = savedToParse(() -> new SaveToParse(context).saveSpeedTest(result, true)));
        // "ParseUpdates" is a serialised HashMap, and its "SpeedTestID" entry holds the objectId.
        return (String) ((HashMap<?, ?>) saved[0].getSerializableExtra("ParseUpdates")).get("SpeedTestID");
    }

    /** Signs up a new Parse user with the password "secret", who becomes the current user; returns the user name. */
    public static String signUp() throws ParseException {
        ParseUser user = new ParseUser();
        // System.nanoTime makes the user name differ between calls in one run. signUp() blocks
        // until the server answers and throws ParseException on failure.
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        return user.getUsername();
    }

    /** Runs the call and waits for the plain threads (new Thread(...)) it started, such as a server request. */
    public static void runAndJoinThreads(Runnable call) throws InterruptedException {
        // Threads are compared by identity against this snapshot. Only new threads named
        // "Thread-", the default name given by new Thread(), are joined, each for at most 10 s, so
        // pools and timers are not waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                thread.join(10000);
    }

    /** A store app is installed that opens the app's store link (R.string.PlaystoreUrl). */
    public static void installStore() {
        Context context = RuntimeEnvironment.getApplication();
        // The resolve info is registered for exactly the ACTION_VIEW intent of PlaystoreUrl, so
        // resolving that intent finds an activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.PlaystoreUrl)));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(link, store);
    }

    /**
     * Runs the SpeedTestService start that the app requested last, as the system would. With the
     * default server settings a run is short: the download reads the 9 MB test file at most twice,
     * the upload sends at most 2 x 60 MB or stops after 7 s.
     */
    public static ServiceController<SpeedTestService> runStartedSpeedTest() {
        // Takes and removes the oldest recorded start not yet taken. A null, or a start of another
        // service, fails the test with the intent in the message.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start == null || !SpeedTestService.class.getName().equals(start.getComponent().getClassName()))
            throw new AssertionError("no SpeedTestService start: " + start);
        // create() followed by startCommand with flags 0 and start id 1 runs onStartCommand on the
        // test thread.
        return Robolectric.buildService(SpeedTestService.class, start).create().startCommand(0, 1);
    }

    /**
     * Taps the Speed tab's start button of a started MainActivity and runs the SpeedTestService
     * that it starts against the stand-in server, until the tab has taken the "Done" stage.
     * Needs connectWifi() before the start.
     */
    public static void runSpeedTestFromTheSpeedTab(Activity activity) throws InterruptedException {
        // Granted up front, so the tap starts the test without a rationale dialog or a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the tab takes a "Done" as a finished test only from 2 s after it was created
        Thread.sleep(2100);
        final TextView start = (TextView) activity.findViewById(R.id.buttonStartTest);
        final String startText = start.getText().toString();
        start.performClick();
        // Runs the service start that the tap recorded, against StubServer.
        runStartedSpeedTest();
        // The button's text changes while the test runs; its return to the text shown before the
        // tap marks the Done stage.
        idleUntil("the Done stage", () -> start.getText().toString().equals(startText));
    }
}
