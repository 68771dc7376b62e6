/*
 * Registers and unregisters a BSTReceiver on the given Context for connectivity changes and
 * power-connected broadcasts.
 */
package org.torvodor.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.torvodor.speedspotapi.BSTReceiver;

public class RegisterReceiversForBST {

    /**
     * Static, so it is shared by all instances; each registerBSTReceiver call replaces it, and
     * unregister releases only the latest one.
     */
    private static BroadcastReceiver bstReceiver;

    public void registerBSTReceiver(Context context, boolean didInitTorvoDor) {

        bstReceiver = new BSTReceiver(didInitTorvoDor);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        context.registerReceiver(bstReceiver, filter);

    }

    public void unregisterBSTReceiver(Context context) {

        // Exceptions, such as unregistering a receiver that is not registered with this context,
        // are printed and ignored.
        try {
            if (context != null && bstReceiver != null) {

                context.unregisterReceiver(bstReceiver);

            }
        } catch (Exception e) {

            e.printStackTrace();

        }

    }

}
