/*
 * Checks the help tips. Opening a tab, or flipping the repeat switch of a schedule dialog, shows a
 * tip dialog, and "Show again" only closes it. "Got it" stores false for that tip in the
 * "HelpAndTips" preferences; with the show-tips box unchecked it also stores ShowHelp false, and
 * then no tip appears any more. Tips are read as ShadowDialog's latest dialog, so assertSame on an
 * earlier dialog proves that no new dialog was shown.
 */
package org.torvodor.helpandtips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelbedex.speedcheck.speedtestfree.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

/**
 * The help tips: shown until "Got it", and the check box that turns all of them off.
 */
public class HelpTest extends AppTest {

    /**
     * The application whose preferences the tests read and write and whose strings the tips are
     * compared with.
     */
    private Application app;

    @Before
    public void presetTheme() {
        // Set before each test because storeOneSchedule writes to its preferences before the app
        // is started.
        app = RuntimeEnvironment.getApplication();
        themeChosen();
        goOffline();
    }

    @Test
    public void theScheduledTestTipShowsUntilGotItAndTheCheckBoxEndsAllTips() {
        // The tip about tapping a scheduled element needs an element on tab 1, so the schedule is
        // stored before the app starts and reads it.
        storeOneSchedule();
        showTab(startApp(), 1);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HelpTabOnScheduledElementText1), text(tip, R.id.help_dialog_text1));
        // This tip has a single line, so its second text view stays hidden.
        assertEquals(View.GONE, tip.findViewById(R.id.help_dialog_text2).getVisibility());

        // "Show again" only closes it
        tip.findViewById(R.id.help_dialog_button_showAgain).performClick();
        assertFalse(tip.isShowing());
        // "HelpAndTips" holds the tips' flags; an empty map shows that "Show again" wrote nothing.
        SharedPreferences help = app.getSharedPreferences("HelpAndTips", 0);
        assertTrue(help.getAll().isEmpty());

        showTab(startApp(), 1);
        tip = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HelpTabOnScheduledElementText1), text(tip, R.id.help_dialog_text1));
        ((CheckBox) tip.findViewById(R.id.help_dialog_showTips)).setChecked(false);
        tip.findViewById(R.id.help_dialog_button_gotIt).performClick();
        // getBoolean with a default of true returns false only when false was stored, so both
        // flags prove that the click wrote them.
        assertFalse(help.getBoolean("TabOnScheduledElement", true));
        assertFalse(help.getBoolean("ShowHelp", true));

        // no tip any more, of any kind
        MainActivity activity = showTab(startApp(), 1);
        // The same dialog object as before, so starting the app again opened no new tip.
        assertSame(tip, ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.regular_speedtest_dialog_repeat_test_Switch).performClick();
        idle();
        // Flipping repeat on would show the exact-timing tip, as the next test shows. With
        // ShowHelp false, the latest dialog stays the schedule dialog.
        assertSame(schedule, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theExactTimingTipShowsOncePerScheduleDialogUntilGotIt() {
        MainActivity activity = showTab(startApp(), 1);
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        Dialog schedule = ShadowDialog.getLatestDialog();
        View repeat = schedule.findViewById(R.id.regular_speedtest_dialog_repeat_test_Switch);

        repeat.performClick();
        idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HelpExactTimingText), text(tip, R.id.help_dialog_text1));
        assertEquals(app.getString(R.string.ExactTiming), text(tip, R.id.help_dialog_text2));
        tip.findViewById(R.id.help_dialog_button_showAgain).performClick();

        // repeat off and on again: not a second time in this dialog
        repeat.performClick();
        // Repeat is turned off and on again in the same schedule dialog; the earlier tip stays the
        // latest dialog, so it was not shown a second time.
        repeat.performClick();
        idle();
        assertSame(tip, ShadowDialog.getLatestDialog());

        // a new schedule dialog shows it again, until "Got it"
        schedule.dismiss();
        activity.findViewById(R.id.regular_speedtest_add).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.regular_speedtest_dialog_repeat_test_Switch).performClick();
        idle();
        tip = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HelpExactTimingText), text(tip, R.id.help_dialog_text1));
        tip.findViewById(R.id.help_dialog_button_gotIt).performClick();
        SharedPreferences help = app.getSharedPreferences("HelpAndTips", 0);
        assertFalse(help.getBoolean("ExactTiming", true));
        // "Got it" turns off only this tip: ShowHelp was not stored as false, so other tips stay
        // on.
        assertTrue(help.getBoolean("ShowHelp", true));
    }

    @Test
    public void theAnalyticsTipShowsTheThemesMenuButton() {
        MainActivity activity = showTab(startApp(), 3);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HelpAnalyticsGeneralText1), text(tip, R.id.help_dialog_text1));
        ImageView image = (ImageView) tip.findViewById(R.id.help_dialog_image_small);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The small image must be created from the drawable that the current theme gives for
        // R.attr.menu_button.
        assertEquals(new GetAttributes().getDrawableByAttributeId(activity, R.attr.menu_button), shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------------------------------------

    private static String text(Dialog dialog, int id) {
        // Asserting visibility first makes a hidden view holding stale text fail the test.
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private void storeOneSchedule() {
        HashMap<String, Object> test = new HashMap<>();
        // 3600000 ms is one hour, so the schedule starts an hour from now and repeats hourly. It
        // ends 86400000 ms, that is 24 hours, after its start.
        long start = System.currentTimeMillis() + 3600000L;
        test.put("SSID", "HomeNet");
        test.put("TestID", 0);
        test.put("Active", true);
        test.put("RepeatTest", true);
        test.put("WaitIfBusy", true);
        test.put("StartTimeInMillis", start);
        test.put("RepetitionInMillis", 3600000L);
        test.put("TestType", "RepeatingSpeedTest");
        test.put("EndInMillis", start + 86400000L);
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        list.add(test);
        // Stored as a Gson JSON list of maps. commit writes synchronously, so the app sees the
        // schedule when it starts.
        app.getSharedPreferences("RepeatingSpeedTests", 0).edit()
                .putString("ListOfRepeatingSpeedTests", new Gson().toJson(list)).commit();
    }
}
