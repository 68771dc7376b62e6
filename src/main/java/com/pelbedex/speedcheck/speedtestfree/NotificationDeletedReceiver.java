/*
 * Records each dismissal of a speed notification in two preference files, keyed by the
 * notification's SSID extra: a running count and the time of the latest dismissal.
 */
package com.pelbedex.speedcheck.speedtestfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The delete intent of the speed notifications: counts the dismissal and stores its time for the
 * notification's network, which holds back that network's current-speed notification for 20 h.
 */
public class NotificationDeletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String SSID = intent.getStringExtra("SSID");
        SharedPreferences dismissedCounts = context.getSharedPreferences("AutomaticNotificationDismissedCount", Context.MODE_PRIVATE);
        // The count starts from 0 for an unseen SSID, so the first dismissal stores 1. apply
        // writes in the background without blocking the receiver.
        dismissedCounts.edit().putInt(SSID, dismissedCounts.getInt(SSID, 0) + 1).apply();
        context.getSharedPreferences("AutomaticNotificationDismissedLast", Context.MODE_PRIVATE).edit()
                .putLong(SSID, System.currentTimeMillis()).apply();
    }
}
