package org.torvodor.backgroundSpeedTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that restarts repeating speed tests.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Reactivates all scheduled speed tests.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs for any intent delivered here, since the action is not checked, and re-registers
        // every scheduled test.
        RepeatingSpeedTestAlarmReciever repeatingSpeedTestAlarmReciever = new RepeatingSpeedTestAlarmReciever();
        repeatingSpeedTestAlarmReciever.reactivateAllScheduledTests(context);
    }
}
