/*
 * Three entry points share one two-button dialog builder: the automatic popup, the offer the user
 * asks for, and a notice shown after the ads were already switched off. The rate button always
 * calls AskToRate.rate and then switches the ads off, so from the popup and the offer the ads go
 * off only when the user chooses to rate. The other button only logs and dismisses. The action
 * string passed to showDialog labels the analytics events of both buttons.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvodor.general.AskToRate;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

/**
 * Offers to remove the ads in return for a rating. Rating goes through AskToRate.rate; ads are
 * switched off afterwards.
 */
public class RemoveAdsForRating {

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    /**
     * Shown by itself (startup, after an interstitial): only while ads are active, only while the
     * configuration server has the popup on ("remove_ads_popup") and only once.
     */
    public void removeAdsForRatingPopupDialog(Activity activity) {
        // A finishing activity can no longer show a dialog, so the popup is skipped rather than
        // attempted.
        if (activity.isFinishing()) {
            return;
        }
        if (!generalAdvertisementInfos.advertisementActive(activity) || !generalAdvertisementInfos.getRateToRemoveAdsPopup(activity)
                || generalAdvertisementInfos.getRateToRemoveAdsPopupShown(activity)) {
            return;
        }
        // Marked as shown before the dialog is built, so even a dialog that fails to show counts
        // as the single showing.
        generalAdvertisementInfos.setRateToRemoveAdsPopupShown(activity, true);

        showDialog(activity, R.string.RemoveAdsForRatingTitle, offerText(activity), R.string.AskToRateLater, "RateToRemovePopup");
    }

    /**
     * Shown when the user taps "remove ads".
     */
    public void removeAdsForRatingDialog(Activity activity) {
        // Differs from the popup only in the dismiss label and the analytics action, and it has no
        // once-only or ads-active check.
        showDialog(activity, R.string.RemoveAdsForRatingTitle, offerText(activity), R.string.Cancel, "RateToRemoveDialog");
    }

    /**
     * Switches the ads off at once, then asks for the rating. source names the caller for
     * analytics.
     */
    public void removeAdsThenAskForRating(Activity activity, String source) {
        generalAdvertisementInfos.setAdvertisementStatus(activity, false);
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "AdsRemovedDialog", source);

        // The ads are already off here, so the second setAdvertisementStatus call made by the rate
        // button changes nothing.
        showDialog(activity, R.string.AdsRemovedTitle, R.string.AdsRemovedText, R.string.AskToRateLater, "AdsRemovedDialog");
    }

    private int offerText(Activity activity) {
        // Chooses between the two offer texts based on getRateToRemoveAds5Stars.
        if (generalAdvertisementInfos.getRateToRemoveAds5Stars(activity)) {
            return R.string.RemoveAdsForRatingText5Stars;
        }
        return R.string.RemoveAdsForRatingText;
    }

    /**
     * Two buttons of warning_dialog_vertical: rate (then ads off) and a dismissing one.
     */
    private void showDialog(final Activity activity, int title, int text, int dismissText, final String action) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_dialog_vertical);
        // A transparent window background, so only the layout's own shape shows around the dialog
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.warning_dialog_vertical_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.warning_dialog_vertical_text)).setText(text);

        Button dialogButtonYes = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_yes);
        dialogButtonYes.setVisibility(View.VISIBLE);
        dialogButtonYes.setText(R.string.Rate5Stars);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating screen is opened before the ads are switched off, and nothing checks
                // that a rating was actually left.
                new AskToRate().rate(activity);
                generalAdvertisementInfos.setAdvertisementStatus(activity, false);
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, action, "Rate");
                dialog.dismiss();
            }
        });

        // The separator and both buttons are made visible here, whatever the layout's defaults
        // are.
        dialog.findViewById(R.id.warning_dialog_vertical_button_separator).setVisibility(View.VISIBLE);

        Button dialogButtonOk = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_ok);
        dialogButtonOk.setVisibility(View.VISIBLE);
        dialogButtonOk.setText(dismissText);
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss button logs "Later" whatever its label, so the user-requested
                // offer's cancel is counted as Later too.
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, action, "Later");
                dialog.dismiss();
            }
        });

        // show can throw when the activity's window is already gone. The exception is swallowed,
        // and the popup's shown flag stays set.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }
}
