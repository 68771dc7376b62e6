/*
 * Runs a speed-test screen. The start button launches or stops SpeedTestService, and each progress
 * map the service broadcasts passes through speedTestReciever into setSpeedTestValues. That method
 * updates the live numbers, histogram and progress bar, and on "Done" fills the results and
 * sharing pages. Save broadcasts supply the stored test's ID and ParseObject, which the add-spot
 * flow needs before its comment dialog can hand the result to SaveToParse.addTorvoDor. Test state
 * lives in shared fields: testCanceled and testRunning gate incoming updates, and resetLayout
 * returns views and sharing fields to the idle state. A test starts in a fixed order: resetLayout,
 * then the flags are set, then the receiver is registered, then the service is started, sometimes
 * only after a one-time cellular data-limit dialog.
 */
package org.torvodor.speedtestfragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.advertisement.RemoveAdsDialog;
import org.torvodor.advertisement.RemoveAdsForRating;
import org.torvodor.animations.ViewBlinking;
import org.torvodor.drawing.DrawHistogram;
import org.torvodor.general.AskToRate;
import org.torvodor.general.GetAttributes;
import org.torvodor.locationservices.LocationPermissions;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.notifications.WarningDialogs;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.NetworkInformation;
import org.torvodor.speedtest.SaveToParse;
import org.torvodor.speedtest.SpeedColors;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.speedtest.SpeedTestService;
import org.torvodor.support.OnSwipeTouchListener;

/**
 * Shows a speed test run by SpeedTestService, in three parts: live values while it runs, a results
 * page when it ends, and a three-page "add a spot" sharing flow. Progress arrives as a HashMap in
 * "TorvoDorSpeedTestUpdate" local broadcasts. Save results arrive in "SaveToParse" local
 * broadcasts.
 */
public class FragmentSpeedtest extends Fragment {

    /**
     * Inflated layout that every findViewById here goes through. It is null until onCreateView
     * runs, which is why speedTestLayoutSetupLayout checks it first.
     */
    View rootView;

    /**
     * speedTestReciever applies an update only while testCanceled is false and testRunning is
     * true. The start click sets both, a "Done" update clears testRunning, and the "Canceled" and
     * "Failed_*" updates set testCanceled back to true. After "Done", testCanceled stays false, so
     * save broadcasts that follow a finished test are still handled.
     */
    Boolean testCanceled, testRunning;
    /**
     * Set just before the user stops a running test, so the "Canceled" update that follows skips
     * the connection-interrupted warning. That branch puts it back to false.
     */
    Boolean manualCancel = false;

    /**
     * Maps ping, download and upload values to text colors for the live, final and sharing views.
     */
    SpeedColors speedColors = new SpeedColors();
    SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();

    /**
     * Checked before the service is started. Without the location permission,
     * startSpeedTestService asks for it and starts nothing.
     */
    LocationPermissions locationPermissions = new LocationPermissions();

    /**
     * Shared singleton, reached through INSTANCE.
     */
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * Shared singleton that decides whether ads, interstitials, the remove-ads button and the
     * rate-to-remove flow are active.
     */
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    AskToRate askToRate = new AskToRate();

    /**
     * Both are refreshed in onCreateView and onResume. Many helpers read context without a null
     * check, so they must only run after onCreateView.
     */
    Context context;
    Activity activity;

    /**
     * The stored test as a ParseObject. It comes from saveToParseReciever, or is rebuilt from the
     * saved ID when the view is restored. The comment dialog's add button does nothing while it is
     * null.
     */
    ParseObject speedTestObject;

    /**
     * Resolves theme attributes to color and drawable resource IDs for the active theme.
     */
    GetAttributes getAttributes = new GetAttributes();

    /**
     * speedTestMap holds the latest update map, and it is what onSaveInstanceState writes out.
     * torvoDorValues is set to that same map once a complete "Done" result arrives. Sharing
     * fields put into it (Name, HotelID, Venue, Comment, FreeOrPaid, Security) therefore land in
     * the saved state too. torvoDorValues is null between tests, which is why most writers check
     * it first.
     */
    HashMap<String, Object> torvoDorValues, speedTestMap;

    /**
     * Both maps start empty and non-null, so onSaveInstanceState has something to write even
     * before any update arrives. The first resetLayout call in onCreateView sets torvoDorValues
     * back to null. testCanceled starts true, so broadcasts are ignored until the user starts a
     * test.
     */
    public FragmentSpeedtest() {
        speedTestMap = new HashMap<String, Object>();
        torvoDorValues = new HashMap<String, Object>();
        connectionWiFi = null;
        testCanceled = true;
        testRunning = false;
        // Required empty public constructor
    }

    /**
     * Taken from the "Done" map. While it is null the sharing page is disabled, switching to the
     * share tab warns the user, and venue suggestions are not loaded.
     */
    Location location;

    /**
     * Defaults only. onCreateView overwrites all four from the fragment arguments.
     */
    boolean shareLayoutActive = true;
    boolean resultsLayoutActive = true;
    boolean shareResultsTabActive = true;
    boolean histogramColorSchemeActive = false;

    /**
     * Sharing choices for the current result. The venue page swipes on only once venueString is
     * set, and the name page only once spotName is non-empty. resetLayout clears venueString,
     * spotName and commentString.
     */
    String venueString;
    String spotName;
    /**
     * Set from the suggestion row that was picked, or set to null when the user types the name.
     */
    String torvoDorHotelID;
    String commentString;

    /**
     * Three sets of the same values: the live page while the test runs, the final results page,
     * and the sharing page.
     */
    TextView dSpeedTextView, uSpeedTextView, pingTextView,
            internalIPTextView, externalIPTextView,
            dSpeedTextViewFinal, uSpeedTextViewFinal, pingTextViewFinal,
            downloadedMBFinal, uploadedMBFinal,
            internalIPTextViewFinal, externalIPTextViewFinal,
            dSpeedTextViewSharing, uSpeedTextViewSharing, pingTextViewSharing,
            internalIPTextViewSharing, externalIPTextViewSharing;

    /**
     * Large readout of the most recent value, with its unit beside it. It is written through
     * updateCurrentValue.
     */
    TextView currentValueTextView;
    TextView currentUnitTextView;

    TextView pingTextViewLabel;
    TextView dSpeedTextViewLabel;
    TextView uSpeedTextViewLabel;
    TextView pingTextViewUnit;
    TextView dSpeedTextViewUnit;
    TextView uSpeedTextViewUnit;

    ImageView networkTypeImage, networkTypeImageFinal, networkTypeImageSharing;
    ProgressBar progressBar;
    LinearLayout histogramLayout, histogramDownloadFinalLayout, histogramUploadFinalLayout, speedTestLayout, finalLayout, sharingLayout;
    MultiStateToggleButton openSecure_Switch, freeOrPaid_Switch;
    Button startTest, removeAdsButton, rateButton, shareSpotShareButton;
    EditText spotNameTextEdit;
    View spotNameDone;

    TextView shareSpotTitle;
    ImageView shareSpotPageIndicator;
    View shareSpotShare, shareSpotName, shareSpotVenue;

    /**
     * Row maps with "Name" and "HotelID" that back the two suggestion lists. The adapters hold
     * these same list objects, so clearing a list and calling notifyDataSetChanged empties the
     * view.
     */
    ArrayList<HashMap<String, Object>> spotNameList, eanHotelsList;
    View suggestionTiteView, suggestionsSpinner, eanSuggestionsTitle, suggestionsSpinnerEan;
    ListView listviewVenueParse, listviewEan;
    VenueNameDialogListAdapter adapterVenueName, adapterEan;

    /**
     * Tab strip that switches between the results and share pages. Its checked button is disabled,
     * so tapping the page already shown does nothing.
     */
    View shareResultsTab;
    ToggleButton shareResultsTabShare, shareResultsTabResults;

    /**
     * Quality icons whose color setInternetQualityImageColor chooses from the final ping, download
     * and upload.
     */
    ImageView iqEmail, iqBrowser, iqGame, iqStream, iqVideochat;

    View venueHotel, venueCafe, venueRestaurant, venueBar, venueStore, venueStreet, venueHome, venueOther;

