package org.torvodor.general;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;

/**
 * Helpers that read values from the current theme and switch between the Light, Dark and Black
 * themes.
 */
public class GetAttributes {

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * Returns the colorcode by the styles attribute
     *
     * @param context       The context of the application
     * @param attrIdForColor The resource ID of the defined color in the Styles
     */
    @ColorInt
    public int getColorByAttributeId(Context context, @AttrRes int attrIdForColor) {

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so references are followed to the final value. An unresolved
        // attribute leaves data at 0.
        context.getTheme().resolveAttribute(attrIdForColor, typedValue, true);
        return typedValue.data;
    }


    /**
     * Returns the ID of the resource by the styles attribute
     *
     * @param context           The context of the application
     * @param attrIdForDrawable The resource ID of the defined drawable in the Styles
     */
    public int getDrawableByAttributeId(Context context, @AttrRes int attrIdForDrawable) {

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrIdForDrawable, typedValue, true);
        // Is 0 when the attribute cannot be resolved or does not point to a resource.
        return typedValue.resourceId;
    }

    /**
     * Set the style of the activity. The style (Light / Dark / Black) is chosen from the shared preferences
     *
     * @param context      The context of the application
     * @param defaultStyle The default style that is used if no style is chosen by the user
     */
    public void setTheme(Activity context, String defaultStyle) {

        // Must run before the activity inflates its views to take effect. The match ignores case,
        // and unknown names keep the current theme.
        if (context.getSharedPreferences("Theme", Context.MODE_PRIVATE).getString("Theme", defaultStyle).equalsIgnoreCase("Light"))
            context.setTheme(R.style.AppThemeLight);
        else if (context.getSharedPreferences("Theme", Context.MODE_PRIVATE).getString("Theme", defaultStyle).equalsIgnoreCase("Dark"))
            context.setTheme(R.style.AppThemeDark);

        else if (context.getSharedPreferences("Theme", Context.MODE_PRIVATE).getString("Theme", defaultStyle).equalsIgnoreCase("Black"))
            context.setTheme(R.style.AppThemeBlack);
    }


    /**
     * Change the style Light / Dark / Black, createEvent Analytics event and reload activity
     *
     * @param context   The context of the application
     * @param themeText The name of the style that is chosen (Light / Dark / Black)
     */
    public void changeTheme(Activity context, String themeText) {

        try {
            // A failing analytics call must not stop the theme change.
            createAnalyticsEvent.createEvent(context, R.string.AnalyticsCategorySettings, "ChangeTheme", themeText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // apply() updates the in-memory preferences at once, so the recreated activity already
        // reads the new theme in setTheme.
        context.getSharedPreferences("Theme", Context.MODE_PRIVATE).edit().putString("Theme", themeText).apply();
        context.recreate();
    }
}
