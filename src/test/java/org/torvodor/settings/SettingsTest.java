/*
 * Drives the Settings tab, index 4 of MainActivity's action bar, through real clicks and slider
 * moves. It then checks what lands in the Settings, Theme and speedTestHistory SharedPreferences,
 * which activities start and which broadcasts go out. Theme and Wi-Fi finder changes recreate the
 * activity, so those tests keep the ActivityController and compare its current activity with the
 * one they clicked. The history tests write a Gson list straight into speedTestHistory and listen
 * for HistoryUpdate on LocalBroadcastManager. For an account, they also check in Parse that the
 * linked objects lost their User.
 */
package org.torvodor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;

/**
 * The Settings tab: themes, cellular limits, switches, the outgoing Intents and deleting the
 * history.
 */
public class SettingsTest extends AppTest {

    private Application app;

    @Before
    public void presetTheme() {
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        connectWifi();
    }

    @Test
    public void aThemeChoiceRecreatesTheAppInThatTheme() throws Exception {
        // setup runs create, start and resume. The controller is kept because, after the theme
        // click, its get() returns the recreated activity rather than the one clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = showTab(controller.get(), 4);
        // themeOf reads the theme resource id set on the activity, so it shows which style the
        // recreated activity was given.
        assertEquals(R.style.AppThemeDark, themeOf(activity));

        activity.findViewById(R.id.ThemeLight).performClick();
        // idle runs the queued main-looper work, which lets the recreate happen before the asserts
        // look at controller.get().
        idle();

        assertEquals("Light", app.getSharedPreferences("Theme", 0).getString("Theme", null));
        // A different instance proves that the activity was replaced, not only restyled in place.
        assertNotSame(activity, controller.get());
        assertEquals(R.style.AppThemeLight, themeOf(controller.get()));
        // the new activity opens on the Settings tab again
        assertEquals(4, controller.get().getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void theCellularLimitSlidersStoreMegabytesAndShowTheLimit() {
        MainActivity activity = showTab(startApp(), 4);
        SeekBar download = (SeekBar) activity.findViewById(R.id.settings_cellularDownloadLimitSlider);
        SeekBar upload = (SeekBar) activity.findViewById(R.id.settings_cellularUploadLimitSlider);

        // The asserts right after the moves show that each setProgress stores its value without
        // any idle.
        download.setProgress(50);
        // the sliders start at 100, unlimited
        upload.setProgress(10);
        // Going to 10 first is needed: setting the value the slider already holds reports no
        // change, so a direct 100 would store nothing.
        upload.setProgress(100);
        SharedPreferences settings = app.getSharedPreferences("Settings", 0);
        assertEquals(50, settings.getInt("CellularDownloadLimit", -1));
        assertEquals(100, settings.getInt("CellularUploadLimit", -1));
        // Values below 100 show as megabytes, while 100, the top of the range, shows ∞ for no
        // limit.
        assertEquals("50 MB", text(activity, R.id.settings_cellularDownloadLimitText));
        assertEquals("∞", text(activity, R.id.settings_cellularUploadLimitText));

        // nothing below 1 MB is stored
        download.setProgress(0);
        // The stored 50 stays even though the slider now shows 0, so the preference keeps the last
        // value of at least 1 MB.
        assertEquals(50, settings.getInt("CellularDownloadLimit", -1));

        // the next start shows the stored limits
        MainActivity next = showTab(startApp(), 4);
        assertEquals(50, ((SeekBar) next.findViewById(R.id.settings_cellularDownloadLimitSlider)).getProgress());
        assertEquals("∞", text(next, R.id.settings_cellularUploadLimitText));
    }

    @Test
    public void theSwitchesStoreTheirChoice() {
        // The controller is kept for the Wi-Fi finder click at the end, which restarts the
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = showTab(controller.get(), 4);
        Switch askToAddSpot = (Switch) activity.findViewById(R.id.settings_ask_to_add_spot_switch);
        Switch attachImage = (Switch) activity.findViewById(R.id.settings_attach_image_when_sharing_switch);
        Switch onlyPublic = (Switch) activity.findViewById(R.id.settings_only_load_public_switch);
        // Defaults: askToAddSpot is off and the other two are on, so each click below flips one of
        // them to the opposite state.
        assertFalse(askToAddSpot.isChecked());
        assertTrue(attachImage.isChecked());
        assertTrue(onlyPublic.isChecked());

        askToAddSpot.performClick();
        attachImage.performClick();
        onlyPublic.performClick();
        SharedPreferences settings = app.getSharedPreferences("Settings", 0);
        // Every getBoolean default is the opposite of the expected value, so a missing key fails
        // the assert instead of passing.
        assertTrue(settings.getBoolean("askToAddSpot", false));
        assertFalse(settings.getBoolean("attachImageWhenSharing", true));
        assertFalse(settings.getBoolean("onlyLoadPublic", true));

        // the external Wi-Fi finder switch restarts the app with its choice
        activity.findViewById(R.id.settings_external_WiFiFinder_switch).performClick();
        idle();
        // With a default of true, reading false shows the click stored the off state before the
        // restart that assertNotSame confirms.
        assertFalse(settings.getBoolean("ExternalWiFiFinder", true));
        assertNotSame(activity, controller.get());
    }

    @Test
    public void feedbackBlogAndSocialButtonsLeaveAsIntents() {
        MainActivity activity = showTab(startApp(), 4);

        activity.findViewById(R.id.settings_feedback).performClick();
        // Feedback goes out as a chooser wrapping an ACTION_SEND mail. The inner intent is taken
        // from EXTRA_INTENT, and its type, first address and subject are checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("plain/text", mail.getType());
        assertEquals("support@speedcheck.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.settingsSupportEmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.settings_TorvoDorBlog).performClick();
        // getNextStartedActivity takes each started intent off Robolectric's queue, so every click
        // is checked against the intent it produced.
        assertView("http://www.blog-host.example/blog", shadowOf(activity).getNextStartedActivity());
        // without the Twitter and Facebook apps their web pages open
        activity.findViewById(R.id.settings_twitter).performClick();
        assertView("https://twitter.com/ExampleApp", shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.settings_facebook).performClick();
        assertView("http://facebook.com/exampleapp", shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.settings_googleplus).performClick();
        assertView("https://plus.google.com/100000000000000000001", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletingTheHistoryOfTheDeviceClearsItAfterTheWarning() {
        // Neither entry has a UserName, so both belong to this device alone and must both go.
        storeLocalHistory(test("HomeNet", null), test("Cafe", null));
        // The receiver is registered before the start, so no HistoryUpdate from the deletion can
        // be missed.
        List<Intent> updates = historyUpdates();
        MainActivity activity = showTab(startApp(), 4);

        activity.findViewById(R.id.settings_delete_history).performClick();
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.SettingsDeleteHistoryDialogTitle), ((TextView) warning.findViewById(R.id.warning_dialog_title)).getText().toString());
        warning.findViewById(R.id.warning_dialog_button_no).performClick();
        idle();
        // Answering no must keep both entries. The history is read back through SpeedTestHistory,
        // the same reader the app uses.
        assertEquals(2, new SpeedTestHistory().getSpeedTestHistory(app).size());

        activity.findViewById(R.id.settings_delete_history).performClick();
        idle();
        // The second click opens a fresh warning, so the latest dialog is looked up again before
        // pressing yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_button_yes).performClick();
        idle();
        assertTrue(new SpeedTestHistory().getSpeedTestHistory(app).isEmpty());
        // Exactly one HistoryUpdate goes out, and it carries FullUpdate set to true.
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).getBooleanExtra("FullUpdate", false));
    }

    @Test
    public void deletingTheHistoryOfAnAccountUnlinksItsTestsAndSpotsInParse() throws Exception {
        // signUp returns the account's name, which the HomeNet entry carries as UserName below.
        String name = signUp();
        ParseUser user = ParseUser.getCurrentUser();
        // Two Speedtest2 objects and one TorvoDor2 object point at the user, so the deletion has
        // to clear User in both classes.
        final ParseObject first = linkedTo("Speedtest2", user);
        final ParseObject second = linkedTo("Speedtest2", user);
        final ParseObject spot = linkedTo("TorvoDor2", user);
        // Only the entry with the account's UserName belongs to the account. The Cafe entry has
        // none and must stay.
        storeLocalHistory(test("HomeNet", name), test("Cafe", null));
        List<Intent> updates = historyUpdates();
        MainActivity activity = showTab(startApp(), 4);

        activity.findViewById(R.id.settings_delete_history).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_button_yes).performClick();
        idle();

        ArrayList<HashMap<String, Object>> kept = new SpeedTestHistory().getSpeedTestHistory(app);
        assertEquals(1, kept.size());
        assertEquals("Cafe", kept.get(0).get("SSID"));
        // Unlike the device-only case, the broadcast is polled with idleUntil rather than counted
        // straight after idle.
        idleUntil("the history update", () -> updates.size() == 1);
        for (ParseObject object : new ParseObject[]{first, second, spot}) {
            // Each object is fetched again from Parse by class and id, so the check reads the
            // saved state and not the local copy.
            ParseObject stored = ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
            assertNull(stored.get("User"));
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static int themeOf(Activity activity) throws Exception {
        // getThemeResId is called by reflection through ContextThemeWrapper, which the activity
        // extends, and its result is unboxed to the style id.
        return (Integer) ContextThemeWrapper.class.getMethod("getThemeResId").invoke(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Builds one history entry with fixed speeds. For a null userName the UserName key is left out
     * entirely rather than stored as null.
     */
    private static HashMap<String, Object> test(String ssid, String userName) {
        HashMap<String, Object> test = new HashMap<>();
        test.put("SSID", ssid);
        test.put("Connection", "Wifi");
        test.put("Ping", 20.0);
        test.put("Download", 30.0);
        test.put("Upload", 5.0);
        if (userName != null)
            test.put("UserName", userName);
        return test;
    }

    @SafeVarargs
    private final void storeLocalHistory(HashMap<String, Object>... tests) {
        ArrayList<HashMap<String, Object>> history = new ArrayList<>();
        for (HashMap<String, Object> test : tests)
            history.add(test);
        // Writes the list as Gson JSON under the file and key that SpeedTestHistory reads,
        // replacing any history already there.
        app.getSharedPreferences("speedTestHistory", 0).edit().putString("history", new Gson().toJson(history)).commit();
    }

    private List<Intent> historyUpdates() {
        final List<Intent> updates = new ArrayList<>();
        // Every HistoryUpdate broadcast is appended in arrival order. The receiver is never
        // unregistered, so it keeps collecting for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("HistoryUpdate"));
        return updates;
    }

    private static ParseObject linkedTo(String className, ParseUser user) throws Exception {
        ParseObject object = new ParseObject(className);
        object.put("User", user);
        object.put("TestDate", new Date());
        // save blocks until the object is stored, so getObjectId is set for the lookup at the end
        // of the test.
        object.save();
        return object;
    }
}
