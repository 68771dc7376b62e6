/*
 * Dismisses its dialog field on click; there is no constructor, so the field must be assigned
 * before the first click.
 */
package org.torvodor.advertisement;

import android.app.Dialog;
import android.view.View;

class SecondDismissOnClickListener implements View.OnClickListener {
    NativeAdsDialog nativeAdsDialog;
    Dialog dialog;


    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }
}