    /**
     * Setup runs in this order: store the context, inflate, read the arguments, register the save
     * receiver, bind views, wire listeners, reset the layout, then restore the saved state or play
     * the greeting. resetLayout writes to spotNameTextEdit without a null check, so it must run
     * only after that view is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        activity = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);

        // getArguments() must be non-null here. A missing key reads as false.
        shareLayoutActive = getArguments().getBoolean("ShareLayout");
        resultsLayoutActive = getArguments().getBoolean("ResultsLayout");
        histogramColorSchemeActive = getArguments().getBoolean("HistogramColorSchemeActive");

        // The tab strip is shown only when both pages are enabled. With one page, changeResultsTab
        // forces that page. With neither, the tab stays hidden and the page passed in is used.
        shareResultsTabActive = shareLayoutActive && resultsLayoutActive;

        // Registered once per view creation. The update receiver, by contrast, is registered on
        // each test start.
        // It is unregistered again in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(saveToParseReciever, new IntentFilter("SaveToParse"));

        pingTextView = (TextView) rootView.findViewById(R.id.TextViewPingSpeed);
        pingTextViewLabel = (TextView) rootView.findViewById(R.id.speedtest_label_ping);
        pingTextViewUnit = (TextView) rootView.findViewById(R.id.speedtest_unit_ping);

        dSpeedTextView = (TextView) rootView.findViewById(R.id.TextViewDSpeed);
        dSpeedTextViewLabel = (TextView) rootView.findViewById(R.id.speedtest_label_download);
        dSpeedTextViewUnit = (TextView) rootView.findViewById(R.id.speedtest_unit_download);

        uSpeedTextView = (TextView) rootView.findViewById(R.id.TextViewUSpeed);
        uSpeedTextViewLabel = (TextView) rootView.findViewById(R.id.speedtest_label_upload);
        uSpeedTextViewUnit = (TextView) rootView.findViewById(R.id.speedtest_unit_upload);

        internalIPTextView = (TextView) rootView.findViewById(R.id.internalIPTextView);
        externalIPTextView = (TextView)rootView.findViewById(R.id.externalIPTextView);

        networkTypeImage = (ImageView) rootView.findViewById(R.id.networkType);

        pingTextViewSharing = (TextView) rootView.findViewById(R.id.speedtestSharing_TextViewPingSpeed);
        dSpeedTextViewSharing = (TextView) rootView.findViewById(R.id.speedtestSharing_TextViewDSpeed);
        uSpeedTextViewSharing = (TextView) rootView.findViewById(R.id.speedtestSharing_TextViewUSpeed);
        internalIPTextViewSharing = (TextView) rootView.findViewById(R.id.speedtestSharing_internalIPTextView);
        externalIPTextViewSharing = (TextView) rootView.findViewById(R.id.speedtestSharing_externalIPTextView);
        networkTypeImageFinal = (ImageView) rootView.findViewById(R.id.networkType_final);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressSpeedTest);
        currentValueTextView = (TextView) rootView.findViewById(R.id.TextViewCurrentValue);
        currentUnitTextView = (TextView) rootView.findViewById(R.id.TextViewCurrentUnit);
        histogramLayout = (LinearLayout) rootView.findViewById(R.id.histogramLayout);
        histogramDownloadFinalLayout = (LinearLayout) rootView.findViewById(R.id.histogramLayout_Download_final);
        histogramUploadFinalLayout = (LinearLayout) rootView.findViewById(R.id.histogramLayout_Upload_final);
        speedTestLayout = (LinearLayout) rootView.findViewById(R.id.fragment_speedtest_running_layout);
        finalLayout = (LinearLayout) rootView.findViewById(R.id.fragment_speedtest_final_layout);
        pingTextViewFinal = (TextView) rootView.findViewById(R.id.TextViewPingSpeed_final);
        dSpeedTextViewFinal = (TextView) rootView.findViewById(R.id.TextViewDSpeed_final);
        uSpeedTextViewFinal = (TextView) rootView.findViewById(R.id.TextViewUSpeed_final);
        internalIPTextViewFinal = (TextView) rootView.findViewById(R.id.internalIPTextView_final);
        externalIPTextViewFinal = (TextView) rootView.findViewById(R.id.externalIPTextView_final);
        networkTypeImageSharing = (ImageView) rootView.findViewById(R.id.networkType_sharing);
        downloadedMBFinal = (TextView) rootView.findViewById(R.id.downloaded_bytes_view_final);
        uploadedMBFinal = (TextView) rootView.findViewById(R.id.uploaded_bytes_view_final);

        sharingLayout = (LinearLayout) rootView.findViewById(R.id.fragment_speedtest_sharing_layout);

        // Position 0 is Free and 1 is Paid. getSpeedTestFreePaidSwitchState maps 0 to "Free" and
        // any other value to "Paid", and Free is the default.
        freeOrPaid_Switch = (MultiStateToggleButton) sharingLayout.findViewById(R.id.speedTest_freeOrPaid_Switch);
        List<String> freeOrPaid_SwitchList = new ArrayList<String>();
        freeOrPaid_SwitchList.add((getActivity().getResources().getString(R.string.Free)));
        freeOrPaid_SwitchList.add((getActivity().getResources().getString(R.string.Paid)));
        freeOrPaid_Switch.setElements(freeOrPaid_SwitchList);
        freeOrPaid_Switch.setValue(0);

        // Position 0 is Open and 1 is Secure, and Secure is the default. setSharingValues later
        // sets it from the result's "EncryptionType".
        openSecure_Switch = (MultiStateToggleButton) sharingLayout.findViewById(R.id.speedTest_openOrSecure_Switch);
        List<String> openSecure_SwitchList = new ArrayList<String>();
        openSecure_SwitchList.add((getActivity().getResources().getString(R.string.SecurityOpen)));
        openSecure_SwitchList.add((getActivity().getResources().getString(R.string.SecuritySecure)));
        openSecure_Switch.setElements(openSecure_SwitchList);
        openSecure_Switch.setValue(1);

        shareSpotTitle = (TextView) sharingLayout.findViewById(R.id.shareSpot_title);

        // Each of the eight venue buttons goes through venueOnClickListener with its own venue
        // string. A tap stores that string and opens the name page.
        shareSpotVenue = rootView.findViewById(R.id.shareSpot_venue);
        venueHotel = shareSpotVenue.findViewById(R.id.venue_button_hotel);
        venueOnClickListener(venueHotel, "Hotel");
        venueCafe= shareSpotVenue.findViewById(R.id.venue_button_cafe);
        venueOnClickListener(venueCafe, "Cafe");
        venueRestaurant = shareSpotVenue.findViewById(R.id.venue_button_restaurant);
        venueOnClickListener(venueRestaurant, "Restaurant");
        venueBar = shareSpotVenue.findViewById(R.id.venue_button_bar);
        venueOnClickListener(venueBar, "Bar");
        venueStore = shareSpotVenue.findViewById(R.id.venue_button_store);
        venueOnClickListener(venueStore, "Store");
        venueStreet = shareSpotVenue.findViewById(R.id.venue_button_street);
        venueOnClickListener(venueStreet, "Street");
        venueHome = shareSpotVenue.findViewById(R.id.venue_button_private);
        venueOnClickListener(venueHome, "Home");
        venueOther = shareSpotVenue.findViewById(R.id.venue_button_other);
        venueOnClickListener(venueOther, "Other");

        // On the first page, a left swipe moves on only after a venue was tapped. The right swipe
        // is empty because there is no earlier page.
        shareSpotVenue.setOnTouchListener(new OnSwipeTouchListener(context) {
            public void onSwipeLeft() {
                if (venueString != null) {
                    changeShareSpotDialogPage(1);
                }
            }

            public void onSwipeRight() {
            }
        });

        shareSpotName = rootView.findViewById(R.id.shareSpot_name);

        // A left swipe reaches the share page only with a non-empty name. A right swipe always
        // returns to the venue page.
        shareSpotName.setOnTouchListener(new OnSwipeTouchListener(context) {
            public void onSwipeLeft() {
                if (spotName != null && !spotName.equalsIgnoreCase("")) {
                    changeShareSpotDialogPage(2);
                }
            }

            public void onSwipeRight() {
                changeShareSpotDialogPage(0);
            }

        });

        // Hidden until the name field holds more than one character; the text watcher below shows
        // it.
        spotNameDone = sharingLayout.findViewById(R.id.spotName_done);
        spotNameDone.setVisibility(View.GONE);
        spotNameDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed name has no hotel ID, so any ID from an earlier pick is cleared. This
                // keeps a typed name from being saved with a suggestion's ID.
                spotName = spotNameTextEdit.getText().toString();
                torvoDorHotelID = null;
                if (torvoDorValues != null) {
                    torvoDorValues.put("Name", spotName);
                }
                if (torvoDorValues != null) {
                    torvoDorValues.put("HotelID", torvoDorHotelID);
                }
                // An empty name leaves the page as it is, with the keyboard still open.
                if (spotName.length() > 0) {
                    changeShareSpotDialogPage(2);
                    // Hides the soft keyboard once the share page is shown, so it does not cover
                    // that page.
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        spotNameTextEdit = (EditText) sharingLayout.findViewById(R.id.spotNameTextEdit);
        spotNameTextEdit.setImeActionLabel(getResources().getString(R.string.Done), KeyEvent.KEYCODE_ENTER);
        spotNameTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The threshold is more than one character. Example: "A" keeps the Done button
                // hidden, and "Ab" shows it.
                if (spotNameTextEdit.getText().toString().length() > 1) {
                    spotNameDone.setVisibility(View.VISIBLE);
                } else {
                    spotNameDone.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        spotNameTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles only the key-down event of a hardware or IME enter key that arrives with
                // IME_NULL. Other editor actions fall through to false.
                if ((event != null) && (actionId == EditorInfo.IME_NULL)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    spotName = spotNameTextEdit.getText().toString();
                    torvoDorHotelID = null;
                    // This path writes to torvoDorValues without the null check the Done button
                    // has. It therefore expects the map from a finished test.
                    torvoDorValues.put("Name", spotName);
                    torvoDorValues.put("HotelID", torvoDorHotelID);
                    if (spotName.length() > 0) {
                        changeShareSpotDialogPage(2);
                        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // Returning true consumes the enter key once the page has changed. With an
                        // empty name, false leaves the event for default handling.
                        return true;
                    }
                }
                return false;
            }
        });


        // Create Dialog List with names
        spotNameList = new ArrayList<HashMap<String, Object>>();
        eanHotelsList = new ArrayList<HashMap<String, Object>>();

        suggestionTiteView = shareSpotName.findViewById(R.id.venue_name_torvodor_suggestions_title);
        suggestionsSpinner = shareSpotName.findViewById(R.id.venue_name_torvodor_suggestions_spinner);
        // Adapter over spotNameList, which VenueNameSharingSetup fills after a venue tap when a
        // location is known.
        adapterVenueName = new VenueNameDialogListAdapter(getActivity(), spotNameList);
        listviewVenueParse = (ListView)shareSpotName.findViewById(R.id.venue_name_dialog_listview);
        listviewVenueParse.setAdapter(adapterVenueName);

        listviewVenueParse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion takes both the name and its HotelID from the row map, and
                // skips straight to the share page.
                spotName = (String) spotNameList.get(position).get("Name");
                torvoDorHotelID = (String) spotNameList.get(position).get("HotelID");
                if (torvoDorValues != null) {
                    torvoDorValues.put("Name", spotName);
                    torvoDorValues.put("HotelID", torvoDorHotelID);
                }
                changeShareSpotDialogPage(2);
            }
        });

        eanSuggestionsTitle = shareSpotName.findViewById(R.id.venue_name_ean_suggestions_title);
        suggestionsSpinner = shareSpotName.findViewById(R.id.venue_name_ean_suggestions_spinner);
        suggestionsSpinnerEan = shareSpotName.findViewById(R.id.venue_name_ean_suggestions_spinner);
        adapterEan = new VenueNameDialogListAdapter(getActivity(), eanHotelsList);
        listviewEan = (ListView)shareSpotName.findViewById(R.id.venue_name_ean_dialog_listview);
        listviewEan.setAdapter(adapterEan);

        listviewEan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same as the other suggestion list, but reads from eanHotelsList.
                spotName = (String) eanHotelsList.get(position).get("Name");
                torvoDorHotelID = (String) eanHotelsList.get(position).get("HotelID");
                if (torvoDorValues != null) {
                    torvoDorValues.put("Name", spotName);
                    torvoDorValues.put("HotelID", torvoDorHotelID);
                }
                changeShareSpotDialogPage(2);
            }
        });

        shareSpotShare = rootView.findViewById(R.id.shareSpot_share);

        // On the last page, only a right swipe does anything; it returns to the name page.
        shareSpotShare.setOnTouchListener(new OnSwipeTouchListener(context) {
            public void onSwipeRight() {
                changeShareSpotDialogPage(1);
            }

            public void onSwipeLeft() {
            }
        });

        shareSpotShareButton = (Button) shareSpotShare.findViewById(R.id.shareSpot_buttonAddSpot);
        shareSpotShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save does not happen here. The comment dialog's add button performs it.
                askForComment();
            }
        });

        shareSpotPageIndicator = (ImageView) rootView.findViewById(R.id.shareSpot_pageindicator);

        shareResultsTab = rootView.findViewById(R.id.speedtest_shareResultsTab);
        // Stays hidden until changeResultsTab shows it after a finished test.
        shareResultsTab.setVisibility(View.GONE);
        shareResultsTabShare = (ToggleButton) rootView.findViewById(R.id.speedtest_shareResultsTab_share);
        shareResultsTabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeResultsTab(true);
            }
        });
        shareResultsTabResults = (ToggleButton) rootView.findViewById(R.id.speedtest_shareResultsTab_resuts);
        shareResultsTabResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeResultsTab(false);
            }
        });

        initializeInternetQualityImages(rootView);

        removeAdsButton = (Button) rootView.findViewById(R.id.buttonRemoveAds);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two remove-ads paths: the rate-for-removal dialog if that mode is on, otherwise
                // the purchase activity. Each logs its own analytics event with the ad network
                // name.
                if (generalAdvertisementInfos.getRateToRemoveAds(getActivity()) == true) {
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "RateToRemoveDialog", "Start "+ generalAdvertisementInfos.advertisementNetworkString(getActivity()));
                    RemoveAdsForRating removeAdsForRating = new RemoveAdsForRating();
                    removeAdsForRating.removeAdsForRatingDialog(getActivity());
                } else {
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryRemoveAds, "PurchaseToRemoveDialog2", "Start " + generalAdvertisementInfos.advertisementNetworkString(getActivity()));
                    Intent intent = new Intent(getActivity(), RemoveAdsDialog.class);
                    context.startActivity(intent);
                }
            }
        });
        // Hidden at start. setFinalValues decides whether it shows after a test, and onResume
        // hides it again once ads are off.
        removeAdsButton.setVisibility(View.GONE);

        rateButton = (Button) rootView.findViewById(R.id.buttonRate);
        // A beta build relabels the button as feedback. The click handler stays the same.
        if (getResources().getBoolean(R.bool.isBeta)) {
            rateButton.setText(getResources().getString(R.string.Feedback));
        }
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the remove-ads dialog must come first, that dialog leads on to rating.
                // Otherwise the rating prompt opens directly.
                if (generalAdvertisementInfos.getShowAdsRemovedDialogBeforeRating(getActivity())) {
                    RemoveAdsForRating removeAdsForRating = new RemoveAdsForRating();
                    removeAdsForRating.removeAdsThenAskForRating(getActivity(), "RateButton");
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "RateButton", "Clicked-RemoveAdsFirst " + generalAdvertisementInfos.advertisementNetworkString(getActivity()));
                } else {
                    askToRate.rate(getActivity());
                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "RateButton", "Clicked");
                }
            }
        });

        rateButton.setVisibility(View.GONE);

        startTest = (Button) rootView.findViewById(R.id.buttonStartTest);
        // The start button may be absent from the layout, so every later use of startTest checks
        // for null.
        if (startTest != null) {
            startTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Whether to start or stop comes from querying running services, not from
                    // testRunning. A service left running from an earlier view still counts as a
                    // running test.
                    if (isMyServiceRunning(org.torvodor.speedtest.SpeedTestService.class)) {
                        // Stop taking speed test data
                        manualCancel = true;
                        stopSpeedTestService(context);

                        if (generalAdvertisementInfos.advertisementActive(getActivity()) == true) {
                            // The analytics label carries the stage string. Example: a cancel
                            // during download with no ads logs "Download-Running-NoAds".
                            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestCancel", currentPositionInTest + "-Interstitial " + generalAdvertisementInfos.advertisementNetworkString(getActivity()));
                        } else {
                            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestCancel", currentPositionInTest + "-NoAds");
                        }

                        if (isAdded() && activity != null) {
                            // The interstitial lockout and rating prompt apply only when cancel
                            // ads are on and the test got past the configured stage. Example:
                            // currentPositionInTestInt 6 (upload running) passes a threshold of 5
                            // but not one of 6.
                            if (generalAdvertisementInfos.adsOnCancel(activity) && currentPositionInTestInt > generalAdvertisementInfos.adsOnCancelAfterTestPosition(activity)) {
                                hideTestButtonForInterstitialTime();
                                askToRate.askToRate(activity);
                            }
                        }

                    } else {
                        NetworkInformation networkInformation = new NetworkInformation(getActivity());
                        // A test needs a WiFi, cellular or Ethernet connection. Otherwise only the
                        // error toast is shown.
                        if (networkInformation.connectionIsWiFi() || networkInformation.connectionIsCellular() || networkInformation.connectionIsEthernet()) {
                            // Clears the previous result first, then opens the gate for updates.
                            // The stage counters go back to zero so a cancel logs this run's
                            // stage.
                            resetLayout();
                            testCanceled = false;
                            testRunning = true;
                            currentPositionInTest = "";
                            currentPositionInTestInt = 0;

                            // Receive data from speedTestService
                            LocalBroadcastManager.getInstance(context).registerReceiver(speedTestReciever, new IntentFilter("TorvoDorSpeedTestUpdate"));

                            // Change button text to cancel test
                            Button startTest = (Button) rootView.findViewById(R.id.buttonStartTest);
                            startTest.setText(getResources().getString(R.string.SpeedTestStartButtonRunning));

                            generalAdvertisementInfos.speedTestStarted();

                            if (generalAdvertisementInfos.advertisementActive(getActivity()) == true) {
                                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestStart", "Interstitial " + generalAdvertisementInfos.advertisementNetworkString(getActivity()));
                            } else {
                                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestStart", "NoAds");
                            }

                            // The first cellular test shows the one-time data-limit dialog, and
                            // the service starts from that dialog's buttons. Every other case
                            // starts the service here.
                            if (askForCellularDataLimitDialog()) {
                                cellularDataLimitDialog();

                            } else {
                                startSpeedTestService(getActivity());
                            }

                        } else {
                            // If wifi or cellular is not available for the speed test the following toast is shown
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout1 = inflater.inflate(R.layout.toast_layout, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
                            TextView text = (TextView) layout1.findViewById(R.id.toast_text);
                            ImageView icon = (ImageView) layout1.findViewById(R.id.toast_icon);
                            // getResources needs the fragment to be attached. When it is not, the
                            // toast shows the layout's default text.
                            if (isAdded()) {
                                text.setText(getResources().getString(R.string.SpeedTestNoDataConnection));
                            }
                            icon.setImageResource(R.drawable.speedtest_error);
                            Toast toast = new Toast(context.getApplicationContext());
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout1);
                            toast.show();
                        }
                    }
                }
            });
        }

        // Puts the live page into its idle state before any saved state is applied.
        resetLayout();

        // Check if a saved instance is available and use this layout if available
        if (savedInstanceState != null && savedInstanceState.getSerializable("SpeedTestValues") != null) {
            // Moving lastTestDone to now also keeps the 2000 ms rating window in the "Done" branch
            // closed.
            lastTestDone=System.currentTimeMillis();
            // Orientation changed and saved instance is available
            HashMap<String, Object> savedInstanceStateMap = (HashMap<String, Object>) savedInstanceState.getSerializable("SpeedTestValues");
            if (savedInstanceStateMap != null) {
                savedInstanceStateMap.put("SavedInstanceState", true);
            } else {
                savedInstanceStateMap = new HashMap<String, Object>();
                savedInstanceStateMap.put("SavedInstanceState", true);
            }
            setSpeedTestValues(savedInstanceStateMap);

            // Rebuilds the stored test as a ParseObject that only has its object ID set. This
            // restores the non-null speedTestID and speedTestObject the add-spot dialog requires.
            if (savedInstanceState.getString("speedTestID")!=null) {
                // If speedTest ID is available from instance, prepare ParseObject for later addition
                speedTestID = savedInstanceState.getString("speedTestID");
                speedTestObject = new ParseObject("Speedtest2");
                speedTestObject.setObjectId(speedTestID);
            }
        } else {
            //No instance yet, smile once
            CountDownTimer timer = new CountDownTimer(1000, 1000) {
                public void onTick(long l) {}
                public void onFinish() {
                    smile();
                }
            };
            timer.start();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume only ever hides these buttons, once ads are off or this version is rated.
        // Showing them is left to setFinalValues.
        if (removeAdsButton != null && !generalAdvertisementInfos.advertisementActive(getActivity())) {
            removeAdsButton.setVisibility(View.GONE);
        }
        if (rateButton != null && askToRate.thisVersionRated(getActivity())) {
            rateButton.setVisibility(View.GONE);
        }

        context = getActivity();
        activity = getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Uses the stored context, which onCreateView or onResume last set.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(saveToParseReciever);
        super.onDestroyView();
    }

    String speedTestID;

    /**
     * Writes the latest update map, which may be from the middle of a test. After "Done" it also
     * holds the sharing fields. The ID is saved separately so the add-spot requirement can be
     * rebuilt on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SpeedTestValues", speedTestMap);
        if (speedTestID!=null) {
            // if speedTestID is available, save to instance
            outState.putString("speedTestID", speedTestID);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * When permission is missing, the request uses code 1 and the service is not started in this
     * call.
     */
    private void startSpeedTestService(Context context) {
        //Start the SpeedTest Service if permissions are granted
        boolean permissionsGranted = locationPermissions.permissionsGranted(getActivity());
        if (permissionsGranted) {
            Intent i = new Intent(context, org.torvodor.speedtest.SpeedTestService.class);
            context.startService(i);
        } else {
            locationPermissions.askForLocationPermission(getActivity(), 1, true);
        }
    }

