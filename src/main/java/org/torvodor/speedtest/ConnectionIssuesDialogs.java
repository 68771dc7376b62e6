/*
 * Builds modal warning dialogs about connection problems from one shared layout. Each dialog has a
 * title, a text and an OK button that dismisses it, and an analytics event is recorded after it is
 * shown. One dialog shows an error message passed in by the caller. The other shows a fixed
 * unstable-connection message and returns without doing anything when the Context is null.
 */
package org.torvodor.speedtest;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvodor.customlogs.SpeedTestAnalyticsEvents;
import org.torvodor.speedspotapi.R;

public class ConnectionIssuesDialogs
{
    final SpeedTestAnalyticsEvents analyticsEvents = SpeedTestAnalyticsEvents.INSTANCE;

    /**
     * appc is not null-checked here, so callers must pass a Context that can show a window.
     */
    public void generalConnectionIssue(String error, Context appc) {

        final Dialog dialog = new Dialog(appc);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sssdk_warning_dialog_torvodor);
        // Replaces the default window background with a transparent one, so only what the layout
        // draws is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogHeader = (TextView) dialog.findViewById(R.id.warning_dialog_title);
        dialogHeader.setText(R.string.ConnectionIssues);
        TextView dialogTxt = (TextView) dialog.findViewById(R.id.warning_dialog_text);
        // Selectable text lets the user copy the error message.
        dialogTxt.setTextIsSelectable(true);
        dialogTxt.setText(error);

        Button dialogButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
        dialogButton.setVisibility(View.VISIBLE);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // The error text is appended to the analytics label, for example "General - timeout".
        analyticsEvents.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Connection Issues", "General - " + error);

    }

    public void trafficStatsNotWorkingDialog(Context appc) {

        // A null Context skips both the dialog and the analytics event.
        if (appc!=null) {
            final Dialog dialog = new Dialog(appc);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sssdk_warning_dialog_torvodor);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView dialogHeader = (TextView) dialog.findViewById(R.id.warning_dialog_title);
            dialogHeader.setText(R.string.ConnectionIssues);
            TextView dialogTxt = (TextView) dialog.findViewById(R.id.warning_dialog_text);
            dialogTxt.setText("Unstable Connection - Please try again");

            Button dialogButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
            dialogButton.setVisibility(View.VISIBLE);
            // if button is clicked, close the custom dialog
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            // The fixed label TrafficStats keeps this case apart from the general errors logged
            // above.
            analyticsEvents.createEvent(R.string.AnalyticsCategoryRunningSpeedtest, "Connection Issues", "TrafficStats");

        }
    }





}
