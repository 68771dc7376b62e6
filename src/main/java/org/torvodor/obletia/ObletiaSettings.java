package org.torvodor.obletia;

import android.app.Activity;

/**
 * Stores whether the Obletia location library is switched on by the configuration server.
 */
public class ObletiaSettings {

    public void setObletiaActive(Activity activity, boolean active){
        activity.getSharedPreferences("Obletia", 0).edit().putBoolean("isActive", active).apply();
    }
}
