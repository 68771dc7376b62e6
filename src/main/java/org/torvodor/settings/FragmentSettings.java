/*
 * Builds the settings screen and keeps it in step with stored preferences. onCreateView inflates
 * rootView, registers settingsReceiver for local "SettingsUpdate" broadcasts and calls initialise,
 * which wires the buttons, theme choices and cellular limit sliders; onStart then calls
 * initialiseSwitches, which binds the preference switches. Both methods look up widgets through
 * rootView, and a "SettingsUpdate" broadcast reruns both while an activity is attached. Most
 * controls are shown or hidden by boolean resources and store choices in the "Settings" or
 * "Advertisement" shared preferences. Deleting history edits the local history, may clear the User
 * field on Parse objects, and ends with a "HistoryUpdate" broadcast.
 */
package org.torvodor.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.advertisement.RemoveAdsDialog;
import org.torvodor.advertisement.TopVPN;
import org.torvodor.customlogs.CustomLogs;
import org.torvodor.customlogs.CustomLogsDialog;
import org.torvodor.general.AskToRate;
import org.torvodor.general.CsvCreator;
import org.torvodor.general.GetAttributes;
import org.torvodor.notifications.AutomaticNotificationSetupDialog;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.user.UserAccount;

/**
 * Fragment for the settings UI; apart from rootView it only holds helper objects, and every stored
 * choice lives in shared preferences or on Parse.
 */
public class FragmentSettings extends Fragment {

    /**
     * Used by the delete-history dialog to read, replace or clear the stored speed test history.
     */
    final SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
    /**
     * Singleton consulted to decide whether the remove-ads button is shown, and told the TopVPN
     * status when that switch is turned off.
     */
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;
    /**
     * Singleton that logs an analytics event for most button presses and switch changes, always
     * under the AnalyticsCategorySettings category with a "Button" or "Switch" action.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    /**
     * Used only by the three theme views, which pass a fixed theme name to changeTheme.
     */
    GetAttributes getAttributes = new GetAttributes();
    /**
     * Set in onCreateView; initialise and initialiseSwitches find every widget through it, so
     * neither may run before the layout is inflated.
     */
    View rootView;





    /**
     * Registered for "SettingsUpdate" in onCreateView and removed in onDestroyView; each broadcast
     * rebuilds both the buttons and the switches so they show the values stored at that moment.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //check if activity still exists
            if (getActivity() != null)
            {
                // initialise reruns in full, so click listeners are replaced and the slider
                // positions and labels are read again from the stored limits.
                initialise();
                initialiseSwitches();
            }
        }


    };



    /**
     * Empty public constructor, which the platform needs to recreate the fragment after a
     * configuration change or a process restart.
     */
    public FragmentSettings() {

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);


