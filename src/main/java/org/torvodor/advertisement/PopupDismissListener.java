/*
 * On every dialog dismissal, runs GeneralAdvertisementInfos.popupDialogs for the activity captured
 * at construction; Android's Dialog.cancel also dismisses, so this fires after cancellations too.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.content.DialogInterface;

class PopupDismissListener implements DialogInterface.OnDismissListener {

        final Activity activity;

        final GeneralAdvertisementInfos generalAdvertisementInfos;

        public PopupDismissListener(GeneralAdvertisementInfos generalAdvertisementInfos, Activity activity)
        {
            this.generalAdvertisementInfos = generalAdvertisementInfos;

            this.activity = activity;

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            generalAdvertisementInfos.popupDialogs(activity);
        }
}
