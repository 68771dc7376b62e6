/*
 * Full-screen dialog that shows the background speed test switches, the fixed repetition interval
 * in days and two notification switches. onCreate loads each one from BackgroundSpeedTestSettings
 * or SendAutomaticNotification. Each switch change is stored at once and shows or hides dependent
 * sections: the settings block follows the perform switch, the optimal-interval row follows the
 * repeat switch, and the day field follows the optimal switch. The day field is saved only when
 * done is pressed, which then sends a local "RegularSpeedTestUpdate" broadcast and dismisses the
 * dialog. The view fields are assigned in onCreate, so the listeners depend on onCreate having
 * run.
 */
package org.torvodor.backgroundSpeedTest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.notifications.SendAutomaticNotification;
import org.torvodor.notifications.WarningDialogs;
import org.torvodor.speedspotlibrary.R;

/**
 * Acts as the single listener for every switch and for the done button, telling them apart by view
 * id.
 */
public class BackgroundSpeedTestSettingsDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

    Switch performBackgroundTest, repeatTest, optimalRepetitionInterval, waitIfBusy, notifyNewNetworks, notifyCurrentNetworks;
    View optimalIntervalView, repetitionIntervalView, settingsView;
    EditText intervalDays;
    private View done;
    /**
     * Serves as the Context for all preference reads and writes and for the broadcast.
     */
    private Activity activity;
    BackgroundSpeedTestSettings backgroundSpeedTestSettings;
    SendAutomaticNotification sendAutomaticNotification;
    final WarningDialogs warningDialogs = new WarningDialogs();
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;


    public BackgroundSpeedTestSettingsDialog(Activity activity){
        super(activity);
        this.activity = activity;
        backgroundSpeedTestSettings = new BackgroundSpeedTestSettings();
        sendAutomaticNotification = new SendAutomaticNotification();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.background_speedtest_dialog);

        // Dialog windows wrap their content by default, so the window is stretched to fill the
        // screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        performBackgroundTest = (Switch) findViewById(R.id.BackgroundSpeedTest_SettingsDialog_PerformTest_switch);
        // Each switch gets its stored state before its listener is attached, so this setChecked
        // does not write back to storage.
        performBackgroundTest.setChecked(backgroundSpeedTestSettings.performBackgroundTests(activity));
        performBackgroundTest.setOnCheckedChangeListener(this);

        repeatTest = (Switch) findViewById(R.id.background_speedtest_dialog_repeat_test_Switch);
        repeatTest.setChecked(backgroundSpeedTestSettings.repeatBackgroundTests(activity));
        repeatTest.setOnCheckedChangeListener(this);

        optimalRepetitionInterval = (Switch) findViewById(R.id.background_speedtest_dialog_repeat_test_optimalInterval_Switch);
        optimalRepetitionInterval.setChecked(backgroundSpeedTestSettings.backgroundTestIntervalTypeOptimal(activity));
        optimalRepetitionInterval.setOnCheckedChangeListener(this);

        waitIfBusy = (Switch) findViewById(R.id.background_speedtest_dialog_waitIfBusy_Switch);
        waitIfBusy.setChecked(backgroundSpeedTestSettings.backgroundTestWaitIfBusy(activity));
        waitIfBusy.setOnCheckedChangeListener(this);

        // Because repeatBackgroundTests is forced true when only HBTs are on, this row can show
        // even if the stored repeat flag is false.
        if(backgroundSpeedTestSettings.repeatBackgroundTests(activity)){
            optimalIntervalView = findViewById(R.id.background_speedtest_dialog_repeat_test_optimalInterval_layout);
            optimalIntervalView.setVisibility(View.VISIBLE);
        }else {
            optimalIntervalView = findViewById(R.id.background_speedtest_dialog_repeat_test_optimalInterval_layout);
            optimalIntervalView.setVisibility(View.GONE);
        }
        // At startup the day field's visibility depends only on the optimal-interval flag.
        if(backgroundSpeedTestSettings.backgroundTestIntervalTypeOptimal(activity)){
            repetitionIntervalView = findViewById(R.id.background_speedtest_dialog_repetition_rate_values_layout);
            repetitionIntervalView.setVisibility(View.GONE);
        }else{
            repetitionIntervalView = findViewById(R.id.background_speedtest_dialog_repetition_rate_values_layout);
            repetitionIntervalView.setVisibility(View.VISIBLE);
        }

        if(backgroundSpeedTestSettings.performBackgroundTests(activity)){
            settingsView = findViewById(R.id.background_speedtest_dialog_settings);
            settingsView.setVisibility(View.VISIBLE);
        }else{
            settingsView = findViewById(R.id.background_speedtest_dialog_settings);
            settingsView.setVisibility(View.GONE);
        }

        intervalDays = (EditText) findViewById(R.id.background_speedtest_dialog_repetition_rate_days);
        // Converts stored milliseconds to whole days by integer division, dropping any remainder.
        // For example, 129,600,000 ms (1.5 days) shows as 1. The divisor 86,400,000 fits in an
        // int.
        Long minimalIntervalInDays = backgroundSpeedTestSettings.getMinimumConstantRepetitionIntervalInMillis(activity) / (1000*60*60*24);
        intervalDays.setText("" + minimalIntervalInDays);

        notifyNewNetworks = (Switch) findViewById(R.id.background_speedtest_dialog_notification_newNetworks_Switch);
        notifyNewNetworks.setChecked(sendAutomaticNotification.notificationsForNewBackgroundTests(activity));
        notifyNewNetworks.setOnCheckedChangeListener(this);

        notifyCurrentNetworks = (Switch) findViewById(R.id.background_speedtest_dialog_notification_currentSpeed_Switch);
        notifyCurrentNetworks.setChecked(sendAutomaticNotification.notificationsForCurrentWiFiSpeed(activity));
        notifyCurrentNetworks.setOnCheckedChangeListener(this);


        done = findViewById(R.id.BackgroundSpeedTest_SettingsDialog_done);
        done.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.BackgroundSpeedTest_SettingsDialog_done) {
            try {
                // Text that is not a whole number also throws here and keeps the stored value.
                // Otherwise the value is stored as days × 86,400,000 ms, so 3 becomes 259,200,000.
                Long minimalIntervalInDays = Long.parseLong(intervalDays.getText().toString());
                backgroundSpeedTestSettings.setMinimumConstantRepetitionIntervalInMillis(activity,  minimalIntervalInDays * (1000*60*60*24));
            } catch (NumberFormatException e) {
                // An emptied field keeps the stored interval
            }

            // The broadcast goes through LocalBroadcastManager to receivers in this process, and
            // it is sent even when parsing failed.
            Intent intent = new Intent("RegularSpeedTestUpdate");//action
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            dismiss();
        }
    }

    /**
     * Sums days, hours and minutes into milliseconds using long arithmetic. For example, 1 day, 2
     * hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000. It then splits
     * the total back into parts only to log them.
     */
    private Long daysHoursMinutesToMillis(Long days, Long hours, Long minutes){

        Long millis = 0L;

        millis += days * 24L * 60L * 60L * 1000L;
        millis += hours * 60L * 60L * 1000L;
        // minutes is a Long, so multiplying by the int 60 still yields a long.
        millis += minutes * 60 * 1000L;

        Long repetitionDays = millis / 24 / 60 / 60 / 1000;
        Long repetitionHours = (millis - (repetitionDays *24 * 60 * 60 * 1000)) / 60 / 60 / 1000;
        Long repetitionMinutes = (millis - (repetitionDays *24 * 60 * 60 * 1000) - repetitionHours * 60 * 60 * 1000) / 60  / 1000;

        Log.d("Test", "days: " + repetitionDays + "hours: " + repetitionHours + "Minutes: " + repetitionMinutes);

        return millis;
    }

    /**
     * Each branch stores the new state immediately, without waiting for done.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        if (id == R.id.BackgroundSpeedTest_SettingsDialog_PerformTest_switch) {
            backgroundSpeedTestSettings.setPerformBackgroundTests(activity, isChecked);
            if(isChecked){
                settingsView.setVisibility(View.VISIBLE);
            }else{
                settingsView.setVisibility(View.GONE);
            }
        } else if (id == R.id.background_speedtest_dialog_repeat_test_Switch) {
            backgroundSpeedTestSettings.setRepeatBackgroundTests(activity, isChecked);
            // Turning repeat on restores the day field according to the optimal switch's current
            // state. Turning it off hides both dependent rows.
            if(isChecked) {
                optimalIntervalView.setVisibility(View.VISIBLE);
                if(optimalRepetitionInterval.isChecked())
                    repetitionIntervalView.setVisibility(View.GONE);
                else
                    repetitionIntervalView.setVisibility(View.VISIBLE);
            }else {
                optimalIntervalView.setVisibility(View.GONE);
                repetitionIntervalView.setVisibility(View.GONE);
            }
        } else if (id == R.id.background_speedtest_dialog_repeat_test_optimalInterval_Switch) {
            backgroundSpeedTestSettings.setBackgroundTestIntervalTypeOptimal(activity, isChecked);
            if(isChecked)
                repetitionIntervalView.setVisibility(View.GONE);
            else
                repetitionIntervalView.setVisibility(View.VISIBLE);
        } else if (id == R.id.background_speedtest_dialog_waitIfBusy_Switch) {
            backgroundSpeedTestSettings.setBackgroundTestWaitIfBusy(activity, isChecked);
        } else if (id == R.id.background_speedtest_dialog_notification_newNetworks_Switch) {
            // Reads the switch's own isChecked instead of the argument; both hold the same value
            // during this callback.
            sendAutomaticNotification.notificationsForNewBackgroundTests(activity, notifyNewNetworks.isChecked());
        } else if (id == R.id.background_speedtest_dialog_notification_currentSpeed_Switch) {
            sendAutomaticNotification.notificationsForCurrentWiFiSpeed(activity, notifyCurrentNetworks.isChecked());
        }
    }

}
