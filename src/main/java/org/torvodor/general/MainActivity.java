/*
 * Hosts the app's main screen: an action bar with tabs for FragmentSpeedtest,
 * FragmentBackgroundSpeedTest, FragmentHistory, FragmentAnalytics and FragmentSettings, each tab
 * bound to its fragment through a TabListener. Extra-large screens get only four of these tabs.
 * onCreate first restores or builds the five fragments and then ends a duplicate launcher start.
 * Otherwise it runs startup bookkeeping in the Statistics and SpeedTest preferences, keyed on the
 * parsed app version, starts advertising, server selection and update checks on a fresh start, and
 * builds the tabs. onSaveInstanceState writes the attached fragments and the last tab index under
 * the keys onCreate reads back, so a recreated activity reuses the same fragment instances. The
 * remaining callbacks forward to the shared advertisement singleton, start SpeedTestService, or
 * send a local location-update broadcast.
 */
package org.torvodor.general;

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

import java.lang.reflect.Method;
import java.util.UUID;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.advertisement.RemoveAdsForRating;
import org.torvodor.advertisement.TopVPN;
import org.torvodor.analytics.FragmentAnalytics;
import org.torvodor.backgroundSpeedTest.FragmentBackgroundSpeedTest;
import org.torvodor.history.FragmentHistory;
import org.torvodor.history.HistorySingleton;
import org.torvodor.notifications.AnalyticsHelper;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.parse.ParseCheckForUpdates;
import org.torvodor.settings.FragmentSettings;
import org.torvodor.settings.GeneralSettings;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.AdvertisingID;
import org.torvodor.speedtest.BackgroundTestServerSettings;
import org.torvodor.speedtest.DetermineBestServer;
import org.torvodor.speedtest.GetLastSavedLocation;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.speedtestfragment.FragmentSpeedtest;

