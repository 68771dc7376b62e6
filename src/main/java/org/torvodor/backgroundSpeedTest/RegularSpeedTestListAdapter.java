/*
 * Renders each scheduled speed test as a list row with an expandable detail area, where each test
 * is held as a map from string keys to values. getView reads the map's network name or connection
 * type, its start, repetition and end times and its option flags. It works out the next run and
 * whether the test still counts as active, then fills the row's views. Taps on the row either open
 * a RegularSpeedTestDialog for the item or expand the details; the expanded flag is kept in the
 * map under "ViewExtended", so it survives later getView calls for the same item. The active
 * switch and the delete control pass changes on to RepeatingSpeedTestAlarmReciever, and delete
 * then sends a local "RegularSpeedTestUpdate" broadcast.
 */
package org.torvodor.backgroundSpeedTest;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.torvodor.general.BatteryOptimization;
import org.torvodor.general.StringReplacements;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.timing.GetTimes;

//Adapter for the list of scheduled tests

public class RegularSpeedTestListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    /**
     * One GetTimes instance serves every row, both for the next-run calculation and for turning
     * millisecond times into day and time strings.
     */
    GetTimes getTimes = new GetTimes();
    /**
     * The activity is kept for resources, for building dialogs and for the alarm and broadcast
     * calls; the row views themselves are inflated from getContext().
     */
    FragmentActivity activity;

    /**
     * The list is handed to ArrayAdapter, so each map is the object getItem returns, and any flag
     * written into it stays with that list entry.
     */
    public RegularSpeedTestListAdapter(FragmentActivity activity, ArrayList<HashMap<String, Object>> listItem)
    {
        super(activity, R.layout.regular_speedtest_list_item, listItem);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        // New items start expanded because a missing "ViewExtended" key is set to true here. Every
        // click handler below reads this key at click time rather than a captured copy.
        final HashMap<String, Object> listItem = getItem(position);
        if(listItem.get("ViewExtended") == null) listItem.put("ViewExtended", true);

        // A fresh row is inflated on every call instead of reusing convertView, so all views and
        // listeners are rebuilt each time. Passing null as the parent means the root's layout
        // parameters from the XML are not applied.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.regular_speedtest_list_item, null);
        final View convertedViewFinal = convertView;

        final View outsideLayout = convertView.findViewById(R.id.listItem_speedtest_outsideLayout);
        // The same tap rule is repeated on several parts of the row: an expanded row opens the
        // detail dialog for this item, while a collapsed row only expands and records itself as
        // expanded.
        outsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) listItem.get("ViewExtended")) {
                    RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(activity, listItem);
                    regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    regularSpeedTestDialog.show();
                } else {
                    listItem.put("ViewExtended", true);
                    showExtraLayout(true, convertedViewFinal);
                }
            }
        });

        // testActive starts from the stored flag but is only a display value. It is cleared below
        // for past one-time tests and for ended schedules, without changing the map.
        Boolean testActive = (Boolean) listItem.get("Active");
        // "RepeatTest", and later "RepetitionInMillis" and "WaitIfBusy", are unboxed, so each item
        // must hold all three even for a one-time test.
        final Boolean repeatTest = (Boolean) listItem.get("RepeatTest");

        View repetitionRateLayout = convertView.findViewById(R.id.listItem_speedtest_RepetitionRate);
        View endDateLayout = convertView.findViewById(R.id.listItem_speedtest_endDate_layout);
        if(repeatTest) {
            repetitionRateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        } else {
            repetitionRateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        }
        Switch repeatTestSwitch = convertView.findViewById(R.id.listItem_speedtest_repetition_Switch);
        repeatTestSwitch.setChecked(repeatTest);

        final String ssidString = (String) listItem.get("SSID");
        TextView tvSSID = convertView.findViewById(R.id.listItem_speedtest_SSID);
        tvSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) listItem.get("ViewExtended")) {
                    RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(activity, listItem);
                    regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    regularSpeedTestDialog.show();
                } else {
                    listItem.put("ViewExtended", true);
                    showExtraLayout(true, convertedViewFinal);
                }
            }
        });
        String connectionType = (String) listItem.get("ConnectionType");
        // The SSID takes precedence over the connection type. If neither yields text, the label
        // keeps whatever the layout defines.
        if (ssidString != null) {
            tvSSID.setText(ssidString);
        } else if (connectionType != null){
            StringReplacements stringReplacements = new StringReplacements();
            String connectionTypeString = stringReplacements.connectionTypeReplacements(activity, connectionType);
            if(connectionTypeString != null) {
                tvSSID.setText(connectionTypeString);
            }
        }

        final Long startTimeInMillis = (Long) listItem.get("StartTimeInMillis");
        final Long repetiotionInMillis = (Long) listItem.get("RepetitionInMillis");
        Long endInMillisTemp = (Long) listItem.get("EndInMillis");
        // A missing end time means the schedule has no end. Long.MAX_VALUE keeps the currentTime >
        // endInMillis check below false and hides the end date.
        if(endInMillisTemp == null) endInMillisTemp = Long.MAX_VALUE;
        final Long endInMillis = endInMillisTemp;
        TextView endDate = convertView.findViewById(R.id.listItem_speedtest_endDate);
        endDate.setVisibility(View.GONE);
        if(endInMillis == Long.MAX_VALUE) {
            endDate.setVisibility(View.GONE);
        } else {
            endDate.setVisibility(View.VISIBLE);
            Calendar clEnd = Calendar.getInstance();
            clEnd.setTimeInMillis(endInMillis);
            String dateEnd = getTimes.dayString(endInMillis);
            String timeEnd = getTimes.timeString(endInMillis);
            endDate.setText(dateEnd + " " + timeEnd);
        }

        Long currentTime = System.currentTimeMillis();

        // A repeating test shows the next occurrence that GetTimes computes from the start time
        // and interval. A one-time test shows its start time and is shown inactive once that time
        // has passed; for example, a start one hour ago leaves the switch off.
        Long nextExecutionInMillis = getTimes.getNextExecutionInMillis(startTimeInMillis, repetiotionInMillis);
        if(!repeatTest) {
            nextExecutionInMillis = startTimeInMillis;
            if(startTimeInMillis < currentTime) {
                testActive = false;
            }
        }
        // Once the end time has passed, any test is shown inactive, whether it repeats or not.
        if(currentTime > endInMillis) testActive = false;

        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(nextExecutionInMillis);
        String dateNext = getTimes.dayString(nextExecutionInMillis);
        String timeNext = getTimes.timeString(nextExecutionInMillis);

        Calendar clNow = Calendar.getInstance();
        clNow.setTimeInMillis(currentTime);
        String dateNow = getTimes.dayString(currentTime);
        // Adding 86,400,000 ms (24 hours) to now gives tomorrow's day string. Comparing the next
        // run's day string with today's and tomorrow's picks the Today or Tomorrow label, and
        // otherwise the plain date is shown.
        String dateTomorrow = getTimes.dayString(currentTime+86400000L);

        TextView tvNextExecutionTime = convertView.findViewById(R.id.listItem_speedtest_NextExecution_Time);
        tvNextExecutionTime.setText(timeNext);
        tvNextExecutionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) listItem.get("ViewExtended")) {
                    RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(activity, listItem);
                    regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    regularSpeedTestDialog.show();
                } else {
                    listItem.put("ViewExtended", true);
                    showExtraLayout(true, convertedViewFinal);
                }
            }
        });
        TextView tvNextExecutionDate = convertView.findViewById(R.id.listItem_speedtest_NextExecution_date);
        if(dateNext.equalsIgnoreCase(dateNow)) tvNextExecutionDate.setText(activity.getResources().getString(R.string.Today));
        else if(dateNext.equalsIgnoreCase(dateTomorrow)) tvNextExecutionDate.setText(activity.getResources().getString(R.string.Tomorrow));
        else tvNextExecutionDate.setText(dateNext);

        Long repetitionDays, repetitionHours, repetitionMinutes;
        // Splits the interval into whole days, hours and minutes, using long arithmetic because
        // repetiotionInMillis is a Long. For example, 90,000,000 ms gives 1 day (86,400,000 ms);
        // the remaining 3,600,000 ms give 1 hour and 0 minutes. Any leftover seconds are dropped.
        repetitionDays = ((repetiotionInMillis / 24) / 60) / 60 / 1000;
        repetitionHours = (repetiotionInMillis - repetitionDays * 24 * 60 * 60 * 1000) / 60 / 60 / 1000;
        repetitionMinutes = (repetiotionInMillis - repetitionDays * 24 * 60 * 60 * 1000 - repetitionHours * 60 * 60 * 1000) / 60 / 1000;
        String repetitionString;
        // Only non-zero parts are printed, so 90,000,000 ms reads as days and hours only. An
        // interval under one minute, zero included, falls through to the last branch and prints 0
        // minutes. Locale.ENGLISH fixes the number format, while the unit words come from
        // resources.
        if(repetitionDays > 0 && repetitionHours > 0 && repetitionMinutes > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s %d %s %d %s", repetitionDays,
                    activity.getResources().getString(R.string.Days), repetitionHours,
                    activity.getResources().getString(R.string.Hours), repetitionMinutes,
                    activity.getResources().getString(R.string.Minutes));
        } else if(repetitionDays > 0 && repetitionHours > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s %d %s", repetitionDays,
                    activity.getResources().getString(R.string.Days), repetitionHours,
                    activity.getResources().getString(R.string.Hours));
        } else if(repetitionDays > 0 && repetitionMinutes > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s %d %s", repetitionDays,
                    activity.getResources().getString(R.string.Days), repetitionMinutes,
                    activity.getResources().getString(R.string.Minutes));
        } else if(repetitionHours > 0 && repetitionMinutes > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s %d %s", repetitionHours,
                    activity.getResources().getString(R.string.Hours), repetitionMinutes,
                    activity.getResources().getString(R.string.Minutes));
        } else if(repetitionDays > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s", repetitionDays,
                    activity.getResources().getString(R.string.Days));
        } else if(repetitionHours > 0) {
            repetitionString = String.format(Locale.ENGLISH, "%d %s", repetitionHours,
                    activity.getResources().getString(R.string.Hours));
        } else {
            repetitionString = String.format(Locale.ENGLISH, "%d %s", repetitionMinutes,
                    activity.getResources().getString(R.string.Minutes));
        }
        TextView tvRepetitionRate = convertView.findViewById(R.id.listItem_speedtest_RepetitionRate);
        tvRepetitionRate.setText(repetitionString);

        Boolean waitIfBusy = (Boolean) listItem.get("WaitIfBusy");
        Switch waitIfBusySwitch = convertView.findViewById(R.id.listItem_speedtest_waitIfBusy_Switch);
        waitIfBusySwitch.setChecked(waitIfBusy);

        Boolean exactTiming = (Boolean) listItem.get("ExactTiming");
        Switch exactTimingSwitch = convertView.findViewById(R.id.listItem_speedtest_exactTiming_Switch);
        // A missing "ExactTiming" is shown as off, but the active switch passes on the original,
        // possibly null, value.
        if(exactTiming != null) {
            exactTimingSwitch.setChecked(exactTiming);
        } else {
            exactTimingSwitch.setChecked(false);
        }
        View exactTimingView = convertView.findViewById(R.id.listItem_speedtest_exactTiming_layout);
        // The exact timing option is shown only on devices where BatteryOptimization reports that
        // doze is possible.
        if(new BatteryOptimization().deviceCanDoze()){
            exactTimingView.setVisibility(View.VISIBLE);
        } else {
            exactTimingView.setVisibility(View.GONE);
        }

        final Switch repeatingTestActiveSwitch = convertView.findViewById(R.id.listItem_speedtest_onSwitch);
        repeatingTestActiveSwitch.setChecked(testActive);
        repeatingTestActiveSwitch.setOnClickListener(new View.OnClickListener() {
            // The test id is read once when the listener is created, so this switch does not see a
            // later change to "TestID" in the map.
            final Integer testID = (Integer) listItem.get("TestID");

            @Override
            public void onClick(View v) {
                // The switch's new checked state picks the call. When on, it re-registers the test
                // as active from its next run, or from its start time for a one-time test. When
                // off, it still calls SetRepeatingTest with active false, taking a one-time test's
                // time from getNextExecutionInMillisSameTime instead. All values come from the
                // locals captured during this getView call and are not re-read from the map.
                if(repeatingTestActiveSwitch.isChecked()) {
                    Long nextExecutionInMillis = getTimes.getNextExecutionInMillis(startTimeInMillis, repetiotionInMillis);
                    if(!repeatTest) nextExecutionInMillis = startTimeInMillis;
                    RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                    repeatingSpeedTestAlarmReciever.SetRepeatingTest(activity, ssidString,
                            nextExecutionInMillis, repetiotionInMillis, endInMillis, testID,
                            true, repeatTest, waitIfBusy, null, connectionType, exactTiming);
                } else {
                    Long nextExecutionInMillis = getTimes.getNextExecutionInMillis(startTimeInMillis, repetiotionInMillis);
                    if(!repeatTest) nextExecutionInMillis = getTimes.getNextExecutionInMillisSameTime(startTimeInMillis);
                    RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                    repeatingSpeedTestAlarmReciever.SetRepeatingTest(activity, ssidString,
                            nextExecutionInMillis, repetiotionInMillis, endInMillis, testID,
                            false, repeatTest, waitIfBusy, null, connectionType, exactTiming);
                }
            }
        });

        if(testActive) {
            View extraInfoLayout = convertView.findViewById(R.id.listItem_speedtest_extraInfoLayout);
            extraInfoLayout.setVisibility(View.VISIBLE);
        } else {
            View extraInfoLayout = convertView.findViewById(R.id.listItem_speedtest_extraInfoLayout);
            extraInfoLayout.setVisibility(View.GONE);
        }

        View dateAndExtendArrow = convertView.findViewById(R.id.listItem_speedtest_Date_and_Extend);

        // Collapses the row first; the call at the end of getView then sets the final state from
        // "ViewExtended".
        showExtraLayout(false, convertedViewFinal);
        dateAndExtendArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) listItem.get("ViewExtended")) {
                    RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(activity, listItem);
                    regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    regularSpeedTestDialog.show();
                } else {
                    listItem.put("ViewExtended", true);
                    showExtraLayout(true, convertedViewFinal);
                }
            }
        });
        View extraLayoutInner = convertView.findViewById(R.id.listItem_speedtest_extraInfoLayout_inner);
        // The inner detail area reacts only when the row is expanded, by opening the dialog; it
        // never expands the row itself.
        extraLayoutInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((Boolean) listItem.get("ViewExtended")) {
                    RegularSpeedTestDialog regularSpeedTestDialog = new RegularSpeedTestDialog(activity, listItem);
                    regularSpeedTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    regularSpeedTestDialog.show();
                }
            }
        });
        final View closeArrow = convertView.findViewById(R.id.listItem_speedtest_arrow_close);
        closeArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collapse is stored in the map, so a later getView rebuilds this row
                // collapsed.
                if ((Boolean) listItem.get("ViewExtended")) {
                    listItem.put("ViewExtended", false);
                    showExtraLayout(false, convertedViewFinal);
                }
            }
        });

        View deleteView = convertView.findViewById(R.id.listItem_speedtest_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            final Integer testID = (Integer) listItem.get("TestID");

            @Override
            public void onClick(View v) {
                // Removes the test by its id, then broadcasts the "RegularSpeedTestUpdate" action
                // through LocalBroadcastManager so a local receiver for it can reload the list.
                // The row itself is not removed from this adapter here.
                RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                repeatingSpeedTestAlarmReciever.RemoveRepeatingTest(activity, testID);
                Intent intent = new Intent("RegularSpeedTestUpdate");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });

        // This runs after the testActive branch and the collapse above, so every newly built row
        // ends with the extra layout and the open arrow matching the stored expanded state.
        showExtraLayout((Boolean) listItem.get("ViewExtended"), convertView);

        return convertView;
    }

    /**
     * Shows either the detail layout or the open arrow, never both, so the arrow appears only
     * while the row is collapsed.
     */
    private void showExtraLayout(Boolean showIfTrue, View convertView) {
        if(showIfTrue) {
            View extraInfoLayout = convertView.findViewById(R.id.listItem_speedtest_extraInfoLayout);
            extraInfoLayout.setVisibility(View.VISIBLE);
            View extendArrow = convertView.findViewById(R.id.listItem_speedtest_arrow_open);
            extendArrow.setVisibility(View.GONE);
        } else {
            View extraInfoLayout = convertView.findViewById(R.id.listItem_speedtest_extraInfoLayout);
            extraInfoLayout.setVisibility(View.GONE);
            View extendArrow = convertView.findViewById(R.id.listItem_speedtest_arrow_open);
            extendArrow.setVisibility(View.VISIBLE);
        }
    }

}
