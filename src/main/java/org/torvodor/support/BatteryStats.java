/*
 * Reads battery figures for speed test tracking from Android's BatteryManager service, which needs
 * API 21 (Lollipop) or later. The capacity readers return -1 on older devices or when a
 * SecurityException is caught, and report that failure to the shared analytics singleton and to a
 * log entry. roughTotalBatteryCapacity combines the two readers to estimate a full charge.
 * isCharging instead reads the sticky battery-changed broadcast, so it does not depend on the API
 * level check.
 */
package org.torvodor.support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.util.HashMap;

import org.torvodor.customlogs.CustomLogs;
import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;

/**
 * This class calculates the usage of the battery in connection to the Speed Test
 **/
public class BatteryStats {

    /**
     * Shared analytics singleton that every catch block in this class reports failures to.
     */
    final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

    public int remainingBatteryCapacity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BatteryManager myBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                // The charge counter is the remaining charge in microampere-hours, which
                // roughTotalBatteryCapacity scales up to a full charge.
                return myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            } catch (SecurityException e) {
                e.printStackTrace();
                analyticsEvents.createEvent(context,
                        R.string.AnalyticsCategoryBatteryStats,
                        "remainingBatteryCapacity",
                        e.toString());
                new CustomLogs().addLogEntry(context, "BatteryStats - remainingBatteryCapacity_" + e.toString());
            }
        }
        // -1 is the sentinel for "unavailable", returned below API 21 or after a caught exception.
        return -1;
    }

    public int remainingBatteryCapacityInPercent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                BatteryManager myBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                // This is the remaining charge as a percentage, from 0 to 100.
                return myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            } catch (SecurityException e) {
                e.printStackTrace();
                analyticsEvents.createEvent(context,
                        R.string.AnalyticsCategoryBatteryStats,
                        "remainingBatteryCapacityInPercent",
                        e.toString());
                new CustomLogs().addLogEntry(context, "BatteryStats - remainingBatteryCapacityInPercent_" + e.toString());
            }
        }
        return -1;
    }

    public long roughTotalBatteryCapacity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The int readings are widened to long here, so the multiplication by 100 below cannot
            // overflow int.
            long remainingCapacity = remainingBatteryCapacity(context);
            long remainingCapacityInPercent = remainingBatteryCapacityInPercent(context);
            // Both readings must be positive. This keeps the -1 sentinel out of the estimate and
            // stops a 0 percent reading from dividing by zero.
            if (remainingCapacity > 0 && remainingCapacityInPercent > 0) {
                // Integer estimate of a full charge. Example: 1,500,000 remaining at 50 percent
                // gives 1,500,000 * 100 / 50 = 3,000,000. The division truncates.
                long roughBatteryCapacity = remainingCapacity * 100 / remainingCapacityInPercent;
                return roughBatteryCapacity;
            }
        }
        return -1;
    }

    public boolean isCharging(Context context) {
        boolean isCharging = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent, or null if there is none, so no receiver is left registered.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            try {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, alongside the actively charging status.
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
            } catch (SecurityException e) {
                e.printStackTrace();
                analyticsEvents.createEvent(context,
                        R.string.AnalyticsCategoryBatteryStats,
                        "isCharging",
                        e.toString());
                new CustomLogs().addLogEntry(context, "BatteryStats - isCharging_" + e.toString());
            }
        }
        // Stays false when no broadcast was available or an exception was caught.
        return isCharging;
    }

    public void saveBatteryUsageToParse(final int batteryBeforeTest,
                                        final long roughBatteryTestUsage,
                                        HashMap<String, Object> resultMap,
                                        Integer totalSpeedtests) {
    }
}
