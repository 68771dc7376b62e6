/*
 * Offers a one-time theme choice in a dialog, gated by a stored flag in the "Theme" preferences
 * file and by the library's settingsThemesActive boolean resource. Each of the three theme views
 * passes its theme name to GetAttributes.changeTheme and closes the dialog without storing
 * anything, so a later selectTheme call can show the dialog again. Only the done button writes the
 * "Selected" flag through setThemeSelected. Once that flag is set, getThemeSelected makes every
 * later selectTheme call do nothing.
 */
package org.torvodor.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import org.torvodor.speedspotlibrary.R;

public class SelectThemeDialog {

    public void selectTheme(final Activity activity) {
        // The dialog is built only when no theme has been confirmed and themes are enabled by
        // resource. With a null activity, getThemeSelected returns true, so the && stops before
        // activity.getResources() is reached.
        if(!getThemeSelected(activity)&&activity.getResources().getBoolean(org.torvodor.speedspotlibrary.R.bool.settingsThemesActive)) {
            final Dialog dialog = new Dialog(activity);
            // requestWindowFeature must run before setContentView, which is why the title is
            // removed first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(org.torvodor.speedspotlibrary.R.layout.select_theme);
            // A transparent window background lets the select_theme layout's own shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // One GetAttributes instance is shared by all three theme listeners.
            final GetAttributes getAttributes = new GetAttributes();

            View themeLight = dialog.findViewById(org.torvodor.speedspotlibrary.R.id.ThemeLight);
            themeLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a theme does not set the "Selected" flag, so the user can try
                    // several themes before pressing done.
                    getAttributes.changeTheme(activity, "Light");
                    dialog.dismiss();
                }
            });

            View themeDark = dialog.findViewById(org.torvodor.speedspotlibrary.R.id.ThemeDark);
            themeDark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAttributes.changeTheme(activity, "Dark");
                    dialog.dismiss();
                }
            });

            View themeBlack = dialog.findViewById(org.torvodor.speedspotlibrary.R.id.ThemeBlack);
            themeBlack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAttributes.changeTheme(activity, "Black");
                    dialog.dismiss();
                }
            });

            Button dialogDoneButton = (Button) dialog.findViewById(org.torvodor.speedspotlibrary.R.id.select_theme_done);
            dialogDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the only place the flag becomes true, which stops selectTheme from
                    // ever showing the dialog again.
                    setThemeSelected(activity, true);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * apply() writes to disk asynchronously, but the new value is visible at once to later reads
     * in this process.
     */
    private void setThemeSelected(Context context, boolean bool) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Theme", context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("Selected", bool).apply();
    }

    /**
     * Defaults to false when the key was never written, so the first run shows the dialog. A null
     * context counts as already selected.
     */
    private boolean getThemeSelected(Context context) {
        if(context!=null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Theme", context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("Selected", false);
        }else{
            return true;
        }
    }
}
