/*
 * Robolectric tests that drive MainActivity and RemoveAdsDialog through their ad-removal paths,
 * then check the shared GeneralAdvertisementInfos singleton and the preferences. setUp switches
 * ads on and stores a version number. launch() keeps the activity controller so tearDown can pause
 * it, and tearDown also clears StoreBilling's paid flag, because both outlive a single test. Each
 * test clicks views by id and takes the newest dialog from ShadowDialog, so the order in which
 * dialogs appear matters to every assertion.
 */
package org.torvodor.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import billing.StoreBilling;

import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;

/**
 * Ads: removing them for a rating, the purchase screen, and the interstitial after a test. The ad
 * services and the store's billing are stand-ins: no ad is ever served, billing answers unpaid.
 */
public class AdvertisementTest extends AppTest {

    /**
     * The singleton is shared by every test, so fields such as lastShowCall and the popup setting
     * carry over unless a test sets them itself.
     */
    private final GeneralAdvertisementInfos ads = GeneralAdvertisementInfos.INSTANCE;
    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the value is in place before
        // any activity reads it.
        app.getSharedPreferences("Advertisement", 0).edit().putBoolean("isActive", true).commit();
        // The update test overwrites this with 0.9, which makes its launch count as the first
        // start after an update.
        app.getSharedPreferences("Statistics", 0).edit().putFloat("VersionNumber", 1.0f).commit();
    }

    @After
    public void tearDown() {
        // aPaidPurchaseSwitchesTheAdsOff sets the flag to true; without this reset, later tests
        // would meet a paid store.
        StoreBilling.setPaid(false);
        // unregisters the interstitial receiver of the shared GeneralAdvertisementInfos
        if (controller != null)
            controller.pause();
    }

    /** MainActivity from its start; its controller is kept for the tear-down. */
    private MainActivity launch() {
        // setup() runs the activity through create, start and resume. The controller is stored so
        // tearDown can pause it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private String text(Dialog dialog, int id) {
        // The id must name a TextView inside the dialog; an id that is missing makes findViewById
        // return null, and the call then fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theStartAfterAnUpdateOffersAndTheSpeedTabsButtonRemovesTheAdsForARating() {
        // This runs before the launch, so MainActivity reads the lowered version on its first
        // start.
        app.getSharedPreferences("Statistics", 0).edit().putFloat("VersionNumber", 0.9f).commit();
        // as the configuration server sets it ("remove_ads_popup")
        ads.setRateToRemoveAdsPopup(app, true);
        installStore();
        goOffline();
        MainActivity activity = launch();

        // The popup must be the only dialog of the launch, since getLatestDialog returns whichever
        // dialog was shown last.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.RemoveAdsForRatingTitle), text(popup, R.id.warning_dialog_vertical_title));
        // Showing the popup records that fact in the shared ads state.
        assertTrue(ads.getRateToRemoveAdsPopupShown(activity));
        popup.findViewById(R.id.warning_dialog_vertical_button_ok).performClick();
        assertFalse(popup.isShowing());
        // OK only closes the popup; the ads stay on until a rating is accepted.
        assertTrue(ads.advertisementActive(activity));

        // the button that the Speed tab shows after a test while ads are on
        activity.findViewById(R.id.buttonRemoveAds).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button opens a new dialog rather than showing the popup again.
        assertTrue(dialog != popup && dialog.isShowing());
        assertEquals(activity.getString(R.string.RemoveAdsForRatingText), text(dialog, R.id.warning_dialog_vertical_text));
        // Clearing the recorded starts makes the next read return the store intent that Yes fires.
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(R.id.warning_dialog_vertical_button_yes).performClick();

        assertEquals(activity.getString(R.string.PlaystoreUrl), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        // Accepting the rating both switches the ads off and stores Rated=true in the Statistics
        // file.
        assertFalse(ads.advertisementActive(activity));
        assertTrue(app.getSharedPreferences("Statistics", 0).getBoolean("Rated", false));
    }

    @Test
    public void withThePopupSwitchedOffByTheServerTheStartOffersNothing() {
        app.getSharedPreferences("Statistics", 0).edit().putFloat("VersionNumber", 0.9f).commit();
        ads.setRateToRemoveAdsPopup(app, false);
        goOffline();
        MainActivity activity = launch();

        // null means no dialog at all was shown during this launch.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ads.getRateToRemoveAdsPopupShown(activity));
    }

    @Test
    public void theSettingsTabOpensThePurchaseScreenAndUnpaidTheAdsStay() {
        goOffline();
        // Tab index 4 is the tab that holds settings_remove_ads.
        MainActivity activity = showTab(launch(), 4);
        shadowOf(activity).clearNextStartedActivities();

        View removeAds = activity.findViewById(R.id.settings_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoveAdsDialog.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records started activities, so the recorded intent is used to build the
        // purchase screen here.
        RemoveAdsDialog purchase = Robolectric.buildActivity(RemoveAdsDialog.class, intent).setup().get();
        purchase.findViewById(R.id.remove_ads_dialog_buy).performClick();
        // With the store answering unpaid, Buy shows the unavailable text and the ads remain on.
        assertEquals(purchase.getString(R.string.RemoveAdsPurchaseUnavailable),
                ((TextView) purchase.findViewById(R.id.remove_ads_dialog_text)).getText().toString());
        assertTrue(ads.advertisementActive(purchase));
        purchase.findViewById(R.id.remove_ads_dialog_cancel).performClick();
        assertTrue(purchase.isFinishing());
        assertTrue(ads.advertisementActive(purchase));
    }

    @Test
    public void aPaidPurchaseSwitchesTheAdsOff() {
        // Set before the screen is built, so the Buy click sees a paid purchase.
        StoreBilling.setPaid(true);
        RemoveAdsDialog purchase = Robolectric.buildActivity(RemoveAdsDialog.class).setup().get();

        purchase.findViewById(R.id.remove_ads_dialog_buy).performClick();

        assertFalse(ads.advertisementActive(purchase));
        assertEquals(purchase.getString(R.string.RemoveAdsPurchaseDone),
                ((TextView) purchase.findViewById(R.id.remove_ads_dialog_text)).getText().toString());
    }

    @Test
    public void theInterstitialAfterATestGoesToTheStandInsAndShowsNothing() throws Exception {
        connectWifi();
        MainActivity activity = launch();
        // Zeroing the timestamp means the later check passes only if a show request happens during
        // this test.
        ads.lastShowCall = 0;
        long before = System.currentTimeMillis();

        runSpeedTestFromTheSpeedTab(activity);
        shadowOf(activity).clearNextStartedActivities();
        // The count is compared afterwards to prove that the show request opened no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // the show request goes out 1.5 s after the test
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        // The request time must be at or after the time taken just before the test ran.
        assertTrue(ads.lastShowCall >= before);
        assertTrue(ads.advertisementActive(activity));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // No activity start either, so nothing was displayed for the interstitial.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
