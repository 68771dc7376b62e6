package com.pelbedex.speedcheck.speedtestfree;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseUser;

import org.torvodor.speedspotapi.SpeedTestAPIExtras;
import org.torvodor.support.ConnectToSpeedTestApi;

/**
 * Connects Parse and the speed-test library before any activity or service starts.
 */
public class SpeedCheckApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // every Parse path of the app expects a current user, anonymous until the user logs in
        ParseUser.enableAutomaticUser();

        new ConnectToSpeedTestApi().connectToSpeedTestAPI(this, true);
        // background tests on a network change or the charger; the state at registration starts none
        new SpeedTestAPIExtras().registerBSTReceiver(this, false);
    }
}
