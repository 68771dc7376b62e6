package org.torvodor.general;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Local broadcasts stay inside this app's process.
 */
public class Broadcasts {

    /**
     * Sends a local broadcast to refresh the history layout
     *
     * @param context    The context of the application
     * @param fullUpdate Whether the receiver should do a full update of the history
     */
    public void updateHistroyBroadcast(final Context context, boolean fullUpdate) {

        // With a null context nothing is sent.
        if (context != null) {

            //Create intent instance
            Intent intent = new Intent("HistoryUpdate");
            // Receivers must listen for the action "HistoryUpdate" and read the boolean extra
            // "FullUpdate".
            intent.putExtra("FullUpdate", fullUpdate);

            //Send broadcast
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Sends the full update once the 500 ms in which the history list takes no other update have
     * passed after a local update sent just before; sent at once, the list would drop it. The wait
     * is on the wall clock, which the list reads.
     */
    public void updateHistroyBroadcastAfterLocalUpdate(final Context context) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateHistroyBroadcast(context, true);
                timer.cancel();
            }
        }, 600);
    }
}
