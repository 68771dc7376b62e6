/*
 * Reports location as usable only when the location permissions are granted and the device
 * location setting is on. On KitKat and later the setting is read as the location mode; on older
 * releases it is read as the list of allowed providers.
 */
package org.torvodor.locationservices;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class IsLocationWorking {

    public boolean locationWorking(Context ctx) {
        return new LocationPermissions().permissionsGranted(ctx) && isLocationEnabled(ctx);
    }

    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // setting unknown ... assume available
                return true;
            }

            // Any mode other than off, such as battery saving or device only, counts as enabled.
            return !(locationMode == Settings.Secure.LOCATION_MODE_OFF);

        } else {
            try {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            } catch (Exception e) {
                e.printStackTrace();
                // setting unknown ... assume available
                return true;
            }
            // A null or empty providers string means that no provider is allowed.
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
