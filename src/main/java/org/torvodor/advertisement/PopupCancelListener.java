/*
 * When a dialog is cancelled, runs GeneralAdvertisementInfos.popupDialogs for the activity
 * captured at construction, so the rate-to-remove-ads popup or the TopVPN prompt can follow the
 * cancelled dialog.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.content.DialogInterface;

class PopupCancelListener implements DialogInterface.OnCancelListener {


    final Activity activity;

    final GeneralAdvertisementInfos generalAdvertisementInfos;

    public PopupCancelListener(GeneralAdvertisementInfos generalAdvertisementInfos, Activity activity)
    {
        this.generalAdvertisementInfos = generalAdvertisementInfos;

        this.activity = activity;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        generalAdvertisementInfos.popupDialogs(activity);
    }

}
