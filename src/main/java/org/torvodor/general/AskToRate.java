/*
 * Decides after a speed test whether to show a rating dialog or fall back to an interstitial ad,
 * using flags and counters in the "Settings" and "Statistics" shared preferences. askToRate checks
 * its gates in order: when all pass it schedules ratingDialog three seconds later, and each failed
 * gate goes to showAds instead. The dialog's buttons write the AskToRate flag that later askToRate
 * calls read. Its rate button calls rate, which opens a store page, or an email chooser in beta
 * builds, and records the rated version that thisVersionRated compares against.
 */
package org.torvodor.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

public class AskToRate {

    /**
     * Shared singleton instances, so events and ad state are the same ones the rest of the app
     * sees.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    /**
     * Asks the user to rate the app once enough successful tests were done and enough time has passed.
     * Otherwise an interstitial ad is shown.
     *
     * @param context The context of the application
     */
    public void askToRate(final Activity context) {

        if (context != null) {
            // Master switch, which defaults to enabled when the key was never written.
            if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AskToRateAndroid", true)) {

                int delayInMs = 3000;
                long askToRateAfterMillisPassed = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("AskToRateTimeInMillis", 0);
                // With the defaults, at least 3 successful tests and any non-negative gap since
                // the last ask are needed before the dialog can appear.
                long askToRateTestsPassed = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("AskToRateAfterTests", 3);

                // The key name is spelled as stored; the same misspelling must be used wherever
                // this counter is written.
                if (context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getInt("SuccessuflTests", 0) >= askToRateTestsPassed) {

                    Long currentDateInMills = System.currentTimeMillis();
                    Long lastAskedInMills = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getLong("lastAskedInMills", 0);

                    // lastAskedInMills is stored as the show time plus one day. With the default
                    // threshold of 0, the difference stays negative until a full day after the
                    // dialog was shown. With a threshold of 86400000, the next ask comes two days
                    // after it.
                    Long timeDifferenceMillis = (currentDateInMills - lastAskedInMills);

                    if ((timeDifferenceMillis) >= askToRateAfterMillisPassed) {
                        // False after the user chose "No" or rated; true by default and after
                        // "Later".
                        if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AskToRate", true)) {

                            // Interval equals the total delay, so onTick does nothing useful and
                            // onFinish fires once after 3000 ms. On this path no ad is shown.
                            new CountDownTimer(delayInMs, delayInMs) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {

                                    ratingDialog(context);
                                }

                            }.start();
                        } else {
                            showAds(context);
                        }
                    } else {
                        showAds(context);
                    }
                } else {
                    showAds(context);
                }
            } else {
                showAds(context);
            }
        } else {
            showAds(context);
        }
    }

    /**
     * Only the analytics label depends on advertisementActive. showInterstitialAds is called in
     * both branches, and what it does when ads are inactive is decided there.
     */
    private void showAds(Activity context) {

        if (generalAdvertisementInfos.advertisementActive(context)) {
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestAskToRate", "Interstitial " + generalAdvertisementInfos.advertisementNetworkString(context));
        } else {
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestAskToRate", "NoAds");
        }

        generalAdvertisementInfos.showInterstitialAds(context, 1);
    }


    private void ratingDialog(final Activity context) {

        // 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
        long askToRateRateAgainAfterMillisPassed = 86400000; // 1 day

        // Logged before the finishing check, so it is counted even when no dialog is built.
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestAskToRate", "AskToRate");

        // A finishing activity cannot host a new dialog window, so the postponement and the dialog
        // are both skipped then.
        if (context != null && !context.isFinishing()) {

            // postpone the next question by one further day
            context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putLong("lastAskedInMills", System.currentTimeMillis() + askToRateRateAgainAfterMillisPassed).commit();

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.warning_dialog_vertical);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView warningDialogTitle = (TextView) dialog.findViewById(R.id.warning_dialog_vertical_title);
            warningDialogTitle.setText(context.getResources().getString(R.string.AskToRateTitle));

            // Beta builds reuse the same layout and swap in feedback texts for the title, body and
            // yes button.
            if (isBeta(context))
                warningDialogTitle.setText(context.getResources().getString(R.string.AskForFeedbackTitle));

            TextView warningDialogText = (TextView) dialog.findViewById(R.id.warning_dialog_vertical_text);
            warningDialogText.setText(context.getResources().getString(R.string.AskToRateText));

            if (isBeta(context))
                warningDialogText.setText(context.getResources().getString(R.string.AskForFeedbackText));

            Button dialogButtonYes = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_yes);
            dialogButtonYes.setVisibility(View.VISIBLE);
            dialogButtonYes.setText(context.getResources().getString(R.string.Rate5Stars));

            if (isBeta(context))
                dialogButtonYes.setText(context.getResources().getString(R.string.SettingsSendFeedback));

            dialogButtonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (context != null) {
                        // rate sets AskToRate to false and marks the version as rated, except in
                        // beta builds, where it only opens the email chooser and leaves the flags
                        // unchanged.
                        rate(context);
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "AskToRate", "Rating");
                    }

                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.warning_dialog_vertical_button_separator).setVisibility(View.VISIBLE);

            Button dialogButtonOk = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_ok);
            dialogButtonOk.setVisibility(View.VISIBLE);
            dialogButtonOk.setText(R.string.AskToRateLater);
            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Keeps asking enabled; the next ask still waits for the postponement written
                    // above.
                    context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("AskToRate", true).apply(); // save that we want to be asked again after X Statistics-SuccessuflTests

                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "AskToRate", "Later");
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.warning_dialog_vertical_button_separator2).setVisibility(View.VISIBLE);

            Button dialogButtonNo = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_no);
            dialogButtonNo.setVisibility(View.VISIBLE);

            dialogButtonNo.setText(R.string.AskToRateNo);

            dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // From now on askToRate always takes the showAds path.
                    context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("AskToRate", false).apply(); // save that we do not want to be asked again

                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAppStartup, "AskToRate", "Never");
                    dialog.dismiss();
                }
            });

            // Checked again because the activity may have started finishing while the dialog was
            // being built. Any exception from show is discarded, and the postponement above stays
            // in place.
            if (context != null && !context.isFinishing()) {

                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    public void rate(Activity context) {

        // beta builds ask for feedback by email instead of a rating

        if (isBeta(context)) {

            // The address comes from the stored preference, falling back to the support address
            // resource when none is saved.
            String emailAndroid = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("emailAndroid", context.getResources().getString(R.string.settingsSupportEmail));
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAndroid});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.settingsSupportEmailSubject));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(emailIntent, ""));

        } else {
            if (new Amazon().amazonActive()) {
                // FLAG_ACTIVITY_NEW_TASK opens the store page in its own task. Here the intent is
                // started without a resolveActivity check, unlike the other branch.
                Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=org.torvodor.speedspotspeedtest"));
                goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToAppstore);
            } else {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(context.getResources().getString(R.string.PlaystoreUrl)));

                // If no app can handle the store URL, nothing is opened, but the lines below still
                // record the app as rated.
                if (marketIntent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(marketIntent);
            }

            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("AskToRate", false).apply(); // save that we do not want to be asked again
            context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putBoolean("Rated", true).apply(); // remember that the user rated

            // -1.0f is stored when VersionNumber was never written.
            float appVersion = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1.0f);

            context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).edit().putFloat("lastRatedVersionNumber", appVersion).apply(); // remember which version was rated

            // When rating is configured to remove ads, ads are switched off right after the store
            // is opened.
            if (generalAdvertisementInfos.getRateToRemoveAds(context))
                generalAdvertisementInfos.setAdvertisementStatus(context, false);
        }
    }

    public boolean thisVersionRated(Context context) {

        float appVersion = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("VersionNumber", -1.0f);
        // The defaults differ (-1 vs -2), so a missing lastRatedVersionNumber never matches. If
        // rate ran while VersionNumber was missing, though, both reads give -1.0f and this returns
        // true. Exact float comparison works because the rated value is a copy of the same stored
        // float.
        float lastRatedAppVersion = context.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getFloat("lastRatedVersionNumber", -2.0f);

        return appVersion == lastRatedAppVersion;
    }

    public boolean isBeta(Context context) {

        // Without a context no resources can be read, so null counts as a release build.
        if (context == null)
            return false;

        return context.getResources().getBoolean(R.bool.isBeta);
    }
}
