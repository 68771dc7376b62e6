/*
 * Dialog that edits automatic notification settings. onCreate loads each stored setting from
 * SendAutomaticNotification into switches and text fields, and attaches listeners that show or
 * hide the dependent sections. The Done button writes everything back. When an identifyer is
 * given, the dialog also edits its ping, download and upload thresholds, each a float with an
 * absolute/relative flag; without one, only general options appear. Several listeners use views
 * looked up further down in onCreate, so they depend on firing only on later user toggles or after
 * setup finishes.
 */
package org.torvodor.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.analytics.Analytics;
import org.torvodor.backgroundSpeedTest.BackgroundSpeedTestSettings;
import org.torvodor.general.SelectionDialog;
import org.torvodor.general.SelectionDialogListener;
import org.torvodor.speedspotlibrary.R;

public class AutomaticNotificationSetupDialog extends Dialog implements android.view.View.OnClickListener{

    private Context context;
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    Button ssidButton;
    Switch notificationsActive;
    /**
     * Reads and writes every setting this dialog shows; threshold getters and setters also take
     * the identifyer.
     */
    SendAutomaticNotification sendAutomaticNotification = new SendAutomaticNotification();
    Switch backgroundTestNotifications;
    Switch currentSpeedNotifications;
    View backgroundTestNotificationsLayout;
    View currentSpeedNotificationsLayout;
    View generalSubLayout;
    private View done;
    View identifyerSpecificLayout;
    /**
     * Source of the network names offered by the SSID picker in onClick.
     */
    Analytics analytics;
    /**
     * Null means the dialog edits only general options: the SSID button and threshold section stay
     * hidden, and onClick writes no thresholds. Picking a network in the SSID dialog replaces it.
     */
    String identifyer;
    Switch confirmBadResults;
    Switch onlyBadTests;
    Switch pushNotifications;
    Switch emailNotifications;
    View confirmBadLayout;
    View emailSubjectLayout;
    EditText emailSubject;

    /**
     * Each metric (ping, download, upload) has the same five views: an on/off switch, a detail
     * sub-view, an absolute/relative switch, a label and a threshold field.
     */
    Switch ping;
    View pingSubView;
    Switch pingRelativeAbsolut;
    TextView pingNotifyText;
    EditText pingNotifyValue;

    Switch download;
    View downloadSubView;
    Switch downloadRelativeAbsolut;
    TextView downloadNotifyText;
    EditText downloadNotifyValue;

    Switch upload;
    View uploadSubView;
    Switch uploadRelativeAbsolut;
    TextView uploadNotifyText;
    EditText uploadNotifyValue;

