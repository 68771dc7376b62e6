/*
 * Acts as the app's launch screen: it builds or restores five tab fragments, runs first-start and
 * per-version bookkeeping in shared preferences, starts network-dependent startup work, and then
 * builds an action-bar tab strip whose layout depends on screen size. onCreate does almost all of
 * the work. onSaveInstanceState writes fragment instances under the keys "fragment1" to
 * "fragment5" and the tab index under "LastTab", and onCreate reads them back, so the keys must
 * match in both places. Several startup tasks run only when there is no saved state, so a rotation
 * does not repeat them. onResume and onPause forward to the shared advertisement singleton, and
 * permission results for request codes 1 and 3 either start the speed test service or send a local
 * broadcast.
 */
package com.pelbedex.speedcheck.speedtestfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rxapp.sdk.RxApp;

import java.lang.reflect.Method;
import java.util.UUID;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.advertisement.RemoveAdsForRating;
import org.torvodor.advertisement.TopVPN;
import org.torvodor.analytics.FragmentAnalytics;
import org.torvodor.backgroundSpeedTest.FragmentBackgroundSpeedTest;
import org.torvodor.backgroundSpeedTest.RepeatingSpeedTestAlarmReciever;
import org.torvodor.general.GetAttributes;
import org.torvodor.general.SelectThemeDialog;
import org.torvodor.general.TabListener;
import org.torvodor.history.FragmentHistory;
import org.torvodor.history.HistorySingleton;
import org.torvodor.notifications.AnalyticsHelper;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.parse.ParseCheckForUpdates;
import org.torvodor.settings.FragmentSettings;
import org.torvodor.settings.GeneralSettings;
import org.torvodor.speedtest.AdvertisingID;
import org.torvodor.speedtest.BackgroundTestServerSettings;
import org.torvodor.speedtest.DetermineBestServer;
import org.torvodor.speedtest.GetLastSavedLocation;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.speedtestfragment.FragmentSpeedtest;

public class MainActivity extends AppCompatActivity {

    /**
     * Tabs and fragments are paired by number. Tab3 and fragmentTab3 hold the history tab, which
     * is added only on screens that are not xlarge, so on tablets Tab3 stays null and fragmentTab3
     * is created but never attached.
     */
    ActionBar.Tab Tab1, Tab2, Tab3, Tab4, Tab5;
    Fragment fragmentTab1, fragmentTab2, fragmentTab3, fragmentTab4, fragmentTab5;
    /**
     * Same object as this; onResume and onPause pass it to the advertisement singleton.
     */
    Activity activity = this;

    /**
     * Shared instance; onCreate gives it this activity as its context before any event is created.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    final HistorySingleton historySingleton = HistorySingleton.INSTANCE;

    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    /**
     * Turns theme attributes into drawable and color resources for the tab views below, so icons
     * and text follow the active theme.
     */
    GetAttributes getAttributes = new GetAttributes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so any theme it applies is already in place when the
        // layout is inflated.
        getAttributes.setTheme(this, "Dark");

        RxApp.fetch(this);

        setContentView(R.layout.activity_main);

        /*
        Fragments are pulled from the FragmentManager when a saved state exists so that they
        don't need to be recreated on a screen rotation
         */

        if(savedInstanceState != null && savedInstanceState.get("fragment1")!=null)
        {
            // The key exists only if the fragment was added when state was saved, so a tab that
            // was never shown falls through to a fresh instance in the else branch.
            fragmentTab1 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
        }
        else
        {
            //don't need to init it if being pulled from FragmentManager
            fragmentTab1 = new FragmentSpeedtest();

            //bundle arguments are inputs for that fragment
            Bundle bundle = new Bundle();
            bundle.putBoolean("ShareLayout",false);
            bundle.putBoolean("ResultsLayout", true);
            bundle.putBoolean("HistogramColorSchemeActive",false);
            // Arguments are set while the fragment is still unattached, which the support Fragment
            // API requires.
            fragmentTab1.setArguments(bundle);
        }

