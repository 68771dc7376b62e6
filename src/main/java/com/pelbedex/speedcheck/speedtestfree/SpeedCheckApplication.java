/*
 * Runs once per process start. It configures Parse from string resources, turns on automatic
 * users, connects the speed-test library and registers a receiver that hands network and charger
 * events to ConnectionChangeHandlerMaster.
 */
package com.pelbedex.speedcheck.speedtestfree;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.parse.Parse;
import com.parse.ParseUser;

import org.torvodor.speedtest.ConnectionChangeHandlerMaster;
import org.torvodor.support.ConnectToSpeedTestApi;

/**
 * Connects Parse and the speed-test library before any activity or service starts.
 */
public class SpeedCheckApplication extends Application {

    @Override
    public void onCreate() {
        // Parse.initialize must come before enableAutomaticUser, which works on the configured
        // client.
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // every Parse path of the app expects a current user, anonymous until the user logs in
        ParseUser.enableAutomaticUser();

        new ConnectToSpeedTestApi().connectToSpeedTestAPI(this, true);
        // background tests, the IP record and the current-speed notification on a network change
        // or the charger; the state replayed at registration starts none of them
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // A charger connection calls the same handler as a network change, with the same three
        // true flags.
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        // Registered on the application itself, so the receiver lives as long as the process and
        // is never unregistered.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isInitialStickyBroadcast())
                    new ConnectionChangeHandlerMaster().handleConnectionChange(context, true, true, true);
            }
        }, filter);
    }
}
