/*
 * Drives MainActivity through Robolectric from its creation and checks what the user and the
 * preferences see afterwards. It covers the action-bar tabs and the fragments they add to the two
 * containers, and the records written to the "Statistics" and "SpeedTest" preferences on a first
 * install, an update or a repeat start. It also covers the first-run theme picker and the answers
 * to permission results, by request code. Most tests go through start(), which sets Wi-Fi and a
 * confirmed theme before setup(), so only the picker test sees the dialog. AppTest resets the
 * shared static state and Parse around each test, and its idle and showTab helpers pump the main
 * looper between steps.
 */
package com.pelbedex.speedcheck.speedtestfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.analytics.FragmentAnalytics;
import org.torvodor.backgroundSpeedTest.FragmentBackgroundSpeedTest;
import org.torvodor.history.FragmentHistory;
import org.torvodor.settings.FragmentSettings;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.speedtestfragment.FragmentSpeedtest;

/**
 * The launcher from its start: tabs and their fragments, the startup bookkeeping, permission
 * results and the theme choice.
 */
public class MainActivityTest extends AppTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE. These are the same preference files the activity reads and
     * writes, so a test can seed them before start() and read them after.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** A phone on Wi-Fi whose user already confirmed a theme, so no picker shows. */
    private static ActivityController<MainActivity> start() {
        // Both are set before setup() because the activity reads the network and the "Theme"
        // preference while it is created; set afterwards they would not count for this start.
        connectWifi();
        themeChosen();
        // setup() runs create, start, postCreate, resume and visible in that order. idle() then
        // runs what the activity posted to the main looper, such as fragment transactions, before
        // any test looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static String tabName(ActionBar.Tab tab) {
        // The label is read from the tabbar_name TextView of the tab's custom view, so every tab
        // must carry that view or this throws NullPointerException.
        return ((TextView) tab.getCustomView().findViewById(R.id.tabbar_name)).getText().toString();
    }

    /**
     * Keeps the manager's order and skips null entries, which getFragments() can hold.
     */
    private static List<Fragment> fragmentsIn(MainActivity activity, int containerId) {
        List<Fragment> in = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.getId() == containerId)
                in.add(fragment);
        return in;
    }

    // --- app start on a phone ---

    @Test
    public void startOnAPhoneShowsFiveTabsWithTheSpeedTestSelected() {
        MainActivity activity = start().get();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(5, bar.getTabCount());
        // The expected labels are looked up by resource name at run time, so the test fixes the
        // order and text of the tabs without fixing resource ids.
        String[] names = {"TabSpeedtest", "TabAutomatic", "TabHistory", "TabAnalytics", "TabSettings"};
        for (int i = 0; i < names.length; i++) {
            int id = activity.getResources().getIdentifier(names[i], "string", activity.getPackageName());
            assertEquals(activity.getString(id), tabName(bar.getTabAt(i)));
        }
        assertEquals(0, bar.getSelectedNavigationIndex());
        // Only the selected tab's fragment is added at start; the other fragments are added when
        // their tab is first shown, as eachTabShowsItsFragment counts.
        List<Fragment> shown = fragmentsIn(activity, R.id.fragment_container);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof FragmentSpeedtest);
        assertTrue(shown.get(0).isVisible());
        // On a phone the second container stays GONE, unlike the xlarge case where it holds
        // History.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container2).getVisibility());
    }

    @Test
    public void firstInstallRecordsTheInstallInStatistics() {
        // Taken before the start so that the stored times can be bounded from below.
        long before = System.currentTimeMillis();
        start();

        SharedPreferences statistics = prefs("Statistics");
        // With empty preferences the start takes the first-install branch. The build's version,
        // 1.0 as asserted here, is stored as both VersionNumber and FirstVersion.
        assertEquals(1.0f, statistics.getFloat("VersionNumber", 0), 0);
        assertEquals(1.0f, statistics.getFloat("FirstVersion", 0), 0);
        assertNotNull(statistics.getString("UUID", null));
        assertTrue(statistics.getLong("firstOpenedAllVersionsInMills", 0) >= before);
        // The three install times are one value: the first-open time is reused for
        // lastAskedInMills and firstOpenedInMills, so equality is asserted rather than ordering.
        assertEquals(statistics.getLong("firstOpenedAllVersionsInMills", 0), statistics.getLong("lastAskedInMills", -1));
        assertEquals(statistics.getLong("firstOpenedAllVersionsInMills", 0), statistics.getLong("firstOpenedInMills", -1));
        assertTrue(statistics.getLong("lastOpenedInMills", 0) >= before);
        // An install also turns LargeFilesize on in the "SpeedTest" preferences.
        assertTrue(prefs("SpeedTest").getBoolean("LargeFilesize", false));
    }

    @Test
    public void updateFromAnOlderVersionTakesTheUpdateBranch() {
        // A stored VersionNumber of 0.9, below the build's 1.0, selects the update branch. The
        // lastAskedInMills of 5 is a marker that must survive that branch.
        prefs("Statistics").edit().putFloat("VersionNumber", 0.9f).putLong("lastAskedInMills", 5L).commit();
        long before = System.currentTimeMillis();
        start();

        SharedPreferences statistics = prefs("Statistics");
        assertEquals(1.0f, statistics.getFloat("VersionNumber", 0), 0);
        // an update keeps the install records and only supplies a missing UUID
        assertFalse(statistics.contains("FirstVersion"));
        assertFalse(statistics.contains("firstOpenedAllVersionsInMills"));
        assertEquals(5L, statistics.getLong("lastAskedInMills", 0));
        assertNotNull(statistics.getString("UUID", null));
        // firstOpenedInMills is rewritten for the new version, unlike the all-versions time.
        assertTrue(statistics.getLong("firstOpenedInMills", 0) >= before);
        assertTrue(prefs("SpeedTest").getBoolean("LargeFilesize", false));
    }

    @Test
    public void aStartOfTheSameVersionLeavesTheVersionRecordsAlone() {
        // A stored VersionNumber equal to the build's selects neither branch. The UUID and
        // firstOpenedInMills values are markers that must come back unchanged.
        prefs("Statistics").edit().putFloat("VersionNumber", 1.0f).putString("UUID", "u-1")
                .putLong("firstOpenedInMills", 7L).commit();
        start();

        SharedPreferences statistics = prefs("Statistics");
        assertEquals("u-1", statistics.getString("UUID", null));
        assertEquals(7L, statistics.getLong("firstOpenedInMills", 0));
        // LargeFilesize is written only by the install and update branches, so it stays absent
        // here.
        assertFalse(prefs("SpeedTest").contains("LargeFilesize"));
        // lastOpenedInMills is rewritten on every start, and any current time is far above 7.
        assertTrue(statistics.getLong("lastOpenedInMills", 0) > 7L);
    }

    @Test
    public void aThreePartVersionNameIsStoredAsOneDecimal() {
        // This changes the PackageInfo the package manager hands out, so the activity reads
        // "2.1.3" as its version name when it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "2.1.3";
        start();

        // The first dot is kept and the later ones dropped: "2.1.3" is stored as 2.13.
        assertEquals(2.13f, prefs("Statistics").getFloat("VersionNumber", 0), 0);
    }

    @Test
    public void aSecondLaunchOnTopOfTheTaskFinishesWithoutTheStartupWork() {
        connectWifi();
        themeChosen();
        // A launcher intent together with isTaskRoot false stands for a launch on top of a task
        // that already runs the app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        shadowOf(controller.get()).setIsTaskRoot(false);
        // Only create() is driven, so the checks see what onCreate alone left. The activity is
        // finishing, has stored no VersionNumber and has added no tabs.
        controller.create();
        idle();

        assertTrue(controller.get().isFinishing());
        assertFalse(prefs("Statistics").contains("VersionNumber"));
        assertEquals(0, controller.get().getSupportActionBar().getTabCount());
    }

    @Test
    public void firstRunPickerRecreatesTheAppInItsThemeAndComesBackUntilDone() {
        // themeChosen() is left out, so "Selected" is unset and the picker shows.
        connectWifi();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity before = controller.get();
        // Before any choice the activity runs in the dark theme, with all five tabs already built
        // behind the picker.
        assertEquals(R.style.AppThemeDark, before.getThemeResId());
        assertEquals(5, before.getSupportActionBar().getTabCount());
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
        assertNotNull(picker.findViewById(R.id.ThemeLight));
        assertNotNull(picker.findViewById(R.id.select_theme_done));

        // Tapping Light stores the choice and recreates the activity in that theme, so
        // controller.get() afterwards returns a different instance.
        picker.findViewById(R.id.ThemeLight).performClick();
        idle();

        assertEquals("Light", prefs("Theme").getString("Theme", null));
        assertNotEquals(before, controller.get());
        assertEquals(R.style.AppThemeLight, controller.get().getThemeResId());
        assertEquals(5, controller.get().getSupportActionBar().getTabCount());
        // The picker comes back after the recreate because "Selected" is still unset; only Done
        // sets it.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());

        again.findViewById(R.id.select_theme_done).performClick();
        idle();
        assertTrue(prefs("Theme").getBoolean("Selected", false));
        // Clearing the recorded dialogs makes the null below prove that the recreated activity
        // opened no picker.
        ShadowDialog.reset();
        controller.recreate();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // --- tabs and rotation ---

    @Test
    public void eachTabShowsItsFragment() {
        MainActivity activity = start().get();
        // Indexed by tab position, matching the tab order checked at start.
        Class<?>[] expected = {FragmentSpeedtest.class, FragmentBackgroundSpeedTest.class, FragmentHistory.class,
                FragmentAnalytics.class, FragmentSettings.class};

        // Starts at 1 because tab 0 is shown at start. Each newly shown tab adds one fragment and
        // hides the earlier ones, so position + 1 fragments are added and only the current one is
        // visible.
        for (int position = 1; position < expected.length; position++) {
            showTab(activity, position);
            List<Fragment> added = fragmentsIn(activity, R.id.fragment_container);
            assertEquals(position + 1, added.size());
            for (Fragment fragment : added)
                assertEquals(expected[position].isInstance(fragment), fragment.isVisible());
        }
    }

    @Test
    public void rotationKeepsTheFragmentsAndTheLastTab() {
        ActivityController<MainActivity> controller = start();
        // Only tabs 0 and 2 have been shown, which is why exactly two fragments are expected after
        // the recreate.
        showTab(controller.get(), 2);

        // recreate() saves the instance state, destroys the activity and builds a new one from
        // that state, so the asserts test what the restore brings back.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();

        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        List<Fragment> added = fragmentsIn(activity, R.id.fragment_container);
        assertEquals(2, added.size());
        for (Fragment fragment : added)
            assertEquals(fragment instanceof FragmentHistory, fragment.isVisible());
        // The activity's fields must point at the restored fragments, not at fresh copies. The
        // manager's order is not fixed here, so each fragment is picked by type.
        assertSame(activity.fragmentTab1, added.get(0) instanceof FragmentSpeedtest ? added.get(0) : added.get(1));
        assertSame(activity.fragmentTab3, added.get(0) instanceof FragmentHistory ? added.get(0) : added.get(1));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void anXlargeScreenHasFourTabsInLandscapeWithTheSecondContainer() {
        // The screen starts in portrait. On xlarge the activity asks for landscape, shows History
        // in fragment_container2 and drops the History tab, so Analytics moves to index 2.
        MainActivity activity = start().get();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        int analytics = activity.getResources().getIdentifier("TabAnalytics", "string", activity.getPackageName());
        assertEquals(activity.getString(analytics), tabName(bar.getTabAt(2)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container2).getVisibility());
        List<Fragment> second = fragmentsIn(activity, R.id.fragment_container2);
        assertEquals(1, second.size());
        assertTrue(second.get(0) instanceof FragmentHistory);

        // Selecting index 2, which is Analytics here, hides the second container.
        showTab(activity, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container2).getVisibility());
    }

    // --- permission results ---

    @Test
    public void request1StartsTheSpeedTestServiceGrantedOrNot() {
        MainActivity activity = start().get();
        ShadowActivity shadow = shadowOf(activity);
        // Drains the service starts recorded during startup, so the next getNextStartedService()
        // returns the start made by the permission result.
        while (shadow.getNextStartedService() != null) { }

        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 1 starts SpeedTestService both on a grant and on a denial.
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SpeedTestService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(SpeedTestService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void request3BroadcastsOnlyOnAGrant() {
        MainActivity activity = start().get();
        final List<Intent> received = new ArrayList<>();
        // Registered on the LocalBroadcastManager instance the app uses, which AppTest makes for
        // this test's Application before each test.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("WiFiFinderUpdate"));

        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // LocalBroadcastManager delivers on the main looper, hence idle() before counting. Code 3
        // sends WiFiFinderUpdate only on a grant, and never starts a service.
        activity.onRequestPermissionsResult(3, fine, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(0, received.size());
        activity.onRequestPermissionsResult(3, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra("ConnectToLocationServices", false));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void theLocationRationaleComesBeforeTheRequest() {
        MainActivity activity = start().get();
        // With the rationale flag set for fine location, tapping start shows the explanation
        // dialog instead of requesting the permission at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        activity.findViewById(R.id.buttonStartTest).performClick();
        idle();

        ShadowActivity shadow = shadowOf(activity);
        // No request has been made yet; the request waits for the dialog's OK.
        assertNull(shadow.getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // The dialog's views and strings come from the speedspotapi library's R, not the app's.
        TextView title = rationale.findViewById(org.torvodor.speedspotapi.R.id.warning_dialog_title);
        assertEquals(activity.getString(org.torvodor.speedspotapi.R.string.WhyLocationPermissionsTitle), title.getText().toString());

        rationale.findViewById(org.torvodor.speedspotapi.R.id.warning_dialog_button_ok).performClick();
        // OK sends the request with code 1, the code whose result starts SpeedTestService in
        // request1StartsTheSpeedTestServiceGrantedOrNot, and it dismisses the dialog.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(rationale.isShowing());
    }
}