        if(savedInstanceState != null && savedInstanceState.get("fragment2")!=null)
        {
            fragmentTab2 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
        }
        else
        {
            fragmentTab2 = new FragmentBackgroundSpeedTest();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment3")!=null)
        {
            fragmentTab3 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment3");
        }
        else
        {
            fragmentTab3 = new FragmentHistory();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment4")!=null)
        {
            fragmentTab4 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment4");
        }
        else
        {
            fragmentTab4 = new FragmentAnalytics();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment5")!=null)
        {
            fragmentTab5 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment5");
        }
        else
        {
            fragmentTab5 = new FragmentSettings();
        }

        //MainActivity is expected to be the root task; if it was launched again on top of an
        //existing task, finish this instance.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // A duplicate launcher instance stops here, so none of the analytics, preference
            // writes or tab setup below run for it.
            finish();
            return;
        }

        // commit writes synchronously, unlike the apply calls used elsewhere, and it resets this
        // value to 0 on every create, including after a rotation.
        getSharedPreferences("Screenshot", Context.MODE_PRIVATE).edit().putInt("Settings", 0).commit();

        //init analytics
        createAnalyticsEvent.context = this;

        // Runs after the analytics singleton has its context, and before setLastUsed and the
        // install or update events that follow.
        AnalyticsHelper.initAnalytics(this);

        createAnalyticsEvent.setLastUsed("Startup");

        // Stays 0 if the package lookup fails, and is then compared with the stored version like
        // any other value.
        float version = 0;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            //keep only the first "." so the version name can be parsed as a float
            String versionNameWithDashes = versionName.replace(".", "-");
            // With no dot the replace changes nothing. Example "2.3.1" becomes "2-3-1" and splits
            // into ["2","3","1"].
            String[] versionParts = versionNameWithDashes.split("-");
            String versionNumber;
            // A case-insensitive comparison of equal strings means no dot was present, so the name
            // is parsed as it stands.
            if (versionName.equalsIgnoreCase(versionNameWithDashes)) {
                versionNumber = versionName;
            } else if (versionParts.length <= 2) {
                // One dot, as in "2.3", already forms a valid float string, so it is kept
                // unchanged.
                versionNumber = versionName;
            } else {
                // Two or more dots: the first part keeps the dot and the rest are joined after it.
                // Example "2.3.1" gives "2." + "3" + "1" = "2.31", so the float is 2.31.
                versionNumber = versionParts[0] + ".";
                for (int i = 1; i < versionParts.length; i++) {
                    versionNumber = versionNumber + versionParts[i];
                }
            }

            //convert to a float
            version = Float.parseFloat(versionNumber);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A name that still is not numeric after the join is treated as version 0.
            version = 0;
        }

        //check if version is new (update or new install) or not for analytics and post-update stuff
        if (getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1) != version) {
            //either the user hasn't opened the app before or has just updated
            //  if no version is stored, then it is a new install, otherwise it is an update
            long currentDateInMills = System.currentTimeMillis();

            // Set on every version change; the update branch below sets the same flag again.
            getSharedPreferences("SpeedTest", Context.MODE_PRIVATE).edit().putBoolean("LargeFilesize", true).apply();

            // Matches -1 (nothing stored), 0 (stored when parsing failed) and any stored version
            // up to 1.0. It then shows the rating dialog, but only while ads are active.
            if (getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1)<=1) {
                //no stored version or version 1.0 or lower
                if (generalAdvertisementInfos.advertisementActive(this)) {
                    RemoveAdsForRating removeAdsForRating = new RemoveAdsForRating();
                    removeAdsForRating.removeAdsForRatingPopupDialog(this);
                }
            }
            // Only a missing stored version is a new install. The reads here and in the update
            // branch rely on the old value still being stored, so the write of the current version
            // must stay after them.
            if (getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1) == -1) {
                //brand new install
                getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putString("UUID", UUID.randomUUID().toString()).apply();
                // Keeps the version first installed, while VersionNumber below moves forward with
                // each update.
                getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putFloat("FirstVersion", version).apply();

                // Install time goes into both timestamps, so lastAskedInMills starts equal to
                // firstOpenedAllVersionsInMills.
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "NewInstall", "New");
                getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putLong("firstOpenedAllVersionsInMills", currentDateInMills).apply();
                getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putLong("lastAskedInMills", currentDateInMills).apply();
            } else {
                //user updated
                //must have UUID;
                if (getSharedPreferences("Statistics", Context.MODE_PRIVATE).getString("UUID", null) == null) {
                    // Installs from before the UUID existed get one on their first update, so
                    // later code can expect it to be present.
                    getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putString("UUID", UUID.randomUUID().toString()).apply();
                }
                getSharedPreferences("SpeedTest", Context.MODE_PRIVATE).edit().putBoolean("LargeFilesize", true).apply();

                // The label carries the previous stored version, for example "Update from: 2.31".
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "NewInstall", "Update from: " + getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1));
            }
            // Reset on every version change, while firstOpenedAllVersionsInMills is written only
            // on a fresh install.
            getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putLong("firstOpenedInMills", currentDateInMills).apply();
            // Written last, so the next launch with the same version skips this whole block.
            getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putFloat("VersionNumber", version).apply();
        }

        // Updated on every create, including recreation after a rotation.
        getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putLong("lastOpenedInMills", System.currentTimeMillis()).apply();

        // Runs only on a fresh start; a recreation with saved state skips it.
        if (savedInstanceState == null) {
            GeneralSettings generalSettings = new GeneralSettings();
            generalSettings.checkIfUpdateNecessaryAndDo(this);
        }

        // Advertisement setup happens only while ads are active, the same condition used for the
        // rating dialog above.
        if (generalAdvertisementInfos.advertisementActive(this)) {
            generalAdvertisementInfos.initialize(this);
        }

        //Init TopVPN if active
        TopVPN topVPN = new TopVPN();
        topVPN.initializeTopVPNIfActive(this);

        // All of these one-time startup tasks are skipped when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            //Background test server settings
            BackgroundTestServerSettings backgroundTestServerSettings = new BackgroundTestServerSettings();
            backgroundTestServerSettings.checkIfUpdateNecessaryAndDo(this, true);

            //determine best speedtest server
            NetworkInformation networkInformation = new NetworkInformation(this);
            // Server selection needs a live connection of one of the three listed types; without
            // one it is skipped for this launch.
            if (networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet()) {
                GetLastSavedLocation getLastSavedLocation = new GetLastSavedLocation();
                // The last saved location is passed in as the starting point for choosing a
                // server.
                DetermineBestServer determineBestServer = new DetermineBestServer(this, getLastSavedLocation.getLastLocation(this));
                determineBestServer.execute("");
            }

            //fetch advertising ID
            new AdvertisingID().execute(this);

            //reactivate all scheduled background tests
            RepeatingSpeedTestAlarmReciever speedTestAlarm = new RepeatingSpeedTestAlarmReciever();
            // Runs on every fresh launch, so scheduled background tests are set up again each time
            // the app starts.
            speedTestAlarm.reactivateAllScheduledTests(this);
        }

        if (savedInstanceState == null) {
            NetworkInformation networkInformation = new NetworkInformation(this);
            // Uses the same connection test as server selection, so the info-screen update check
            // is skipped when offline.
            if (networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet()) {
                //parse check for updates of infoscreens
                ParseCheckForUpdates parseCheckForUpdates = new ParseCheckForUpdates();
                parseCheckForUpdates.infoScreenUpdates(this);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode must be set before tabs are added below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        //xlarge screens get a landscape layout with a second container and no history tab
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The xlarge branch builds four tabs with no history tab, locks the orientation to
        // landscape and shows a second fragment container.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {//if the user has a tablet
            //set screen to landscape mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            //try to disable embedded tabs via reflection
            try {
                // The method is looked up on the class of the framework action bar and invoked on
                // the support action bar. Any failure is printed and the tabs are still built.
                Method setHasEmbeddedTabsMethod = getActionBar().getClass().getDeclaredMethod("setHasEmbeddedTabs",boolean.class);
                setHasEmbeddedTabsMethod.setAccessible(true);
                setHasEmbeddedTabsMethod.invoke(actionBar, false);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // Visible only on xlarge screens; on other screens the layout's own visibility for
            // this container applies.
            View container2 = findViewById(R.id.fragment_container2);
            container2.setVisibility(View.VISIBLE);

            // View names follow the fragment numbers, so tab4 is the third tab shown yet is paired
            // with fragmentTab4.
            View tab1 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab2 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab4 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab5 = getLayoutInflater().inflate(R.layout.tab_item, null);

            ImageView imageViewSelected1 = ((ImageView) tab1.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected2 = ((ImageView) tab2.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected4 = ((ImageView) tab4.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected5 = ((ImageView) tab5.findViewById(R.id.tabbar_icon_selected));

            ImageView imageViewUnselected1 = ((ImageView) tab1.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected2 = ((ImageView) tab2.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected4 = ((ImageView) tab4.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected5 = ((ImageView) tab5.findViewById(R.id.tabbar_icon_unselected));

            TextView textView1 = ((TextView) tab1.findViewById(R.id.tabbar_name));
            TextView textView2 = ((TextView) tab2.findViewById(R.id.tabbar_name));
            TextView textView4 = ((TextView) tab4.findViewById(R.id.tabbar_name));
            TextView textView5 = ((TextView) tab5.findViewById(R.id.tabbar_name));

            imageViewSelected1.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestActive));
            imageViewSelected2.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestActive));
            imageViewSelected4.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsActive));
            imageViewSelected5.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsActive));

            // Tab 1 starts in the selected state: its active icon is shown and the other tabs show
            // their dimmed inactive icons.
            imageViewSelected1.setVisibility(View.VISIBLE);
            imageViewSelected2.setVisibility(View.GONE);
            imageViewSelected4.setVisibility(View.GONE);
            imageViewSelected5.setVisibility(View.GONE);

            imageViewUnselected1.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestDisabled));
            imageViewUnselected2.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestDisabled));
            imageViewUnselected4.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsDisabled));
            imageViewUnselected5.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsDisabled));

            // Inactive icons and all labels are drawn at half opacity.
            imageViewUnselected1.setAlpha(0.5f);
            imageViewUnselected2.setAlpha(0.5f);
            imageViewUnselected4.setAlpha(0.5f);
            imageViewUnselected5.setAlpha(0.5f);

            imageViewUnselected1.setVisibility(View.GONE);
            imageViewUnselected2.setVisibility(View.VISIBLE);
            imageViewUnselected4.setVisibility(View.VISIBLE);
            imageViewUnselected5.setVisibility(View.VISIBLE);

            textView1.setText(getResources().getString(R.string.TabSpeedtest));
            textView2.setText(getResources().getString(R.string.TabAutomatic));
            textView4.setText(getResources().getString(R.string.TabAnalytics));
            textView5.setText(getResources().getString(R.string.TabSettings));

            textView1.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView2.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView4.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView5.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));

            textView1.setAlpha(0.5f);
            textView2.setAlpha(0.5f);
            textView4.setAlpha(0.5f);
            textView5.setAlpha(0.5f);

            // Each tab uses the inflated custom view instead of a plain title.
            Tab1 = actionBar.newTab().setCustomView(tab1);
            Tab2 = actionBar.newTab().setCustomView(tab2);
            Tab4 = actionBar.newTab().setCustomView(tab4);
            Tab5 = actionBar.newTab().setCustomView(tab5);

            // Each listener is given the fragment with the same number together with this
            // activity.
            Tab1.setTabListener(new TabListener(fragmentTab1, this));
            Tab2.setTabListener(new TabListener(fragmentTab2, this));
            Tab4.setTabListener(new TabListener(fragmentTab4, this));
            Tab5.setTabListener(new TabListener(fragmentTab5, this));

            // The order of adding sets the navigation positions 0 to 3 used by
            // setSelectedNavigationItem below.
            actionBar.addTab(Tab1);
            actionBar.addTab(Tab2);
            actionBar.addTab(Tab4);
            actionBar.addTab(Tab5);
        }
        else {//if the user has a smartphone
            // The non-xlarge branch builds the same tab views as above, plus the history tab at
            // position 2, for five tabs.
            View tab1 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab2 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab3 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab4 = getLayoutInflater().inflate(R.layout.tab_item, null);
            View tab5 = getLayoutInflater().inflate(R.layout.tab_item, null);

            ImageView imageViewSelected1 = ((ImageView) tab1.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected2 = ((ImageView) tab2.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected3 = ((ImageView) tab3.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected4 = ((ImageView) tab4.findViewById(R.id.tabbar_icon_selected));
            ImageView imageViewSelected5 = ((ImageView) tab5.findViewById(R.id.tabbar_icon_selected));

            ImageView imageViewUnselected1 = ((ImageView) tab1.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected2 = ((ImageView) tab2.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected3 = ((ImageView) tab3.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected4 = ((ImageView) tab4.findViewById(R.id.tabbar_icon_unselected));
            ImageView imageViewUnselected5 = ((ImageView) tab5.findViewById(R.id.tabbar_icon_unselected));

            TextView textView1 = ((TextView) tab1.findViewById(R.id.tabbar_name));
            TextView textView2 = ((TextView) tab2.findViewById(R.id.tabbar_name));
            TextView textView3 = ((TextView) tab3.findViewById(R.id.tabbar_name));
            TextView textView4 = ((TextView) tab4.findViewById(R.id.tabbar_name));
            TextView textView5 = ((TextView) tab5.findViewById(R.id.tabbar_name));

            imageViewSelected1.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestActive));
            imageViewSelected2.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestActive));
            imageViewSelected3.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarHistoryActive));
            imageViewSelected4.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsActive));
            imageViewSelected5.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsActive));

            imageViewSelected1.setVisibility(View.VISIBLE);
            imageViewSelected2.setVisibility(View.GONE);
            imageViewSelected3.setVisibility(View.GONE);
            imageViewSelected4.setVisibility(View.GONE);
            imageViewSelected5.setVisibility(View.GONE);

            imageViewUnselected1.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestDisabled));
            imageViewUnselected2.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestDisabled));
            imageViewUnselected3.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarHistoryDisabled));
            imageViewUnselected4.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsDisabled));
            imageViewUnselected5.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsDisabled));

            imageViewUnselected1.setAlpha(0.5f);
            imageViewUnselected2.setAlpha(0.5f);
            imageViewUnselected3.setAlpha(0.5f);
            imageViewUnselected4.setAlpha(0.5f);
            imageViewUnselected5.setAlpha(0.5f);

            imageViewUnselected1.setVisibility(View.GONE);
            imageViewUnselected2.setVisibility(View.VISIBLE);
            imageViewUnselected3.setVisibility(View.VISIBLE);
            imageViewUnselected4.setVisibility(View.VISIBLE);
            imageViewUnselected5.setVisibility(View.VISIBLE);

            textView1.setText(getResources().getString(R.string.TabSpeedtest));
            textView2.setText(getResources().getString(R.string.TabAutomatic));
            textView3.setText(getResources().getString(R.string.TabHistory));
            textView4.setText(getResources().getString(R.string.TabAnalytics));
            textView5.setText(getResources().getString(R.string.TabSettings));

            textView1.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView2.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView3.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView4.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
            textView5.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));

            textView1.setAlpha(0.5f);
            textView2.setAlpha(0.5f);
            textView3.setAlpha(0.5f);
            textView4.setAlpha(0.5f);
            textView5.setAlpha(0.5f);

            Tab1 = actionBar.newTab().setCustomView(tab1);
            Tab2 = actionBar.newTab().setCustomView(tab2);
            Tab3 = actionBar.newTab().setCustomView(tab3);
            Tab4 = actionBar.newTab().setCustomView(tab4);
            Tab5 = actionBar.newTab().setCustomView(tab5);

            Tab1.setTabListener(new TabListener(fragmentTab1, this));
            Tab2.setTabListener(new TabListener(fragmentTab2, this));
            Tab3.setTabListener(new TabListener(fragmentTab3, this));
            Tab4.setTabListener(new TabListener(fragmentTab4, this));
            Tab5.setTabListener(new TabListener(fragmentTab5, this));

            // Positions 0 to 4 here; from position 2 on they hold different fragments than on
            // xlarge screens.
            actionBar.addTab(Tab1);
            actionBar.addTab(Tab2);
            actionBar.addTab(Tab3);
            actionBar.addTab(Tab4);
            actionBar.addTab(Tab5);
        }

        try {
            // getInt returns 0 when the key is missing, and position 0 is the first tab added, so
            // that case needs no call.
            if (savedInstanceState != null && savedInstanceState.getInt("LastTab", 0) != 0) {

                // An exception from selecting the saved position is caught and printed, and the
                // selection left by adding the tabs stays in place.
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt("LastTab", 0));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        //init default Themes
        SelectThemeDialog selectTheme = new SelectThemeDialog();
        // Runs after the tab views are built.
        selectTheme.selectTheme(this);
    }

    //store added fragments so that after an orientation change they are pulled from the FragmentManager
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // putFragment accepts only fragments that are in the FragmentManager, so each one is
        // checked first. Fragments that were never added are rebuilt as new instances in onCreate.
        if(fragmentTab1.isAdded())
        {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment1", fragmentTab1);
        }
        if(fragmentTab2.isAdded())
        {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment2", fragmentTab2);
        }
        if(fragmentTab3.isAdded())
        {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment3", fragmentTab3);
        }
        if(fragmentTab4.isAdded())
        {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment4", fragmentTab4);
        }
        if(fragmentTab5.isAdded())
        {
            getSupportFragmentManager().putFragment(savedInstanceState, "fragment5", fragmentTab5);
        }

        try {
            // Saves the tab index held by the history singleton; onCreate restores it only when it
            // is not 0.
            savedInstanceState.putInt("LastTab", historySingleton.lastSelectedTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super is called after the custom entries are added to the same bundle.
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onResume () {
        super.onResume();

        // Forwards the resume to the advertisement singleton, paired with the pause call in
        // onPause.
        generalAdvertisementInfos.resume(activity);
    }


    @Override
    public void onPause () {
        super.onPause();

        generalAdvertisementInfos.pause(activity);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request codes 1 and 3 are handled; any other code returns without action.
        switch (requestCode) {
            case 1:
                // The grant branch returns and the denial branch breaks, but both start the
                // service, so the outcome does not depend on the grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //start speedtest service
                    startSpeedTestService(this);
                    return;
                }
                else {
                    startSpeedTestService(this);
                }
                break;
            case 3:
                // A denial or an empty result for code 3 sends nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //send call to WiFiFinder to connect Location Services
                    Intent intent = new Intent("WiFiFinderUpdate");
                    intent.putExtra("ConnectToLocationServices", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
        }
    }


    private void startSpeedTestService(Context context) {
        // Explicit intent, so only SpeedTestService is started.
        Intent i = new Intent(context, SpeedTestService.class);
        context.startService(i);
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // Request code 32 is handled here and not passed to super; every other code is.
        if (requestCode != 32) {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

}
