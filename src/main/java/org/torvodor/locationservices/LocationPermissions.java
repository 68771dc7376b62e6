/*
 * Checks and requests location runtime permissions. permissionsGranted needs both fine and coarse
 * location, while fineLocationPermissionsGranted needs only fine. askForLocationPermission
 * requests fine location, either directly or after an explanatory dialog whose OK button makes the
 * request. The result reaches the activity's permission callback under the caller's requestCode.
 */
package org.torvodor.locationservices;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvodor.speedspotapi.R;

public class LocationPermissions {
    /**
     * Any exception thrown by either check is caught and reported as false.
     */
    public boolean permissionsGranted(Context ctx) {
        boolean permissionsAvailable = false;
        try {
            boolean fineLocationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (fineLocationPermission && coarseLocationPermission) {
                permissionsAvailable = true;
            }
        } catch (Exception e) {
            permissionsAvailable = false;
        }

        return permissionsAvailable;

    }

    public boolean fineLocationPermissionsGranted(Context ctx) {
        // A null context returns false without calling checkSelfPermission.
        return ctx != null
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForLocationPermission(final Activity activity, final int requestCode, boolean warningDialog) {
        // Only ACCESS_FINE_LOCATION is requested, and nothing happens if it is already granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                if (warningDialog) {
                    // With warningDialog set, the system request waits until the user presses OK
                    // in the dialog.
                    whyLocationSpeedTest(activity, requestCode); //add warning message
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            requestCode);
                }
            } else {
                // No rationale is due, as on the first request or after the user asked not to be
                // asked again, so the system request is made directly.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
            }
        }
    }

    /**
     * Builds a title-less dialog from the warning layout and fills it with the permission
     * explanation; pressing OK requests fine location and then dismisses the dialog.
     */
    public void whyLocationSpeedTest(final Activity activity, final int requestCode) {
        // custom dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sssdk_warning_dialog_torvodor);
        // Clearing the window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // set the custom dialog values
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.warning_dialog_title);
        dialogTitle.setText(activity.getResources().getString(R.string.WhyLocationPermissionsTitle));

        TextView dialogText = (TextView) dialog.findViewById(R.id.warning_dialog_text);
        dialogText.setText(activity.getResources().getString(R.string.WhyLocationPermissions));

        Button closeDialogButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
        closeDialogButton.setText(R.string.OK);

        closeDialogButton.setVisibility(View.VISIBLE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request uses the caller's requestCode, so the result comes back to the same
                // handler as a direct request would.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
