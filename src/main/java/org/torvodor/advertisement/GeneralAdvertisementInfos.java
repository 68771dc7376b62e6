/*
 * Process-wide advertising state and settings, kept as flags and counters in the private
 * "Advertisement" SharedPreferences file and read and written through paired getters and setters,
 * most of which tolerate a null context. Interstitial display goes through a local broadcast:
 * showInterstitialAds sends a "showInterstitialAds" intent with a Cache or Show extra, and the
 * receiver registered in resume and removed in pause acts on it against the current activity.
 * Accepted show requests are spaced at least ten seconds apart. Ad listener callbacks record when
 * an ad is actually shown and call popupDialogs, which starts either the rate-to-remove-ads popup
 * or the TopVPN prompt.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.parse.ParseLoadInterstitial;
import org.torvodor.speedspotlibrary.R;

public class GeneralAdvertisementInfos {

    /**
     * Single shared instance behind a private constructor, so the throttle timestamps and current
     * activity are common to every caller.
     */
    public static final GeneralAdvertisementInfos INSTANCE = new GeneralAdvertisementInfos();
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * Set in resume only when ads are active; the receiver ignores broadcasts while this is null
     * or finishing.
     */
    Activity currentActivity;


    // adinCube
    List nativeAdsListAdinCube;


    private Dialog displayedNativeAdsDialog;

    // other Variables
    boolean torvodor = false;

    /**
     * Cleared by InterstitialAdListener once an interstitial has been shown.
     */
    boolean displayNative = false;


    // Constructor
    private GeneralAdvertisementInfos() {
    }

    /**
     * First choice for interstitials; when it has none available, the receiver falls back to
     * showInterstitialAdinCube.
     */
    ParseLoadInterstitial parseLoadInterstitial = new ParseLoadInterstitial();

    /**
     * Time of the last accepted Show broadcast; because it starts at 0, the first request always
     * passes the gap check.
     */
    long lastShowCall = 0;
    /**
     * Minimum gap in milliseconds, used both to throttle Show broadcasts and by showAdPossible.
     */
    long minimalShowGap = 10000;

    /**
     * Time an interstitial was actually displayed, set by the ad listener through
     * setLastAdShownTime, whereas lastShowCall marks only the request.
     */
    long lastShowCallActual = 0;


    public boolean advertisementActive(Context context) {
        if (context != null) {
            try {
                // Ads count as active only when isActive is stored true and TopVPNActive is not
                // stored true; a null context or a NullPointerException while reading gives false,
                // so an unset status means no ads.
                return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("isActive", false)
                        && !context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("TopVPNActive", false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    }



    public boolean getShowPayDescription(Context context) {
        // Returns true whatever the context, including null.
        return true;
    }

    public void setTopVPNStatus(Activity activity, Boolean active) {

        // Storing TopVPNActive as true makes advertisementActive false regardless of isActive.
        activity.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("TopVPNActive", active).apply();

        if (active) {
        }
    }

    public boolean adsOnCancel(Context context) {
        if (context != null) {
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("adsOnCancel", false);
        } else {
            return false;
        }
    }

    public int adsOnCancelAfterTestPosition(Context context) {

        if (context != null) {
            // Falls back to position 2 when the value is unset or the context is null.
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getInt("adsOnCancelAfterPos", 2);
        } else {
            return 2;
        }
    }

    public void setAdsOnCancel(Context context, boolean active) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("adsOnCancel", active).apply();
        }
    }

    public void setAdsOnCancelAfterTestPosition(Context context, int pos) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putInt("adsOnCancelAfterPos", pos).apply();
        }
    }

    public String advertisementNetworkString(Context context) {
        if (context != null) {
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getString("AdvertisementNetworkString", "notSet");
        } else {
            return "notSet";
        }
    }

    public void setAdvertisementNetworkString(Context context, String advertisementNetworkString) {
        // Needs a non-null context; commit writes synchronously before returning, unlike the apply
        // calls elsewhere.
        context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putString("AdvertisementNetworkString", advertisementNetworkString).commit();
    }

    public boolean advertisementStatusSet(Context context) {
        // True only when isActive has been stored at all: with a stored value v this is v || !v,
        // while with no key it is false || !true = false.
        return (context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("isActive", false)
                || !context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("isActive", true));
    }

    public void setRateToRemoveAds(Context context, Boolean active) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("RateToRemoveAds", active).apply();
        }
    }

    public boolean getRateToRemoveAds(Context context) {
        // Defaults to true when unset; needs a non-null context.
        return (context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("RateToRemoveAds", true));
    }

    public void setShowAdsRemovedDialogBeforeRating(Context context, Boolean show) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("ShowAdsRemovedDialogBeforeRating", show).apply();
        }
    }

    public boolean getShowAdsRemovedDialogBeforeRating(Context context) {

        // Requires both the stored flag and active ads, so once ads are off this returns false
        // even if the flag is still set.
        return (context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("ShowAdsRemovedDialogBeforeRating", false) && advertisementActive(context));
    }

    public void setRateToRemoveAdsPopup(Context context, Boolean active) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("RateToRemoveAdsPopup", active).apply();
        }
    }

    public boolean getRateToRemoveAdsPopup(Context context) {
        if (context != null) {
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("RateToRemoveAdsPopup", false);
        } else {
            return false;
        }
    }

    public void setRateToRemoveAdsPopupShown(Context context, Boolean shown) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("RateToRemoveAdsPopupShown", shown).apply();
        }
    }

    public boolean getRateToRemoveAdsPopupShown(Context context) {
        if (context != null) {
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("RateToRemoveAdsPopupShown", false);
        } else {
            return false;
        }
    }

    public void setRateToRemoveAdsPopupAfterTest(Context context, int tests) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putInt("RateToRemoveAdsPopupAfterTest", tests).apply();
        }
    }

    public int getRateToRemoveAdsPopupAfterTest(Context context) {
        if (context != null) {
            // A default of 2 means the rate popup becomes eligible after two successful tests
            // unless a threshold has been stored.
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getInt("RateToRemoveAdsPopupAfterTest", 2);
        } else {
            return 2;
        }
    }

    public void setRateToRemoveAds5Stars(Context context, Boolean active) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("RateToRemoveAds5Stars", active).apply();
        }
    }

    public boolean getRateToRemoveAds5Stars(Context context) {
        if (context != null) {
            return context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("RateToRemoveAds5Stars", false);
        } else {
            return false;
        }
    }

    /**
     * The context is not read; showInterstitialAds waits this long before sending its Show
     * broadcast.
     */
    public long getInterstitialDelay(Context context) {
        // Change the delay of Interstitial;

        return 1500; // milliseconds
    }


    // Change Version ---------------------------

    private void setChangeVersion(Context context, Number changeVersion) {
        if (context != null) {
            context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putFloat("ChangeVersion", changeVersion.floatValue()).apply();
        }
    }

    private float getChangeVersion(Context context) {
        if (context != null) {
            // Returns -1 when nothing is stored or the context is null, so isNewVersion treats any
            // other version as new.
            return (context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getFloat("ChangeVersion", -1));
        } else {
            return -1;
        }
    }

    private boolean isNewVersion(Context context, Number changeVersion) { // set Version if it has changed; else nothing changes
        // Compares float values, for example with 2.0 stored, passing 3 stores 3.0 and returns
        // true, and passing 3 again returns false; passing -1 on a fresh install returns false
        // because it matches the default.
        if (changeVersion.floatValue() == getChangeVersion(context)) {
            // Nothing changes
            return false;
        } else {
            // Set New Version
            setChangeVersion(context, changeVersion);
            return true;
        }

    }
    // ---------------------------------------

    //-----------------------------------------------------------------

    private BroadcastReceiver showInterstitialAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive while no activity is resumed, or while it is finishing, are
            // dropped and are not replayed later.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                // A Cache intent preloads an interstitial; the null check comes before the Boolean
                // cast, so an intent without this extra falls through to the Show branch instead
                // of failing on unboxing.
                if (intent.getSerializableExtra("Cache") != null && (Boolean) intent.getSerializableExtra("Cache")) {
                    // Cache now

                    parseLoadInterstitial.cacheInterstitial(context);

                    if (nativeAdsListAdinCube != null && nativeAdsListAdinCube.size() != 0) {
                    }
                } else if (intent.getSerializableExtra("Show") != null && (Boolean) intent.getSerializableExtra("Show") && (lastShowCall + minimalShowGap < System.currentTimeMillis())) {
                    // Show now
                    // Update Time
                    lastShowCall = System.currentTimeMillis();

                    // Reached only for a Show intent arriving more than minimalShowGap after the
                    // last accepted one: with the last at t=20000 ms, a request at t=25000 is
                    // dropped and one at t=30001 passes. lastShowCall is updated before the ad is
                    // tried, so an unavailable ad still starts the gap.
                    if (parseLoadInterstitial.interstitialAvailable()) {
                        parseLoadInterstitial.showInterstitial(currentActivity);
                    } else {
                        showInterstitialAdinCube();
                    }

                }
            }

        }
    };

    public void initialize(Activity activity) {
    }


    public void setAdvertisementStatus(Activity activity, Boolean active) {
        activity.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("isActive", active).apply();
    }

    public void resume(Activity activity) {
        if (advertisementActive(activity)) {
            // The receiver shows ads on this activity, not on the activity that sent the
            // broadcast.
            currentActivity = activity;
            // Registered only when ads are active, so while ads are off, showInterstitialAds
            // broadcasts reach no one.
            LocalBroadcastManager.getInstance(activity).registerReceiver(showInterstitialAdsReceiver, new IntentFilter("showInterstitialAds"));
        }
    }

    public void pause(Activity activity) {
        // Unregistering is unconditional, so a receiver registered while ads were active is still
        // removed if ads were switched off in between.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(showInterstitialAdsReceiver);
        if (advertisementActive(activity)) {
        }
    }

    public void showInterstitialAdinCube() {
    }

    public void showInterstitialAds(final Activity activity, final int position) {
        if (advertisementActive(activity)) {
            // Position 0 asks for caching, position 1 asks for a delayed show, and any other value
            // does nothing.
            if (position == 0) {
                // Cache
                Intent intent = new Intent("showInterstitialAds");
                intent.putExtra("Cache", true);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            } else if (position == 1) {
                // Show Ad
                long delay = getInterstitialDelay(activity);
                // Because the tick interval equals the total time, onFinish runs once, after
                // getInterstitialDelay (1500 ms).
                CountDownTimer timer = new CountDownTimer(delay, delay) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Send Interstitial Signal
                        Intent intent = new Intent("showInterstitialAds");
                        intent.putExtra("Show", true);
                        // Handled only if the receiver is still registered when the timer ends; if
                        // the activity was paused in between, the show is lost.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                };
                timer.start();

            }
        }
    }


    final void setLastAdShownTime() {
        lastShowCallActual = System.currentTimeMillis();
    }

    private boolean showAdPossible() {
        // True once more than minimalShowGap (10000 ms) has passed since the last actual show, and
        // so from the start, since lastShowCallActual begins at 0.
        if (lastShowCallActual + minimalShowGap < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean speedTestStartedRecently(Activity activity, Class<?> serviceClass) {
        // True up to and including 3000 ms after speedTestStarted: a start at t=5000 counts as
        // recent until t=8000.
        if (lastStartedSpeedTest + 3000 >= System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    long lastStartedSpeedTest = 0;

    public void speedTestStarted() {
        lastStartedSpeedTest = System.currentTimeMillis();
    }

    final void popupDialogs(final Activity activity) {

        // The success count is read from the "Statistics" preferences under the key exactly as
        // spelled and defaults to 0.
        final int successfulltests = activity.getSharedPreferences("Statistics", Context.MODE_PRIVATE).getInt("SuccessuflTests", 0);
        // The popup is due when enabled, not yet marked shown, and the test count has reached the
        // threshold: with the default threshold of 2, a count of 2 qualifies and a count of 1 does
        // not.
        if (getRateToRemoveAdsPopup(activity) && !getRateToRemoveAdsPopupShown(activity) && successfulltests >= getRateToRemoveAdsPopupAfterTest(activity)) {
            createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "RateToRemoveDialog", "AutoPopup");

            long delay = 500;
            // A 500 ms delay passes before the rate-to-remove-ads dialog is built and shown on the
            // same activity.
            CountDownTimer timer = new CountDownTimer(delay, delay) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Try to display Dialog
                    RemoveAdsForRating removeAdsForRating = new RemoveAdsForRating();
                    removeAdsForRating.removeAdsForRatingPopupDialog(activity);
                }
            };

            timer.start();
        }

        // Ask to use our service
        else if (advertisementActive(activity)) {

            // Reached only when the rate popup is not due and ads are active; the TopVPN prompt
            // also needs the R.bool.TopVPNActive resource to be true.
            if (activity.getResources().getBoolean(R.bool.TopVPNActive)) {
                final TopVPN topVPN = new TopVPN();
                topVPN.initializeTopVPN(activity, false);
            }
        }


    }

    final void displayNativeAdsDialogAdinCube(final Activity activity) {
    }

}
