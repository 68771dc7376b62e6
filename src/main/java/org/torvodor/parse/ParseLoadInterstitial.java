/*
 * Offers the interstitial calls as no-ops: caching and showing do nothing and
 * interstitialAvailable is always false, so a caller that checks availability first never reaches
 * showInterstitial.
 */
package org.torvodor.parse;

import android.app.Activity;
import android.content.Context;

/**
 * The house interstitial is an ad service that is not rebuilt here: nothing is ever cached, no
 * interstitial is available and showing one does nothing.
 */
public class ParseLoadInterstitial {

    public void cacheInterstitial(Context context) {
    }

    public boolean interstitialAvailable() {
        return false;
    }

    public void showInterstitial(Activity activity) {
    }
}
