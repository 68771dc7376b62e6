/*
 * Keeps help-and-tips switches in the "HelpAndTips" shared preferences. "ShowHelp" is a global
 * switch, and every other key is a per-topic switch; both default to true when unset.
 * showHelpForObject passes only when context and key are non-null and both switches are on.
 * displayHelpWindow builds the dialog. Its "got it" button turns the topic key off and, if the
 * checkbox was cleared, turns the global switch off too.
 */
package org.torvodor.helpandtips;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.torvodor.speedspotlibrary.R;

public class HelpSettings {

    /**
     * A null context returns false, so no help is shown without a context.
     */
    public boolean showHelp(Context context){
        if(context!=null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("HelpAndTips", context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("ShowHelp", true);
        }else{
            return false;
        }

    }

    /**
     * apply() writes asynchronously, and a null context is silently ignored.
     */
    public void setShowHelp(Context context, boolean bool){
        if(context!=null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("HelpAndTips", context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("ShowHelp", bool).apply();
        }
    }

    /**
     * With ShowHelp unset and the key unset the result is true. After "got it" the key is false
     * and the result is false. With ShowHelp false the result is false whatever the key holds.
     */
    public boolean showHelpForObject(Context context, String object) {
        if(context!=null&&object!=null&&showHelp(context)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("HelpAndTips", context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(object, true);
        }else{
            return false;
        }
    }

    public void setShowHelpForObject(Context context, String object, boolean bool) {
        if(context!=null&&object!=null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("HelpAndTips", context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(object, bool).apply();
        }
    }

    /**
     * text1, image and text2 are each optional. A null value leaves its view at the visibility set
     * in help_dialog.
     */
    public void displayHelpWindow(final Context context, final String object, String text1, Drawable image, String imageSize, String text2) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.help_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(text1!=null){
            TextView text1TV = (TextView) dialog.findViewById(R.id.help_dialog_text1);
            text1TV.setText(text1);
            text1TV.setVisibility(View.VISIBLE);
        }

        if(image!=null){
            // Any exception while placing the image is printed, and the dialog still shows without
            // it.
            try {
                // The small slot is the default, so a null or unrecognised imageSize falls back to
                // "small".
                ImageView imageView =(ImageView) dialog.findViewById(R.id.help_dialog_image_small);
                if(imageSize!=null&&imageSize.equalsIgnoreCase("small")){
                    imageView =(ImageView) dialog.findViewById(R.id.help_dialog_image_small);
                }else if(imageSize!=null&&imageSize.equalsIgnoreCase("medium")){
                    imageView =(ImageView) dialog.findViewById(R.id.help_dialog_image_medium);
                }else if(imageSize!=null&&imageSize.equalsIgnoreCase("large")){
                    imageView =(ImageView) dialog.findViewById(R.id.help_dialog_image_large);
                }
                imageView.setImageDrawable(image);
                imageView.setVisibility(View.VISIBLE);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(text2!=null){
            TextView text2TV = (TextView) dialog.findViewById(R.id.help_dialog_text2);
            text2TV.setText(text2);
            text2TV.setVisibility(View.VISIBLE);
        }

        final CheckBox showTips = (CheckBox) dialog.findViewById(R.id.help_dialog_showTips);
        // The box starts checked on every display, so the user must clear it to turn off all help.
        showTips.setChecked(true);

        Button showAgainButton = (Button) dialog.findViewById(R.id.help_dialog_button_showAgain);
        // "Show again" only closes the dialog and writes nothing, so showHelpForObject stays true
        // and the same help returns next time.
        showAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button gotItButton = (Button) dialog.findViewById(R.id.help_dialog_button_gotIt);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cleared checkbox turns off the global switch, which blocks every topic through
                // showHelpForObject.
                if(!showTips.isChecked()){
                    setShowHelp(context,false);
                }
                // The topic key is always turned off on "got it", whatever the checkbox says.
                setShowHelpForObject(context,object,false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
