/*
 * Interstitial ad callbacks that feed GeneralAdvertisementInfos. A shown ad records the actual
 * show time used by showAdPossible, logs an analytics event and clears displayNative. A hidden ad
 * runs popupDialogs for the activity given at construction.
 */
package org.torvodor.advertisement;

import android.app.Activity;

import org.torvodor.speedspotlibrary.R;

class InterstitialAdListener  {

    final Activity activity;

    final GeneralAdvertisementInfos generalAdvertisementInfos;

    public InterstitialAdListener(GeneralAdvertisementInfos generalAdvertisementInfos, Activity activity) {
        this.generalAdvertisementInfos = generalAdvertisementInfos;
        this.activity = activity;
    }


    // AdinCube
    public void onAdShown() {

        // Set Last Time & update
        generalAdvertisementInfos.setLastAdShownTime();
        generalAdvertisementInfos.createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "AdvertisementShown", "Interstitial AdinCube");
        generalAdvertisementInfos.displayNative = false;
    }

    // Adincube: Interstitial
    public void onError(String message) {
    }

    public void onAdCached() {
    }

    public void onAdClicked() {
    }

    public void onAdHidden() {
        // Show Popup after Ad
        generalAdvertisementInfos.popupDialogs(activity);
    }

}
