package org.torvodor.general;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.torvodor.speedspotlibrary.R;

/**
 * Detects whether the system may delay this app's timers through battery optimization, and offers
 * a way to the settings.
 */
public class BatteryOptimization {

    /**
     * Checks if the battery optimization settings ignore this app
     *
     * @param context The context of the application
     */
    public boolean isIgnoringBatteryOptimizations(Context context) {

        // Below API 23 there is no battery optimization to exempt from, so the result stays true.
        boolean isIgnoring = true;

        // only supported in API-version >=23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Checked against the package name from resources, not context.getPackageName().
                // The two must match for a correct answer.
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getResources().getString(R.string.PackageName));

            } catch (Exception e) {
                // Any failure counts as "not ignoring", so the warning is shown rather than
                // hidden.
                isIgnoring = false;
            }

            return isIgnoring;
        }

        return isIgnoring;
    }

    /**
     * Checks whether the API-version is at least 19
     *
     * @return boolean if the doze functionality is supported
     */
    public boolean deviceCanDoze() {
        // Only tests for API 19 or higher, nothing about the device's actual settings.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * Opens the battery optimization settings to turn off battery optimization for this app
     *
     * @param context The context of the application
     */
    public void gotoIgnoreBatteryOptimizations(Context context) {

        Intent intent = new Intent();
        // Opens the system list of battery optimization settings. The user still has to pick this
        // app there.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Shows a warning if battery optimization is not ignored. This is done by function isIgnoringBatteryOptimizations()
     *
     * @param context The context of the application
     */
    public void showWarningOfBatteryOptimization(final Context context) {

        // only warn if battery optimization is active for this app
        if (!isIgnoringBatteryOptimizations(context)) {

            // The context must be able to host a window, such as an Activity, for show() to work.
            final Dialog warningDialog = new Dialog(context);
            warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            warningDialog.setContentView(R.layout.warning_dialog);
            warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Image
            try {
                // A failure here only leaves the image hidden, and the dialog is still shown.
                ImageView warningDialogImage = (ImageView) warningDialog.findViewById(R.id.warning_dialog_image);
                warningDialogImage.setImageDrawable(context.getResources().getDrawable(R.drawable.battery_optimisation_setting));
                warningDialogImage.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView warningDialogTitle = (TextView) warningDialog.findViewById(R.id.warning_dialog_title);
            warningDialogTitle.setText(context.getResources().getString(R.string.TimingMightNotBeExact));

            TextView warningDialogText = (TextView) warningDialog.findViewById(R.id.warning_dialog_text);
            warningDialogText.setText(context.getResources().getString(R.string.TimingMightNotBeExactText));

            // The layout's "no" button is reused as the button that opens settings.
            Button dialogButtonCheckSettings = (Button) warningDialog.findViewById(R.id.warning_dialog_button_no);
            dialogButtonCheckSettings.setText(R.string.BatterySettings);
            dialogButtonCheckSettings.setVisibility(View.VISIBLE);
            dialogButtonCheckSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // open the battery optimization settings
                    gotoIgnoreBatteryOptimizations(context);

                    warningDialog.dismiss();
                }
            });

            Button dialogButtonOK = (Button) warningDialog.findViewById(R.id.warning_dialog_button_ok);
            dialogButtonOK.setText(R.string.OK);
            dialogButtonOK.setVisibility(View.VISIBLE);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    warningDialog.dismiss();
                }
            });

            warningDialog.show();
        }
    }
}