    private void stopSpeedTestService(Context context) {
        Intent i = new Intent(context, org.torvodor.speedtest.SpeedTestService.class);
        context.stopService(i);
    }

    /**
     * Compares fully qualified class names against every running service of the process's view.
     * Integer.MAX_VALUE removes the limit on how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Check if your app's service is already running.
        ActivityManager manager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void speedTestLayoutSetupLayout(String connectionState) {
        if (rootView != null) {
            ViewGroup myLayoutAll = (ViewGroup) rootView.findViewById(R.id.fragment_speedtest_running_layout);
            if (myLayoutAll.getVisibility() == LinearLayout.VISIBLE) {
                if (connectionState.equalsIgnoreCase("WiFi")) {

                } else if (connectionState.equalsIgnoreCase("Cellular")) {

                }
            }
        }
    }

    /**
     * Set only in the "Done" branch, from the "Connection" value. changeResultsTab treats null the
     * same as a non-WiFi connection.
     */
    Boolean connectionWiFi;
    /**
     * Applies one update map from the service or from saved state. It first makes the map the new
     * speedTestMap. Each key that is present updates its live view, and "SpeedTestProgress" picks
     * a stage branch that also sets currentPositionInTestInt from 1 to 8. The map's values must
     * have the expected types, since each is cast directly.
     */
    private void setSpeedTestValues(HashMap<String, Object> currentSpeedTestValues) {

        speedTestMap = currentSpeedTestValues;

        try {
            boolean savedInstanceState = false;
            // Only the restore path in onCreateView adds this marker. Service updates leave it
            // absent, which reads as false.
            if (currentSpeedTestValues.get("SavedInstanceState") != null && ((Boolean) currentSpeedTestValues.get("SavedInstanceState")).booleanValue() == true) {
                savedInstanceState = true;
            }

            if (currentSpeedTestValues.get("InternalIP") != null) {
                updateInternalIPTextView((String) currentSpeedTestValues.get("InternalIP"));
            }

            // The connection icon is drawn once per test, from the first update that has
            // "Connection". Later signal-strength changes do not redraw it until resetLayout
            // clears connectionTypeSet.
            if (connectionTypeSet == false) {
                if (currentSpeedTestValues.get("Connection") != null) {
                    connectionTypeSet = true;
                    updateConnectionTypeImage(currentSpeedTestValues.get("Connection"), currentSpeedTestValues.get("SignalStrength"));
                }
            }

            if (currentSpeedTestValues.get("IP") != null) {
                updateExternalIPTextView((String) currentSpeedTestValues.get("IP"));
            }
            if (currentSpeedTestValues.get("Ping") != null) {
                // "Ping", "Download" and "Upload" must be Double. Any other number type throws
                // ClassCastException, which the catch at the end absorbs, and the rest of this map
                // is then skipped.
                updatePingTextView((Double) currentSpeedTestValues.get("Ping"));
            }
            if (currentSpeedTestValues.get("Download") != null) {
                updateDSpeedTextView((Double) currentSpeedTestValues.get("Download"));
            }
            if (currentSpeedTestValues.get("Upload") != null) {
                updateUSpeedTextView((Double) currentSpeedTestValues.get("Upload"));
            }
            if (currentSpeedTestValues.get("SpeedTestProgress") != null) {

                // Stage numbers: General-Done 1, IP-Done 2, Ping-Done 3, Download-Running 4,
                // Download-Done 5, Upload-Running 6, Upload-Done or Saving 7, Done 8. IP-Done only
                // raises the number. Example: a late IP-Done arriving at stage 3 leaves it at 3.
                currentPositionInTest = (String) currentSpeedTestValues.get("SpeedTestProgress");

                if (currentPositionInTest.equalsIgnoreCase("General-Done")) {
                    currentPositionInTestInt = 1;
                } else if (currentPositionInTest.equalsIgnoreCase("IP-Done")) {
                    if(currentPositionInTestInt<2) {
                        currentPositionInTestInt = 2;
                    }
                } else if (currentPositionInTest.equalsIgnoreCase("Ping-Done")) {
                    currentPositionInTestInt = 3;
                } else if (currentPositionInTest.equalsIgnoreCase("Download-Running")) {
                    currentPositionInTestInt = 4;
                    if (currentSpeedTestValues.get("DownloadHistogram") != null) {

                        // A null scheme lets DrawHistogram use its default colors. The named
                        // scheme is passed only when the fragment arguments turn it on.
                        String histogramColorScheme = null;
                        if (histogramColorSchemeActive) {
                            histogramColorScheme = "Download";
                        }

                        updateHistogram((ArrayList<Double>) currentSpeedTestValues.get("DownloadHistogram"), histogramColorScheme);
                    }
                    // The bar shows whichever of the data-based and time-based progress is further
                    // along. Example: data 40 and time 55 give 55. Both values must be stored as
                    // Long.
                    if (currentSpeedTestValues.get("DownloadProgressData") != null && currentSpeedTestValues.get("DownloadProgressTime") != null) {
                        long downloadProgressData = (long) currentSpeedTestValues.get("DownloadProgressData");
                        long downloadProgressTime = (long) currentSpeedTestValues.get("DownloadProgressTime");
                        int downloadProgress = (int) Math.max(downloadProgressData, downloadProgressTime);
                        updateProgressSpeedTestBar(downloadProgress);
                    }
                } else if (currentPositionInTest.equalsIgnoreCase("Download-Done")) {
                    currentPositionInTestInt = 5;
                } else if (currentPositionInTest.equalsIgnoreCase("Upload-Running")) {
                    currentPositionInTestInt = 6;

                    // Called on every upload update, but showAds lets the interstitial through
                    // once per test.
                    showAds();

                    if (currentSpeedTestValues.get("UploadHistogram") != null) {

                        String histogramColorScheme = null;
                        if (histogramColorSchemeActive) {
                            histogramColorScheme = "Upload";
                        }

                        updateHistogram((ArrayList<Double>) currentSpeedTestValues.get("UploadHistogram"), histogramColorScheme);
                    }
                    if (currentSpeedTestValues.get("UploadProgressData") != null && currentSpeedTestValues.get("UploadProgressTime") != null) {
                        long uploadProgressData = (long) currentSpeedTestValues.get("UploadProgressData");
                        long uploadProgressTime = (long) currentSpeedTestValues.get("UploadProgressTime");
                        int uploadProgress = (int) Math.max(uploadProgressData, uploadProgressTime);
                        updateProgressSpeedTestBar(uploadProgress);
                    }
                } else if (currentPositionInTest.equalsIgnoreCase("Upload-Done") || currentPositionInTest.equalsIgnoreCase("Saving")) {
                    // The final upload value goes through updateUSpeedTextViewFinal, which blocks
                    // the live updaters for 1000 ms. A late "Upload-Running" update therefore
                    // cannot overwrite the final figure. The bar is pinned at 100.
                    currentPositionInTestInt = 7;

                    if (currentSpeedTestValues.get("UploadHistogram") != null) {
                        String histogramColorScheme = null;
                        if (histogramColorSchemeActive) {
                            histogramColorScheme = "Upload";
                        }
                        updateHistogram((ArrayList<Double>) currentSpeedTestValues.get("UploadHistogram"), histogramColorScheme);
                    }
                    if (currentSpeedTestValues.get("Upload") != null) {
                        updateUSpeedTextViewFinal((Double)currentSpeedTestValues.get("Upload"));
                    }

                    updateProgressSpeedTestBar(100);
                } else if (currentPositionInTest.equalsIgnoreCase("Done")) {
                    currentPositionInTestInt = 8;

                    if (startTest != null) {
                        // Skipped on restore: button text, the interstitial lockout, the analytics
                        // event and the rating prompt belong only to a freshly finished test.
                        if (isAdded() && !savedInstanceState) {
                            startTest.setText(getResources().getString(R.string.SpeedTestStartButton));

                            hideTestButtonForInterstitialTime();

                            // At most one prompt per 2000 ms. Example: lastTestDone at 10,000
                            // blocks a second "Done" at 11,500 and allows one at 12,001.
                            if (isAdded() && activity != null && (lastTestDone + 2000) < System.currentTimeMillis()) {

                                if (generalAdvertisementInfos.advertisementActive(activity) == true) {
                                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestDoneReceived", "Interstitial " + generalAdvertisementInfos.advertisementNetworkString(activity));
                                } else {
                                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestDoneReceived", "NoAds");
                                }
                                lastTestDone = System.currentTimeMillis();
                                askToRate.askToRate(activity);
                            }
                        }
                    }

                    // The results and sharing pages are filled only when all seven keys are
                    // present. A "Done" without them just resets the button and flags.
                    if (currentSpeedTestValues.get("Ping") != null && currentSpeedTestValues.get("Download") != null && currentSpeedTestValues.get("Upload") != null && currentSpeedTestValues.get("DownloadHistogram") != null && currentSpeedTestValues.get("UploadHistogram") != null && currentSpeedTestValues.get("downloadedData") != null && currentSpeedTestValues.get("uploadedData") != null) {

                        if (speedTestLayout != null) {
                            speedTestLayout.setVisibility(View.GONE);
                        }

                        setFinalValues((Double) currentSpeedTestValues.get("Ping"), (Double) currentSpeedTestValues.get("Download"), (Double) currentSpeedTestValues.get("Upload"), currentSpeedTestValues.get("InternalIP"), currentSpeedTestValues.get("IP"), (ArrayList<Double>) currentSpeedTestValues.get("DownloadHistogram"), (ArrayList<Double>) currentSpeedTestValues.get("UploadHistogram"), (Long) currentSpeedTestValues.get("downloadedData"), (Long) currentSpeedTestValues.get("uploadedData"), currentSpeedTestValues.get("Connection"), currentSpeedTestValues.get("SignalStrength"));

                        // Set values for sharing layout
                        setSharingValues((Double) currentSpeedTestValues.get("Ping"), (Double) currentSpeedTestValues.get("Download"), (Double) currentSpeedTestValues.get("Upload"), currentSpeedTestValues.get("InternalIP"), currentSpeedTestValues.get("IP"), currentSpeedTestValues.get("EncryptionType"), currentSpeedTestValues.get("Location"), currentSpeedTestValues.get("Connection"), currentSpeedTestValues.get("SignalStrength"));

                        if (currentSpeedTestValues.get("Location") != null) {
                            location = (Location) currentSpeedTestValues.get("Location");
                        }

                        // True only for a "Connection" of exactly "WiFi", ignoring case.
                        // changeResultsTab uses it for its warning.
                        connectionWiFi = currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("WiFi");

                        // From here on, torvoDorValues and speedTestMap are the same map, so
                        // sharing choices are saved with the instance as well.
                        torvoDorValues = currentSpeedTestValues;

                        // Every branch here chooses the results page. The sharing block below then
                        // makes the final choice.
                        if (finalLayout != null) {
                            if (currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("Cellular")) {
                                changeResultsTab(false);
                            } else if (currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("Ethernet")) {
                                changeResultsTab(false);
                            } else if (currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("WiFi") && currentSpeedTestValues.get("Location") == null) {
                                changeResultsTab(false);
                            } else if (currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("WiFi") && context != null && context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("askToAddSpot", false) == false) {
                                changeResultsTab(false);
                            } else {
                                changeResultsTab(false);
                            }
                        }

                        if (sharingLayout != null) {
                            // The share page opens only for WiFi with a known location and the
                            // "askToAddSpot" setting on. Example: a cellular result, or WiFi with
                            // the setting off, stays on results.
                            if (currentSpeedTestValues.get("Connection") != null && ((String) currentSpeedTestValues.get("Connection")).equalsIgnoreCase("WiFi") && currentSpeedTestValues.get("Location") != null && context != null && context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("askToAddSpot", false) == true) {
                                    changeResultsTab(true);
                            } else {
                                changeResultsTab(false);
                            }
                        }
                    }
                    // From here on, update broadcasts are dropped, while save broadcasts are still
                    // handled because testCanceled stays false.
                    testRunning = false;
                } else if (currentPositionInTest.equalsIgnoreCase("Canceled")) {
                    // A restored "Canceled" map is ignored, so recreation does not repeat the
                    // warning or reset the restored view.
                    if (savedInstanceState) {

                    } else {
                        testCanceled = true;
                        testRunning = false;
                        // Stops update delivery for this run. The next start registers the
                        // receiver again.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(speedTestReciever);
                        if (startTest != null) {
                            startTest.setText(R.string.SpeedTestStartButton);
                        }
                        // The interrupted-connection warning is for cancels the user did not
                        // cause.
                        if (!manualCancel) {
                            if (isAdded()) {
                                WarningDialogs warningDialogs = new WarningDialogs();
                                warningDialogs.connectionInterupted(context);
                            }
                        }

                        manualCancel = false;
                        resetLayout();
                    }
                } else if (currentPositionInTest.equalsIgnoreCase("Failed_Unknown")) {
                    if (savedInstanceState) {

                    } else {
                        // Setting testCanceled makes speedTestReciever drop any later updates. The
                        // failure dialog needs the fragment to be attached.
                        testCanceled = true;
                        testRunning = false;

                        if (startTest != null) {
                            startTest.setText(R.string.SpeedTestStartButton);
                        }
                        if (isAdded()) {
                            WarningDialogs warningDialogs = new WarningDialogs();
                            warningDialogs.testFailed(context);
                        }
                        resetLayout();
                    }
                } else if (currentPositionInTest.equalsIgnoreCase("Failed_NoInternet")) {
                    if (savedInstanceState) {

                    } else {
                        // Same handling as the unknown failure, except that the user gets the
                        // no-connection toast instead of a dialog.
                        testCanceled = true;
                        testRunning = false;

                        if (startTest != null) {
                            startTest.setText(R.string.SpeedTestStartButton);
                        }
                        if (isAdded()) {
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout1 = inflater.inflate(R.layout.toast_layout, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
                            TextView text = (TextView) layout1.findViewById(R.id.toast_text);
                            ImageView icon = (ImageView) layout1.findViewById(R.id.toast_icon);
                            if (isAdded()) {
                                text.setText(getResources().getString(R.string.SpeedTestNoDataConnection));
                            }
                            icon.setImageResource(R.drawable.speedtest_error);
                            Toast toast = new Toast(context.getApplicationContext());
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout1);
                            toast.show();
                        }
                        resetLayout();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    int currentPositionInTestInt = 0;

    String currentPositionInTest = "";
    /**
     * Only reacts between a start click and a final stage. The update map is in the "Data" extra.
     */
    private BroadcastReceiver speedTestReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (testCanceled == false) {
                if (testRunning) {
                    if (intent.getSerializableExtra("Data") != null) {

                        setSpeedTestValues((HashMap<String, Object>) intent.getSerializableExtra("Data"));

                    }

                }
            }
        }
    };

    /**
     * Starting at 0 lets the first save broadcast through.
     */
    long lastCalledSaveToParseReceiver=0;
    /**
     * Handles save results from the service, and only while a test is not canceled. It runs at
     * most once per 1000 ms. A second broadcast inside that window is dropped whole, including any
     * "TorvoDorSaved" state it carries. Example: last run at 5,000 ms, so a broadcast at 5,800 is
     * dropped and one at 6,001 is handled.
     */
    private BroadcastReceiver saveToParseReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (testCanceled == false) {
                if ((lastCalledSaveToParseReceiver + 1000) < System.currentTimeMillis()) {

                    // The timestamp is taken before the extras are read, so even a broadcast with
                    // no save data starts the 1000 ms window.
                    lastCalledSaveToParseReceiver = System.currentTimeMillis();

                    if (intent.getSerializableExtra("ParseUpdates") != null) {

                        HashMap<String, Object> parseData = (HashMap<String, Object>) intent.getSerializableExtra("ParseUpdates");

                        // The ID and the object are stored independently. The add-spot dialog
                        // needs both before it will save.
                        if (parseData.get("SpeedTestID") != null) {
                            speedTestID = (String) parseData.get("SpeedTestID");
                        }
                        if (parseData.get("SpeedTestObject") != null) {
                            speedTestObject = (ParseObject) parseData.get("SpeedTestObject");
                        }

                        if (generalAdvertisementInfos.advertisementActive(context)) {
                            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestParseSaved", "Interstitial " + generalAdvertisementInfos.advertisementNetworkString(context));
                        } else {
                            createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "SpeedTestParseSaved", "NoAds");
                        }
                    }


                    // A "TorvoDorSaved" state means the shared spot was stored. The thanks toast
                    // is shown and resetLayout clears the result and the sharing choices.
                    if (intent.getSerializableExtra("ParseState") != null && ((String) intent.getSerializableExtra("ParseState")).equalsIgnoreCase("TorvoDorSaved") && activity != null) {

                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout1 = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
                        TextView text = (TextView) layout1.findViewById(R.id.toast_text);
                        ImageView icon = (ImageView) layout1.findViewById(R.id.toast_icon);
                        text.setText("Thanks for sharing");
                        icon.setImageResource(R.drawable.speedtest_success);
                        Toast toast = new Toast(context.getApplicationContext());
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout1);
                        toast.show();

                        resetLayout();
                    }
                }
            }
        }
    };

    /**
     * Cleared by resetLayout, and set by the first update that carries "Connection".
     */
    boolean connectionTypeSet = false;

    /**
     * Limits the interstitial to one per test. resetLayout clears it.
     */
    boolean adShown;
    ViewBlinking viewBlinking = new ViewBlinking();

    private void showAds() {
        if (adShown == false) {
            adShown = true;
            // The second argument is passed through as is.
            generalAdvertisementInfos.showInterstitialAds(getActivity(), 0);
        }
    }

    /**
     * Starts at construction time, so a "Done" within 2000 ms of creation also skips the prompt.
     */
    long lastTestDone = System.currentTimeMillis();

    View currentBlinkingView;

    private void blinkView(View view, boolean newBlink) {
        int delayInMs = 2000;
        if (newBlink) {
            if (currentBlinkingView == null || currentBlinkingView != view) {
                if (view != null) {
                    viewBlinking.viewBlinkOccupacity(view);
                    new CountDownTimer(delayInMs, delayInMs) {
                        public void onTick(long l) {
                        }

                        public void onFinish() {
                            if (currentBlinkingView != null) {
                                if (view == currentBlinkingView) {
                                    blinkView(view, false);
                                }
                            }
                        }
                    }.start();
                }
            }
            currentBlinkingView = view;
        } else {
            if (view != null) {
                viewBlinking.viewBlinkOccupacity(view);
                new CountDownTimer(delayInMs, delayInMs) {
                    public void onTick(long l) {
                    }

                    public void onFinish() {
                        if (currentBlinkingView != null) {
                            if (view == currentBlinkingView) {
                                blinkView(view, false);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Ignored for 1000 ms after updateUSpeedTextViewFinal ran, so late live values cannot replace
     * the final ones. A value of zero or less only updates the big readout in gray, and the ping
     * view stays hidden. A positive value shows the ping view and highlights the download label as
     * the next stage. Example: 23.6 is shown as "24".
     */
    public void updatePingTextView(double value) {
        if (finalCallInMillis + 1000 < System.currentTimeMillis()) {

            if (value <= 0) {
                if (pingTextView != null) {
                    pingTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    pingTextView.setText(String.format("%.0f", value));
                    updateCurrentValue(String.format("%.0f", value), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), context.getResources().getString(R.string.PingUnit));
                }
            } else if (value > 0) {
                if (pingTextView != null) {
                    pingTextView.setTextColor(speedColors.pingColor(value));
                    pingTextView.setText(String.format("%.0f", value));
                    updateCurrentValue(String.format("%.0f", value), speedColors.pingColor(value), context.getResources().getString(R.string.PingUnit));
                    pingTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    pingTextView.setVisibility(View.VISIBLE);
                    pingTextViewUnit.setVisibility(View.VISIBLE);
                    dSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorMain));
                    uSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                }
            }

        }

    }

    /**
     * Same 1000 ms gate as the ping updater. Positive values use two decimals, for example 7.5
     * becomes "7.50". The download view stays hidden here. updateUSpeedTextView reveals it once
     * upload starts, and until then the big readout carries the live figure.
     */
    public void updateDSpeedTextView(double value) {
        if (finalCallInMillis + 1000 < System.currentTimeMillis()) {

            if (value <= 0) {
                if (dSpeedTextView != null) {
                    dSpeedTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    dSpeedTextView.setText(String.format("%.0f", value));
                    updateCurrentValue(String.format("%.0f", value), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), context.getResources().getString(R.string.DownloadUnit));
                }
            } else if (value > 0) {
                if (dSpeedTextView != null) {
                    dSpeedTextView.setTextColor(speedColors.downloadSpeedColor(value));
                    dSpeedTextView.setText(String.format("%.2f", value));
                    updateCurrentValue(String.format("%.2f", value), speedColors.downloadSpeedColor(value), context.getResources().getString(R.string.DownloadUnit));
                    pingTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    pingTextView.setVisibility(View.VISIBLE);
                    pingTextViewUnit.setVisibility(View.VISIBLE);
                    dSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorMain));
                    uSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                }
            }
        }
    }

    /**
     * Upload updates reveal the finished download row and move the highlight to the upload label.
     * The upload view itself is revealed by updateUSpeedTextViewFinal.
     */
    public void updateUSpeedTextView(double value) {
        if (finalCallInMillis + 1000 < System.currentTimeMillis()) {

            if (value <= 0) {
                if (uSpeedTextView != null) {
                    uSpeedTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    uSpeedTextView.setText(String.format("%.0f", value));
                    updateCurrentValue(String.format("%.0f", value), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), context.getResources().getString(R.string.UploadUnit));
                }

            } else if (value > 0) {
                if (uSpeedTextView != null) {
                    uSpeedTextView.setTextColor(speedColors.uploadSpeedColor(value));
                    uSpeedTextView.setText(String.format("%.2f", value));
                    updateCurrentValue(String.format("%.2f", value), speedColors.uploadSpeedColor(value), context.getResources().getString(R.string.UploadUnit));
                    pingTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    dSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                    dSpeedTextView.setVisibility(View.VISIBLE);
                    dSpeedTextViewUnit.setVisibility(View.VISIBLE);
                    uSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorMain));
                }
            }

        }
    }

    /**
     * Starts at 0, which leaves the gate open. Example: a final call at 10,000 makes the live
     * updaters ignore values until after 11,000.
     */
    long finalCallInMillis=0;

    /**
     * Records the time before drawing, which starts the gate. All three labels go back to the
     * secondary color, so no stage stays highlighted.
     */
    public void updateUSpeedTextViewFinal(double value) {
        finalCallInMillis = System.currentTimeMillis();

        if (value <= 0) {
            if (uSpeedTextView != null) {
                uSpeedTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                uSpeedTextView.setText(String.format("%.0f", value));
                updateCurrentValue(String.format("%.0f", value), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), context.getResources().getString(R.string.UploadUnit));
            }
        } else if (value > 0) {
            if (uSpeedTextView != null) {

                uSpeedTextView.setTextColor(speedColors.uploadSpeedColor(value));
                uSpeedTextView.setText(String.format("%.2f", value));
                updateCurrentValue(String.format("%.2f", value), speedColors.uploadSpeedColor(value), context.getResources().getString(R.string.UploadUnit));
                pingTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                dSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                uSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
                uSpeedTextView.setVisibility(View.VISIBLE);
                uSpeedTextViewUnit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With a null unit, the old unit text stays in place but is drawn in the fully transparent
     * color, so the layout keeps its size while the unit disappears.
     */
    public void updateCurrentValue(String value, int color, String unit) {
        if (currentValueTextView != null) {
            currentValueTextView.setText(value);
            currentValueTextView.setTextColor(color);
        }
        if (currentUnitTextView != null) {
            if (unit != null) {
                currentUnitTextView.setText(unit);
                currentUnitTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorSeparators));
            } else {
                currentUnitTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorFullyTransparent));
            }
        }
    }

    /**
     * The previous bar values. DrawHistogram receives them next to the new ones, and
     * updateHistogram uses them to skip redraws when nothing changed.
     */
    ArrayList<Double> lastHistogramValues;

    /**
     * Fills the final page: colored values, both histograms, the IP texts and network icon,
     * transferred MB, the quality icons, and the choice between the remove-ads and rate buttons.
     */
    public void setFinalValues(double pingTime, double overAllAverageDownload, double overAllAverageUpload, Object internalIP, Object externalIP, ArrayList<Double> downloadSpeedForGraph, ArrayList<Double> uploadSpeedForGraph, Long downloadedBytes, Long uploadedBytes, Object connectionType, Object signalStrength) {
        if (pingTextViewFinal != null) {
            pingTextViewFinal.setTextColor(speedColors.pingColor(pingTime));
            pingTextViewFinal.setText(String.format("%.0f", pingTime));
        }
        if (dSpeedTextViewFinal != null) {
            dSpeedTextViewFinal.setTextColor(speedColors.downloadSpeedColor(overAllAverageDownload));
            dSpeedTextViewFinal.setText(String.format("%.2f", overAllAverageDownload));
        }
        if (uSpeedTextViewFinal != null) {
            uSpeedTextViewFinal.setTextColor(speedColors.uploadSpeedColor(overAllAverageUpload));
            uSpeedTextViewFinal.setText(String.format("%.2f", overAllAverageUpload));
        }

        // Twenty zero bars serve as the previous values for both final histograms. They also
        // become lastHistogramValues, so the next live histogram is compared against a flat row.
        ArrayList<Double> defaultValues = new ArrayList<Double>();
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);

        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);

        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        lastHistogramValues = defaultValues;


        if (histogramDownloadFinalLayout != null) {
            histogramDownloadFinalLayout.removeAllViews();

            String histogramColorScheme = null;
            if (histogramColorSchemeActive) {
                histogramColorScheme = "Download";
            }

            histogramDownloadFinalLayout.addView(new DrawHistogram(context, downloadSpeedForGraph, defaultValues, null, null, false, histogramColorScheme, 100));

        }
        if (histogramUploadFinalLayout != null) {
            histogramUploadFinalLayout.removeAllViews();

            String histogramColorScheme = null;
            if (histogramColorSchemeActive) {
                histogramColorScheme = "Upload";
            }

            histogramUploadFinalLayout.addView(new DrawHistogram(context, uploadSpeedForGraph, defaultValues, null, null, false, histogramColorScheme, 100));
        }
        if (internalIPTextViewFinal != null) {
            if (internalIP != null && !((String)internalIP).equalsIgnoreCase("0.0.0.0")) {
                internalIPTextViewFinal.setVisibility(View.VISIBLE);
                internalIPTextViewFinal.setText((String) internalIP);
            } else {
                internalIPTextViewFinal.setVisibility(View.GONE);
            }
        }
        Integer connectionTypeImageId = networkTypeImageID(connectionType, signalStrength);
        if (networkTypeImageFinal != null && connectionTypeImageId != null) {
            networkTypeImageFinal.setImageResource(connectionTypeImageId);
            networkTypeImageFinal.setVisibility(View.VISIBLE);
        } else if (networkTypeImageFinal != null) {
            networkTypeImageFinal.setVisibility(View.GONE);
        }

        // A present external IP only replaces the text and leaves visibility as it was. A missing
        // one hides the line.
        if (externalIPTextViewFinal != null && externalIP != null) {
            externalIPTextViewFinal.setText((String) externalIP);
        } else if (externalIP == null) {
            if (externalIPTextViewFinal != null) {
                externalIPTextViewFinal.setVisibility(View.GONE);
            }
        }

        if (downloadedMBFinal != null && downloadedBytes != null) {
            // Example: 5,242,880 bytes gives 5.00.
            downloadedMBFinal.setText(String.format("%.2f", bytesToMB(downloadedBytes)));
        }
        if (uploadedMBFinal != null && uploadedBytes != null) {
            uploadedMBFinal.setText(String.format("%.2f", bytesToMB(uploadedBytes)));
        }

        setInternetQualityImageColor(pingTime, overAllAverageDownload, overAllAverageUpload);

        // With ads and rate-to-remove on, only the remove-ads button appears and the rate button
        // is left alone. In every other case the remove-ads button is hidden, and the rate button
        // shows unless this version was already rated. The whole choice depends on removeAdsButton
        // having been bound.
        if (removeAdsButton != null) {
            if (generalAdvertisementInfos.advertisementActive(getActivity())) {
                if (generalAdvertisementInfos.getRateToRemoveAds(getActivity()) == true) {
                    removeAdsButton.setVisibility(View.VISIBLE);
                } else {
                    removeAdsButton.setVisibility(View.GONE);
                    if (rateButton != null && !askToRate.thisVersionRated(getActivity())) {
                        rateButton.setVisibility(View.VISIBLE);
                    } else if (rateButton != null) {
                        rateButton.setVisibility(View.GONE);
                    }
                }
            } else {
                removeAdsButton.setVisibility(View.GONE);
                if (rateButton != null && !askToRate.thisVersionRated(getActivity())) {
                    rateButton.setVisibility(View.VISIBLE);
                } else if (rateButton != null) {
                    rateButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Divides by 1024 twice. Example: 1,048,576 bytes gives 1.0. A null argument would fail on
     * unboxing, so callers check for null first.
     */
    private Double bytesToMB(Long bytes) {
        return bytes / 1024.0 / 1024.0;
    }


    public void updateInternalIPTextView(String internalIP) {
        if (internalIPTextView != null) {
            if (internalIP != null && !internalIP.equalsIgnoreCase("0.0.0.0")) {
                internalIPTextView.setVisibility(View.VISIBLE);
                internalIPTextView.setText(internalIP);
            } else {
                internalIPTextView.setVisibility(View.GONE);
            }
        }
    }

    private void updateConnectionTypeImage(Object connectionType, Object signalStrength) {
        Integer connectionTypeImageId = networkTypeImageID(connectionType, signalStrength);
        // A null ID, meaning an unknown connection type, hides the live icon.
        if (networkTypeImage != null && connectionTypeImageId != null) {
            networkTypeImage.setImageResource(connectionTypeImageId);
            networkTypeImage.setVisibility(View.VISIBLE);
        } else if (networkTypeImage != null) {
            networkTypeImage.setVisibility(View.GONE);
        }
    }

    public void updateExternalIPTextView(String externalIP) {
        if (externalIPTextView != null) {
            externalIPTextView.setText(externalIP);
        }
    }


    public void updateProgressSpeedTestBar(Integer correctProgressInPercent) {
        if (progressBar != null) {
            progressBar.setProgress(correctProgressInPercent);
        }
    }

    /**
     * Lazily sets the previous values to twenty zeros. It redraws only when checkIfArrayChanged
     * reports a difference, drawing the new bars next to the previous ones. It then remembers the
     * new list even when no redraw happened.
     */
    public void updateHistogram(ArrayList<Double> newHistrogram, String histogramColorScheme) {

        if (lastHistogramValues == null) {
            ArrayList<Double> defaultValues = new ArrayList<Double>();
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);

            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);

            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            defaultValues.add(0.0);
            lastHistogramValues = defaultValues;
        }

        if (histogramLayout != null) {
            if (checkIfArrayChanged(newHistrogram, lastHistogramValues)) {
                histogramLayout.removeAllViews();
                histogramLayout.addView(new DrawHistogram(context, newHistrogram, lastHistogramValues, null, null, false, histogramColorScheme, 100));
            }
        }
        lastHistogramValues = newHistrogram;

    }

    /**
     * Lists of different lengths always count as changed. Lists of the same length are compared
     * element by element, stopping at the first difference.
     */
    private Boolean checkIfArrayChanged(ArrayList<Double> list1, ArrayList<Double> list2) {
        if (list1.size() == list2.size()) {
            //List equal in size
            for (int i = 0; i < list1.size(); i++) {
                if (list1.get(i) != list2.get(i)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the live page to idle and hides the final and sharing pages. It also clears the
     * sharing choices, suggestion lists and the stored-test references, and re-enables the sharing
     * views. It does not touch testCanceled, testRunning or manualCancel, which each caller sets
     * itself.
     */
    private void  resetLayout() {

        // Lets the next test show its interstitial.
        adShown = false;

        // "0.0" with a null unit, so the unit is drawn transparent while idle.
        updateCurrentValue(String.format("0.0"), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), null);

        if (pingTextView != null) {
            pingTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            pingTextView.setText(String.format("-"));
            pingTextView.setVisibility(View.GONE);
            pingTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            pingTextViewUnit.setVisibility(View.GONE);
        }
        if (dSpeedTextView != null) {
            dSpeedTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            dSpeedTextView.setText(String.format("-"));
            dSpeedTextView.setVisibility(View.GONE);
            dSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            dSpeedTextViewUnit.setVisibility(View.GONE);
        }
        if (uSpeedTextView != null) {
            uSpeedTextView.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            uSpeedTextView.setText(String.format("-"));
            uSpeedTextView.setVisibility(View.GONE);
            uSpeedTextViewLabel.setTextColor(getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary));
            uSpeedTextViewUnit.setVisibility(View.GONE);
        }

        if (internalIPTextView != null) {
            internalIPTextView.setVisibility(View.VISIBLE);
            internalIPTextView.setText(context.getResources().getString(R.string.InternalIP));
        }
        if (externalIPTextView != null) {
            externalIPTextView.setVisibility(View.VISIBLE);
            externalIPTextView.setText(context.getResources().getString(R.string.ExternalIP));
        }

        if (networkTypeImage != null) {
            networkTypeImage.setVisibility(View.GONE);
        }

        // The first "Connection" value of the next test draws the icon again.
        connectionTypeSet = false;

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        if (histogramLayout != null) {
            histogramLayout.removeAllViews();
        }

        if (speedTestLayout != null) {
            speedTestLayout.setVisibility(View.VISIBLE);
        }

        if (finalLayout != null) {
            finalLayout.setVisibility(View.GONE);
        }

        if (sharingLayout != null) {
            sharingLayout.setVisibility(View.GONE);
        }


        ArrayList<Double> defaultValues = new ArrayList<Double>();
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);

        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);

        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        defaultValues.add(0.0);
        // The next histogram is drawn growing from a flat row of twenty bars.
        lastHistogramValues = defaultValues;

        venueString = null;
        spotName = null;
        commentString = null;

        if (spotNameList != null && listviewVenueParse != null) {
            // removeAll with the list itself empties it. notifyDataSetChanged follows because the
            // adapter shares this list.
            spotNameList.removeAll(spotNameList);
            ((BaseAdapter) listviewVenueParse.getAdapter()).notifyDataSetChanged();
        }
        if (eanHotelsList != null && listviewEan != null) {
            eanHotelsList.removeAll(eanHotelsList);
            ((BaseAdapter) listviewEan.getAdapter()).notifyDataSetChanged();
        }

        // The add-spot flow starts again from the venue page.
        changeShareSpotDialogPage(0);

        // With the map cleared, the sharing writers skip their puts, and the comment dialog's add
        // button does nothing until the next finished test and save broadcast. speedTestMap is not
        // cleared here.
        torvoDorValues = null;
        speedTestObject = null;
        speedTestID = null;

        spotNameTextEdit.setText("");

        venueHotelPosition = null;

        if (shareSpotShareButton != null) {
            shareSpotShareButton.setEnabled(true);
        }
        if (shareResultsTab != null) {
            shareResultsTab.setVisibility(View.GONE);
        }
        // Undoes any disabling that setSharingValues applied to the previous result.
        enableAllSubViews(sharingLayout);

        location = null;

        if (removeAdsButton != null) {
            removeAdsButton.setVisibility(View.GONE);
        }

        if (rateButton != null) {
            rateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Greeting animation. Twenty bars falling from 38 to 0.5 and rising back are shown with "^.^"
     * for one second. Then the bars go flat with "-.^", and after 200 ms more the readout returns
     * to "0.0". It starts from resetLayout, so any earlier state is cleared.
     */
    private void smile() {
        resetLayout();

        ArrayList<Double> smileValues = new ArrayList<Double>();
        smileValues.add(38.0);
        smileValues.add(28.0);
        smileValues.add(20.0);
        smileValues.add(14.0);
        smileValues.add(10.0);

        smileValues.add(7.0);
        smileValues.add(4.5);
        smileValues.add(2.5);
        smileValues.add(1.0);
        smileValues.add(0.5);

        smileValues.add(0.5);
        smileValues.add(1.0);
        smileValues.add(2.5);
        smileValues.add(4.5);
        smileValues.add(7.0);

        smileValues.add(10.0);
        smileValues.add(14.0);
        smileValues.add(20.0);
        smileValues.add(28.0);
        smileValues.add(38.0);

        // The greeting bars differ from the zero row that resetLayout left, so they are drawn.
        updateHistogram(smileValues, null);
        updateCurrentValue(String.format("^.^"), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), null);

        CountDownTimer timer = new CountDownTimer(1000, 1000) {
            public void onTick(long l) {}
            public void onFinish() {
                ArrayList<Double> defaultValues = new ArrayList<Double>();
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);

                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);

                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                defaultValues.add(0.0);
                updateHistogram(defaultValues, null);
                updateCurrentValue(String.format("-.^"), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), null);

                CountDownTimer timer2 = new CountDownTimer(200, 200) {
                    public void onTick(long l) {}
                    public void onFinish() {

                        updateCurrentValue(String.format("0.0"), getAttributes.getColorByAttributeId(context, R.attr.torvoDorTextSecondary), null);
                    }
                };
                timer2.start();
            }
        };
        timer.start();
    }


    /**
     * Fills the sharing page with the same values as the final page. The security switch is set to
     * Open only when "EncryptionType" is "NONE", ignoring case; a null type leaves it on Secure.
     * Every sharing control is disabled unless the result is WiFi with a location.
     */
    private void setSharingValues(double pingTime, double overAllAverageDownload, double overAllAverageUpload, Object internalIP, Object externalIP, Object encryptionType, Object location, Object connectionType, Object signalStrength) {
        if (pingTextViewSharing != null) {
            pingTextViewSharing.setTextColor(speedColors.pingColor(pingTime));
            pingTextViewSharing.setText(String.format("%.0f", pingTime));
        }
        if (dSpeedTextViewSharing != null) {
            dSpeedTextViewSharing.setTextColor(speedColors.downloadSpeedColor(overAllAverageDownload));
            dSpeedTextViewSharing.setText(String.format("%.2f", overAllAverageDownload));
        }
        if (uSpeedTextViewSharing != null) {
            uSpeedTextViewSharing.setTextColor(speedColors.uploadSpeedColor(overAllAverageUpload));
            uSpeedTextViewSharing.setText(String.format("%.2f", overAllAverageUpload));
        }

        if (internalIPTextViewSharing != null) {
            if (internalIP != null && !((String)internalIP).equalsIgnoreCase("0.0.0.0")) {
                internalIPTextViewSharing.setVisibility(View.VISIBLE);
                internalIPTextViewSharing.setText((String) internalIP);
            } else {
                internalIPTextViewSharing.setVisibility(View.GONE);
            }
        }

        if (externalIPTextViewSharing != null && externalIP != null) {
            externalIPTextViewSharing.setVisibility(View.VISIBLE);
            externalIPTextViewSharing.setText((String) externalIP);
        } else if (externalIP == null) {
            if (externalIPTextViewSharing != null) {
                externalIPTextViewSharing.setVisibility(View.GONE);
            }
        }

        Integer connectionTypeImageId = networkTypeImageID(connectionType, signalStrength);
        if (networkTypeImageSharing != null && connectionTypeImageId != null) {
            networkTypeImageSharing.setImageResource(connectionTypeImageId);
            networkTypeImageSharing.setVisibility(View.VISIBLE);
        } else if (networkTypeImageSharing != null) {
            networkTypeImageSharing.setVisibility(View.GONE);
        }

        if (encryptionType != null && ((String) encryptionType).equalsIgnoreCase("NONE")) {
            setSpeedTestSecuritySwitchState(false);
        } else {
            setSpeedTestSecuritySwitchState(true);
        }

        // Example: a cellular result, or WiFi without a location, leaves the sharing controls
        // dimmed and disabled.
        if (location == null || connectionType == null || !((String)connectionType).equalsIgnoreCase("WiFi")) {
            disableAllSubViews(sharingLayout);
        }

    }

    /**
     * Walks the tree depth first, disabling and dimming each descendant to alpha 0.9. The group
     * passed in keeps its own state.
     */
    private void disableAllSubViews(ViewGroup view) {
        if (view != null && view instanceof ViewGroup) {
            for (int n = 0; n < view.getChildCount(); n++) {
                if (view.getChildAt(n) != null && view.getChildAt(n) instanceof View) {
                    view.getChildAt(n).setEnabled(false);
                    view.getChildAt(n).setAlpha(0.9f);
                    if (view.getChildAt(n) instanceof ViewGroup) {
                        disableAllSubViews((ViewGroup)view.getChildAt(n));
                    }
                }
            }
        }
    }

    /**
     * Mirror of disableAllSubViews: enables each descendant and sets alpha back to 1.0.
     */
    private void enableAllSubViews(ViewGroup view) {
        if (view != null && view instanceof ViewGroup) {
            for (int n = 0; n < view.getChildCount(); n++) {
                if (view.getChildAt(n) != null && view.getChildAt(n) instanceof View) {
                    view.getChildAt(n).setEnabled(true);
                    view.getChildAt(n).setAlpha(1.0f);
                    if (view.getChildAt(n) instanceof ViewGroup) {
                        enableAllSubViews((ViewGroup)view.getChildAt(n));
                    }
                }
            }
        }
    }

    /**
     * Page 0 is venue, 1 is name and 2 is share. Any other value changes nothing. The indicator
     * and title are updated only while attached, because getResources needs a host.
     */
    private void changeShareSpotDialogPage(int page) {
        if (page == 0) {
            if (shareSpotVenue != null) {
                shareSpotVenue.setVisibility(View.VISIBLE);
            }
            if (shareSpotName != null) {
                shareSpotName.setVisibility(View.GONE);
            }
            if (shareSpotShare != null) {
                shareSpotShare.setVisibility(View.GONE);
            }
            if (shareSpotPageIndicator != null && isAdded()) {
                shareSpotPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_left));
            }
            if (shareSpotTitle != null && isAdded()) {
                shareSpotTitle.setText(getResources().getString(R.string.SpeedTestPickAVenue));
            }
        } else if (page == 1) {
            if (shareSpotVenue != null) {
                shareSpotVenue.setVisibility(View.GONE);
            }
            if (shareSpotName != null) {
                shareSpotName.setVisibility(View.VISIBLE);
            }
            if (shareSpotShare != null) {
                shareSpotShare.setVisibility(View.GONE);
            }
            if (shareSpotPageIndicator != null && isAdded()) {
                shareSpotPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_middle));
            }
            if (shareSpotTitle != null && isAdded()) {
                shareSpotTitle.setText(getResources().getString(R.string.SpeedTestNameTheSpot));
            }
        } else if (page == 2) {
            if (shareSpotVenue != null) {
                shareSpotVenue.setVisibility(View.GONE);
            }
            if (shareSpotName != null) {
                shareSpotName.setVisibility(View.GONE);
            }
            if (shareSpotShare != null) {
                shareSpotShare.setVisibility(View.VISIBLE);
            }
            if (shareSpotPageIndicator != null && isAdded()) {
                shareSpotPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_right));
            }
            if (shareSpotTitle != null && isAdded()) {
                shareSpotTitle.setText(getResources().getString(R.string.SpeedTestAddTorvoDor));
            }
        }
    }



    /**
     * A tap opens the name page first, then records the venue. Clearing "HotelRoom" and
     * venueHotelPosition keeps a hotel position picked earlier from carrying over to a new venue.
     * Suggestions load only when a location and all suggestion views are present.
     */
    private void venueOnClickListener(View venue, final String venueStr) {
        venue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShareSpotDialogPage(1);

                if (venueStr != null) {
                    venueString = venueStr;

                    if (torvoDorValues != null) {
                        torvoDorValues.put("Venue", venueStr);
                    }

                        if (torvoDorValues != null) {
                            torvoDorValues.put("HotelRoom", null);
                        }
                        venueHotelPosition = null;


                    VenueNameSharingSetup venueNameSharingSetup = new VenueNameSharingSetup();
                    if (venueStr != null && location != null && suggestionTiteView != null && suggestionsSpinner != null && listviewVenueParse != null && spotNameList != null) {
                        venueNameSharingSetup.getParseItemsForVenue(venueStr, location, suggestionTiteView, suggestionsSpinner, listviewVenueParse, spotNameList);
                    }

                }
            }
        });
    }


    /**
     * Disables the add button so the dialog cannot open twice. The dialog cannot be cancelled, so
     * only Back, which re-enables the button, or a successful add closes it.
     */
    private void askForComment() {

        shareSpotShareButton.setEnabled(false);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_dialog_vertical);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // One image per known venue string, and an unknown string hides it. With no venue chosen,
        // the image keeps the layout's default visibility.
        if (venueString != null) {
            ImageView venueImage = (ImageView) dialog.findViewById(R.id.warning_dialog_vertical_image);
            venueImage.setVisibility(View.VISIBLE);
            if (venueString.equalsIgnoreCase("Hotel")) {
                venueImage.setImageResource(R.drawable.venue_blue_hotel);
            } else if (venueString.equalsIgnoreCase("Cafe")) {
                venueImage.setImageResource(R.drawable.venue_blue_cafe);
            } else if (venueString.equalsIgnoreCase("Restaurant")) {
                venueImage.setImageResource(R.drawable.venue_blue_restaurant);
            } else if (venueString.equalsIgnoreCase("Bar")) {
                venueImage.setImageResource(R.drawable.venue_blue_bar);
            } else if (venueString.equalsIgnoreCase("Store")) {
                venueImage.setImageResource(R.drawable.venue_blue_store);
            } else if (venueString.equalsIgnoreCase("Street")) {
                venueImage.setImageResource(R.drawable.venue_blue_street);
            } else if (venueString.equalsIgnoreCase("Home")) {
                venueImage.setImageResource(R.drawable.venue_blue_private);
            } else if (venueString.equalsIgnoreCase("Other")) {
                venueImage.setImageResource(R.drawable.venue_blue_other);
            } else {
                venueImage.setVisibility(View.GONE);
            }
        }

        TextView title = (TextView) dialog.findViewById(R.id.warning_dialog_vertical_title);
        // A name longer than one character becomes the title. Otherwise the generic comment title
        // is used.
        if (spotName != null && spotName.length() > 1) {
            title.setText(spotName);
        } else {
            title.setText(R.string.SpeedTestComment);
        }

        TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_vertical_text);
        text.setText(R.string.AddSpotCommentText);

        final EditText commentEditText = (EditText) dialog.findViewById(R.id.warning_dialog_vertical_edit_text);
        if (isAdded() && getActivity() != null) {
            commentEditText.setHint(getActivity().getResources().getString(R.string.SpeedTestComment));
            commentEditText.setVisibility(View.VISIBLE);
        } else {
            commentEditText.setVisibility(View.GONE);
        }

        Button dialogNoButton = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_no);
        dialogNoButton.setText(R.string.Back);
        dialogNoButton.setVisibility(View.VISIBLE);
        dialogNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSpotShareButton.setEnabled(true);
                dialog.dismiss();
            }
        });
        View separator = dialog.findViewById(R.id.warning_dialog_vertical_button_separator);
        separator.setVisibility(View.VISIBLE);

        Button dialogYesButton = (Button) dialog.findViewById(R.id.warning_dialog_vertical_button_yes);
        dialogYesButton.setVisibility(View.VISIBLE);
        dialogYesButton.setText(R.string.SpeedTestAddTorvoDor);
        dialogYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentString = commentEditText.getText().toString();

                // The save needs a finished result and both parts of the save broadcast. Until
                // then, tapping add does nothing and the dialog stays open.
                if (torvoDorValues != null && speedTestID != null && speedTestObject != null) {
                    torvoDorValues.put("Comment", commentString);

                    // The switch positions are read at the moment of saving, so changes made on
                    // the sharing page after choosing the name are included.
                    torvoDorValues.put("FreeOrPaid", getSpeedTestFreePaidSwitchState());
                    torvoDorValues.put("Security", getSpeedTestSecuritySwitchState());

                    if (isAdded() && getActivity() != null) {

                        SaveToParse saveToParse = new SaveToParse(getActivity());
                        saveToParse.addTorvoDor(torvoDorValues, speedTestID, speedTestObject);
                    }
                    // Runs after the map is handed to addTorvoDor. It only drops this fragment's
                    // field reference and does not clear the map object that was passed.
                    resetLayout();

                    createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "AddSpot", "Added");
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    String venueHotelPosition;

    /**
     * Returns null when the switch was never bound.
     */
    public String getSpeedTestFreePaidSwitchState() {
        String state = null;
        if (freeOrPaid_Switch != null) {
            int swithValue = freeOrPaid_Switch.getValue();
            if (swithValue == 0) {
                state = "Free";
            } else {
                state = "Paid";
            }
        }
        return state;
    }

    public String getSpeedTestSecuritySwitchState() {
        String state = null;
        if (openSecure_Switch != null) {
            int swithValue = openSecure_Switch.getValue();
            if (swithValue == 0) {
                state = "Open";
            } else {
                state = "Secure";
            }
        }
        return state;
    }

    public void setSpeedTestSecuritySwitchState(Boolean secure) {
        if (openSecure_Switch != null) {
            if (secure) {
                openSecure_Switch.setValue(1);
            } else {
                openSecure_Switch.setValue(0);
            }
        }
    }

    /**
     * Stores "Room" or "Lobby" under "HotelRoom" and in venueHotelPosition. torvoDorValues must
     * be non-null when a button is pressed. The dialog can only be closed by choosing one.
     */
    private void venueHotelDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sharespot_venues_hotel);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View room = dialog.findViewById(R.id.venue_button_hotel_room);
        room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                torvoDorValues.put("HotelRoom", "Room");
                venueHotelPosition = "Room";
                dialog.dismiss();
            }
        });

        View lobby = dialog.findViewById(R.id.venue_button_hotel_lobby);
        lobby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                torvoDorValues.put("HotelRoom", "Lobby");
                venueHotelPosition = "Lobby";
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the tab strip when both pages are enabled, then forces the page when only one is.
     * Example: share enabled and results disabled always opens share. Choosing share warns when
     * the result is not WiFi and, separately, when there is no location, so both warnings can
     * appear.
     */
    private void changeResultsTab(boolean tabPositionShare) {
        if (shareResultsTab != null && shareResultsTabActive) {
            shareResultsTab.setVisibility(View.VISIBLE);
        }

        if (shareLayoutActive && !resultsLayoutActive) {
            tabPositionShare = true;
        } else if (!shareLayoutActive && resultsLayoutActive) {
            tabPositionShare = false;
        }

        if (shareResultsTab != null && shareResultsTabShare != null && shareResultsTabResults != null) {
            if (tabPositionShare) {
                shareResultsTabShare.setChecked(true);
                shareResultsTabShare.setEnabled(false);
                shareResultsTabResults.setChecked(false);
                shareResultsTabResults.setEnabled(true);
                if (sharingLayout != null && finalLayout != null) {
                    sharingLayout.setVisibility(View.VISIBLE);
                    finalLayout.setVisibility(View.GONE);
                }
                // Also warns when connectionWiFi is null, as it is before any finished test.
                if (connectionWiFi == null || !connectionWiFi) {
                    WarningDialogs warningDialogs = new WarningDialogs();
                    warningDialogs.connectionNeedsToBeWiFi(context);
                }
                if (location == null) {
                    WarningDialogs warningDialogs = new WarningDialogs();
                    warningDialogs.sharingNeedsLocation(context);
                }

            } else {
                shareResultsTabShare.setChecked(false);
                shareResultsTabShare.setEnabled(true);
                shareResultsTabResults.setChecked(true);
                shareResultsTabResults.setEnabled(false);
                if (sharingLayout != null && finalLayout != null) {
                    sharingLayout.setVisibility(View.GONE);
                    finalLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each icon logs its own analytics label and opens the explanation dialog with a type string
     * that internetQualityDialog matches.
     */
    private void initializeInternetQualityImages(View rootView) {
        iqEmail = (ImageView) rootView.findViewById(R.id.internet_quality_email);
        iqEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "InternetQualityImages", "Email");
                internetQualityDialog("email");
            }
        });

        iqBrowser = (ImageView) rootView.findViewById(R.id.internet_quality_browser);
        iqBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "InternetQualityImages", "Browser");
                internetQualityDialog("browser");
            }
        });

        iqGame = (ImageView) rootView.findViewById(R.id.internet_quality_game);
        iqGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "InternetQualityImages", "Game");
                internetQualityDialog("game");
            }
        });

        iqStream = (ImageView) rootView.findViewById(R.id.internet_quality_stream);
        iqStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "InternetQualityImages", "Streaming");
                internetQualityDialog("stream");
            }
        });

        iqVideochat = (ImageView) rootView.findViewById(R.id.internet_quality_videochat);
        iqVideochat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySpeedtest, "InternetQualityImages", "VideoChat");
                internetQualityDialog("videochat");
            }
        });
    }

    /**
     * Green, orange and red follow fixed thresholds for each use. Example: ping 150, download 10,
     * upload 2 gives email green, browser green, game orange (ping above 100), streaming orange
     * (download below 25) and video chat orange (ping above 100). The blink delays step from 0 to
     * 400 in 100 ms steps so the icons flash in sequence.
     */
    private void setInternetQualityImageColor(double ping, double download, double upload) {
        if (iqEmail != null) {
            if (download >= 5 && upload >= 1) {
                iqEmail.setImageResource(R.drawable.internet_quality_email_green);
            } else if (download >= 0.5 && upload >= 0.1) {
                iqEmail.setImageResource(R.drawable.internet_quality_email_orange);
            } else {
                iqEmail.setImageResource(R.drawable.internet_quality_email_red);
            }
            viewBlinking.viewBlinkOccupacityWithDelay(iqEmail, 0);
        }

        if (iqBrowser != null) {
            if (ping <= 200 && download >= 5) {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_green);
            } else if (ping <= 998 && download >= 0.5) {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_orange);
            } else {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_red);
            }
            viewBlinking.viewBlinkOccupacityWithDelay(iqBrowser, 100);
        }

        if (iqGame != null) {
            if (ping <= 100 && download >= 0.5 && upload >= 0.5) {
                iqGame.setImageResource(R.drawable.internet_quality_game_green);
            } else if (ping <= 300 && download >= 0.5 && upload >= 0.5) {
                iqGame.setImageResource(R.drawable.internet_quality_game_orange);
            } else {
                iqGame.setImageResource(R.drawable.internet_quality_game_red);
            }
            viewBlinking.viewBlinkOccupacityWithDelay(iqGame, 200);
        }

        if (iqStream != null) {
            if (download >= 25) {
                iqStream.setImageResource(R.drawable.internet_quality_stream_green);
            } else if (download >= 3) {
                iqStream.setImageResource(R.drawable.internet_quality_stream_orange);
            } else {
                iqStream.setImageResource(R.drawable.internet_quality_stream_red);
            }
            viewBlinking.viewBlinkOccupacityWithDelay(iqStream, 300);
        }

        if (iqVideochat != null) {
            if (ping <= 100 && download >= 4 && upload >= 4) {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_green);
            } else if (ping <= 400 && download >= 1 && upload >= 1) {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_orange);
            } else {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_red);
            }
            viewBlinking.viewBlinkOccupacityWithDelay(iqVideochat, 400);
        }
    }

    /**
     * Fills one explanation dialog by type. An unknown type leaves the layout's default images and
     * text.
     */
    private void internetQualityDialog(String type) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internet_quality_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView titleImage = (ImageView) dialog.findViewById(R.id.iqd_TitleImage);
        TextView titleText = (TextView) dialog.findViewById(R.id.iqd_TitleText);
        TextView discriptionText = (TextView) dialog.findViewById(R.id.iqd_Discription);

        ImageView greenImage = (ImageView) dialog.findViewById(R.id.iqd_GreenImage);
        TextView greenText = (TextView) dialog.findViewById(R.id.iqd_GreenText);
        ImageView orangeImage = (ImageView) dialog.findViewById(R.id.iqd_OrangeImage);
        TextView orangeText = (TextView) dialog.findViewById(R.id.iqd_OrangeText);
        ImageView redImage = (ImageView) dialog.findViewById(R.id.iqd_RedImage);
        TextView redText = (TextView) dialog.findViewById(R.id.iqd_RedText);

        if (type.equalsIgnoreCase("email")) {
            titleImage.setImageResource(R.drawable.internet_quality_email_blue);
            greenImage.setImageResource(R.drawable.internet_quality_email_green);
            orangeImage.setImageResource(R.drawable.internet_quality_email_orange);
            redImage.setImageResource(R.drawable.internet_quality_email_red);
            titleText.setText(R.string.InternetQualityEmail);
            discriptionText.setText(R.string.InternetQualityEmailDiscription);
            greenText.setText(R.string.InternetQualityEmailGreen);
            orangeText.setText(R.string.InternetQualityEmailOrange);
            redText.setText(R.string.InternetQualityEmailRed);
        } else if (type.equalsIgnoreCase("browser")) {
            titleImage.setImageResource(R.drawable.internet_quality_browser_blue);
            greenImage.setImageResource(R.drawable.internet_quality_browser_green);
            orangeImage.setImageResource(R.drawable.internet_quality_browser_orange);
            redImage.setImageResource(R.drawable.internet_quality_browser_red);
            titleText.setText(R.string.InternetQualityBrowsing);
            discriptionText.setText(R.string.InternetQualityBrowsingDiscription);
            greenText.setText(R.string.InternetQualityBrowsingGreen);
            orangeText.setText(R.string.InternetQualityBrowsingOrange);
            redText.setText(R.string.InternetQualityBrowsingRed);
        } else if (type.equalsIgnoreCase("game")) {
            titleImage.setImageResource(R.drawable.internet_quality_game_blue);
            greenImage.setImageResource(R.drawable.internet_quality_game_green);
            orangeImage.setImageResource(R.drawable.internet_quality_game_orange);
            redImage.setImageResource(R.drawable.internet_quality_game_red);
            titleText.setText(R.string.InternetQualityGaming);
            discriptionText.setText(R.string.InternetQualityGamingDiscription);
            greenText.setText(R.string.InternetQualityGamingGreen);
            orangeText.setText(R.string.InternetQualityGamingOrange);
            redText.setText(R.string.InternetQualityGamingRed);
        } else if (type.equalsIgnoreCase("stream")) {
            titleImage.setImageResource(R.drawable.internet_quality_stream_blue);
            greenImage.setImageResource(R.drawable.internet_quality_stream_green);
            orangeImage.setImageResource(R.drawable.internet_quality_stream_orange);
            redImage.setImageResource(R.drawable.internet_quality_stream_red);
            titleText.setText(R.string.InternetQualityStreaming);
            discriptionText.setText(R.string.InternetQualityStreamingDiscription);
            greenText.setText(R.string.InternetQualityStreamingGreen);
            orangeText.setText(R.string.InternetQualityStreamingOrange);
            redText.setText(R.string.InternetQualityStreamingRed);
        } else if (type.equalsIgnoreCase("videochat")) {
            titleImage.setImageResource(R.drawable.internet_quality_videochat_blue);
            greenImage.setImageResource(R.drawable.internet_quality_videochat_green);
            orangeImage.setImageResource(R.drawable.internet_quality_videochat_orange);
            redImage.setImageResource(R.drawable.internet_quality_videochat_red);
            titleText.setText(R.string.InternetQualityVideochat);
            discriptionText.setText(R.string.InternetQualityVideochatDiscription);
            greenText.setText(R.string.InternetQualityVideochatGreen);
            orangeText.setText(R.string.InternetQualityVideochatOrange);
            redText.setText(R.string.InternetQualityVideochatRed);
        }

        Button dialogOkButton = (Button) dialog.findViewById(R.id.iqd_OK_button);
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shows the dialog only while the host activity is alive.
        if (getActivity() == null || getActivity().isFinishing()) {
            // do nothing

        } else {
            try {
                // The width is copied into full-width parameters and applied after show(). An
                // exception during show or layout is swallowed, so the dialog simply does not
                // appear.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();
                dialog.getWindow().setAttributes(lp);

            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Picks the icon for the connection. WiFi becomes bars from the signal in percent: above 75 is
     * 4 bars, above 50 is 3, above 25 is 2, above 0 is 1, otherwise 0. Without a signal value, the
     * plain WiFi icon is used. Example: -60 dBm gives 58 percent and 3 bars. Other connection
     * types return null.
     */
    private Integer networkTypeImageID(Object connectionStr, Object signalStrengthDouble) {
        Integer connectionTypeImageId2 = null;

        // equalsIgnoreCase lets "Wifi" match the service's "WiFi".
        if (connectionStr != null && ((String) connectionStr).equalsIgnoreCase("Wifi")) {
            if (signalStrengthDouble != null) {

                int signalPercent = dBmInPercent(((Number) signalStrengthDouble).doubleValue());

                if (signalPercent > 75) {
                    connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi4Bars);
                } else if (signalPercent > 50) {
                    connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi3Bars);
                } else if (signalPercent > 25) {
                    connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi2Bars);
                } else if (signalPercent > 0) {
                    connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi1Bars);
                } else {
                    connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi0Bars);
                }
            } else {
                connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi);
            }
        } else if (connectionStr != null && ((String) connectionStr).equalsIgnoreCase("Cellular")) {
            connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionCellular);
        } else if (connectionStr != null && ((String) connectionStr).equalsIgnoreCase("Ethernet")) {
            connectionTypeImageId2 = getAttributes.getDrawableByAttributeId(getActivity(), R.attr.connectionEthernet);
        }
        return connectionTypeImageId2;
    }

    /**
     * Linear from -95 dBm (0) to -35 dBm (100), capped at 100 above that and 0 below -95. Example:
     * -65 gives (60 - 30) * 100 / 60 = 50. The int cast truncates, so -60 gives 58.
     */
    private int dBmInPercent(double dBm) {
        int level = 0;
        if (dBm >= (-35)) {
            level = 100;
        } else if (dBm >= (-95)) {
            level = (int) ((60.0 - (-dBm - 35.0)) * 100.0 / 60.0);
        }
        return level;
    }

    /**
     * A one-time dialog. The flag is stored before the dialog appears, so it is never shown again,
     * however it closes. Its buttons start the service, which the start click deferred.
     */
    private void cellularDataLimitDialog() {
        if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AskedForCellularLimit", false) == false) {
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("AskedForCellularLimit", true).apply();

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.cellular_data_limit_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final NetworkInformation networkInformation = new NetworkInformation(getActivity());

            SeekBar cellularDownloadLimitSlider = (SeekBar) dialog.findViewById(R.id.settings_cellularDownloadLimitSlider);
            Integer cellularDataLimitDownload = networkInformation.getCellularDataLimitDownload(getActivity());
            if (cellularDataLimitDownload != null) {
                TextView cellularDownloadLimitText = (TextView) dialog.findViewById(R.id.settings_cellularDownloadLimitText);
                // A stored limit of 100 or more is shown as unlimited. Example: 40 shows "40 MB".
                // The slider starts at the stored value.
                if (cellularDataLimitDownload >= 100) {
                    cellularDownloadLimitText.setText(String.format("∞"));
                } else {
                    cellularDownloadLimitText.setText(String.format("%d MB", cellularDataLimitDownload));
                }
                cellularDownloadLimitSlider.setProgress(cellularDataLimitDownload);
            }

            cellularDownloadLimitSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Position 0 is ignored. Every other change updates the label and stores the
                    // limit at once, before the user confirms.
                    if (progress >= 1) {
                        TextView cellularDownloadLimitText = (TextView) dialog.findViewById(R.id.settings_cellularDownloadLimitText);
                        if (progress >= 100) {
                            cellularDownloadLimitText.setText(String.format("∞", progress));
                        } else {
                            cellularDownloadLimitText.setText(String.format("%d MB", progress));
                        }
                        NetworkInformation networkInformation = new NetworkInformation(getActivity());
                        networkInformation.setCellularDataLimitDownloadMB(getActivity(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            SeekBar cellularUploadLimitSlider = (SeekBar) dialog.findViewById(R.id.settings_cellularUploadLimitSlider);
            Integer cellularDataLimitUpload = networkInformation.getCellularDataLimitUpload(getActivity());
            if (cellularDataLimitUpload != null) {
                TextView cellularUploadLimitText = (TextView) dialog.findViewById(R.id.settings_cellularUploadLimitText);
                if (cellularDataLimitUpload >= 100) {
                    cellularUploadLimitText.setText(String.format("∞"));
                } else {
                    cellularUploadLimitText.setText(String.format("%d MB", cellularDataLimitUpload));
                }
                cellularUploadLimitSlider.setProgress(cellularDataLimitUpload);
            }

            cellularUploadLimitSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress >= 1) {
                        TextView cellularUploadLimitText = (TextView) dialog.findViewById(R.id.settings_cellularUploadLimitText);
                        if (progress >= 100) {
                            cellularUploadLimitText.setText(String.format("∞", progress));
                        } else {
                            cellularUploadLimitText.setText(String.format("%d MB", progress));
                        }
                        NetworkInformation networkInformation = new NetworkInformation(getActivity());
                        networkInformation.setCellularDataLimitUploadMB(getActivity(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            Button dialogOKButton = (Button) dialog.findViewById(R.id.cellular_data_limit_dialog_button_ok);
            dialogOKButton.setVisibility(View.VISIBLE);
            dialogOKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the test with whatever limits the sliders last stored.
                    startSpeedTestService(getActivity());
                    dialog.dismiss();
                }
            });

            Button dialogNoButton = (Button) dialog.findViewById(R.id.cellular_data_limit_dialog_button_no);
            dialogNoButton.setVisibility(View.VISIBLE);
            dialogNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining sets both limits to 100, which the sliders show as unlimited, and
                    // then starts the test.
                    networkInformation.setCellularDataLimitDownloadMB(context, 100);
                    networkInformation.setCellularDataLimitUploadMB(context, 100);
                    startSpeedTestService(getActivity());
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * True only when attached, on a cellular connection, and before the data-limit question has
     * been asked once.
     */
    private boolean askForCellularDataLimitDialog() {
        if (getActivity() != null) {
            NetworkInformation networkInformation = new NetworkInformation(getActivity());
            if (networkInformation.connectionIsCellular() == true && getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("AskedForCellularLimit", false) == false) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Only with ads active. The start button is disabled and faded to alpha 0.2 for the
     * interstitial delay plus 1000 ms. Example: a 3000 ms delay locks it for 4000 ms.
     */
    private void hideTestButtonForInterstitialTime() {
        if (generalAdvertisementInfos.advertisementActive(getActivity()) && startTest != null) {
            startTest.setEnabled(false);
            startTest.setClickable(false);
            startTest.setAlpha(0.2f);

            long delay = generalAdvertisementInfos.getInterstitialDelay(getActivity()) + 1000L;
            CountDownTimer timer = new CountDownTimer(delay, delay) {
                public void onTick(long l) {
                }

                public void onFinish() {
                    startTest.setEnabled(true);
                    startTest.setClickable(true);
                    startTest.setAlpha(1f);
                }
            };
            timer.start();
        }
    }
}
