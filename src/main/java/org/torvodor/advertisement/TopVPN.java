/*
 * Turns a feature on only when two switches agree: a stored preference and a boolean resource,
 * both named TopVPNActive. When both are on, initializeTopVPNIfActive hands the activity to
 * initializeTopVPN. A private helper can tell local listeners that settings changed.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.torvodor.speedspotlibrary.R;

public class TopVPN {

    public TopVPN(){
        super();
    }

    public void initializeTopVPN(Activity activity, boolean activate){
        if(activity!=null && activity.getResources().getBoolean(R.bool.TopVPNActive)){
        }
    }

    public void initializeTopVPNIfActive(Activity activity){
        // The preference defaults to false, so a missing key keeps the feature off.
        if (activity != null && activity.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("TopVPNActive", false) && activity.getResources().getBoolean(R.bool.TopVPNActive)) {
            initializeTopVPN(activity, false);
        }
    }

    public void disableTopVPN(Activity activity){
    }

    private void updateSettingsBroadcast(Context context){
        if (context!=null){
            // The intent has only the action "SettingsUpdate" and no extras, and it goes out
            // through the in-process LocalBroadcastManager.
            Intent intent = new Intent("SettingsUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
