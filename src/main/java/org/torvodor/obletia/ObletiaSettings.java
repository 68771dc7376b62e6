/*
 * Writes the flag "isActive" into the private "Obletia" preferences; apply() stores it in the
 * background and returns at once.
 */
package org.torvodor.obletia;

import android.app.Activity;
import android.content.Context;

/**
 * Stores whether the Obletia location library is switched on by the configuration server.
 */
public class ObletiaSettings {

    public void setObletiaActive(Activity activity, boolean active){
        activity.getSharedPreferences("Obletia", Context.MODE_PRIVATE).edit().putBoolean("isActive", active).apply();
    }
}
