/*
 * Builds the screen for creating, editing or deleting a scheduled speed test: a network (a Wi-Fi
 * name or a connection type), a first run time, an optional repetition interval with an end time,
 * and the wait-if-busy and exact-timing switches. onCreate fills the controls either with defaults
 * (no element given) or from the element map, and from then on the fields ssid, connectionType,
 * symbol, testID and the two calendars hold the state shared by the pickers and buttons. onClick
 * updates that state from the pickers, and the done button checks it in a fixed order before
 * passing the schedule to RepeatingSpeedTestAlarmReciever.SetRepeatingTest; delete calls
 * RemoveRepeatingTest for a known testID. Between onStart and onStop a local "SymbolUpdate"
 * receiver refreshes the symbol and notification controls through setSymbolAndNotifications.
 */
package org.torvodor.backgroundSpeedTest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.torvodor.animations.ViewBlinking;
import org.torvodor.general.BatteryOptimization;
import org.torvodor.general.SelectionDialog;
import org.torvodor.general.SelectionDialogListener;
import org.torvodor.general.StringReplacements;
import org.torvodor.helpandtips.HelpDialogs;
import org.torvodor.helpandtips.HelpSettings;
import org.torvodor.history.HistoryListOptionsSelectSymbolDialog;
import org.torvodor.history.HistoryListOptionsSetSymbolDialog;
import org.torvodor.history.SymbolsForHistory;
import org.torvodor.notifications.AutomaticNotificationSetupDialog;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.notifications.WarningDialogs;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.timing.GetTimes;

public class RegularSpeedTestDialog extends Dialog implements View.OnClickListener {
    private Dialog dialog;
    private Activity activity;
    /**
     * Stored schedule being edited, or null for a new test; onCreate reads the keys SSID,
     * ConnectionType, StartTimeInMillis, RepetitionInMillis, EndInMillis, RepeatTest, WaitIfBusy,
     * ExactTiming and TestID from it.
     */
    HashMap<String, Object> regularSpeedTestElement;
    ImageView symbolImageView;
    View symbolLayout;
    Switch waitIfBusySwitch;
    Button startDateButton;
    Button startTimeButton;
    Button endDateButton;
    Button endTimeButton;
    Button ssidButton;
    Button changeSymbolButton;
    Switch repeatTestSwitch;
    Switch endDateSwitch;
    private View delete;
    private View done;
    private View regularSpeedtestEndDateLayout;
    private View regularSpeedtestEndDatePickerLayout;
    /**
     * First execution time; the start pickers change it, the constructor-time default is now plus
     * ten minutes, and the done button reads it as the next execution.
     */
    Calendar startDateAndTimeCalender;
    /**
     * Last execution time; it is only used when the repeat switch is on, otherwise done stores
     * Long.MAX_VALUE as the end.
     */
    Calendar endDateAndTimeCalender;
    ScrollView scrollView;
    private View repeatTestValuesLayout;
    NumberPicker repeatTestEditTextDaysPicker;
    NumberPicker repeatTestEditTextHoursPicker;
    NumberPicker repeatTestEditTextMinutesPicker;
    private View backgroundNotificationsSettingsButton;
    Switch exactTimingSwitch;
    View exactTimingLayout;

    /**
     * Null for a new test; when editing it comes from the element, and it is passed to
     * SetRepeatingTest and RemoveRepeatingTest so the existing entry is addressed.
     */
    Integer testID = null;
    /**
     * Holds either a Wi-Fi network name or the localized label for WiFi, Cellular or Ethernet;
     * done turns a label back into connectionType and sets this to null before scheduling.
     */
    String ssid = "";
    /**
     * Symbol/color key for the current network, filled by setSymbolAndNotifications and null when
     * no symbol exists; changeSymbol uses it to choose which symbol dialog to open.
     */
    String symbol = null;
    /**
     * Connection type key ("WiFi", "Cellular", "Ethernet" or a stored value) sent with the
     * schedule when no specific network name is used.
     */
    String connectionType = null;
    HelpDialogs helpDialogs = new HelpDialogs();

    /**
     * Used as the gap between a default start and end, and as the interval shown in the pickers
     * when the stored repetition is Long.MAX_VALUE.
     */
    final long endTimeDifferenceDefault = 86400000; // one day = 24*60*60*1000 miliseconds

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final WarningDialogs warningDialogs = new WarningDialogs();
    final GetTimes getTimes = new GetTimes();


    /**
     * Only stores the activity and element; all views are looked up and filled in onCreate.
     */
    public RegularSpeedTestDialog(Activity activity, HashMap<String, Object> regularSpeedTestElement) {
        super(activity);
        this.activity = activity;
        this.regularSpeedTestElement = regularSpeedTestElement;
    }

