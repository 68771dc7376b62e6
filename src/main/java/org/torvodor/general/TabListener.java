/*
 * Switches action-bar tabs between fragments: each listener holds one tab's fragment, adds it to
 * fragment_container on first selection, and afterwards shows or hides it. On extra-large screens
 * positions 0–3 are handled, and tab 0 also adds a FragmentHistory to fragment_container2, whose
 * visibility follows tab 0's selection. On other screens positions 0–4 map to SpeedTest,
 * BackgroundTests, History, Analytics and Settings. Every selection reports the view name to
 * CreateAnalyticsEvent, stores the position in HistorySingleton.lastSelectedTab, and restyles the
 * tab by swapping its two icons and its label colour and alpha.
 */
package org.torvodor.general;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.torvodor.history.FragmentHistory;
import org.torvodor.history.HistorySingleton;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

public class TabListener implements ActionBar.TabListener{

    /**
     * The tab's own fragment, supplied by the caller and added, shown or hidden only through the
     * transaction passed to the callbacks.
     */
    Fragment fragment;
    /**
     * Created in the constructor for every listener, but added only by the extra-large branch for
     * tab 0.
     */
    Fragment fragmentHistory;
    Activity activity;
    /**
     * Both are shared singletons, so analytics and the last selected tab are global across all
     * listeners.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final HistorySingleton historySingleton = HistorySingleton.INSTANCE;
    /**
     * These flags belong to this listener instance and are not shared with the listeners of other
     * tabs.
     */
    boolean loadedTab1 = false;
    boolean loadedTab2 = false;
    boolean loadedTab3 = false;
    boolean loadedTab4 = false;
    boolean loadedTab5 = false;
    GetAttributes getAttributes = new GetAttributes();

    public TabListener(Fragment fragmentTab, Activity activity) {
        fragmentHistory = new FragmentHistory();
        this.fragment = fragmentTab;
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        // A failure to store the position is printed and ignored, so the fragment switch still
        // runs.
        try {
            historySingleton.lastSelectedTab = tab.getPosition();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class. Only XLARGE
        // takes this branch, so LARGE screens use the five-tab layout below.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (tab.getPosition() == 0) {
                // On extra-large screens only isAdded() decides between adding and showing.
                if(!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab1 = true;
                    // The history fragment joins the same transaction only when tab 0 first adds
                    // its fragment. Later selections just show the main fragment, and the history
                    // fragment stays in container2.
                    ft.add(R.id.fragment_container2, fragmentHistory);
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("SpeedTest");
                createAnalyticsEvent.setLastUsed("SpeedTest");

                // Made visible on every selection of tab 0 because onTabUnselected hides it when
                // tab 0 loses focus.
                View container2 = activity.findViewById(R.id.fragment_container2);
                container2.setVisibility(View.VISIBLE);
            } else if (tab.getPosition() == 1) {
                if(!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab2 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("BackgroundTests");
                createAnalyticsEvent.setLastUsed("BackgroundTests");
            } else if (tab.getPosition() == 2) {
                if(!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab4 = false;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("Analytics");
                createAnalyticsEvent.setLastUsed("Analytics");
            } else if (tab.getPosition() == 3) {
                if(!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab5 = false;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("Settings");
                createAnalyticsEvent.setLastUsed("Settings");
            }
        }else{
            if (tab.getPosition() == 0) {
                // The fragment is added only if this listener has neither added it before nor
                // finds it attached; otherwise the existing instance is shown, which avoids adding
                // it twice.
                if(!loadedTab1&&!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab1 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("SpeedTest");
                createAnalyticsEvent.setLastUsed("SpeedTest");
            } else if (tab.getPosition() == 1) {
                if(!loadedTab2&&!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab2 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("BackgroundTests");
                createAnalyticsEvent.setLastUsed("BackgroundTests");
            } else if (tab.getPosition() == 2) {
                if(!loadedTab3&&!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab3 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("History");
                createAnalyticsEvent.setLastUsed("History");
            } else if (tab.getPosition() == 3) {
                if(!loadedTab4&&!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab4 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("Analytics");
                createAnalyticsEvent.setLastUsed("Analytics");
            } else if (tab.getPosition() == 4) {
                if(!loadedTab5&&!fragment.isAdded()) {
                    ft.add(R.id.fragment_container, fragment);
                    loadedTab5 = true;
                }else{
                    ft.show(fragment);
                }
                createAnalyticsEvent.changeAnalyticView("Settings");
                createAnalyticsEvent.setLastUsed("Settings");
            }
        }

        // The tab must carry a custom view containing all three ids; otherwise the lookups or the
        // calls below throw.
        ImageView tabbarIconSeleced = (ImageView) tab.getCustomView().findViewById(R.id.tabbar_icon_selected);
        ImageView tabbarIconUnselected = (ImageView) tab.getCustomView().findViewById(R.id.tabbar_icon_unselected);
        TextView tabbarName = (TextView) tab.getCustomView().findViewById(R.id.tabbar_name);

        // The colour is resolved from the theme attribute on each selection, so the current
        // theme's accent is used.
        tabbarName.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
        tabbarName.setAlpha((float) 1.0);

        tabbarIconSeleced.setVisibility(View.VISIBLE);
        tabbarIconUnselected.setVisibility(View.GONE);

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {

        // The same size test as onTabSelected keeps the hide logic matched to the layout that was
        // added.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (tab.getPosition() == 0) {
                // Hiding container2 when tab 0 loses focus pairs with making it visible on
                // selection.
                View container2 = activity.findViewById(R.id.fragment_container2);
                container2.setVisibility(View.GONE);
            }
            // The fragment is hidden, not removed, so it keeps its state and the next selection
            // only has to show it.
            ft.hide(fragment);
        } else {
            ft.hide(fragment);
        }

        ImageView tabbarIconSeleced = (ImageView) tab.getCustomView().findViewById(R.id.tabbar_icon_selected);
        ImageView tabbarIconUnselected = (ImageView) tab.getCustomView().findViewById(R.id.tabbar_icon_unselected);
        TextView tabbarName = (TextView) tab.getCustomView().findViewById(R.id.tabbar_name);

        // Unselected tabs use the theme's text colour at half alpha, reversing what onTabSelected
        // applied.
        tabbarName.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));
        tabbarName.setAlpha((float) 0.5);

        tabbarIconSeleced.setVisibility(View.GONE);
        tabbarIconUnselected.setVisibility(View.VISIBLE);
    }

    /**
     * Reselecting a tab deliberately changes nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {

    }
}
