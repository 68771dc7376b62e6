/*
 * Click handler that dismisses the Dialog given to its constructor whenever the view it is
 * attached to is clicked.
 */
package org.torvodor.advertisement;

import android.app.Dialog;
import android.view.View;

class DismissOnClickListener implements View.OnClickListener {

    final NativeAdsDialog nativeAdsDialog;
    final Dialog dialog;
    public DismissOnClickListener(NativeAdsDialog nativeAdsDialog, Dialog dialog)
    {
        this.nativeAdsDialog = nativeAdsDialog;
        this.dialog = dialog;
    }



    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