        // Tied to the view's lifetime: onDestroyView unregisters this receiver, so each new view
        // gets one matching registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver,
                new IntentFilter("SettingsUpdate"));

        // Switches are not bound here; onStart calls initialiseSwitches once this view exists.
        initialise();

        return rootView;
    }


    /**
     * Looks up each widget in rootView, attaches click and seek listeners, and shows or hides
     * controls from boolean resources and the ads state. It can run several times on the same view
     * (from onCreateView and from settingsReceiver), so each call overwrites the listeners set by
     * the one before.
     */
    private void initialise()
    {


        Button userAccountButton = (Button) rootView.findViewById(R.id.settings_button_account);
        userAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A new UserAccount is made on each press and builds its dialog on the current
                // activity.
                UserAccount userAccount = new UserAccount();

                userAccount.userAccountDialog(getActivity());


            }

        });



        Button twitterButton = (Button) rootView.findViewById(R.id.settings_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Twitter");

                Intent intentTwitter;

                //check if Twitter App is installed
                try {

                    // getPackageInfo throws when the package is not installed, which sends control
                    // to the catch block and the web address instead of the app scheme.
                    getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);

                    intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000001"));

                }

                //open browser
                catch (Exception e) {

                    intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp"));

                }

                // Runs after either branch, starting whichever intent was chosen.
                startActivity(intentTwitter);

            }

        });


        Button facebookButton = (Button) rootView.findViewById(R.id.settings_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Facebook");

                // Here startActivity sits inside the try, so a missing app and an app that cannot
                // open the fb: URI both fall back to the web page; if the browser intent fails
                // too, the press does nothing.
                try {

                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.

                    Intent intentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001"));
                    startActivity(intentFB);

                } catch (Exception e) {

                    //open browser
                    try {

                        Intent intentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/exampleapp"));
                        startActivity(intentFB);

                    }
                    catch (Exception e1) {

                    }

                }

            }

        });


        Button googleplusButton = (Button) rootView.findViewById(R.id.settings_googleplus);
        googleplusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "GooglePlus");

                // Always opens the web address; no installed app is checked first.
                Intent intentGooglePlus = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://plus.google.com/100000000000000000001"));
                startActivity(intentGooglePlus);

            }

        });


        Button removeAdsButton = (Button) rootView.findViewById(R.id.settings_remove_ads);

        // Shown only when the resource flag allows it and advertising is active; in every other
        // case the button is hidden and this call sets no click listener on it.
        if (getResources().getBoolean(R.bool.settingsButtonRemoveAds)) {

            if (generalAdvertisementInfos.advertisementActive(getActivity())) {

                removeAdsButton.setVisibility(View.VISIBLE);

                removeAdsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Button", "Remove Ads");

                        // RemoveAdsDialog is started as an activity rather than shown as a dialog
                        // object; a failure to start it is ignored.
                        Intent intent = new Intent(getActivity(), RemoveAdsDialog.class);

                        try {
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                        }

                    }

                });

            }

            else {

                removeAdsButton.setVisibility(View.GONE);

            }

        }

        else
        {
            removeAdsButton.setVisibility(View.GONE);
        }


        Button rateButton = (Button) rootView.findViewById(R.id.settings_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Rate");

                new AskToRate().rate(getActivity());

            }

        });
        // The rate button follows the same settingsButtonRemoveAds flag as the remove-ads button
        // but not the ads state, so with the flag on it stays visible even when ads are off.
        if (!getResources().getBoolean(R.bool.settingsButtonRemoveAds)) {

            rateButton.setVisibility(View.GONE);


        }



        Button feedbackButton = (Button) rootView.findViewById(R.id.settings_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Feedback");

                // The address comes from the "emailAndroid" key in "Settings", falling back to the
                // settingsSupportEmail string when the key is absent.
                String emailAndroid = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                        getString("emailAndroid", getResources().getString(R.string.settingsSupportEmail));


                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // EXTRA_EMAIL takes an array, so the single address is wrapped; the body starts
                // empty.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { emailAndroid });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.settingsSupportEmailSubject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                // A chooser lets the user pick the mail app on each press instead of going
                // straight to a default one.
                startActivity(Intent.createChooser(emailIntent, ""));

            }

        });



        Button blogButton = (Button) rootView.findViewById(R.id.settings_TorvoDorBlog);
        blogButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Blog");

                // The blog address is read from the "blogURL" key in "Settings", with a fixed
                // fallback when it has never been written.
                String blogURL = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                        getString("blogURL", "http://www.blog-host.example/blog");

                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(blogURL));
                getActivity().startActivity(intent);


            }
        });

        if (!getResources().getBoolean(R.bool.settingsButtonBlog)) {

            blogButton.setVisibility(View.GONE);

        }



        // Hidden when settingsBackgroundTestNotifications is false; otherwise each press creates a
        // new setup dialog.
        Button backgroundNotificationsSettingsButton = (Button) rootView.findViewById(R.id.settings_BackgroundNotifications);
        backgroundNotificationsSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "BackgroundNotificationsSettings");

                AutomaticNotificationSetupDialog automaticNotificationSetupDialog =
                        new AutomaticNotificationSetupDialog(getActivity(), null);
                // The window background is made transparent so only the dialog layout's own
                // drawing shows; the logs and warning dialogs get the same treatment.
                automaticNotificationSetupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                automaticNotificationSetupDialog.show();


            }

        });
        if (!getResources().getBoolean(R.bool.settingsBackgroundTestNotifications)) {

            backgroundNotificationsSettingsButton.setVisibility(View.GONE);


        }



        // The theme choices are plain Views, so any clickable element in the layout can carry
        // these listeners.
        View themeLight = rootView.findViewById(R.id.ThemeLight);
        themeLight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getAttributes.changeTheme(getActivity(), "Light");

            }

        });


        View themeDark = rootView.findViewById(R.id.ThemeDark);
        themeDark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getAttributes.changeTheme(getActivity(), "Dark");

            }

        });


        View themeBlack = rootView.findViewById(R.id.ThemeBlack);
        themeBlack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                getAttributes.changeTheme(getActivity(), "Black");

            }

        });

        // With themes off, the three choices, their container and their title are all hidden,
        // leaving no empty section.
        if (!getResources().getBoolean(R.bool.settingsThemesActive)) {

            themeLight.setVisibility(View.GONE);
            themeDark.setVisibility(View.GONE);
            themeBlack.setVisibility(View.GONE);

            View themeLayout = rootView.findViewById(R.id.ThemeLayout);
            View themeTitle = rootView.findViewById(R.id.ThemeTitle);
            themeLayout.setVisibility(View.GONE);
            themeTitle.setVisibility(View.GONE);

        }



        // One NetworkInformation reads both stored limits for the starting slider state; the
        // listeners make their own instances when saving.
        NetworkInformation networkInformation = new NetworkInformation(getActivity());



        // Slider progress is the download limit in MB. A null stored limit leaves slider and label
        // as the layout defines them; 100 or more shows ∞ and anything lower shows the number,
        // e.g. 25 shows "25 MB".
        final SeekBar cellularDownloadLimitSlider = (SeekBar) rootView.findViewById(R.id.settings_cellularDownloadLimitSlider);
        Integer cellularDataLimitDownload = networkInformation.getCellularDataLimitDownload(getActivity());
        if (cellularDataLimitDownload != null) {
            TextView cellularDownloadLimitText = (TextView) rootView.findViewById(R.id.settings_cellularDownloadLimitText);

            if (cellularDataLimitDownload >= 100) cellularDownloadLimitText.setText(String.format("∞"));
            else cellularDownloadLimitText.setText(String.format("%d MB", cellularDataLimitDownload));
            // This call attaches its listener only afterwards, but when initialise reruns the
            // listener from the earlier call is still attached and may fire with fromUser false,
            // writing back the value just read.
            cellularDownloadLimitSlider.setProgress(cellularDataLimitDownload);
        }

        cellularDownloadLimitSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                // Progress 0 is ignored, so the label keeps its last text and nothing is stored;
                // the lowest limit that can be saved is 1 MB. Every change from 1 up, including
                // each step of a drag, is written at once, and reaching 100 shows ∞ and stores
                // 100.
                if (progressValue >= 1) {

                    TextView cellularDownloadLimitText = (TextView) rootView.findViewById(R.id.settings_cellularDownloadLimitText);

                    if (progressValue >= 100) cellularDownloadLimitText.setText(String.format("∞", progressValue));
                    else cellularDownloadLimitText.setText(String.format("%d MB", progressValue));

                    NetworkInformation networkInformation = new NetworkInformation(getActivity());

                    networkInformation.setCellularDataLimitDownloadMB(getActivity(), progressValue);

                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



        // The upload slider mirrors the download one: the same ∞ threshold at 100 and the same
        // null check, but stored through the upload setter.
        final SeekBar cellularUploadLimitSlider = (SeekBar) rootView.findViewById(R.id.settings_cellularUploadLimitSlider);
        Integer cellularDataLimitUpload = networkInformation.getCellularDataLimitUpload(getActivity());
        if (cellularDataLimitUpload != null) {

            TextView cellularUploadLimitText = (TextView) rootView.findViewById(R.id.settings_cellularUploadLimitText);
            if (cellularDataLimitUpload >= 100) cellularUploadLimitText.setText(String.format("∞"));
            else cellularUploadLimitText.setText(String.format("%d MB", cellularDataLimitUpload));
            cellularUploadLimitSlider.setProgress(cellularDataLimitUpload);

        }



        cellularUploadLimitSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                // As with download, progress 0 is neither shown nor saved.
                if (progressValue >= 1) {

                    TextView cellularUploadLimitText = (TextView) rootView.findViewById(R.id.settings_cellularUploadLimitText);

                    if (progressValue >= 100) cellularUploadLimitText.setText(String.format("∞", progressValue));
                    else cellularUploadLimitText.setText(String.format("%d MB", progressValue));

                    NetworkInformation networkInformation = new NetworkInformation(getActivity());

                    networkInformation.setCellularDataLimitUploadMB(getActivity(), progressValue);

                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });





        Button emailLogsButton = (Button) rootView.findViewById(R.id.settings_email_logs);
        emailLogsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "EmailLogs");

                // CustomLogs builds and sends the log email from the current activity.
                CustomLogs logs = new CustomLogs();
                logs.sendLogEmail(getActivity());

            }

        });

        // Visibility is set on both branches, so the result depends only on settingsLogsActive and
        // not on the layout default; the logs button below follows the same flag.
        if (getResources().getBoolean(R.bool.settingsLogsActive)) {

            emailLogsButton.setVisibility(View.VISIBLE);

        }
        else {

            emailLogsButton.setVisibility(View.GONE);

        }





        // Opens the in-app log dialog instead of mailing the logs.
        Button logsButton = (Button) rootView.findViewById(R.id.settings_logs);
        logsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Logs");

                CustomLogsDialog customLogsDialog = new CustomLogsDialog(getActivity());
                customLogsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customLogsDialog.show();


            }

        });

        if (getResources().getBoolean(R.bool.settingsLogsActive)) {

            logsButton.setVisibility(View.VISIBLE);

        }
        else {

            logsButton.setVisibility(View.GONE);

        }





        Button exportHistoryButton = (Button) rootView.findViewById(R.id.settings_export_history);
        exportHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Export History");

                CsvCreator csvCreator = new CsvCreator();

                // An anonymous Parse user exports from the locally stored history; a user linked
                // to an account exports through exportFromParse instead.
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

                    csvCreator.exportFromHistory(getActivity());

                }
                else {

                    csvCreator.exportFromParse(getActivity());

                }


            }

        });





        Button deleteHistoryButton = (Button) rootView.findViewById(R.id.settings_delete_history);
        deleteHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                        "Button", "Delete History");

                // A plain Dialog using the shared warning_dialog layout with no title bar; title,
                // text and both buttons are filled in below.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.warning_dialog);


                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_title);
                title.setText(R.string.SettingsDeleteHistoryDialogTitle);

                TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_text);
                text.setText(R.string.SettingsDeleteHistoryDialogText);


                Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_button_no);
                // The No button, the separator and the Yes button are each made visible here
                // because this warning offers both answers.
                dialogNoButton.setVisibility(View.VISIBLE);
                dialogNoButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Button", "Delete History - No");
                        // No only logs the choice and closes the dialog; nothing is deleted.
                        dialog.dismiss();
                    }
                });

                View separator  = dialog.findViewById(R.id.warning_dialog_button_separator);
                separator.setVisibility(View.VISIBLE);

                Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_button_yes);
                dialogYesButton.setVisibility(View.VISIBLE);
                dialogYesButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {

                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Button", "Delete History - Yes");


                        // For an anonymous user the whole local history is cleared at once, with
                        // no Parse calls, and a full history update is broadcast right away.
                        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

                            speedTestHistoryMethod.clearHistory(getActivity());

                            dialog.dismiss();

                            updateHistroyBroadcast(getActivity());


                        }

                        else {


                            // The history is read twice: the loop walks speedTestHistory while
                            // matching entries are removed by index from
                            // speedTestHistoryWithDeletedItems.
                            ArrayList<HashMap<String, Object>> speedTestHistory =
                                    speedTestHistoryMethod.getSpeedTestHistory(getActivity());
                            ArrayList<HashMap<String, Object>> speedTestHistoryWithDeletedItems =
                                    speedTestHistoryMethod.getSpeedTestHistory(getActivity());

                            //remove the current user's entries from the local history
                            int i_history = 0;

                            for (HashMap<String, Object> element : speedTestHistory) {

                                Log.d("Delete History", element.get("UserName") + " = " +  ParseUser.getCurrentUser().getUsername());

                                // Entries without a UserName are kept; names are compared ignoring
                                // case.
                                if (element.get("UserName") != null) {

                                    if (((String) element.get("UserName")).equalsIgnoreCase(ParseUser.getCurrentUser().getUsername())) {

                                        // i_history tracks the position in the list being
                                        // shortened; decrementing here and incrementing below
                                        // leaves it on the same index, which now holds the next
                                        // entry. Example: [A, B, C] with A and C matching: A
                                        // removes index 0 leaving [B, C] and i stays 0; B is kept
                                        // and i becomes 1; C removes index 1 leaving [B].
                                        speedTestHistoryWithDeletedItems.remove(i_history);
                                        i_history--;


                                    }


                                }

                                i_history++;

                            }

                            //set new speedtest history in pref file
                            speedTestHistoryMethod.replaceSpeedTestHistory(speedTestHistoryWithDeletedItems, getActivity());

                            dialog.dismiss(); //close dialog box

                            //----------------------
                            //unlink the user from the tests and spots on Parse
                            ParseQuery<ParseObject> queryTests = ParseQuery.getQuery("Speedtest2");
                            // Only tests whose User pointer is the current user are fetched,
                            // newest TestDate first, capped at 1000 objects per query.
                            queryTests.whereEqualTo("User", ParseUser.getCurrentUser());
                            queryTests.orderByDescending("TestDate");
                            queryTests.setLimit(1000);

                            queryTests.findInBackground(
                                    new FindCallback<ParseObject>() {
                                        public void done(List<ParseObject> parseList, ParseException e) {
                                            // On an error the chain just stops: the local history
                                            // has already been replaced and the dialog closed, but
                                            // no Parse object is changed and no update broadcast
                                            // is sent.
                                            if (e == null) {

                                                for (ParseObject parseObject : parseList) {

                                                    // Removing the field unlinks the test from the user
                                                    // without deleting the object.
                                                    parseObject.remove("User");

                                                }

                                                // The spots query starts only after the tests save
                                                // succeeds, so the two Parse steps always run in
                                                // this order and never at the same time.
                                                ParseObject.saveAllInBackground(parseList, new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if(e==null)
                                                        {


                                                            // The same unlinking for the "TorvoDor2" class, with
                                                            // the same User filter, TestDate ordering and
                                                            // 1000-object cap.
                                                            ParseQuery<ParseObject> querySpots = ParseQuery.getQuery("TorvoDor2");
                                                            querySpots.whereEqualTo("User", ParseUser.getCurrentUser());
                                                            querySpots.orderByDescending("TestDate");
                                                            querySpots.setLimit(1000);

                                                            querySpots.findInBackground(
                                                                    new FindCallback<ParseObject>() {
                                                                        public void done(List<ParseObject> parseList, ParseException e) {

                                                                            if (e == null) {

                                                                                for (ParseObject parseObject : parseList) {

                                                                                    parseObject.remove("User");

                                                                                }

                                                                                ParseObject.saveAllInBackground(parseList, new SaveCallback() {
                                                                                    @Override
                                                                                    public void done(ParseException e) {
                                                                                        if (e==null)
                                                                                        {

                                                                                            // The history update is broadcast only after both
                                                                                            // saves succeed; by then getActivity may return null
                                                                                            // if the fragment was detached, which
                                                                                            // updateHistroyBroadcast checks.
                                                                                            updateHistroyBroadcast(getActivity());


                                                                                        }
                                                                                    }
                                                                                });


                                                                            }
                                                                        }
                                                                    });

                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    });


                        }


                    }
                });



                // The dialog is shown only after both buttons have listeners, so every visible
                // button is already wired when it opens.
                dialog.show();



            }

        });


        TextView philosophyText = (TextView) rootView.findViewById(R.id.settings_philosophy_text);
        // Html.fromHtml turns the markup inside these string resources into styled text instead of
        // showing raw tags.
        philosophyText.setText(Html.fromHtml(getString(R.string.philosophy_text)));

        TextView privacyPolicyText = (TextView) rootView.findViewById(R.id.settings_privacypolicy_text);
        privacyPolicyText.setText(Html.fromHtml(getString(R.string.privacy_policy_text)));



    }



    /**
     * Because super is not called, outState receives nothing from the base Fragment either.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is deliberately not saved
    }


    /**
     * Binds each optional switch to its stored preference, or hides its row when the matching
     * resource flag is off. It runs from onStart and from settingsReceiver, rereading the checked
     * state and replacing the click listeners each time. Click listeners are used rather than
     * change listeners, so setChecked here never writes a preference.
     */
    private void initialiseSwitches() {

        // The TopVPN row shows only when the resource enables it and "isActive" in "Advertisement"
        // is true, which counts as true when unset; the switch itself defaults to unchecked.
        if (getResources().getBoolean(R.bool.TopVPNActive) && getActivity().getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("isActive", true)) {

            final Switch topVPNActiveSwitch = (Switch) rootView.findViewById(R.id.settings_TopVPNOptOut_switch);
            topVPNActiveSwitch.setChecked(getActivity().getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("TopVPNActive", false));
            topVPNActiveSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (topVPNActiveSwitch.isChecked()) {

                        // Turning on hands the work to initializeTopVPN with true; turning off
                        // first records the status as false and then disables TopVPN.
                        new TopVPN().initializeTopVPN(getActivity(), true);
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "topVPNActiveSwitch - yes");

                    } else {
                        generalAdvertisementInfos.setTopVPNStatus(getActivity(), false);
                        new TopVPN().disableTopVPN(getActivity());
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "topVPNActiveSwitch - no");
                    }
                }

            });

        }
        else {

            View topVPNActiveLayout = rootView.findViewById(R.id.settings_TopVPNOptOut_layout);
            topVPNActiveLayout.setVisibility(View.GONE);

        }




        if (getResources().getBoolean(R.bool.settingsSwitchShowAddSpotLayoutFirst)) {

            final Switch askToAddSpot = (Switch) rootView.findViewById(R.id.settings_ask_to_add_spot_switch);
            // Defaults to false when the key was never written, so the prompt stays off until the
            // user turns it on.
            askToAddSpot.setChecked(getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("askToAddSpot", false));
            askToAddSpot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (askToAddSpot.isChecked()) {

                        // commit writes the value before returning, so it is stored before the
                        // event is logged.
                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("askToAddSpot", true).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "askToAddSpot - yes");

                    } else {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("askToAddSpot", false).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "askToAddSpot - no");
                    }
                }

            });

        }
        else {

            View askToAddSpotLayout = rootView.findViewById(R.id.settings_ask_to_add_spot_layout);
            askToAddSpotLayout.setVisibility(View.GONE);

        }





        if (getResources().getBoolean(R.bool.settingsSwitchAttatchImageWhenSharing)) {

            final Switch attachImageWhenSharing = (Switch) rootView.findViewById(R.id.settings_attach_image_when_sharing_switch);
            // Defaults to true, so images are attached until the user turns this off.
            attachImageWhenSharing.setChecked(getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("attachImageWhenSharing", true));
            attachImageWhenSharing.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (attachImageWhenSharing.isChecked()) {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("attachImageWhenSharing", true).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "attachImageWhenSharing - yes");

                    } else {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("attachImageWhenSharing", false).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "attachImageWhenSharing - no");
                    }
                }

            });

        }
        else {

            View attachImageWhenSharingLayout = rootView.findViewById(R.id.settings_attach_image_when_sharing_layout);
            attachImageWhenSharingLayout.setVisibility(View.GONE);

        }





        if (getResources().getBoolean(R.bool.settingsSwitchExternalWiFiFinder)) {

            final Switch externalWiFiFinder = (Switch) rootView.findViewById(R.id.settings_external_WiFiFinder_switch);
            externalWiFiFinder.setChecked(getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ExternalWiFiFinder", true));
            externalWiFiFinder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (externalWiFiFinder.isChecked()) {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("ExternalWiFiFinder", true).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "ExternalWiFiFinder - yes");
                        // The activity is recreated after either change so the new setting takes
                        // effect across the screen; this also rebuilds this fragment.
                        getActivity().recreate();

                    } else {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("ExternalWiFiFinder", false).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "ExternalWiFiFinder - no");
                        getActivity().recreate();
                    }
                }

            });

        }
        else {

            View externalWiFiFinderLayout = rootView.findViewById(R.id.settings_external_WiFiFinder_layout);
            externalWiFiFinderLayout.setVisibility(View.GONE);

        }




        if (getResources().getBoolean(R.bool.settingsSwitchOnlyLoadPublicSpotsOnMap)) {

            final Switch onlyLoadPublic = (Switch) rootView.findViewById(R.id.settings_only_load_public_switch);
            // Defaults to true when the key was never written.
            onlyLoadPublic.setChecked(getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("onlyLoadPublic", true));
            onlyLoadPublic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (onlyLoadPublic.isChecked()) {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("onlyLoadPublic", true).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "onlyLoadPublicSpots - yes");

                    } else {

                        getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).
                                edit().putBoolean("onlyLoadPublic", false).commit();
                        createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings,
                                "Switch", "onlyLoadPublicSpots - no");
                    }
                }

            });

        }
        else {

            View externalWiFiFinderLayout = rootView.findViewById(R.id.settings_only_load_public_layout);
            externalWiFiFinderLayout.setVisibility(View.GONE);

        }



    }





    /**
     * Runs after onCreateView each time the fragment starts, so switch states are reread from
     * preferences and pick up changes made while it was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        initialiseSwitches();

    }


    @Override
    public void onDestroyView() {
        // Balances the registration in onCreateView; the receiver works on rootView, so it must
        // not outlive the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        super.onDestroyView();
    }





    /**
     * Sends a local "HistoryUpdate" broadcast with FullUpdate set to true. A null context is
     * skipped, which happens when getActivity returns null after the fragment is detached, as can
     * occur when the Parse callbacks finish late.
     */
    private void updateHistroyBroadcast(Context context)
    {
        if (context != null) {
            Intent intent = new Intent("HistoryUpdate");
            intent.putExtra("FullUpdate", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }






}
