/*
 * Broadcast receiver that passes each received broadcast to ConnectionChangeHandlerBSTOnly,
 * optionally skipping the sticky broadcast that Android replays at registration.
 */
package org.torvodor.speedspotapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.torvodor.speedtest.ConnectionChangeHandlerBSTOnly;

public class BSTReceiver extends BroadcastReceiver {

    private boolean sticky = true;

    public BSTReceiver() {
    }

    public BSTReceiver(boolean sticky) {
        this.sticky = sticky;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With sticky false, only the replayed initial sticky broadcast is skipped; live
        // broadcasts always pass.
        if(sticky || !isInitialStickyBroadcast()) {
            ConnectionChangeHandlerBSTOnly connectionChangeHandlerBSTOnly = new ConnectionChangeHandlerBSTOnly();
            connectionChangeHandlerBSTOnly.handleBroadcast(context);
        }
    }
}