    /**
     * Wires every control to this dialog's onClick, sets the picker ranges and initial visibility,
     * then loads either defaults or the stored element before syncing the repeat-dependent
     * layouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, since Android rejects window
        // features once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.regular_speedtest_dialog);

        // Stretches the dialog to the full screen instead of the default wrap-content window size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        scrollView = (ScrollView) findViewById(R.id.regular_speedtest_dialog_setup_scrollview);

        symbolLayout = findViewById(R.id.regular_speedtest_dialog_symbol_layout);
        // Symbol controls start hidden; setSymbolAndNotifications later shows them only for a
        // named Wi-Fi network.
        symbolLayout.setVisibility(View.GONE);
        symbolImageView = (ImageView) findViewById(R.id.regular_speedtest_dialog_symbol);
        symbolImageView.setOnClickListener(this);
        symbolImageView.setVisibility(View.GONE);
        changeSymbolButton = (Button) findViewById(R.id.regular_speedtest_dialog_setSymbol);
        changeSymbolButton.setOnClickListener(this);
        changeSymbolButton.setVisibility(View.GONE);
        ssidButton = (Button) findViewById(R.id.regular_speedtest_dialog_SSID);
        ssidButton.setOnClickListener(this);

        startDateButton = (Button) findViewById(R.id.regular_speedtest_dialog_firstExecution_Date);
        startDateButton.setOnClickListener(this);
        startTimeButton = (Button) findViewById(R.id.regular_speedtest_dialog_firstExecution_Time);
        startTimeButton.setOnClickListener(this);

        endDateButton = (Button) findViewById(R.id.regular_speedtest_dialog_lastExecution_Date);
        endDateButton.setOnClickListener(this);
        endTimeButton = (Button) findViewById(R.id.regular_speedtest_dialog_lastExecution_Time);
        endTimeButton.setOnClickListener(this);


        repeatTestSwitch = (Switch) findViewById(R.id.regular_speedtest_dialog_repeat_test_Switch);
        // The repeat switch reacts through onClick rather than a checked-change listener, so the
        // programmatic setChecked calls in onCreate do not run the click branch; visibility is
        // synced at the end of onCreate instead.
        repeatTestSwitch.setChecked(false);
        repeatTestSwitch.setOnClickListener(this);
        waitIfBusySwitch = (Switch) findViewById(R.id.regular_speedtest_dialog_waitIfBusy_Switch);
        waitIfBusySwitch.setChecked(false);

        repeatTestValuesLayout = findViewById(R.id.regular_speedtest_dialog_repetition_rate_values_layout);
        // The interval pickers stay hidden until repetition is turned on.
        repeatTestValuesLayout.setVisibility(View.GONE);

        regularSpeedtestEndDateLayout = findViewById(R.id.regular_speedtest_dialog_lastExecution_layout);
        regularSpeedtestEndDateLayout.setVisibility(View.GONE);
        regularSpeedtestEndDatePickerLayout = findViewById(R.id.regular_speedtest_dialog_lastExecution_picker_layout);
        regularSpeedtestEndDatePickerLayout.setVisibility(View.VISIBLE);

        endDateSwitch = (Switch) findViewById(R.id.regular_speedtest_dialog_lastExecution_switch);
        endDateSwitch.setChecked(true);
        endDateSwitch.setVisibility(View.GONE);

        // Picker ranges limit an interval to at most 99 days, 23 hours and 59 minutes.
        repeatTestEditTextDaysPicker = (NumberPicker) findViewById(R.id.regular_speedtest_dialog_repetition_rate_days_picker);
        repeatTestEditTextDaysPicker.setMinValue(0);
        repeatTestEditTextDaysPicker.setMaxValue(99);
        repeatTestEditTextHoursPicker = (NumberPicker) findViewById(R.id.regular_speedtest_dialog_repetition_rate_hours_picker);
        repeatTestEditTextHoursPicker.setMinValue(0);
        repeatTestEditTextHoursPicker.setMaxValue(23);
        repeatTestEditTextMinutesPicker = (NumberPicker) findViewById(R.id.regular_speedtest_dialog_repetition_rate_minutes_picker);
        repeatTestEditTextMinutesPicker.setMinValue(0);
        repeatTestEditTextMinutesPicker.setMaxValue(59);

        final BatteryOptimization batteryOptimization = new BatteryOptimization();
        exactTimingLayout = findViewById(R.id.regular_speedtest_dialog_exactTiming_layout);
        // The exact-timing option is offered only on devices where BatteryOptimization reports
        // that doze can apply.
        if(batteryOptimization.deviceCanDoze()) exactTimingLayout.setVisibility(View.VISIBLE);
        else exactTimingLayout.setVisibility(View.GONE);

        exactTimingSwitch = (Switch) findViewById(R.id.regular_speedtest_dialog_exactTiming_Switch);
        // The switch is checked before the listener is attached, so no battery warning appears
        // during setup; restoring a true ExactTiming later does not change the state, so the
        // listener does not fire then either.
        exactTimingSwitch.setChecked(true);
        exactTimingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The battery-optimization warning is shown only when the user turns exact timing
                // on, not when turning it off.
                if(isChecked){
                    batteryOptimization.showWarningOfBatteryOptimization(activity);
                }
            }
        });

        done = findViewById(R.id.regular_speedtest_dialog_done);
        done.setOnClickListener(this);
        delete = findViewById(R.id.regular_speedtest_dialog_delete);
        delete.setOnClickListener(this);

        backgroundNotificationsSettingsButton = findViewById(R.id.regular_speedtest_dialog_BackgroundNotifications);
        backgroundNotificationsSettingsButton.setOnClickListener(this);
        // A resource flag can remove the notification settings button for this build.
        if (!(activity.getResources().getBoolean(R.bool.settingsBackgroundTestNotifications)))
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);

        // Default first run is now plus ten minutes with seconds set to zero; Calendar normalizes
        // an overflowing minute, so 14:55 becomes 15:05 and 23:55 rolls into the next day.
        startDateAndTimeCalender = Calendar.getInstance();
        startDateAndTimeCalender.set(startDateAndTimeCalender.get(Calendar.YEAR),
                startDateAndTimeCalender.get(Calendar.MONTH),
                startDateAndTimeCalender.get(Calendar.DAY_OF_MONTH),
                startDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                startDateAndTimeCalender.get(Calendar.MINUTE) + 10,
                0);
        endDateAndTimeCalender = Calendar.getInstance();
        // Default end is exactly one day after the default start.
        endDateAndTimeCalender.setTimeInMillis(startDateAndTimeCalender.getTimeInMillis() + endTimeDifferenceDefault);


        //if no test setting: start date = current date & time + 10 minutes, end date = start date + 1 day,
        // repeat test and wait if busy = off
        if (regularSpeedTestElement == null) {
            // A new test preselects the currently connected network; the "noSSID" marker means
            // there is none, and the button then asks the user to pick, while done refuses to save
            // until ssid is something else.
            ssid = new NetworkInformation(activity).getCurrentSSID();
            if (ssid != null && !ssid.equalsIgnoreCase("noSSID")) {
                ssidButton.setText(ssid);
                setSymbolAndNotifications();
            } else {
                ssidButton.setText("select Network");
                setSymbolAndNotifications();
            }

            setStartDateAndTime();
            setEndDateAndTime();
            // New tests start with exact timing off; because the listener only acts on a true
            // state this shows no warning.
            exactTimingSwitch.setChecked(false);
        }

        // Read Set up from element
        else {

            // no help dialogs if change test dialog is shown on tab of scheduled element
            new HelpSettings().setShowHelpForObject(activity, "TabOnScheduledElement", false);

            // A stored network name takes precedence; otherwise the stored connection type is
            // turned into its localized label so ssid has the same form as a value chosen in the
            // selection list, which done maps back.
            ssid = (String) regularSpeedTestElement.get("SSID");
            connectionType = (String) regularSpeedTestElement.get("ConnectionType");
            if (ssid != null) {
                ssidButton.setText(ssid);
                setSymbolAndNotifications();
            }
            else if(connectionType != null){
                if (connectionType.equalsIgnoreCase("WiFi")) ssid = activity.getResources().getString(R.string.WiFi);
                else if (connectionType.equalsIgnoreCase("Cellular")) ssid = activity.getResources().getString(R.string.Cellular);
                else if (connectionType.equalsIgnoreCase("Ethernet")) ssid = activity.getResources().getString(R.string.Ethernet);
                else ssid = connectionType;
                // The button text comes from StringReplacements and is left unchanged when that
                // returns null.
                StringReplacements stringReplacements = new StringReplacements();
                String connectionTypeString = stringReplacements.connectionTypeReplacements(activity, connectionType);
                if(connectionTypeString != null){
                    ssidButton.setText(connectionTypeString);
                }
                setSymbolAndNotifications();
            }

            Long startTimeInMillis = (Long) regularSpeedTestElement.get("StartTimeInMillis");
            Long repetitionInMillis = (Long) regularSpeedTestElement.get("RepetitionInMillis");
            Long endTimeInMillis = (Long) regularSpeedTestElement.get("EndInMillis");

            // Long.MAX_VALUE is what done stores for a one-off test; it is replaced by one day so
            // the pickers show 1 day, 0 hours, 0 minutes if the user turns repetition on.
            if (repetitionInMillis == Long.MAX_VALUE) repetitionInMillis = endTimeDifferenceDefault;
            //Write repetitionInMillis into ui:
            Long repetitionDays = repetitionInMillis / 24 / 60 / 60 / 1000;
            Long repetitionHours = (repetitionInMillis - (repetitionDays * 24 * 60 * 60 * 1000)) / 60 / 60 / 1000;
            Long repetitionMinutes = (repetitionInMillis - (repetitionDays * 24 * 60 * 60 * 1000) - (repetitionHours * 60 * 60 * 1000)) / 60 / 1000;

            repeatTestEditTextDaysPicker.setSelected(false);
            repeatTestEditTextDaysPicker.setValue(repetitionDays.intValue());
            repeatTestEditTextHoursPicker.setSelected(false);
            repeatTestEditTextHoursPicker.setValue(repetitionHours.intValue());
            repeatTestEditTextMinutesPicker.setSelected(false);
            repeatTestEditTextMinutesPicker.setValue(repetitionMinutes.intValue());

            // Older entries without RepeatTest or WaitIfBusy default to both switches on.
            if(regularSpeedTestElement.get("RepeatTest") != null){
                repeatTestSwitch.setChecked((Boolean) regularSpeedTestElement.get("RepeatTest"));
            }else{
                repeatTestSwitch.setChecked(true);
            }

            if(regularSpeedTestElement.get("WaitIfBusy") != null){
                waitIfBusySwitch.setChecked((Boolean) regularSpeedTestElement.get("WaitIfBusy"));
            }else{
                waitIfBusySwitch.setChecked(true);
            }

            // The start shown is the next upcoming run computed by getTimes from the stored start
            // and interval, not the stored start itself.
            Long nextExecutionInMillis = getTimes.getNextExecutionInMillis(startTimeInMillis, repetitionInMillis);
            startDateAndTimeCalender.setTimeInMillis(nextExecutionInMillis);

            // Date text is day-month-year without zero padding, and the month gets 1 added because
            // Calendar months start at 0.
            String startDate = startDateAndTimeCalender.get(Calendar.DAY_OF_MONTH) + "-" +
                    (startDateAndTimeCalender.get(Calendar.MONTH) + 1) + "-" +
                    startDateAndTimeCalender.get(Calendar.YEAR);
            String startTime = String.format("%02d:%02d",
                    startDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                    startDateAndTimeCalender.get(Calendar.MINUTE));
            startDateButton.setText(startDate);
            startTimeButton.setText(startTime);

            //Check if endTime is before startTime
            if(endTimeInMillis < nextExecutionInMillis) endTimeInMillis += (24*60*60*1000);
            if (endTimeInMillis != null) {
                endDateAndTimeCalender.setTimeInMillis(endTimeInMillis);
            }

            String endTime = String.format("%02d:%02d",
                    endDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                    endDateAndTimeCalender.get(Calendar.MINUTE));

            // The end date label comes from getTimes.dayString, not from the day-month-year
            // formatting used for the start.
            endDateButton.setText(getTimes.dayString(endTimeInMillis));
            endTimeButton.setText(endTime);

            testID = (Integer) regularSpeedTestElement.get("TestID");

            // Exact timing is on only when the stored value exists and is true.
            if (regularSpeedTestElement.get("ExactTiming") != null && (Boolean) regularSpeedTestElement.get("ExactTiming")) {
                exactTimingSwitch.setChecked(true);
            }else{
                exactTimingSwitch.setChecked(false);
            }
        }

        // Runs after both branches so the interval and end layouts match the repeat switch whether
        // it was set by default or from the element.
        if (repeatTestSwitch.isChecked()) {
            repeatTestValuesLayout.setVisibility(View.VISIBLE);
            regularSpeedtestEndDateLayout.setVisibility(View.VISIBLE);
        } else {
            repeatTestValuesLayout.setVisibility(View.GONE);
            regularSpeedtestEndDateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        // Registration here is paired with the unregister in onStop, so the receiver only acts
        // while the dialog is shown.
        super.onStart();
        // Refreshes the symbol whenever a local "SymbolUpdate" broadcast arrives while the dialog
        // is shown.
        LocalBroadcastManager.getInstance(activity).registerReceiver(regularSpeedTestReciever,
                new IntentFilter("SymbolUpdate"));
    }

    @Override
    protected void onStop() {
        // Removes the receiver registered in onStart; the two calls must stay paired to the same
        // receiver instance.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(regularSpeedTestReciever);
        super.onStop();
    }

    /**
     * Dispatches on the clicked view's id; each branch edits the shared fields or opens a
     * sub-dialog, and only done and delete close this dialog.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.regular_speedtest_dialog_SSID) {
            // The selection list begins with the three localized connection-type labels, followed
            // by configured Wi-Fi networks when Wi-Fi is enabled.
            ArrayList<String> wifiList = new ArrayList<String>();
            wifiList.add(activity.getResources().getString(R.string.WiFi));
            wifiList.add(activity.getResources().getString(R.string.Cellular));
            wifiList.add(activity.getResources().getString(R.string.Ethernet));

            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration conf : wifiConfigurations) {
                    String networkSSID = conf.SSID;
                    if (networkSSID != null) {
                        // Configured SSIDs from WifiConfiguration are wrapped in double quotes,
                        // which are removed so the entry matches names shown elsewhere.
                        networkSSID = networkSSID.replace("\"", "");
                        wifiList.add(networkSSID);
                    }
                }
            }

            if (wifiList != null) {
                // SelectionDialog takes one map per row with the text under the "Text" key.
                ArrayList<HashMap<String, String>> wifiListArray = new ArrayList<HashMap<String, String>>();
                for (String ssidString : wifiList) {
                    HashMap<String, String> element = new HashMap<String, String>();
                    element.put("Text", ssidString);
                    wifiListArray.add(element);
                }
                SelectionDialog ssidSelectionDialog = new SelectionDialog(activity, wifiListArray);
                ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {
                    @Override
                    public void userSelectedAValue(HashMap<String, String> value) {
                        // A choice updates the button, ssid and the symbol and notification
                        // controls together, so a label choice hides the network-only controls.
                        ssidButton.setText(value.get("Text"));
                        ssid = value.get("Text");
                        setSymbolAndNotifications();
                    }

                    @Override
                    public void userCanceled() {
                    }
                });
                ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                ssidSelectionDialog.show();
            }
        }

        else if (viewId == R.id.regular_speedtest_dialog_firstExecution_Date) {
            // Changing the date keeps the chosen hour and minute and zeroes the seconds, then
            // pushes the end forward if it now lies before the start.
            DatePickerDialog startDatePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String startDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                    startDateButton.setText(startDate);
                    startDateAndTimeCalender.set(year, monthOfYear, dayOfMonth,
                            startDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                            startDateAndTimeCalender.get(Calendar.MINUTE),
                            0);
                    checkIfEndBeforeStart();
                    helpDialogs.showExactTimingHelp(activity);
                }
            }, startDateAndTimeCalender.get(Calendar.YEAR), startDateAndTimeCalender.get(Calendar.MONTH), startDateAndTimeCalender.get(Calendar.DAY_OF_MONTH));
            startDatePicker.setTitle("Select Date");
            startDatePicker.show();
        }

        else if (viewId == R.id.regular_speedtest_dialog_firstExecution_Time) {
            // The time picker uses 24-hour mode; the new time keeps the chosen date and zeroes the
            // seconds, followed by the same end check as the date picker.
            TimePickerDialog startTimePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    startTimeButton.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                    startDateAndTimeCalender.set(startDateAndTimeCalender.get(Calendar.YEAR),
                            startDateAndTimeCalender.get(Calendar.MONTH),
                            startDateAndTimeCalender.get(Calendar.DAY_OF_MONTH),
                            selectedHour,
                            selectedMinute,
                            0);
                    checkIfEndBeforeStart();
                    helpDialogs.showExactTimingHelp(activity);
                }
            }, startDateAndTimeCalender.get(Calendar.HOUR_OF_DAY), startDateAndTimeCalender.get(Calendar.MINUTE), true);
            startTimePicker.setTitle("Select Time");
            startTimePicker.show();
        }

        else if (viewId == R.id.regular_speedtest_dialog_lastExecution_Date) {
            // The end pickers do not call checkIfEndBeforeStart, so an end before the start can be
            // chosen; done then shows EndsBeforeItStarts.
            DatePickerDialog endDatePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String endDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
                    endDateButton.setText(endDate);
                    endDateAndTimeCalender.set(year, monthOfYear, dayOfMonth,
                            endDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                            endDateAndTimeCalender.get(Calendar.MINUTE),
                            0);
                }
            }, endDateAndTimeCalender.get(Calendar.YEAR), endDateAndTimeCalender.get(Calendar.MONTH), endDateAndTimeCalender.get(Calendar.DAY_OF_MONTH));
            endDatePicker.setTitle("Select Date");
            endDatePicker.show();
        }

        else if (viewId == R.id.regular_speedtest_dialog_lastExecution_Time) {
            TimePickerDialog endTimePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    endTimeButton.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                    endDateAndTimeCalender.set(endDateAndTimeCalender.get(Calendar.YEAR),
                            endDateAndTimeCalender.get(Calendar.MONTH),
                            endDateAndTimeCalender.get(Calendar.DAY_OF_MONTH),
                            selectedHour,
                            selectedMinute,
                            0);
                }
            }, endDateAndTimeCalender.get(Calendar.HOUR_OF_DAY), endDateAndTimeCalender.get(Calendar.MINUTE), true);
            endTimePicker.setTitle("Select Time");
            endTimePicker.show();
        }

        else if (viewId == R.id.regular_speedtest_dialog_repeat_test_Switch) {
            // Turning repetition on reveals the interval and end controls and, if the end lies
            // before the start, resets it to start plus one day before refreshing both end
            // buttons.
            if(repeatTestSwitch.isChecked()){
                helpDialogs.showExactTimingHelp(activity);
                repeatTestValuesLayout.setVisibility(View.VISIBLE);
                regularSpeedtestEndDateLayout.setVisibility(View.VISIBLE);
                if(endDateAndTimeCalender.getTimeInMillis() < startDateAndTimeCalender.getTimeInMillis()){
                    endDateAndTimeCalender.setTimeInMillis(startDateAndTimeCalender.getTimeInMillis() + endTimeDifferenceDefault);

                }
                String endDate = endDateAndTimeCalender.get(Calendar.DAY_OF_MONTH) + "-" +
                        (endDateAndTimeCalender.get(Calendar.MONTH) + 1) + "-" +
                        endDateAndTimeCalender.get(Calendar.YEAR);
                String endTime = String.format("%02d:%02d",
                        endDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                        endDateAndTimeCalender.get(Calendar.MINUTE));
                endDateButton.setText(endDate);
                endTimeButton.setText(endTime);
            } else {
                // Turning repetition off only hides the controls; the end calendar and picker
                // values are kept for later and ignored by done.
                repeatTestValuesLayout.setVisibility(View.GONE);
                regularSpeedtestEndDateLayout.setVisibility(View.GONE);
            }
        }

        else if (viewId == R.id.regular_speedtest_dialog_lastExecution_switch) {
            if (endDateSwitch.isChecked()) {
                regularSpeedtestEndDatePickerLayout.setVisibility(View.VISIBLE);
            } else {
                regularSpeedtestEndDatePickerLayout.setVisibility(View.GONE);
            }
        }

        else if (viewId == R.id.regular_speedtest_dialog_done) {
            // Done computes the next run, interval and end, runs the checks in order and, when all
            // pass, schedules the test and closes the dialog; any failing check shows one warning
            // and keeps the dialog open.
            long nextExecutionInMillis = startDateAndTimeCalender.getTimeInMillis();
            long repetetionInMillis;

            if (repeatTestSwitch.isChecked()) {
                long daysLong = repeatTestEditTextDaysPicker.getValue();
                long hoursLong = repeatTestEditTextHoursPicker.getValue();
                long minutesLong = repeatTestEditTextMinutesPicker.getValue();
                // Interval is built from the three pickers by getTimes.daysHoursMinutesToMillis.
                repetetionInMillis = getTimes.daysHoursMinutesToMillis(daysLong, hoursLong, minutesLong);

                //Check if nextExecution is in the past and set to next execution date
                if ((nextExecutionInMillis < System.currentTimeMillis()) && (repetetionInMillis != 0)) {
                    nextExecutionInMillis = getTimes.getNextExecutionInMillis(nextExecutionInMillis, repetetionInMillis);
                }
            }
            else {
                // A one-off test stores Long.MAX_VALUE for both interval and end, so the end check
                // cannot fail for it and onCreate later shows one day instead.
                repetetionInMillis = Long.MAX_VALUE;
            }

            long endDateInMillis;
            if (repeatTestSwitch.isChecked()) {
                endDateInMillis = endDateAndTimeCalender.getTimeInMillis();
            }
            else {
                endDateInMillis = Long.MAX_VALUE;
            }

            Boolean repeatTest = repeatTestSwitch.isChecked();
            Boolean waitIfBusy = waitIfBusySwitch.isChecked();

            BackgroundSpeedTestSettings backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();

            // Check order: start in the past, start after the end, interval shorter than the
            // minimum, then missing network; only the first failing check reports.
            if (nextExecutionInMillis < System.currentTimeMillis()) {
                warningDialogs.DateInThePast(activity);
            }

            else if (nextExecutionInMillis > endDateInMillis) {
                warningDialogs.EndsBeforeItStarts(activity);
            }

            else if (repeatTest && (repetetionInMillis < backgroundSpeedTestSettings.MinTestInterval(activity) * 60000L)) {
                warningDialogs.RepetiotionToOften(activity);
            }

            else if (ssid == null || ssid.equalsIgnoreCase("noSSID")) {
                // A missing network is not shown as a dialog; the view scrolls to the top and the
                // network button blinks to draw attention to it.
                if(scrollView != null) scrollView.fullScroll(ScrollView.FOCUS_UP);
                ViewBlinking viewBlinking = new ViewBlinking();
                viewBlinking.viewBlinkSize(ssidButton);
            }

            else {
                // Check if maximum entries are exceeded
                CountAutomaticSpeedTests countAutomaticSpeedTests = new CountAutomaticSpeedTests();
                // CountAutomaticSpeedTests decides whether this schedule, together with the
                // existing ones, would pass the allowed maximum; testID is passed along with the
                // times.
                if (countAutomaticSpeedTests.newEntryExeedsMaximumCounts(activity, nextExecutionInMillis,  endDateInMillis, repeatTest,  nextExecutionInMillis,  endDateInMillis,  repetetionInMillis, testID)) {
                    warningDialogs.ExceedsMaximumCounts(activity);
                }

                //Warning that devices with doze can be stopped from exact timing, so it is possible that the test is more than a few minutes deviated from now
                else if (!(new BatteryOptimization().isIgnoringBatteryOptimizations(activity)) && exactTimingSwitch.isChecked()) {

                    // Copies of the computed values are made final so the OK listener can use
                    // them.
                    final Long nextExecutionInMillisFinal = nextExecutionInMillis;
                    final Long repetiotionInMillisFinal = repetetionInMillis;
                    final Long endDateInMillisFinal = endDateInMillis;

                    final Dialog dialog  = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.warning_dialog);
                    dialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));

                    //Set title of the dialog
                    final TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
                    title.setText(activity.getResources().getString(R.string.Warning));

                    //Set text of the dialog
                    final TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
                    text.setText(activity.getResources().getString(R.string.BatteryOptimisationWarning));

                    final Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
                    dialogNoButton.setText(R.string.Cancel);
                    dialogNoButton.setVisibility(View.VISIBLE);
                    dialogNoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
                    dialogOKButton.setText(R.string.OK);
                    dialogOKButton.setVisibility(View.VISIBLE);
                    dialogOKButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Maps a localized type label back to its connectionType key and
                            // clears ssid, so the schedule carries either a network name or a
                            // type; comparison is against the current locale's strings.
                            if (ssid.equalsIgnoreCase(activity.getResources().getString(R.string.WiFi))){
                                connectionType = "WiFi";
                                ssid = null;
                            }
                            else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Cellular))){
                                connectionType = "Cellular";
                                ssid = null;
                            }
                            else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Ethernet))){
                                connectionType = "Ethernet";
                                ssid = null;
                            }
                            RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                            // Schedules with the confirmed values and closes both the warning and
                            // this dialog.
                            repeatingSpeedTestAlarmReciever.SetRepeatingTest(activity, ssid, nextExecutionInMillisFinal, repetiotionInMillisFinal, endDateInMillisFinal, testID, true, repeatTest, waitIfBusy, "RepeatingSpeedTest", connectionType, exactTimingSwitch.isChecked());
                            dialog.dismiss();
                            dismiss();
                        }
                    });

                    dialog.show();
                }

                else {
                    // Same label-to-type mapping as in the confirmation path, applied here without
                    // a warning before scheduling.
                    if (ssid.equalsIgnoreCase(activity.getResources().getString(R.string.WiFi))){
                        connectionType = "WiFi";
                        ssid = null;
                    }
                    else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Cellular))){
                        connectionType = "Cellular";
                        ssid = null;
                    }
                    else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Ethernet))){
                        connectionType = "Ethernet";
                        ssid = null;
                    }
                    RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                    repeatingSpeedTestAlarmReciever.SetRepeatingTest(activity, ssid, nextExecutionInMillis, repetetionInMillis, endDateInMillis, testID, true, repeatTest, waitIfBusy, "RepeatingSpeedTest", connectionType, exactTimingSwitch.isChecked());
                    dismiss();
                }
            }
        }
        else if (viewId == R.id.regular_speedtest_dialog_delete) {
            // Delete removes a stored schedule only when editing; for a new test it just closes
            // the dialog.
            if(testID != null) {
                RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
                repeatingSpeedTestAlarmReciever.RemoveRepeatingTest(activity, testID);
            }
            dismiss();
        }
        else if (viewId == R.id.regular_speedtest_dialog_symbol) {
            // The symbol image and the change-symbol button open the same flow but log different
            // analytics labels.
            changeSymbol();
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings, "Button", "Symbol");
        }
        else if (viewId == R.id.regular_speedtest_dialog_setSymbol) {
            changeSymbol();
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings, "Button", "ChangeSymbol");
        }

        else if (viewId == R.id.regular_speedtest_dialog_BackgroundNotifications) {
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings, "Button", "BackgroundNotificationsRegularTestDialog");
            // Opens notification settings for the current ssid; the button is only made visible
            // for a named network by setSymbolAndNotifications.
            AutomaticNotificationSetupDialog automaticNotificationSetupDialog = new AutomaticNotificationSetupDialog(activity, ssid);
            automaticNotificationSetupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            automaticNotificationSetupDialog.show();
        }
    }

    /**
     * Each local "SymbolUpdate" broadcast reloads the symbol and notification controls for the
     * current ssid.
     */
    private BroadcastReceiver regularSpeedTestReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSymbolAndNotifications();
        }
    };

    /**
     * Opens the set-symbol dialog prefilled with the symbol and color parsed from the current key;
     * without a stored key it looks the network up and opens either the set dialog or the select
     * dialog, and does nothing when ssid is null, empty or "NO SSID".
     */
    private void changeSymbol() {
        SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
        if (symbol != null) {
            String symbolString = symbol;
            HistoryListOptionsSetSymbolDialog historyListOptionsSetSymbolDialog = new HistoryListOptionsSetSymbolDialog(activity, null, ssid, symbolsForHistory.symbolStringFromKey(symbolString), symbolsForHistory.colorStringFromKey(symbolString), true);
            historyListOptionsSetSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            historyListOptionsSetSymbolDialog.show();
        }
        else {
            String key = null;
            if(ssid != null && !ssid.equalsIgnoreCase("NO SSID") && !ssid.equalsIgnoreCase("")) key = ssid;
            if(key != null){
                // This local Drawable shadows the symbol field, which is left unchanged here; the
                // field is only filled by setSymbolAndNotifications.
                Drawable symbol = symbolsForHistory.drawableForIdentifier(activity, key, false);
                if (symbol != null) {
                    String symbolString = symbolsForHistory.getSymbolColorKeyForIdentifier(activity, key);
                    HistoryListOptionsSetSymbolDialog historyListOptionsSetSymbolDialog = new HistoryListOptionsSetSymbolDialog(activity, null, ssid, symbolsForHistory.symbolStringFromKey(symbolString), symbolsForHistory.colorStringFromKey(symbolString), true);
                    historyListOptionsSetSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    historyListOptionsSetSymbolDialog.show();
                }
                else {
                    HistoryListOptionsSelectSymbolDialog historyListOptionsSelectSymbolDialog = new HistoryListOptionsSelectSymbolDialog(activity, null, ssid, null, null, false);
                    historyListOptionsSelectSymbolDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    historyListOptionsSelectSymbolDialog.show();
                }
            }
        }
    }

    /**
     * Connection-type labels and a null ssid have no per-network symbol or notification settings,
     * so those controls are hidden and symbol is cleared; a network name shows them and loads its
     * symbol if one exists.
     */
    private void setSymbolAndNotifications(){
        if(ssid == null) {
            symbolImageView.setVisibility(View.GONE);
            changeSymbolButton.setVisibility(View.GONE);
            symbolLayout.setVisibility(View.GONE);
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);
            symbol = null;
        }

        else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.WiFi))) {
            symbolImageView.setVisibility(View.GONE);
            changeSymbolButton.setVisibility(View.GONE);
            symbolLayout.setVisibility(View.GONE);
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);
            symbol = null;
        }

        else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Cellular))) {
            symbolImageView.setVisibility(View.GONE);
            changeSymbolButton.setVisibility(View.GONE);
            symbolLayout.setVisibility(View.GONE);
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);
            symbol = null;
        }

        else if(ssid.equalsIgnoreCase(activity.getResources().getString(R.string.Ethernet))) {
            symbolImageView.setVisibility(View.GONE);
            changeSymbolButton.setVisibility(View.GONE);
            symbolLayout.setVisibility(View.GONE);
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);
            symbol = null;
        }

        else {
            backgroundNotificationsSettingsButton.setVisibility(View.VISIBLE);
            symbolLayout.setVisibility(View.VISIBLE);
            changeSymbolButton.setVisibility(View.VISIBLE);
            SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
            // The symbol image is shown only when SymbolsForHistory returns a drawable; the key
            // saved with it lets changeSymbol prefill the dialog.
            Drawable symbolDrawable = symbolsForHistory.drawableForIdentifier(activity, ssid, true);
            if (symbolDrawable != null) {
                symbol = symbolsForHistory.getSymbolColorKeyForIdentifier(activity, ssid);
                symbolImageView.setVisibility(View.VISIBLE);
                symbolImageView.setImageDrawable(symbolDrawable);
            }
            else {
                symbolImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the start calendar to its buttons, with the date as day-month-year without padding
     * and the time as zero-padded HH:mm, so 9:05 shows as "09:05".
     */
    private void setStartDateAndTime(){
        String startDate = startDateAndTimeCalender.get(Calendar.DAY_OF_MONTH) + "-" +
                (startDateAndTimeCalender.get(Calendar.MONTH) + 1) + "-" +
                startDateAndTimeCalender.get(Calendar.YEAR);
        String startTime = String.format("%02d:%02d",
                startDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                startDateAndTimeCalender.get(Calendar.MINUTE));

        startDateButton.setText(startDate);
        startTimeButton.setText(startTime);
    }

    /**
     * Only a start strictly after the end resets the end to start plus one day; an equal start and
     * end is left as is.
     */
    private void checkIfEndBeforeStart(){
        if(startDateAndTimeCalender.getTimeInMillis() > endDateAndTimeCalender.getTimeInMillis()){
            endDateAndTimeCalender.setTimeInMillis(startDateAndTimeCalender.getTimeInMillis() + endTimeDifferenceDefault);
            setEndDateAndTime();
        }
    }

    /**
     * Writes the end calendar to its buttons in the same formats used for the start.
     */
    private void setEndDateAndTime(){
        String endDate = endDateAndTimeCalender.get(Calendar.DAY_OF_MONTH) + "-" +
                (endDateAndTimeCalender.get(Calendar.MONTH) + 1) + "-" +
                endDateAndTimeCalender.get(Calendar.YEAR);
        String endTime = String.format("%02d:%02d",
                endDateAndTimeCalender.get(Calendar.HOUR_OF_DAY),
                endDateAndTimeCalender.get(Calendar.MINUTE));
        endDateButton.setText(endDate);
        endTimeButton.setText(endTime);
    }
}
