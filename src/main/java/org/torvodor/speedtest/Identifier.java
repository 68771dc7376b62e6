/*
 * Reads a single meta-data entry from the app's own manifest and returns it as text, or null when
 * it is absent or blank.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app identifier sent to the servers from the manifest meta-data "torvodor_id".
 */
public class Identifier {

    /**
     * Returns null when the value is missing or empty.
     */
    public String appIdentifier(Context context){
        try {
            // GET_META_DATA is needed; without it the metaData bundle of ApplicationInfo is null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if(metaData == null)
                return null;
            // A numeric android:value is stored as a number, so it is read as an Object
            Object value = metaData.get("torvodor_id");
            // A value of only whitespace also counts as empty. Any other value is returned
            // untrimmed, so an integer 12345 comes back as "12345".
            if(value == null || value.toString().trim().equalsIgnoreCase(""))
                return null;
            return value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the exception is logged and the method
            // falls through to null.
            e.printStackTrace();
        }
        return null;
    }
}
