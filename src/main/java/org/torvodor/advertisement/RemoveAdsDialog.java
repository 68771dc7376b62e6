/*
 * Activity shown as a title-less screen offering to buy ad removal. The buy button checks
 * StoreBilling.isPaid. When it is true, the ads are turned off and a done message appears;
 * otherwise an unavailable message appears. Either way the screen stays open, and each outcome is
 * logged under the same analytics action. Cancel logs its own event and closes the screen.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import billing.StoreBilling;

import org.torvodor.general.GetAttributes;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

/**
 * The purchase screen for removing the ads. The store's billing is a stand-in (StoreBilling):
 * only a paid purchase switches the ads off; otherwise the screen says the purchase is
 * unavailable and the ads stay as they were.
 */
public class RemoveAdsDialog extends Activity {

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is applied before the layout is inflated, so the inflated views pick up its
        // attributes.
        new GetAttributes().setTheme(this, "Dark");
        this.setContentView(R.layout.remove_ads_dialog);

        final TextView text = (TextView) findViewById(R.id.remove_ads_dialog_text);

        Button buy = (Button) findViewById(R.id.remove_ads_dialog_buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPaid is read on every tap rather than once at creation, and the screen is not
                // closed after a successful purchase.
                if (StoreBilling.isPaid()) {
                    generalAdvertisementInfos.setAdvertisementStatus(RemoveAdsDialog.this, false);
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "PurchaseToRemoveDialog2", "Paid");
                    text.setText(R.string.RemoveAdsPurchaseDone);
                } else {
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "PurchaseToRemoveDialog2", "Unavailable");
                    text.setText(R.string.RemoveAdsPurchaseUnavailable);
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.remove_ads_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "PurchaseToRemoveDialog2", "Cancel");
                finish();
            }
        });
    }
}
