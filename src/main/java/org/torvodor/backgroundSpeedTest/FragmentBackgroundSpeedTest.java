/*
 * Shows the stored scheduled speed tests in a list, leaving out entries whose TestType is
 * BackgroundSpeedTest, together with an empty-state view and an add button that opens
 * RegularSpeedTestDialog. It also has a switch and a text view that control background testing
 * through BackgroundSpeedTestSettings and its dialog. The list is built in onCreateView and
 * rebuilt whenever a local broadcast with action RegularSpeedTestUpdate arrives. The receiver is
 * registered in onCreateView and unregistered in onDestroyView. During a rebuild the
 * automaticBackgroundUpdate flag is raised, so resetting the switch from settings does not reopen
 * the settings dialog.
 */
package org.torvodor.backgroundSpeedTest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.helpandtips.HelpDialogs;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

public class FragmentBackgroundSpeedTest extends Fragment {

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    ListView listview;
    View noAutomaticTestsView;
    ArrayList<HashMap<String, Object>> regularSpeedTestArray;
    View rootView;
    Switch performBackgroundTests;
    /**
     * True only while updateListOfRegularSpeedTests runs; the switch listener reads it to tell a
     * refresh-driven setChecked from a toggle.
     */
    boolean automaticBackgroundUpdate = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Activity activity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_background_speed_test, container, false);
        noAutomaticTestsView = rootView.findViewById(R.id.regular_speedtest_noTests);
        // Tapping the empty-state view opens the same add dialog as the add button.
        noAutomaticTestsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRegularSpeedTest();
            }
        });
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backgroundSpeedTest,
                new IntentFilter("RegularSpeedTestUpdate"));

        View backgroundSpeedTestText = rootView.findViewById(R.id.fragment_backgroundspeedtest_perform_tests_text);
        backgroundSpeedTestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    BackgroundSpeedTestSettingsDialog backgroundSpeedTestSettingsDialog = new BackgroundSpeedTestSettingsDialog(getActivity());
                    backgroundSpeedTestSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    backgroundSpeedTestSettingsDialog.show();
                } else if (activity != null && !activity.isFinishing()) {
                    BackgroundSpeedTestSettingsDialog backgroundSpeedTestSettingsDialog = new BackgroundSpeedTestSettingsDialog(getActivity());
                    backgroundSpeedTestSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    backgroundSpeedTestSettingsDialog.show();
                }
            }
        });
        // The adapter is built with this same list instance, and updateListOfRegularSpeedTests
        // later refills that instance in place.
        regularSpeedTestArray = getListOfRegularSpeedTests(getActivity());
        final RegularSpeedTestListAdapter regularSpeedTestListAdapter = new RegularSpeedTestListAdapter(getActivity(), regularSpeedTestArray);
                // A non-empty list hides the empty-state view and calls
                // HelpDialogs.showTabOnScheduledElementHelp; an empty list shows the empty-state
                // view instead.
                if (regularSpeedTestArray.size() > 0) {
                    if(noAutomaticTestsView != null) {
                        noAutomaticTestsView.setVisibility(View.GONE);
                    }
                    HelpDialogs helpDialogs = new HelpDialogs();
                    helpDialogs.showTabOnScheduledElementHelp(getActivity());
                } else {
                    if(noAutomaticTestsView != null) {
                        noAutomaticTestsView.setVisibility(View.VISIBLE);
                    }
                }
              listview = (ListView) rootView.findViewById(R.id.regular_speedtest_listview);
              listview.setAdapter(regularSpeedTestListAdapter);
              // With no choice mode and a null item click listener, tapping a row selects nothing
              // here.
              listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
              listview.setOnItemClickListener(null);
        Button addRegularTest = (Button) rootView.findViewById(R.id.regular_speedtest_add);
        addRegularTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRegularSpeedTest();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; without it the receiver would keep calling
        // updateListOfRegularSpeedTests after the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backgroundSpeedTest);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        final BackgroundSpeedTestSettings backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();
        // The switch is looked up here, not in onCreateView, so it stays null until the first
        // onStart; updateListOfRegularSpeedTests checks for that.
        performBackgroundTests = (Switch) rootView.findViewById(R.id.fragment_backgroundspeedtest_perform_tests_switch);

        // Set from stored settings before this call attaches its listener.
        performBackgroundTests.setChecked(backgroundSpeedTestSettings.performBackgroundTests(getActivity()));

        performBackgroundTests.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Store Preferences
                backgroundSpeedTestSettings.setPerformBackgroundTests(getActivity(), isChecked);

                // Every toggle is stored, but the settings dialog opens only when the switch turns
                // on outside a refresh, with an attached activity that is not finishing.
                if(isChecked && getActivity() != null && !getActivity().isFinishing() && !automaticBackgroundUpdate) {
                    BackgroundSpeedTestSettingsDialog backgroundSpeedTestSettingsDialog = new BackgroundSpeedTestSettingsDialog(getActivity());
                    backgroundSpeedTestSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    backgroundSpeedTestSettingsDialog.show();
                }

            }
        });
    }

    /**
     * Keeps entries with no TestType or with any TestType other than BackgroundSpeedTest (compared
     * ignoring case), so background-test entries never appear in this list.
     */
    private ArrayList<HashMap<String, Object>> getListOfRegularSpeedTests(Context context) {

        RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();

        ArrayList<HashMap<String, Object>> listOfRepeatingSpeedTests = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> repeatingSpeedTest : repeatingSpeedTestAlarmReciever.getListOfRepeatingSpeedTestsInPrefs(context)) {
            if (repeatingSpeedTest.get("TestType") == null || !((String) repeatingSpeedTest.get("TestType")).equalsIgnoreCase("BackgroundSpeedTest")) {
                listOfRepeatingSpeedTests.add(repeatingSpeedTest);
            }
        }
        return listOfRepeatingSpeedTests;
    }

    private void updateListOfRegularSpeedTests(Context context) {
        // Raised before the setChecked below so the switch listener stores the value without
        // opening the settings dialog; it is lowered at the end.
        automaticBackgroundUpdate = true;
        // Refilled in place rather than replaced, so the instance the adapter was built with holds
        // the new entries before notifyDataSetChanged redraws the rows.
        regularSpeedTestArray.clear();
        regularSpeedTestArray.addAll(getListOfRegularSpeedTests(context));
        ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
        if(performBackgroundTests != null) {
            BackgroundSpeedTestSettings backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();
            performBackgroundTests.setChecked(backgroundSpeedTestSettings.performBackgroundTests(context));
        }
        // Reads the stored list again for the empty-state decision; the view is shown only when no
        // non-background entries remain.
        if (getListOfRegularSpeedTests(context).size() > 0) {
            if(noAutomaticTestsView != null) {
                noAutomaticTestsView.setVisibility(View.GONE);
            }
        } else {
            if(noAutomaticTestsView != null) {
                noAutomaticTestsView.setVisibility(View.VISIBLE);
            }
        }
        automaticBackgroundUpdate = false;
    }

    private void addRegularSpeedTest() {
            // The dialog is created with null as its second argument, and its window background is
            // made transparent, as with the settings dialogs.
            RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(getActivity(), null);
            regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            regularSpeedTestDialog.show();
    }

    /**
     * Ignores the intent's extras and rebuilds the list from the stored entries on each
     * RegularSpeedTestUpdate broadcast.
     */
    private BroadcastReceiver backgroundSpeedTest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateListOfRegularSpeedTests(context);
        }
    };
}