    public AutomaticNotificationSetupDialog(Context context, String identifyer) {
        super(context);
        this.context = context;
        this.identifyer = identifyer;
        analytics = new Analytics(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_notification);
        // Set after setContentView so the dialog window fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A boolean resource can hide the whole options section while the rest of the dialog still
        // loads and saves.
        if (!context.getResources().getBoolean(R.bool.settingsNotificationOptions)) {
            findViewById(R.id.setup_notification_options).setVisibility(View.GONE);
        }

        //Setup SSID Button
        ssidButton = (Button) findViewById(R.id.setup_notification_SSID);
        ssidButton.setOnClickListener(this);
        // The SSID button is shown only when an identifyer was passed in, so a network can only be
        // switched, never chosen from general mode.
        if (identifyer != null) {
            ssidButton.setText(identifyer);
            ssidButton.setVisibility(View.VISIBLE);
        }
        else {
            ssidButton.setVisibility(View.GONE);
        }

        //Setup Notifications Switch
        notificationsActive = (Switch) findViewById(R.id.setup_notification_notificationsActive_Switch);
        // Set before the listener is attached, so loading does not fire it; the first visibility
        // pass for the sub-layouts happens further down, once they are looked up.
        notificationsActive.setChecked(sendAutomaticNotification.notificationActive(context));
        notificationsActive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With a null identifyer, turning on leaves identifyerSpecificLayout alone; it
                // stays GONE from the initial setup or the last switch-off.
                if (isChecked) {
                    generalSubLayout.setVisibility(View.VISIBLE);
                    if (identifyer != null) {
                        identifyerSpecificLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    generalSubLayout.setVisibility(View.GONE);
                    identifyerSpecificLayout.setVisibility(View.GONE);
                }
            }
        });

        //Setup background test notifications
        backgroundTestNotifications = (Switch) findViewById(R.id.setup_notification_newNetworks_Switch);
        // Loaded whether or not its layout ends up visible; onClick saves it either way.
        backgroundTestNotifications.setChecked(sendAutomaticNotification.notificationsForNewBackgroundTests(context));

        //Setup current speed notification switch
        currentSpeedNotifications = (Switch) findViewById(R.id.setup_notification_currentSpeed_Switch);
        currentSpeedNotifications.setChecked(sendAutomaticNotification.notificationsForCurrentWiFiSpeed(context));

        //Background test notification Layout
        backgroundTestNotificationsLayout = findViewById(R.id.setup_notification_newNetworks_layout);
        currentSpeedNotificationsLayout = findViewById(R.id.setup_notification_currentSpeed_layout);
        // Both layouts appear only in general mode and only if background tests are enabled; a
        // given identifyer hides them even when background tests run.
        if (identifyer == null && new BackgroundSpeedTestSettings().performBackgroundTests(context)) { //BackgroundTestNotification is only available if a backgroundTest was activated.
            backgroundTestNotificationsLayout.setVisibility(View.VISIBLE);
            currentSpeedNotificationsLayout.setVisibility(View.VISIBLE);
        }
        else {
            backgroundTestNotificationsLayout.setVisibility(View.GONE);
            currentSpeedNotificationsLayout.setVisibility(View.GONE);
        }

        //Setup global switch for every subView
        generalSubLayout = findViewById(R.id.setup_notification_general_subLayout);
        identifyerSpecificLayout = findViewById(R.id.setup_notification_specificSetup_layout);
        // Initial visibility mirrors the notificationsActive listener, applied once here because
        // setChecked ran before the listener existed.
        if (notificationsActive.isChecked()) {
            generalSubLayout.setVisibility(View.VISIBLE);
            if (identifyer != null) {
                identifyerSpecificLayout.setVisibility(View.VISIBLE);
            }
            else {
                identifyerSpecificLayout.setVisibility(View.GONE);
            }
        }
        else {
            generalSubLayout.setVisibility(View.GONE);
            identifyerSpecificLayout.setVisibility(View.GONE);
        }

        //Setup switch for OnlyBadResults
        onlyBadTests = (Switch) findViewById(R.id.setup_notification_onlyWhenTestIsBad_Switch);
        // The switch is the inverse of the stored flag: if notificationAfterEveryTest is true,
        // "only bad tests" starts off. onClick negates it again when saving.
        onlyBadTests.setChecked(!sendAutomaticNotification.notificationAfterEveryTest(context));
        // Threshold sub-views are visible only in "only bad tests" mode and only for metrics whose
        // switch is on. The listener reads ping, download and upload, which are assigned below; it
        // runs only on user toggles after onCreate.
        onlyBadTests.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    confirmBadLayout.setVisibility(View.VISIBLE);

                    if (ping.isChecked()) {
                        pingSubView.setVisibility(View.VISIBLE);
                    } else {
                        pingSubView.setVisibility(View.GONE);
                    }

                    if (download.isChecked()) {
                        downloadSubView.setVisibility(View.VISIBLE);
                    } else {
                        downloadSubView.setVisibility(View.GONE);
                    }

                    if (upload.isChecked()) {
                        uploadSubView.setVisibility(View.VISIBLE);
                    } else {
                        uploadSubView.setVisibility(View.GONE);
                    }
                }
                else {
                    // Switching off hides all three threshold sub-views, but their switches and
                    // values stay as they are and are still saved by onClick.
                    confirmBadLayout.setVisibility(View.GONE);
                    pingSubView.setVisibility(View.GONE);
                    downloadSubView.setVisibility(View.GONE);
                    uploadSubView.setVisibility(View.GONE);
                }
            }
        });
        confirmBadLayout = findViewById(R.id.setup_notification_confirmBadResults_layout);
        // Initial state set directly, because setChecked ran before the listener and so did not
        // trigger it.
        if (onlyBadTests.isChecked()) {
            confirmBadLayout.setVisibility(View.VISIBLE);
        }
        else {
            confirmBadLayout.setVisibility(View.GONE);
        }

        //Setup switch for ConfirmBadResults
        confirmBadResults = (Switch) findViewById(R.id.setup_notification_confirmBadResults_Switch);
        confirmBadResults.setChecked(sendAutomaticNotification.confirmBadResults(context));

        //Setup push or email switch
        pushNotifications = (Switch) findViewById(R.id.setup_notification_pushActive_Switch);
        pushNotifications.setChecked(sendAutomaticNotification.pushNotificationActive(context));
        emailNotifications = (Switch) findViewById(R.id.setup_notification_emailActive_Switch);
        emailNotifications.setChecked(sendAutomaticNotification.emailNotificationActive(context));
        // The subject field is only relevant to email, so it follows the email switch.
        emailNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == true) {
                    emailSubjectLayout.setVisibility(View.VISIBLE);
                }
                else {
                    emailSubjectLayout.setVisibility(View.GONE);
                }
            }
        });

        //Setup emailSubject
        emailSubjectLayout = findViewById(R.id.setup_notification_emailSubject_layout);
        if (emailNotifications.isChecked()) {
            emailSubjectLayout.setVisibility(View.VISIBLE);
        }
        else {
            emailSubjectLayout.setVisibility(View.GONE);
        }
        emailSubject = (EditText) findViewById(R.id.setup_notification_emailSubject_value);
        // A null stored subject leaves the field empty, which onClick later turns into
        // removeNotificationSubject.
        if (sendAutomaticNotification.emailNotificationSubject(context) != null) {
            String value = sendAutomaticNotification.emailNotificationSubject(context);

            emailSubject.setText(value);
        }

        //Setup ping
        ping = (Switch) findViewById(R.id.setup_notification_ping_Switch);
        pingSubView = findViewById(R.id.setup_notification_ping_details);
        pingRelativeAbsolut = (Switch) findViewById(R.id.setup_notification_ping_absolut_Switch);
        pingNotifyText = (TextView) findViewById(R.id.setup_notification_ping_details_text);
        pingNotifyValue = (EditText) findViewById(R.id.setup_notification_ping_details_value);

        // A stored threshold of zero or more counts as registered and turns the switch on; a
        // negative value leaves it off. The sub-view still needs "only bad tests" to be visible.
        // Float.toString renders a stored 50 as "50.0".
        if (sendAutomaticNotification.notificationForSSIDPing(context, identifyer) >= 0) {
            ping.setChecked(true);
            if (onlyBadTests.isChecked()) {
                pingSubView.setVisibility(View.VISIBLE);
            }
            else {
                pingSubView.setVisibility(View.GONE);
            }
            pingNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDPing(context, identifyer)));
        }
        else {
            ping.setChecked(false);
            pingSubView.setVisibility(View.GONE);
        }
        // Attached after the initial setChecked, so loading does not fire it. Turning the switch
        // on overwrites whatever is in the field with the stored threshold, or with "0.0" when
        // none is stored.
        ping.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                  boolean isChecked) {
                    if (isChecked == true) {
                        if (onlyBadTests.isChecked()) {
                            pingSubView.setVisibility(View.VISIBLE);
                        }
                        else {
                            pingSubView.setVisibility(View.GONE);
                        }
                        if (sendAutomaticNotification.notificationForSSIDPing(context, identifyer) >= 0) {
                            pingNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDPing(context, identifyer)));
                        } else {
                            pingNotifyValue.setText(Float.toString(0.0f));
                        }
                    }
                    else {
                        pingSubView.setVisibility(View.GONE);
                    }
                }
            }
        );
        // Set before its listener exists, so the label is filled explicitly just below.
        pingRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutPing(context, identifyer));
        pingRelativeAbsolut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                 boolean isChecked) {
                if (isChecked == true) {
                    // Only the label changes; the number in the field keeps the same meaning
                    // either way, and its interpretation is left to SendAutomaticNotification.
                    pingNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
                } else {
                    pingNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
                }
            }
        });
        if (pingRelativeAbsolut.isChecked()) {
            pingNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
        }
        else {
            pingNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
        }

        //Setup download
        download = (Switch) findViewById(R.id.setup_notification_download_Switch);
        downloadSubView = findViewById(R.id.setup_notification_download_details);
        downloadRelativeAbsolut = (Switch) findViewById(R.id.setup_notification_download_absolut_Switch);
        downloadNotifyText = (TextView) findViewById(R.id.setup_notification_download_details_text);
        downloadNotifyValue = (EditText) findViewById(R.id.setup_notification_download_details_value);

        // Same pattern as ping: registered means a stored value of zero or more, and the sub-view
        // also needs "only bad tests".
        if (sendAutomaticNotification.notificationForSSIDDownload(context, identifyer) >= 0) { //Zero is a valid value, so we need to be sure if it was user inserted + text selection when a value is there.
            download.setChecked(true);
            if (onlyBadTests.isChecked()) {
                downloadSubView.setVisibility(View.VISIBLE);
            }
            else {
                downloadSubView.setVisibility(View.GONE);
            }
            downloadNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDDownload(context, identifyer)));
        }
        else {
            download.setChecked(false);
            downloadSubView.setVisibility(View.GONE);
        }
        // As with ping, enabling fills the field with the stored value or "0.0", discarding any
        // unsaved text.
        download.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                    if (isChecked == true) {
                        if (onlyBadTests.isChecked()) {
                            downloadSubView.setVisibility(View.VISIBLE);
                        }
                        else {
                            downloadSubView.setVisibility(View.GONE);
                        }
                        if (sendAutomaticNotification.notificationForSSIDDownload(context, identifyer) >= 0) {
                            downloadNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDDownload(context, identifyer)));
                        } else {
                            downloadNotifyValue.setText(Float.toString(0.0f));
                        }

                    } else {
                        downloadSubView.setVisibility(View.GONE);
                    }
                }
            }
        );
        // Label is set right after, because this setChecked runs before the listener is attached.
        downloadRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutDownload(context, identifyer));
        downloadRelativeAbsolut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                 boolean isChecked) {
                if (isChecked == true) {
                    downloadNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
                }
                else {
                    downloadNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
                }
            }
        });
        if (downloadRelativeAbsolut.isChecked()) {
            downloadNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
        }
        else {
            downloadNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
        }

        //Setup upload
        upload = (Switch) findViewById(R.id.setup_notification_upload_Switch);
        uploadSubView = findViewById(R.id.setup_notification_upload_details);
        uploadRelativeAbsolut = (Switch) findViewById(R.id.setup_notification_upload_absolut_Switch);
        uploadNotifyText = (TextView) findViewById(R.id.setup_notification_upload_details_text);
        uploadNotifyValue = (EditText) findViewById(R.id.setup_notification_upload_details_value);

        // Same rules as download and ping: a negative stored value means no upload threshold, so
        // the switch starts off.
        if (sendAutomaticNotification.notificationForSSIDUpload(context, identifyer) >= 0) { //Zero is a valid value, so we need to be sure if it was user inserted + text selection when a value is there.
            upload.setChecked(true);
            if (onlyBadTests.isChecked()) {
                uploadSubView.setVisibility(View.VISIBLE);
            }
            else {
                uploadSubView.setVisibility(View.GONE);
            }
            uploadNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDUpload(context, identifyer)));
        }
        else {
            upload.setChecked(false);
            uploadSubView.setVisibility(View.GONE);
        }
        // Enabling refills the field from storage, or with "0.0" when none is stored.
        upload.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                    if (isChecked == true) {
                        if (onlyBadTests.isChecked()) {
                            uploadSubView.setVisibility(View.VISIBLE);
                        }
                        else {
                            uploadSubView.setVisibility(View.GONE);
                        }
                        if (sendAutomaticNotification.notificationForSSIDUpload(context, identifyer) >= 0) {
                            uploadNotifyValue.setText(Float.toString(sendAutomaticNotification.notificationForSSIDUpload(context, identifyer)));
                        } else {
                            uploadNotifyValue.setText(Float.toString(0.0f));
                        }
                    } else {
                        uploadSubView.setVisibility(View.GONE);
                    }
                }
            }
        );
        // Initial absolute/relative state; the label is set explicitly after the listener is
        // attached.
        uploadRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutUpload(context, identifyer));
        uploadRelativeAbsolut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                 boolean isChecked) {
                if (isChecked == true) {
                    uploadNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
                }
                else {
                    uploadNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
                }
            }
        });
        if (uploadRelativeAbsolut.isChecked()) {
            uploadNotifyText.setText(context.getResources().getString(R.string.NotifyAbsolut));
        }
        else {
            uploadNotifyText.setText(context.getResources().getString(R.string.NotifyRelative));
        }

        //Setup done button
        done = findViewById(R.id.setup_notification_done);
        // The done and SSID buttons get this dialog as their click listener.
        done.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the SSID and Done buttons register this dialog as their click listener; any other
        // view falls through to the final branch and just dismisses.
        if (v.getId() == R.id.setup_notification_SSID) {
            // SelectionDialog receives a list of maps, each holding one network name under the key
            // "Text", in the order analytics returns them.
            ArrayList<HashMap<String,String>> possibleNetworks = new ArrayList<HashMap<String,String>>();

            for(String next:analytics.getTestedNetworksSortedByTestsLastYear()) {
                HashMap<String,String> element = new HashMap<String, String>();
                element.put("Text",next);
                possibleNetworks.add(element);
            }

            SelectionDialog ssidSelectionDialog = new SelectionDialog(context, possibleNetworks);
            ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {
                @Override
                public void userSelectedAValue(HashMap<String, String> value) {
                    // Replacing identifyer before reloading makes both the reload and a later Done
                    // apply to the newly picked network; the previous network's stored thresholds
                    // are left untouched.
                    ssidButton.setText(value.get("Text"));
                    identifyer = value.get("Text");
                    loadThresholdsForIdentifyer();
                }

                @Override
                public void userCanceled() {
                    //Nothing to do;
                }
            });
            // Transparent window background so only the selection dialog's own layout is drawn.
            ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Choosing a network here reloads the threshold switches and values for that network.
            ssidSelectionDialog.show();
        }
        else if (v.getId() == R.id.setup_notification_done) {

            // General settings are written before the identifyer-specific thresholds, and always,
            // regardless of which sections were visible.
            sendAutomaticNotification.notificationActive(context, notificationsActive.isChecked());
            sendAutomaticNotification.notificationAfterEveryTest(context, !onlyBadTests.isChecked());
            sendAutomaticNotification.confirmBadResults(context, confirmBadResults.isChecked());
            sendAutomaticNotification.pushNotificationActive(context, pushNotifications.isChecked());
            sendAutomaticNotification.emailNotificationActive(context, emailNotifications.isChecked());

            // An empty field removes the stored subject instead of saving "". A field holding only
            // spaces is not empty and is saved as is.
            if (emailSubject.getText().toString() != null && !emailSubject.getText().toString().equalsIgnoreCase("")) {
                sendAutomaticNotification.emailNotificationSubject(context, emailSubject.getText().toString());
            }
            else {
                sendAutomaticNotification.removeNotificationSubject(context);
            }

            // These are written even when their layouts were hidden.
            sendAutomaticNotification.notificationsForNewBackgroundTests(context, backgroundTestNotifications.isChecked());
            sendAutomaticNotification.notificationsForCurrentWiFiSpeed(context, currentSpeedNotifications.isChecked());
            // Thresholds are written only when an identifyer is set and notifications are on. With
            // notifications off, existing registrations for the identifyer are kept rather than
            // removed.
            if (identifyer != null) {
                if (notificationsActive.isChecked()) {

                    if (ping.isChecked()) {
                        float value = 0.0f;
                        try {
                            // Text that does not parse leaves value at 0.0f, so "abc" or "12,5"
                            // registers a threshold of 0.0. The field is read even if its sub-view
                            // was hidden.
                            value = Float.parseFloat(pingNotifyValue.getText().toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendAutomaticNotification.registerSSIDForNotificationPing(context, identifyer, value, pingRelativeAbsolut.isChecked());
                    } else {
                        // Turning a metric's switch off removes its registration for this
                        // identifyer.
                        sendAutomaticNotification.unregisterSSIDForNotificationPing(context, identifyer);
                    }

                    if (download.isChecked()) {
                        float value = 0.0f;
                        try {
                            // Same fallback as ping: an unparsable download value is saved as
                            // 0.0f.
                            value = Float.parseFloat(downloadNotifyValue.getText().toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendAutomaticNotification.registerSSIDForNotificationDownload(context, identifyer, value, downloadRelativeAbsolut.isChecked());
                    } else {
                        sendAutomaticNotification.unregisterSSIDForNotificationDownload(context, identifyer);
                    }

                    if (upload.isChecked()) {
                        float value = 0.0f;
                        try {
                            // Same fallback: unparsable upload text registers 0.0f.
                            value = Float.parseFloat(uploadNotifyValue.getText().toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendAutomaticNotification.registerSSIDForNotificationUpload(context, identifyer, value, uploadRelativeAbsolut.isChecked());
                    } else {
                        sendAutomaticNotification.unregisterSSIDForNotificationUpload(context, identifyer);
                    }
                }
            }
            // The dialog closes only after all writes above have run.
            this.dismiss();
        }
        else {
            this.dismiss();
        }
    }

    /**
     * Loads the ping, download and upload switches and thresholds stored for identifyer.
     */
    private void loadThresholdsForIdentifyer() {
        // Each setChecked here can fire the listener attached in onCreate, but only if the state
        // changes. Example: a stored ping of 20 with the switch off turns it on; the listener
        // shows the sub-view (if "only bad tests" is on) and fills "20.0", and the line below
        // writes the same text. If the switch was already on, no listener runs and only the text
        // is updated.
        float pingValue = sendAutomaticNotification.notificationForSSIDPing(context, identifyer);
        // A negative stored value unchecks the switch; the listener then hides the sub-view, but
        // the old number stays in the field.
        ping.setChecked(pingValue >= 0);
        if (pingValue >= 0) {
            pingNotifyValue.setText(Float.toString(pingValue));
        }
        // Firing the absolute/relative listener on a change also updates the label to match.
        pingRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutPing(context, identifyer));

        // Download follows the same rules as ping.
        float downloadValue = sendAutomaticNotification.notificationForSSIDDownload(context, identifyer);
        download.setChecked(downloadValue >= 0);
        if (downloadValue >= 0) {
            downloadNotifyValue.setText(Float.toString(downloadValue));
        }
        downloadRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutDownload(context, identifyer));

        // Upload follows the same rules as ping.
        float uploadValue = sendAutomaticNotification.notificationForSSIDUpload(context, identifyer);
        upload.setChecked(uploadValue >= 0);
        if (uploadValue >= 0) {
            uploadNotifyValue.setText(Float.toString(uploadValue));
        }
        uploadRelativeAbsolut.setChecked(sendAutomaticNotification.notificationForSSIDAbsolutUpload(context, identifyer));
    }

    /**
     * Posts an in-process broadcast with action "AnalyticsDashboardUpdate", carrying the given
     * list under "AnalyticsDashboardList" and StartUpdate set to true; LocalBroadcastManager
     * delivers it only to receivers registered inside this app.
     */
    private void sendBroadcastWithUpdates(ArrayList<HashMap<String,Object>> values) {
        Intent intent = new Intent("AnalyticsDashboardUpdate");
        intent.putExtra("AnalyticsDashboardList", values);
        intent.putExtra("StartUpdate",true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
