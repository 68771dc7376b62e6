/*
 * Each method shows one help dialog about a feature, identified by a fixed topic key. HelpSettings
 * decides whether the dialog may appear, based on the global and per-topic switches, and records
 * "got it" for that key. Texts come from string resources, and optional images are resolved from
 * theme attributes.
 */
package org.torvodor.helpandtips;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.torvodor.general.BatteryOptimization;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

public class HelpDialogs {

    HelpSettings helpSettings = new HelpSettings();
    /**
     * Per-instance guard: the exact-timing dialog appears at most once per HelpDialogs object,
     * even if the user closed it with "show again", which writes nothing.
     */
    boolean exactTimingShown=false;

    public void showTabOnScheduledElementHelp(Context context){
        String object = "TabOnScheduledElement";
        if(helpSettings.showHelpForObject(context,object)) {
            String text1 = context.getResources().getString(R.string.HelpTabOnScheduledElementText1);

            helpSettings.displayHelpWindow(context, object, text1, null, null, null);
        }
    }

    public void showExactTimingHelp(Context context){
        // This help is offered only on devices where BatteryOptimization.deviceCanDoze reports
        // true.
        if(new BatteryOptimization().deviceCanDoze()){
            String object = "ExactTiming";
            if(!exactTimingShown&&helpSettings.showHelpForObject(context,object)) {
                exactTimingShown=true;
                String text1 = context.getResources().getString(R.string.HelpExactTimingText);
                String text2 = context.getResources().getString(R.string.ExactTiming);

                // The ExactTiming label goes into the second text slot below the main text, with
                // no image.
                helpSettings.displayHelpWindow(context, object, text1, null, null, text2);
            }
        }
    }

    public void showHistoryOptionsHelp(Context context){
        String object = "HistoryOptions";
        if(helpSettings.showHelpForObject(context,object)) {
            String text1 = context.getResources().getString(R.string.HelpHistoryOptionsText);

            helpSettings.displayHelpWindow(context, object, text1, null, null, null);
        }
    }

    public void showAnalyticsGeneralHelp(Context context){
        String object = "AnalyticsGeneral";
        if(helpSettings.showHelpForObject(context,object)) {
            String text1 = context.getResources().getString(R.string.HelpAnalyticsGeneralText1);
            // The theme attribute menu_button yields a drawable resource id, which is loaded and
            // shown in the small image slot.
            Drawable image = context.getResources().getDrawable(new GetAttributes().getDrawableByAttributeId(context, R.attr.menu_button));

            helpSettings.displayHelpWindow(context, object, text1, image, "small", null);
        }
    }
}