/**
 * Extends AppCompatActivity so getSupportActionBar and the support fragment manager are available.
 * The tab fragments and ActionBar tabs live in fields so that onSaveInstanceState works on the
 * same instances onCreate created or restored.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * One fragment per tab. All five are assigned on every onCreate path before the early finish
     * check, so the isAdded calls in onSaveInstanceState never meet null. fragmentTab3 is built
     * even on extra-large screens, where no tab shows it.
     */
    Fragment fragmentTab1;
    Fragment fragmentTab2;
    Fragment fragmentTab3;
    Fragment fragmentTab4;
    Fragment fragmentTab5;
    /**
     * Same object as this, kept as an Activity reference and handed to the advertisement singleton
     * in onResume and onPause.
     */
    Activity activity = this;
    /**
     * Process-wide singletons shared with other screens. onCreate sets the analytics singleton's
     * context before any event is created, and onSaveInstanceState reads the last selected tab
     * from the history singleton.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final HistorySingleton historySingleton = HistorySingleton.INSTANCE;
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;
    /**
     * Resolves theme attributes to drawable and colour resources for the tab views. Its setTheme
     * call in onCreate runs before setContentView, so the layout is inflated after the theme is
     * set.
     */
    GetAttributes getAttributes = new GetAttributes();
    /**
     * Tabs in the order they are added. On extra-large screens only four tabs are added and Tab3
     * stays null, so the navigation indices 0 to 3 there mean Tab1, Tab2, Tab4 and Tab5.
     */
    ActionBar.Tab Tab1, Tab2, Tab3, Tab4, Tab5;

    /**
     * Runs its steps in a fixed order: theme, then content view, then fragments, then the
     * duplicate-launch check, then version bookkeeping, then fresh-start-only background work,
     * then tab construction, then restoring the selected tab. Tab construction needs the fragments
     * to exist already, and the restored index needs the tabs to be added already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getAttributes.setTheme(this, "Dark");
        setContentView(R.layout.activity_main);

        //Restores the tab fragments saved in onSaveInstanceState, else creates new ones
        if(savedInstanceState != null && savedInstanceState.get("fragment1") != null)
        {
            // getFragment returns the instance the fragment manager re-created from the key
            // written in onSaveInstanceState, so the tab reuses that copy instead of stacking a
            // new one over it.
            fragmentTab1 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
        }
        else
        {
            fragmentTab1 = new FragmentSpeedtest();
            // These flags are attached only to a freshly built speed test fragment; a restored
            // fragment keeps the arguments it was saved with.
            Bundle arguments = new Bundle();
            arguments.putBoolean("ShareLayout", false);
            arguments.putBoolean("ResultsLayout", true);
            arguments.putBoolean("HistogramColorSchemeActive", false);
            fragmentTab1.setArguments(arguments);
        }
        // The other four tabs follow the same pattern: restore by key if one was saved, otherwise
        // create a new fragment without arguments.
        if(savedInstanceState != null && savedInstanceState.get("fragment2") != null)
        {
            fragmentTab2 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
        }
        else
        {
            fragmentTab2 = new FragmentBackgroundSpeedTest();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment3") != null)
        {
            fragmentTab3 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment3");
        }
        else
        {
            fragmentTab3 = new FragmentHistory();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment4") != null)
        {
            fragmentTab4 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment4");
        }
        else
        {
            fragmentTab4 = new FragmentAnalytics();
        }
        if(savedInstanceState != null && savedInstanceState.get("fragment5") != null)
        {
            fragmentTab5 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment5");
        }
        else
        {
            fragmentTab5 = new FragmentSettings();
        }

        //Ends the activity if it's launched from the home screen again
        if(!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN))
        {
            // A second launcher start into an existing task only finishes this instance, and all
            // the work below is skipped. The tab fragments above have already been created by this
            // point.
            finish();
        }
        else
        {
            // Resets the Settings value in the Screenshot preferences to 0 on every start that is
            // not finished early.
            getSharedPreferences("Screenshot", MODE_PRIVATE).edit().putInt("Settings", 0).apply();

            // The analytics singleton gets its context before initAnalytics, setLastUsed and the
            // createEvent calls below use it.
            createAnalyticsEvent.context = this;
            AnalyticsHelper.initAnalytics(this);
            createAnalyticsEvent.setLastUsed("Startup");

            //Gets version number
            float VersionNumberFinal = 0;
            // Only NameNotFoundException is caught here. If it occurs, VersionNumberFinal stays 0,
            // and that 0 is then compared and stored like any other version.
            try
            {
                String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                String versionNameHelper = versionName.replace(".", "-");
                String split[] = versionNameHelper.split("-");
                // Worked example: 2.3.1 becomes 2-3-1 and splits into three parts, so it is
                // rebuilt as 2.31 and parses as 2.31f. A name like 2.3 splits into only two parts
                // and is parsed unchanged, and a name without dots is left as it is.
                if (!versionName.equalsIgnoreCase(versionNameHelper) && split.length > 2)
                {
                    //Keeps only the first dot so the name can be parsed as a float
                    versionName = split[0] + ".";
                    for (int k = 1; k < split.length; k++)
                    {
                        versionName = versionName + split[k];
                    }
                }
                VersionNumberFinal = Float.parseFloat(versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            //Checks if a new version is installed 
            if (getSharedPreferences("Statistics", MODE_PRIVATE).getFloat("VersionNumber", -1) != VersionNumberFinal)
            {
                //Milliseconds between 01.01.1970 and now
                Long currentDate = System.currentTimeMillis();

                //Activates large filesize when a new version is installed
                getSharedPreferences("SpeedTest", MODE_PRIVATE).edit().putBoolean("LargeFilesize", true).apply();

                // The stored version defaults to -1, and the outer check uses float inequality, so
                // any change in version, up or down, enters this block. A first install (-1) and
                // any upgrade from 1.0 or lower turn advertising off; if ads are still reported
                // active afterwards, the rating dialog is shown. For example, stored 1.0 going to
                // 2.31 enters here, but stored 2.0 does not.
                if (getSharedPreferences("Statistics", MODE_PRIVATE).getFloat("VersionNumber", -1) <= 1)
                {
                        generalAdvertisementInfos.setAdvertisementStatus(this, false);
                        if(generalAdvertisementInfos.advertisementActive(this))
                        {
                            RemoveAdsForRating removeAds = new RemoveAdsForRating();
                            removeAds.removeAdsForRatingPopupDialog(this);
                        }
                }

                // A stored value of -1 means no version was ever saved, so this is the
                // first-install branch: it creates the UUID, records FirstVersion and the
                // install-time stamps, and logs a New event. Every other version change takes the
                // else branch.
                if (getSharedPreferences("Statistics", MODE_PRIVATE).getFloat("VersionNumber", -1) == -1)
                {
                    getSharedPreferences("Statistics", MODE_PRIVATE).edit().putString("UUID", UUID.randomUUID().toString()).apply();
                    getSharedPreferences("Statistics", MODE_PRIVATE).edit().putFloat("FirstVersion", VersionNumberFinal).apply();

                    generalAdvertisementInfos.setAdvertisementStatus(this, false);

                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "NewInstall", "New");

                    getSharedPreferences("Statistics", MODE_PRIVATE).edit().putLong("firstOpenedAllVersionsInMills", currentDate).apply();
                    getSharedPreferences("Statistics", MODE_PRIVATE).edit().putLong("lastAskedInMills", currentDate).apply();
                }
                else
                {

                    // Older installs that never stored a UUID get one on their first version
                    // change, so after any version change the Statistics UUID is present.
                    if (getSharedPreferences("Statistics", MODE_PRIVATE).getString("UUID", null) == null)
                    {
                        //Allocates random UUID
                        getSharedPreferences("Statistics", MODE_PRIVATE).edit().putString("UUID", UUID.randomUUID().toString()).apply();
                    }

                    getSharedPreferences("SpeedTest", MODE_PRIVATE).edit().putBoolean("LargeFilesize", true).apply();

                    // The event label carries the previously stored version read before it is
                    // overwritten below, for example Update from: 1.0.
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "NewInstall", "Update from: " + getSharedPreferences("Statistics", MODE_PRIVATE).getFloat("VersionNumber", -1));
                }

                // Written after both branches. firstOpenedInMills restarts at each version change,
                // and storing VersionNumber makes the outer check false until the version changes
                // again.
                getSharedPreferences("Statistics", MODE_PRIVATE).edit().putLong("firstOpenedInMills", currentDate).apply();
                getSharedPreferences("Statistics", MODE_PRIVATE).edit().putFloat("VersionNumber", VersionNumberFinal).apply();
            }

            // Updated on every start that is not finished early, unlike the install and version
            // stamps above.
            getSharedPreferences("Statistics", MODE_PRIVATE).edit().putLong("lastOpenedInMills", System.currentTimeMillis()).apply();

            // Work gated on a null savedInstanceState runs once per fresh start and is skipped
            // when the activity is recreated from saved state, such as after a rotation.
            if(savedInstanceState == null)
            {
                new GeneralSettings().checkIfUpdateNecessaryAndDo(this);
            }

            // Ads are initialised only while the singleton reports them active. The resume and
            // pause calls in onResume and onPause are made either way.
            if(generalAdvertisementInfos.advertisementActive(this))
            {
                generalAdvertisementInfos.initialize(this);
            }

            new TopVPN().initializeTopVPNIfActive(this);

            if(savedInstanceState == null)
            {
                BackgroundTestServerSettings backgroundTestServerSettings = new BackgroundTestServerSettings();
                backgroundTestServerSettings.checkIfUpdateNecessaryAndDo(this);

                final NetworkInformation networkInformation = new NetworkInformation(this);
                // Server selection starts only when a Wi-Fi, cellular or Ethernet connection is
                // reported. It is seeded with the last saved location.
                if (networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet())
                {
                    DetermineBestServer determineBestServer = new DetermineBestServer(this, new GetLastSavedLocation().getLastLocation(this));
                    determineBestServer.execute("");
                }

                //Fetches the advertising ID
                AdvertisingID advertisingID = new AdvertisingID();
                // Runs on every fresh start, whether or not a connection was found.
                advertisingID.execute(this);
            }

            if(savedInstanceState == null)
            {
                NetworkInformation networkInformation = new NetworkInformation(this);
                // The update check is likewise skipped when none of the three connection types is
                // reported.
                if (networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet())
                {
                    //Checks for updates
                    ParseCheckForUpdates parseCheckForUpdates = new ParseCheckForUpdates();
                    parseCheckForUpdates.infoScreenUpdates(this);
                }
            }

            // getSupportActionBar is used without a null check, so the theme in use must provide
            // an action bar. Tab navigation mode is set before any tab is added.
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); //Tabs at actionbar
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);

            //Extra large screens: landscape with a second fragment container and no history tab
            if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
                // Requesting landscape from portrait can recreate the activity. The
                // savedInstanceState checks above keep the one-time startup work from running
                // again when that happens.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                try
                {
                    // setHasEmbeddedTabs is looked up reflectively on the framework action bar's
                    // class and invoked with false on the support action bar. Any exception is
                    // printed, and setup continues with the default tab placement.
                    Method setHasEmbeddedTabsMethod = getActionBar().getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
                    setHasEmbeddedTabsMethod.setAccessible(true);
                    setHasEmbeddedTabsMethod.invoke(mActionBar, false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                //Shows fragment container 2
                View view = findViewById(R.id.fragment_container2);
                // Only this branch changes the visibility of this container; on smaller screens it
                // keeps whatever the layout declares.
                view.setVisibility(View.VISIBLE);

                // Each tab gets its own tab_item view holding a selected icon, an unselected icon
                // and a name. The views are inflated without a parent because the tab takes them
                // as its custom view.
                View v1 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v2 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v4 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v5 = getLayoutInflater().inflate(R.layout.tab_item, null);

                ImageView iv1_selected = (ImageView) v1.findViewById(R.id.tabbar_icon_selected);
                ImageView iv2_selected = (ImageView) v2.findViewById(R.id.tabbar_icon_selected);
                ImageView iv4_selected = (ImageView) v4.findViewById(R.id.tabbar_icon_selected);
                ImageView iv5_selected = (ImageView) v5.findViewById(R.id.tabbar_icon_selected);

                ImageView iv1_unselected = (ImageView) v1.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv2_unselected = (ImageView) v2.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv4_unselected = (ImageView) v4.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv5_unselected = (ImageView) v5.findViewById(R.id.tabbar_icon_unselected);

                TextView tv1n = (TextView) v1.findViewById(R.id.tabbar_name);
                TextView tv2n = (TextView) v2.findViewById(R.id.tabbar_name);
                TextView tv4n = (TextView) v4.findViewById(R.id.tabbar_name);
                TextView tv5n = (TextView) v5.findViewById(R.id.tabbar_name);

                iv1_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestActive));
                iv2_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestActive));
                iv4_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsActive));
                iv5_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsActive));

                // The initial state marks Tab1 as selected: only its active icon is visible, while
                // every other tab shows its disabled icon.
                iv1_selected.setVisibility(View.VISIBLE);
                iv2_selected.setVisibility(View.GONE);
                iv4_selected.setVisibility(View.GONE);
                iv5_selected.setVisibility(View.GONE);

                iv1_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestDisabled));
                iv2_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestDisabled));
                iv4_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsDisabled));
                iv5_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsDisabled));

                // Unselected icons and all tab names are drawn at half opacity, including the name
                // of the initially selected tab.
                iv1_unselected.setAlpha((float) 0.5);
                iv2_unselected.setAlpha((float) 0.5);
                iv4_unselected.setAlpha((float) 0.5);
                iv5_unselected.setAlpha((float) 0.5);

                iv1_unselected.setVisibility(View.GONE);
                iv2_unselected.setVisibility(View.VISIBLE);
                iv4_unselected.setVisibility(View.VISIBLE);
                iv5_unselected.setVisibility(View.VISIBLE);

                tv1n.setText(getResources().getString(R.string.TabSpeedtest));
                tv2n.setText(getResources().getString(R.string.TabAutomatic));
                tv4n.setText(getResources().getString(R.string.TabAnalytics));
                tv5n.setText(getResources().getString(R.string.TabSettings));

                tv1n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv2n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv4n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv5n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));

                tv1n.setAlpha((float) 0.5);
                tv2n.setAlpha((float) 0.5);
                tv4n.setAlpha((float) 0.5);
                tv5n.setAlpha((float) 0.5);

                Tab1 = mActionBar.newTab().setCustomView(v1);
                Tab2 = mActionBar.newTab().setCustomView(v2);
                Tab4 = mActionBar.newTab().setCustomView(v4);
                Tab5 = mActionBar.newTab().setCustomView(v5);

                // Each TabListener gets the fragment it shows and this activity. The listeners are
                // built only after every fragment field has been restored or created.
                Tab1.setTabListener(new TabListener(fragmentTab1, this));
                Tab2.setTabListener(new TabListener(fragmentTab2, this));
                Tab4.setTabListener(new TabListener(fragmentTab4, this));
                Tab5.setTabListener(new TabListener(fragmentTab5, this));

                // The order in which tabs are added fixes their navigation indices, and the
                // LastTab value applied below refers to those indices.
                mActionBar.addTab(Tab1);
                mActionBar.addTab(Tab2);
                mActionBar.addTab(Tab4);
                mActionBar.addTab(Tab5);
            }

            else
            {
                // Same construction as the extra-large branch, but with the history tab included,
                // giving indices 0 to 4 for Tab1 to Tab5.
                View v1 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v2 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v3 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v4 = getLayoutInflater().inflate(R.layout.tab_item, null);
                View v5 = getLayoutInflater().inflate(R.layout.tab_item, null);

                ImageView iv1_selected = (ImageView) v1.findViewById(R.id.tabbar_icon_selected);
                ImageView iv2_selected = (ImageView) v2.findViewById(R.id.tabbar_icon_selected);
                ImageView iv3_selected = (ImageView) v3.findViewById(R.id.tabbar_icon_selected);
                ImageView iv4_selected = (ImageView) v4.findViewById(R.id.tabbar_icon_selected);
                ImageView iv5_selected = (ImageView) v5.findViewById(R.id.tabbar_icon_selected);

                ImageView iv1_unselected = (ImageView) v1.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv2_unselected = (ImageView) v2.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv3_unselected = (ImageView) v3.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv4_unselected = (ImageView) v4.findViewById(R.id.tabbar_icon_unselected);
                ImageView iv5_unselected = (ImageView) v5.findViewById(R.id.tabbar_icon_unselected);

                TextView tv1n = (TextView) v1.findViewById(R.id.tabbar_name);
                TextView tv2n = (TextView) v2.findViewById(R.id.tabbar_name);
                TextView tv3n = (TextView) v3.findViewById(R.id.tabbar_name);
                TextView tv4n = (TextView) v4.findViewById(R.id.tabbar_name);
                TextView tv5n = (TextView) v5.findViewById(R.id.tabbar_name);

                iv1_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestActive));
                iv2_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestActive));
                // Only this branch resolves the history icons and label, because Tab3 exists only
                // here.
                iv3_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarHistoryActive));
                iv4_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsActive));
                iv5_selected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsActive));

                iv1_selected.setVisibility(View.VISIBLE);
                iv2_selected.setVisibility(View.GONE);
                iv3_selected.setVisibility(View.GONE);
                iv4_selected.setVisibility(View.GONE);
                iv5_selected.setVisibility(View.GONE);

                iv1_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSpeedTestDisabled));
                iv2_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarBackgroundTestDisabled));
                iv3_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarHistoryDisabled));
                iv4_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarAnalyticsDisabled));
                iv5_unselected.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.tabbarSettingsDisabled));

                iv1_unselected.setAlpha((float) 0.5);
                iv2_unselected.setAlpha((float) 0.5);
                iv3_unselected.setAlpha((float) 0.5);
                iv4_unselected.setAlpha((float) 0.5);
                iv5_unselected.setAlpha((float) 0.5);

                iv1_unselected.setVisibility(View.GONE);
                iv2_unselected.setVisibility(View.VISIBLE);
                iv3_unselected.setVisibility(View.VISIBLE);
                iv4_unselected.setVisibility(View.VISIBLE);
                iv5_unselected.setVisibility(View.VISIBLE);

                tv1n.setText(getResources().getString(R.string.TabSpeedtest));
                tv2n.setText(getResources().getString(R.string.TabAutomatic));
                tv3n.setText(getResources().getString(R.string.TabHistory));
                tv4n.setText(getResources().getString(R.string.TabAnalytics));
                tv5n.setText(getResources().getString(R.string.TabSettings));

                tv1n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv2n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv3n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv4n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));
                tv5n.setTextColor(getAttributes.getColorByAttributeId(this, R.attr.torvoDorText));

                tv1n.setAlpha((float) 0.5);
                tv2n.setAlpha((float) 0.5);
                tv3n.setAlpha((float) 0.5);
                tv4n.setAlpha((float) 0.5);
                tv5n.setAlpha((float) 0.5);

                Tab1 = mActionBar.newTab().setCustomView(v1);
                Tab2 = mActionBar.newTab().setCustomView(v2);
                Tab3 = mActionBar.newTab().setCustomView(v3);
                Tab4 = mActionBar.newTab().setCustomView(v4);
                Tab5 = mActionBar.newTab().setCustomView(v5);

                Tab1.setTabListener(new TabListener(fragmentTab1, this));
                Tab2.setTabListener(new TabListener(fragmentTab2, this));
                Tab3.setTabListener(new TabListener(fragmentTab3, this));
                Tab4.setTabListener(new TabListener(fragmentTab4, this));
                Tab5.setTabListener(new TabListener(fragmentTab5, this));

                mActionBar.addTab(Tab1);
                mActionBar.addTab(Tab2);
                mActionBar.addTab(Tab3);
                mActionBar.addTab(Tab4);
                mActionBar.addTab(Tab5);
            }

            // The saved index is applied only when it is non-zero, because the first added tab is
            // already selected. An exception from selecting the index is printed and the default
            // selection is kept.
            try
            {
                if(savedInstanceState != null && savedInstanceState.getInt("LastTab", 0) != 0)
                {
                    mActionBar.setSelectedNavigationItem(savedInstanceState.getInt("LastTab", 0));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //Saves active fragment at rotation (Prevents overlapping)
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // putFragment is called only for fragments attached to the manager. Tabs never opened are
        // left out, and onCreate builds them anew because their keys are absent.
        if(fragmentTab1.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "fragment1", fragmentTab1);
        }
        if(fragmentTab2.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "fragment2", fragmentTab2);
        }
        if(fragmentTab3.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "fragment3", fragmentTab3);
        }
        if(fragmentTab4.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "fragment4", fragmentTab4);
        }
        if(fragmentTab5.isAdded())
        {
            getSupportFragmentManager().putFragment(outState, "fragment5", fragmentTab5);
        }
        try
        {
            // The index comes from lastSelectedTab in the history singleton, and onCreate passes
            // it back to setSelectedNavigationItem.
            outState.putInt("LastTab", historySingleton.lastSelectedTab);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forwards to the advertisement singleton through the activity field, which holds this
        // same instance. onPause below makes the matching call.
        generalAdvertisementInfos.resume(activity);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        generalAdvertisementInfos.pause(activity);
    }

    /**
     * onStart and onStop add nothing beyond the superclass behaviour.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Only request codes 1 and 3 are acted on. Any other code falls to the empty default branch,
     * and the superclass is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                //Starts the SpeedTestService whether or not the permission was granted
                startSpeedTestService(this);
                return;
            }

            case 3:
            {
                // An empty result array, as when the request is interrupted, is handled like a
                // denial, and nothing is broadcast.
                if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //Permission granted, update location
                    Intent i = new Intent("WiFiFinderUpdate");
                    // Receivers registered with the local broadcast manager for the
                    // WiFiFinderUpdate action receive ConnectToLocationServices set to true.
                    i.putExtra("ConnectToLocationServices",true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
                return;
            }

            default:
            {
                //Do nothing
            }
        }
    }

    /**
     * Starts SpeedTestService through an explicit intent built from the given context. It is
     * called only from the permission result for request code 1.
     */
    private void startSpeedTestService(Context mContext)
    {
        Intent i = new Intent(mContext, SpeedTestService.class);
        mContext.startService(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every request code except 32 reaches the superclass, which can route the result on to a
        // fragment that started the request.
        switch(requestCode)
        {
            //Request 32 is not passed on to the superclass
            case 32:
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
