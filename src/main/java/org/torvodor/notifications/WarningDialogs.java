/*
 * Shows short warnings in a dialog built from the warning_dialog layout. Each named warning method
 * looks up a title and a text resource and hands both to showWarning, which fills the layout and
 * shows it. Two warnings first read a limit from BackgroundSpeedTestSettings and format it into
 * their text. No state is kept between calls: every call creates a new Dialog, and that dialog
 * closes itself when OK is tapped.
 */
package org.torvodor.notifications;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.speedspotlibrary.R;

/**
 * Warnings on the shared warning_dialog layout, each with a title, a text and an OK button. The
 * context has to be able to show a window, such as an Activity.
 */
public class WarningDialogs {

    //Scheduled test starts in the past
    public void DateInThePast(Context context) {
        // Both strings are resolved from the context's resources at call time, so they are in the
        // language of the current configuration.
        showWarning(context, context.getResources().getString(R.string.WarningDateInThePastTitle),
                context.getResources().getString(R.string.WarningDateInThePastText));
    }

    //Scheduled test ends before its first run
    public void EndsBeforeItStarts(Context context) {
        showWarning(context, context.getResources().getString(R.string.WarningEndsBeforeItStartsTitle),
                context.getResources().getString(R.string.WarningEndsBeforeItStartsText));
    }

    //Repetition interval is below the minimum interval in minutes
    public void RepetiotionToOften(Context context) {
        // The minimum interval is read anew on every call and fills the single format argument of
        // WarningRepetitionTooOftenText, so the warning always shows the current setting.
        Long minTestInterval = new BackgroundSpeedTestSettings().MinTestInterval(context);
        showWarning(context, context.getResources().getString(R.string.WarningRepetitionTooOftenTitle),
                context.getResources().getString(R.string.WarningRepetitionTooOftenText, minTestInterval));
    }

    //Too many scheduled tests in one week
    public void ExceedsMaximumCounts(Context context) {
        // The weekly maximum is read on every call and becomes the format argument of
        // WarningExceedsMaximumCountsText.
        Long maxTestsPerWeek = new BackgroundSpeedTestSettings().MaxTestsPerWeek(context);
        showWarning(context, context.getResources().getString(R.string.WarningExceedsMaximumCountsTitle),
                context.getResources().getString(R.string.WarningExceedsMaximumCountsText, maxTestsPerWeek));
    }

    //Speed test stopped because the connection was lost
    public void connectionInterupted(Context context) {
        showWarning(context, context.getResources().getString(R.string.WarningConnectionInterruptedTitle),
                context.getResources().getString(R.string.WarningConnectionInterruptedText));
    }

    //Speed test failed for an unknown reason
    public void testFailed(Context context) {
        showWarning(context, context.getResources().getString(R.string.WarningTestFailedTitle),
                context.getResources().getString(R.string.WarningTestFailedText));
    }

    //Sharing a spot needs a WiFi connection
    public void connectionNeedsToBeWiFi(Context context) {
        showWarning(context, context.getResources().getString(R.string.WarningConnectionNeedsToBeWiFiTitle),
                context.getResources().getString(R.string.WarningConnectionNeedsToBeWiFiText));
    }

    //Sharing a spot needs a location
    public void sharingNeedsLocation(Context context) {
        showWarning(context, context.getResources().getString(R.string.WarningSharingNeedsLocationTitle),
                context.getResources().getString(R.string.WarningSharingNeedsLocationText));
    }

    /**
     * Public, so callers with texts that are not resources can reuse the layout;
     * ParseCheckForUpdates passes the title and text of an info screen straight in.
     */
    public void showWarning(Context context, String titleText, String textText) {

        final Dialog dialog = new Dialog(context);
        // The title bar must be removed before setContentView, because Android only accepts window
        // feature requests before content is added. The layout provides its own title view
        // instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_dialog);
        // A transparent window background leaves only the layout's own background visible, without
        // the default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Title
        TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
        title.setText(titleText);

        //Text
        TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
        text.setText(textText);

        //OK button
        Button dialogOKButton = (Button) dialog.findViewById(R.id.warning_dialog_button_ok);
        // Text and visibility are set in code, so the button shows OK and is visible whatever the
        // layout declares.
        dialogOKButton.setText(R.string.OK);
        dialogOKButton.setVisibility(View.VISIBLE);
        dialogOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping OK is the only way to close the dialog that this code adds. The dialog
                // variable is final so that the anonymous listener may capture it.
                dialog.dismiss();
            }
        });

        //Show dialog
        dialog.show();
    }
}
