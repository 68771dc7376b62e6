/*
 * Shows a sortable, filterable list of past speed tests and spots, built either from the history
 * kept on the device or from two Parse queries. onCreateView wires the header and toggle
 * listeners, fills speedTestHistory or reuses the list held in HistorySingleton, binds that list
 * to the ListView and registers for "HistoryUpdate" broadcasts. For a signed-in user,
 * getParseTestData queries the test class, getParseSpotData then queries the spot class, and
 * parseTestAndSpotListToArrayList merges both into parseHistory. refreshTableWithCurrentSettings
 * then filters by the toggle, sorts by sortItem and its order flag, and refills speedTestHistory.
 * parseRunning stops a second fetch from starting while one is pending, and onDestroyView
 * unregisters the receiver that onCreateView registered.
 */
package org.torvodor.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.torvodor.general.GetAttributes;
import org.torvodor.helpandtips.HelpDialogs;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedTestHistory;
import org.torvodor.user.UserAccount;

/**
 * Shows the user's speed test and TorvoDor history in a sortable list. Anonymous users see only
 * the history kept on the device; signed-in users see their tests and spots loaded from Parse,
 * filtered by the Tests/All/Spots toggle. The list is reordered in place and the adapter is
 * notified, so the ListView and HistorySingleton keep pointing at the same list object.
 */
public class FragmentHistory extends Fragment {

    /**
     * The list the adapter renders and HistorySingleton holds. refreshTableWithCurrentSettings and
     * the header handlers change its contents rather than assigning a new list, and item clicks
     * index into it by row position.
     */
    ArrayList<HashMap<String, Object>> speedTestHistory;
    /**
     * Merged, unfiltered Parse result from the latest successful fetch. It stays null until the
     * first fetch completes, and until then the signed-in refresh falls back to the device
     * history; each completed fetch replaces it as a whole.
     */
    ArrayList<HashMap<String, Object>> parseHistory;
    View rootView;
    ListView listview;
    /**
     * Progress view shown while a Parse fetch is pending. It is null until onCreateView runs,
     * which is why the fetch code checks it before use.
     */
    View updateSpinner;
    MultiStateToggleButton multistateButtonTestsAllSpots;
    private View userAccountButtonLayout = null;
    private View selectionButtonsLayout = null;
    /**
     * Initial toggle index. 1 selects the middle element, All, in the Tests/All/Spots order that
     * onCreateView builds.
     */
    private int historyLogedInButtonSettings = 1;
    /**
     * Resolves theme attributes such as torvoDorMain and torvoDorText to colors for the header
     * highlighting.
     */
    GetAttributes getAttributes = new GetAttributes();

    final SpeedTestHistory speedTestHistoryMethod = new SpeedTestHistory();
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    /**
     * Keeps the history list across fragment instances. onCreateView reuses it when it is set, so
     * a recreated view shows the previous contents and order without reading the device history
     * again.
     */
    final HistorySingleton historySingleton = HistorySingleton.INSTANCE;

    /**
     * Per-column order flags. true means descending, because sortHistoryArrayList reverses its
     * ascending result when the flag is true. All start true, so the initial date sort shows the
     * newest entry first. Each flag keeps its value while another column is chosen and flips only
     * when its own header is clicked again.
     */
    Boolean sortOrderNetworkType = true;
    Boolean sortOrderDateTime = true;
    Boolean sortOrderPing = true;
    Boolean sortOrderDownload = true;
    Boolean sortOrderUpload = true;

    /**
     * Set when a Parse fetch starts and cleared at the end of the signed-in branch of
     * refreshTableWithCurrentSettings or when a query fails, so at most one fetch chain runs at a
     * time.
     */
    Boolean parseRunning = false;
    /**
     * Time in milliseconds of the last broadcast that was handled. It starts at 0, so the first
     * broadcast always passes the 500 ms check.
     */
    long lastUpdate = 0;

    int sortItem = 1;   // 0 = NetworkType, 1 = DateTime, 2 = Ping, 3 = Download, 4 = Upload

    /**
     * Handles local "HistoryUpdate" broadcasts while the view exists. A full update re-applies the
     * layout for the current user and then refetches or re-sorts; any other broadcast only
     * re-sorts and re-filters the data already loaded.
     */
    private BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A broadcast less than 500 ms after the last handled one is dropped entirely, even a
            // full update, and it does not move lastUpdate. For example, with broadcasts 0, 300
            // and 600 ms after a handled one, the 300 ms one is ignored and the 600 ms one is
            // handled.
            if (System.currentTimeMillis() - lastUpdate > 500) {
                lastUpdate = System.currentTimeMillis();
                // A full update needs the "FullUpdate" extra to be present and true, and the extra
                // is cast to Boolean, so the sender must put a boolean. For a signed-in user the
                // layout check already starts a Parse fetch; updateHistoryTable(true) then finds
                // parseRunning set and starts no second one.
                if ((intent.getExtras() != null) && (intent.getExtras().get("FullUpdate") != null) && ((Boolean) intent.getExtras().get("FullUpdate"))) {

                    checkUserAndChangeHistoryLayout();

                    updateHistoryTable(true);
                } else {
                    // Without the flag, the list is re-filtered and re-sorted from the current
                    // data and no Parse query runs.
                    updateHistoryTable(false);
                }
            }
        }
    };

    /**
     * Builds the view, chooses the initial list and attaches the listeners. listview and its
     * adapter are set before checkUserAndChangeHistoryLayout runs, because a fetch started there
     * ends in refreshTableWithCurrentSettings, which notifies listview's adapter.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        updateSpinner = rootView.findViewById(R.id.history_parse_update_spinner);
        userAccountButtonLayout = rootView.findViewById(R.id.history_account_button_layout);
        selectionButtonsLayout = rootView.findViewById(R.id.history_selectionButtons_layout);
        multistateButtonTestsAllSpots = (MultiStateToggleButton) rootView.findViewById(R.id.history_multistate_button_tests_all_spots);
        // The element order fixes the values the toggle reports: 0 for Tests, 1 for All and 2 for
        // Spots. refreshTableWithCurrentSettings turns these values into its two filter flags.
        List<String> multistateButtonTestsAllSpotsList = new ArrayList<String>();
        multistateButtonTestsAllSpotsList.add(getActivity().getResources().getString(R.string.Tests));
        multistateButtonTestsAllSpotsList.add(getActivity().getResources().getString(R.string.All));
        multistateButtonTestsAllSpotsList.add(getActivity().getResources().getString(R.string.Spots));
        multistateButtonTestsAllSpots.setElements(multistateButtonTestsAllSpotsList);
        multistateButtonTestsAllSpots.setValue(historyLogedInButtonSettings);
        multistateButtonTestsAllSpots.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // A toggle change reruns the refresh with the current sort. The filter applies to
                // parseHistory only for a signed-in user; for an anonymous user the device history
                // is simply reloaded and re-sorted.
                refreshTableWithCurrentSettings();

                // create analytics event
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryHistory,
                        "Test/All/Spot Button",
                        "Pressed: " + value);
            }
        });

        // Opens the account dialog. checkUserAndChangeHistoryLayout shows this button's layout
        // only for anonymous users.
        Button accountButton = (Button) rootView.findViewById(R.id.history_button_account);
        accountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                UserAccount userAccount = new UserAccount ();
                userAccount.userAccountDialog(getActivity()); // Open User Account

            }
        });

        // Header listeners are attached before listview is assigned. This works because they touch
        // listview only when a header is clicked.
        enableSorting();

        // A list already held by the singleton is reused unchanged. The device history is read
        // only when the singleton holds nothing.
        if (historySingleton.historyHashmapArray == null) {

            // isLinked returns true for an anonymous user, so this branch runs for a signed-in
            // user. It keeps only device entries whose UserName matches the current user name,
            // ignoring case.
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
            {
                speedTestHistory = cleanHistoryDependingOnUserName(speedTestHistoryMethod.getSpeedTestHistory(getActivity()), ParseUser.getCurrentUser().getUsername());
                // This reverses the order that getSpeedTestHistory returns. No sort runs here, so
                // the list keeps that reversed stored order until a refresh or a header click
                // sorts it.
                Collections.reverse(speedTestHistory);
            } else {
                speedTestHistory = speedTestHistoryMethod.getSpeedTestHistory(getActivity());
                Collections.reverse(speedTestHistory);
            }
        } else {
            speedTestHistory = historySingleton.historyHashmapArray;
        }

        // Lookup the swipe container view
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // For a signed-in user a full update only starts the Parse fetch, and the rows
                // change later in its callback. The swipe indicator is stopped right away and does
                // not wait for the fetch.
                updateHistoryTable(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        if (speedTestHistory == null)
        {
            speedTestHistory = new ArrayList<HashMap<String, Object>>();
        }

        if (speedTestHistory != null)
        {
            // The adapter wraps this same list object, so later in-place changes followed by
            // notifyDataSetChanged are what redraw the rows.
            HistoryListAdapter adapter = new HistoryListAdapter(getActivity(), speedTestHistory);
            listview = (ListView) rootView.findViewById(R.id.history_list_view);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // position indexes speedTestHistory directly. This holds because the adapter
                    // shows that same list in the same order. The dialog receives the entry map
                    // itself.
                    HistoryListOptionsDialog historyListOptionsDialog = new HistoryListOptionsDialog(getActivity(), speedTestHistory.get(position));
                    historyListOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    historyListOptionsDialog.show();
                }

            });
        }

        // save Array in Singleton
        historySingleton.historyHashmapArray = speedTestHistory;

        // Check if user is logged in and Change Layout
        checkUserAndChangeHistoryLayout();

        // register BroadcastReceiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((historyReceiver),
                new IntentFilter("HistoryUpdate")
        );

        // Help Dialogs
        if ((speedTestHistory != null) && (speedTestHistory.size() > 0)) {
            // The options help is offered only when there is at least one row to act on.
            HelpDialogs helpDialogs = new HelpDialogs();
            helpDialogs.showHistoryOptionsHelp(getActivity());
        }

        return rootView;
    }

    /**
     * Each of the five header areas sets sortItem and its order flag and highlights its own title,
     * plus its unit label where there is one, in torvoDorMain. It lights the top line for
     * descending or the bottom line for ascending. It then sorts speedTestHistory in place and
     * notifies the adapter.
     */
    private void enableSorting () {

        View buttonNettworkType = rootView.findViewById(R.id.history_titleLayout_NetworkType);
        buttonNettworkType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clearing every header first removes the previous column's highlight before this
                // column's highlight is drawn.
                resetTitleAppearance();
                TextView tvNetworkType = (TextView) rootView.findViewById(R.id.history_title_NetworkType);
                tvNetworkType.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                // Only a second click on the column already sorted flips its order. The check
                // reads sortItem before the handler overwrites it, which is why sortItem is
                // assigned last.
                if (sortItem == 0) {    // NetworkType
                    sortOrderNetworkType = !sortOrderNetworkType;
                }
                // true lights the top line, meaning descending; false lights the bottom line,
                // meaning ascending.
                if (sortOrderNetworkType) {
                    View lineNetworkTypeTop = rootView.findViewById(R.id.history_titleLine_NetworkType_top);
                    lineNetworkTypeTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                } else {
                    View lineNetworkTypeBottomn = rootView.findViewById(R.id.history_titleLine_NetworkType_bottomn);
                    lineNetworkTypeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                }
                sortItem = 0;   // NetworkType
                // With the "Connection" key, TorvoDor entries are compared by their Venue
                // instead. See the comparator.
                sortHistoryArrayList(speedTestHistory, sortOrderNetworkType, "Connection");
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        View buttonDateTime = rootView.findViewById(R.id.history_titleLayout_DateTime);
        buttonDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                resetTitleAppearance();
                TextView tvDateTime = (TextView) rootView.findViewById(R.id.history_title_DateTime);
                tvDateTime.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                // Example: with sortItem 1 and sortOrderDateTime true, clicking Date/Time makes
                // the flag false, so the list shows the oldest entry first with the bottom line
                // lit. Clicking Network Type instead leaves sortOrderNetworkType as it was.
                if (sortItem == 1) {    // DateTime
                    sortOrderDateTime = !sortOrderDateTime;
                }
                if (sortOrderDateTime) {
                    View lineDateTimeTop = rootView.findViewById(R.id.history_titleLine_DateTime_top);
                    lineDateTimeTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                } else {
                    View lineDateTimeBottomn = rootView.findViewById(R.id.history_titleLine_DateTime_bottomn);
                    lineDateTimeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                }
                sortItem = 1;   // DateTime
                // The "Date" key sends the comparator to its date branch, as long as the entries
                // hold neither a String nor a Number under "Date". That branch compares
                // SimpleTestDate and then Time.
                sortHistoryArrayList(speedTestHistory, sortOrderDateTime, "Date");
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        // Ping, Download and Upload values go through the numeric branch of the comparator.
        // parseElementToHashMap stores Ping from Parse as a Double.
        View buttonPing = rootView.findViewById(R.id.history_titleLayout_Ping);
        buttonPing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                resetTitleAppearance();
                TextView tvPing = (TextView) rootView.findViewById(R.id.history_title_Ping);
                tvPing.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                // The Ping, Download and Upload headers also recolor the unit label next to the
                // title, and resetTitleAppearance clears these labels too.
                TextView tvPingUnit = (TextView) rootView.findViewById(R.id.history_title_PingUnit);
                tvPingUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                if (sortItem == 2) {    // Ping
                    sortOrderPing = !sortOrderPing;
                }
                if (sortOrderPing) {
                    View linePingTop = rootView.findViewById(R.id.history_titleLine_Ping_top);
                    linePingTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                } else {
                    View linePingBottomn= rootView.findViewById(R.id.history_titleLine_Ping_bottomn);
                    linePingBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                }
                sortItem = 2;   // Ping
                sortHistoryArrayList(speedTestHistory, sortOrderPing, "Ping");
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        // Download is compared as a number, so in the default descending order 267.39 comes before
        // 147.52.
        View buttonDownload = rootView.findViewById(R.id.history_titleLayout_Download);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                resetTitleAppearance();
                TextView tvDownload = (TextView) rootView.findViewById(R.id.history_title_Download);
                tvDownload.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                TextView tvDownloadUnit = (TextView) rootView.findViewById(R.id.history_title_DownloadUnit);
                tvDownloadUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                if (sortItem == 3) {    // Download
                    sortOrderDownload = !sortOrderDownload;
                }
                if (sortOrderDownload) {
                    View lineDownloadTop = rootView.findViewById(R.id.history_titleLine_Download_top);
                    lineDownloadTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                } else {
                    View lineDownloadBottomn = rootView.findViewById(R.id.history_titleLine_Download_bottomn);
                    lineDownloadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                }
                sortItem = 3;   // Download
                sortHistoryArrayList(speedTestHistory, sortOrderDownload, "Download");
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        // Same steps for Upload: highlight the title and unit label, flip the flag only on a
        // repeated click, then sort and notify.
        View buttonUpload = rootView.findViewById(R.id.history_titleLayout_Upload);
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                resetTitleAppearance();
                TextView tvUpload = (TextView) rootView.findViewById(R.id.history_title_Upload);
                tvUpload.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                TextView tvUploadUnit = (TextView) rootView.findViewById(R.id.history_title_UploadUnit);
                tvUploadUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));

               if (sortItem == 4) {    // Upload
                    sortOrderUpload = !sortOrderUpload;
                }
                if (sortOrderUpload) {
                    View lineUploadTop = rootView.findViewById(R.id.history_titleLine_Upload_top);
                    lineUploadTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                } else {
                    View lineUploadBottomn = rootView.findViewById(R.id.history_titleLine_Upload_bottomn);
                    lineUploadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
                }
                sortItem = 4;   // Upload
                sortHistoryArrayList(speedTestHistory, sortOrderUpload, "Upload");
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns all five headers to the unselected look: titles and units in torvoDorText and both
     * indicator lines in torvoDorFullyTransparent. The click handlers then re-highlight only their
     * own title and one line.
     */
    private void resetTitleAppearance () {

        TextView tvNetworkType = (TextView) rootView.findViewById(R.id.history_title_NetworkType);
        tvNetworkType.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvDateTime = (TextView) rootView.findViewById(R.id.history_title_DateTime);
        tvDateTime.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvPing = (TextView) rootView.findViewById(R.id.history_title_Ping);
        tvPing.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvPingUnit = (TextView) rootView.findViewById(R.id.history_title_PingUnit);
        tvPingUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvDownload = (TextView) rootView.findViewById(R.id.history_title_Download);
        tvDownload.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvDownloadUnit = (TextView) rootView.findViewById(R.id.history_title_DownloadUnit);
        tvDownloadUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvUpload = (TextView) rootView.findViewById(R.id.history_title_Upload);
        tvUpload.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));
        TextView tvUploadUnit = (TextView) rootView.findViewById(R.id.history_title_UploadUnit);
        tvUploadUnit.setTextColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorText));

        View lineNetworkTypeTop = rootView.findViewById(R.id.history_titleLine_NetworkType_top);
        lineNetworkTypeTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineNetworkTypeBottomn = rootView.findViewById(R.id.history_titleLine_NetworkType_bottomn);
        lineNetworkTypeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineDateTimeTop = rootView.findViewById(R.id.history_titleLine_DateTime_top);
        lineDateTimeTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineDateTimeBottomn = rootView.findViewById(R.id.history_titleLine_DateTime_bottomn);
        lineDateTimeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View linePingTop = rootView.findViewById(R.id.history_titleLine_Ping_top);
        linePingTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View linePingBottomn = rootView.findViewById(R.id.history_titleLine_Ping_bottomn);
        linePingBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineDownloadTop = rootView.findViewById(R.id.history_titleLine_Download_top);
        lineDownloadTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineDownloadBottomn = rootView.findViewById(R.id.history_titleLine_Download_bottomn);
        lineDownloadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineUploadTop = rootView.findViewById(R.id.history_titleLine_Upload_top);
        lineUploadTop.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
        View lineUploadBottomn = rootView.findViewById(R.id.history_titleLine_Upload_bottomn);
        lineUploadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorFullyTransparent));
    }

    /**
     * Sorts the given list in place into ascending order by key, reverses it when sortOrder is
     * true, and returns the same list object so callers can pass it straight to addAll.
     * Collections.sort is stable, so equal entries keep their relative order before the reverse
     * flips it. Example for Ping values 37, 4 and 16.2: the sort gives 4, 16.2, 37, and with
     * sortOrder true the result is 37, 16.2, 4.
     */
    private ArrayList<HashMap<String, Object>> sortHistoryArrayList (ArrayList<HashMap<String, Object>> historyArrayList, Boolean sortOrder, final String key) {
        Collections.sort(historyArrayList, new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                int compare;
                // The branch depends only on o1's value. o2's value is cast to the same type, so
                // both entries need the same kind of value under key. When o1 has no value under a
                // key other than "Date", the result is 0 and that entry counts as equal.
                if (o1.get(key) instanceof Number) {
                    // Comparing as double lets Integer, Long and Double values mix. For example,
                    // 16.2 against an Integer 16 gives a positive result.
                    compare = Double.compare(((Number) o1.get(key)).doubleValue(), ((Number) o2.get(key)).doubleValue());
                } else if (o1.get(key) instanceof String) {
                    // TorvoDor entries are compared as "a" + Venue, for example "aCafe", while
                    // tests use their Connection text. String.compareTo puts upper-case letters
                    // before lower-case ones, so "Cellular" < "Wifi" < "aCafe". Spots therefore
                    // come last in ascending order and first in descending order. A spot with no
                    // Venue compares as "anull".
                    if (key.equalsIgnoreCase("Connection")) {
                        String o1keyString;
                        String o2keyString;
                        String o1sortingAddition = "";
                        String o2sortingAddition = "";
                        // An entry without a Type is treated like a test and compared by its
                        // Connection text.
                        if (o1.get("Type") == null) {
                            o1keyString = key;
                        } else if (((String) o1.get("Type")).equalsIgnoreCase("TorvoDor")) {   // Choose Venue and add "a"
                            o1keyString = "Venue";
                            o1sortingAddition = "a";
                        } else {
                            o1keyString = key;
                        }
                        if (o2.get("Type") == null) {
                            o2keyString = key;
                        } else if (((String) o2.get("Type")).equalsIgnoreCase("TorvoDor")) {   // Choose Venue and add "a"
                            o2keyString = "Venue";
                            o2sortingAddition = "a";
                        } else {
                            o2keyString = key;
                        }
                        // Each side may use a different key, so a spot's "a" plus Venue is
                        // compared directly with a test's Connection text. Because the comparison
                        // works on concatenated text, a missing value still compares as the word
                        // null.
                        compare = (o1sortingAddition + o1.get(o1keyString)).compareTo(o2sortingAddition + o2.get(o2keyString));
                    } else {
                        // Other string-valued keys compare case-sensitively with String.compareTo,
                        // so upper-case letters sort before lower-case ones.
                        compare = ((String) o1.get(key)).compareTo((String) o2.get(key));
                    }
                } else if (key.equalsIgnoreCase("Date")) {
                    // parseElementToHashMap writes SimpleTestDate as zero-padded yyyy-MM-dd, so
                    // text order matches calendar order. Entries from the same day fall back to
                    // Time, which orders the same way when zero-padded; for example, "07:34:51"
                    // comes before "21:44:26". Both entries need these keys.
                    compare = ((String) o1.get("SimpleTestDate")).compareTo((String) o2.get("SimpleTestDate"));
                    if (compare == 0) {
                        compare = ((String) o1.get("Time")).compareTo((String) o2.get("Time"));
                    }
                } else {
                    // Any other case counts as a tie, for example a String-typed key where o1
                    // holds something other than a String or Number.
                    compare = 0;
                }
                return compare;
            }
        });

        // Reversing after the ascending sort is what makes true mean descending.
        if (sortOrder) {
            Collections.reverse(historyArrayList);
        }

        return historyArrayList;
    }

    /**
     * Builds a fixed demo history of 15 tests and 5 spots, interleaved, and reverses it so the
     * last entry added comes first. When the layouts exist, it also switches them to the signed-in
     * look and calls getParseTestData without checking which user is current.
     */
    private ArrayList<HashMap<String, Object>> generateScreenshotArrayList () {
        String year = "2014";
        String month = "05";
        Double lat = -20.;

        ArrayList<HashMap<String, Object>> speedTestHistoryScreenShot = new ArrayList<HashMap<String, Object>>();

        if ((userAccountButtonLayout != null) && (selectionButtonsLayout != null)) {
            // Hide Login Button
            userAccountButtonLayout.setVisibility(View.GONE);
            // Show Button layout
            selectionButtonsLayout.setVisibility(View.VISIBLE);
            // getParseTestData
            getParseTestData();
        }

        // TorvoDor 1

        HashMap<String, Object> torvoDorHistoryScreenShotObject0 = new HashMap<String, Object>();
        // Sample spots carry Type "TorvoDor" and a Venue, so they follow the spot rules in the
        // Connection sort and in the Tests/Spots filter.
        torvoDorHistoryScreenShotObject0.put("Type", "TorvoDor");                       // Set Type
        torvoDorHistoryScreenShotObject0.put("Venue", "Hotel");
        torvoDorHistoryScreenShotObject0.put("Connection", "Wifi");                      // Set Connection
        Double signalStrength = -25.;
        torvoDorHistoryScreenShotObject0.put("SignalStrength", signalStrength);                           // Set Signal Strength
        torvoDorHistoryScreenShotObject0.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        torvoDorHistoryScreenShotObject0.put("Time", "19:27:08");                                  // Set Time
        torvoDorHistoryScreenShotObject0.put("Ping", 37.);                                        // Set Ping
        torvoDorHistoryScreenShotObject0.put("Download", 13.30);                                  // Set Download
        torvoDorHistoryScreenShotObject0.put("Upload", 4.20);                                     // Set Upload

        // TorvoDor 2

        HashMap<String, Object> torvoDorHistoryScreenShotObject1 = new HashMap<String, Object>();
        torvoDorHistoryScreenShotObject1.put("Type", "TorvoDor");                       // Set Type
        torvoDorHistoryScreenShotObject1.put("Venue", "Bar");
        torvoDorHistoryScreenShotObject1.put("Connection", "Wifi");                      // Set Connection
       signalStrength = -25.;
        torvoDorHistoryScreenShotObject1.put("SignalStrength", signalStrength);                           // Set Signal Strength
        torvoDorHistoryScreenShotObject1.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        torvoDorHistoryScreenShotObject1.put("Time", "19:27:08");                                  // Set Time
        torvoDorHistoryScreenShotObject1.put("Ping", 23.);                                        // Set Ping
        torvoDorHistoryScreenShotObject1.put("Download", 22.39);                                  // Set Download
        torvoDorHistoryScreenShotObject1.put("Upload", 7.23);                                     // Set Upload

        // TorvoDor 3

        HashMap<String, Object> torvoDorHistoryScreenShotObject2 = new HashMap<String, Object>();
        torvoDorHistoryScreenShotObject2.put("Type", "TorvoDor");                       // Set Type
        torvoDorHistoryScreenShotObject2.put("Venue", "Home");
        torvoDorHistoryScreenShotObject2.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -25.;
        torvoDorHistoryScreenShotObject2.put("SignalStrength", signalStrength);                           // Set Signal Strength
        torvoDorHistoryScreenShotObject2.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        torvoDorHistoryScreenShotObject2.put("Time", "19:27:08");                                  // Set Time
        torvoDorHistoryScreenShotObject2.put("Ping", 16.2);                                        // Set Ping
        torvoDorHistoryScreenShotObject2.put("Download", 10.06);                                  // Set Download
        torvoDorHistoryScreenShotObject2.put("Upload", 1.17);                                     // Set Upload

        // TorvoDor 4

        HashMap<String, Object> torvoDorHistoryScreenShotObject3 = new HashMap<String, Object>();
        torvoDorHistoryScreenShotObject3.put("Type", "TorvoDor");                       // Set Type
        torvoDorHistoryScreenShotObject3.put("Venue", "Cafe");
        torvoDorHistoryScreenShotObject3.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -25.;
        torvoDorHistoryScreenShotObject3.put("SignalStrength", signalStrength);                           // Set Signal Strength
        torvoDorHistoryScreenShotObject3.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        torvoDorHistoryScreenShotObject3.put("Time", "19:27:08");                                  // Set Time
        torvoDorHistoryScreenShotObject3.put("Ping", 34.);                                        // Set Ping
        torvoDorHistoryScreenShotObject3.put("Download", 67.49);                                  // Set Download
        torvoDorHistoryScreenShotObject3.put("Upload", 12.21);                                     // Set Upload

        // TorvoDor 5

        HashMap<String, Object> torvoDorHistoryScreenShotObject4 = new HashMap<String, Object>();
        torvoDorHistoryScreenShotObject4.put("Type", "TorvoDor");                       // Set Type
        torvoDorHistoryScreenShotObject4.put("Venue", "Hotel");
        torvoDorHistoryScreenShotObject4.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -25.;
        torvoDorHistoryScreenShotObject4.put("SignalStrength", signalStrength);                           // Set Signal Strength
        torvoDorHistoryScreenShotObject4.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        torvoDorHistoryScreenShotObject4.put("Time", "19:27:08");                                  // Set Time
        torvoDorHistoryScreenShotObject4.put("Ping", 78.);                                        // Set Ping
        torvoDorHistoryScreenShotObject4.put("Download", 7.01);                                  // Set Download
        torvoDorHistoryScreenShotObject4.put("Upload", 0.69);                                     // Set  Upload

        // Test 1

        HashMap<String, Object> speedTestHistoryScreenShotObject0 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject0.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -25.;
        speedTestHistoryScreenShotObject0.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject0.put("SimpleTestDate", "" + year + "-" + month + "-09");     // Set Date
        speedTestHistoryScreenShotObject0.put("Time", "19:27:08");                                  // Set Time
        speedTestHistoryScreenShotObject0.put("Ping", 18.);                                        // Set Ping
        speedTestHistoryScreenShotObject0.put("Download", 267.39);                                  // Set Download
        speedTestHistoryScreenShotObject0.put("Upload", 67.23);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject0);

         // Test 2

        HashMap<String, Object> speedTestHistoryScreenShotObject1 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject1.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject1.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject1.put("SimpleTestDate", "" + year + "-" + month + "-08");     // Set Date
        speedTestHistoryScreenShotObject1.put("Time", "20:21:41");                                  // Set Time
        speedTestHistoryScreenShotObject1.put("Ping", 4.);                                        // Set Ping
        speedTestHistoryScreenShotObject1.put("Download", 147.52);                                  // Set Download
        speedTestHistoryScreenShotObject1.put("Upload", 26.31);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject1);

        // Spots are added between tests so the list mixes both Types. Their Venue values, not
        // their Connection, decide their place in the network-type sort.
        speedTestHistoryScreenShot.add(torvoDorHistoryScreenShotObject0);


        // Test 3

        HashMap<String, Object> speedTestHistoryScreenShotObject2 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject2.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject2.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject2.put("SimpleTestDate", "" + year + "-" + month + "-08");     // Set Date
        speedTestHistoryScreenShotObject2.put("Time", "14:42:59");                                  // Set Time
        speedTestHistoryScreenShotObject2.put("Ping", 16.54);                                        // Set Ping
        speedTestHistoryScreenShotObject2.put("Download", 5.);                                  // Set Download
        speedTestHistoryScreenShotObject2.put("Upload", 1.18);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject2);

        // Test 4

        HashMap<String, Object> speedTestHistoryScreenShotObject3 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject3.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject3.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject3.put("SimpleTestDate", "" + year + "-" + month + "-07");     // Set Date
        speedTestHistoryScreenShotObject3.put("Time", "11:43:07");                                  // Set Time
        speedTestHistoryScreenShotObject3.put("Ping", 15.75);                                        // Set Ping
        speedTestHistoryScreenShotObject3.put("Download", 5.65);                                  // Set Download
        speedTestHistoryScreenShotObject3.put("Upload", 1.06);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject3);

        // Test 5

        HashMap<String, Object> speedTestHistoryScreenShotObject4 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject4.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -80.;
        speedTestHistoryScreenShotObject4.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject4.put("SimpleTestDate", "" + year + "-" + month + "-06");     // Set Date
        speedTestHistoryScreenShotObject4.put("Time", "19:24:56");                                  // Set Time
        speedTestHistoryScreenShotObject4.put("Ping", 8.86);                                        // Set Ping
        speedTestHistoryScreenShotObject4.put("Download", 9.97);                                  // Set Download
        speedTestHistoryScreenShotObject4.put("Upload", 10.45);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject4);

        speedTestHistoryScreenShot.add(torvoDorHistoryScreenShotObject1);

        // Test 6

        HashMap<String, Object> speedTestHistoryScreenShotObject5 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject5.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject5.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject5.put("SimpleTestDate", "" + year + "-" + month + "-05");     // Set Date
        speedTestHistoryScreenShotObject5.put("Time", "12:21:37");                                  // Set Time
        speedTestHistoryScreenShotObject5.put("Ping", 16.23);                                        // Set Ping
        speedTestHistoryScreenShotObject5.put("Download", 10.07);                                  // Set Download
        speedTestHistoryScreenShotObject5.put("Upload", 1.06);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject5);

        // Test 7

        HashMap<String, Object> speedTestHistoryScreenShotObject6 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject6.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -60.;
        speedTestHistoryScreenShotObject6.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject6.put("SimpleTestDate", "" + year + "-" + month + "-05");     // Set Date
        speedTestHistoryScreenShotObject6.put("Time", "17:49:02");                                  // Set Time
        speedTestHistoryScreenShotObject6.put("Ping", 16.2);                                        // Set Ping
        speedTestHistoryScreenShotObject6.put("Download", 10.06);                                  // Set Download
        speedTestHistoryScreenShotObject6.put("Upload", 1.17);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject6);

        speedTestHistoryScreenShot.add(torvoDorHistoryScreenShotObject2);

        // Test 8

        HashMap<String, Object> speedTestHistoryScreenShotObject7 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject7.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject7.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject7.put("SimpleTestDate", "" + year + "-" + month + "-05");     // Set Date
        speedTestHistoryScreenShotObject7.put("Time", "13:01:19");                                  // Set Time
        speedTestHistoryScreenShotObject7.put("Ping", 73.78);                                        // Set Ping
        speedTestHistoryScreenShotObject7.put("Download", 1.42);                                  // Set Download
        speedTestHistoryScreenShotObject7.put("Upload", 1.08);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject7);

        // Test 9

        HashMap<String, Object> speedTestHistoryScreenShotObject8 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject8.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -70.;
        speedTestHistoryScreenShotObject8.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject8.put("SimpleTestDate", "" + year + "-" + month + "-04");     // Set Date
        speedTestHistoryScreenShotObject8.put("Time", "21:44:26");                                  // Set Time
        speedTestHistoryScreenShotObject8.put("Ping", 70.24);                                        // Set Ping
        speedTestHistoryScreenShotObject8.put("Download", 1.43);                                  // Set Download
        speedTestHistoryScreenShotObject8.put("Upload", 1.);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject8);

        speedTestHistoryScreenShot.add(torvoDorHistoryScreenShotObject3);
        speedTestHistoryScreenShot.add(torvoDorHistoryScreenShotObject4);

        // Test 10

        HashMap<String, Object> speedTestHistoryScreenShotObject9 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject9.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject9.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject9.put("SimpleTestDate", "" + year + "-" + month + "-04");     // Set Date
        speedTestHistoryScreenShotObject9.put("Time", "07:34:51");                                  // Set Time
        speedTestHistoryScreenShotObject9.put("Ping", 16.92);                                        // Set Ping
        speedTestHistoryScreenShotObject9.put("Download", 9.49);                                  // Set Download
        speedTestHistoryScreenShotObject9.put("Upload", 1.13);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject9);

        // Test 11

        HashMap<String, Object> speedTestHistoryScreenShotObject10 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject10.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject10.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject10.put("SimpleTestDate", "" + year + "-" + month + "-03");     // Set Date
        speedTestHistoryScreenShotObject10.put("Time", "15:19:29");                                  // Set Time
        speedTestHistoryScreenShotObject10.put("Ping", 16.71);                                        // Set Ping
        speedTestHistoryScreenShotObject10.put("Download", 13.07);                                  // Set Download
        speedTestHistoryScreenShotObject10.put("Upload", 1.19);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject10);

        // Test 12

        HashMap<String, Object> speedTestHistoryScreenShotObject11 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject11.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject11.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject11.put("SimpleTestDate", "" + year + "-" + month + "-02");     // Set Date
        speedTestHistoryScreenShotObject11.put("Time", "19:28:01");                                  // Set Time
        speedTestHistoryScreenShotObject11.put("Ping", 16.4);                                        // Set Ping
        speedTestHistoryScreenShotObject11.put("Download", 10.07);                                  // Set Download
        speedTestHistoryScreenShotObject11.put("Upload", 1.15);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject11);

        // Test 13

        HashMap<String, Object> speedTestHistoryScreenShotObject12 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject12.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject12.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject12.put("SimpleTestDate", "" + year + "-" + month + "-01");     // Set Date
        speedTestHistoryScreenShotObject12.put("Time", "11:35:00");                                  // Set Time
        speedTestHistoryScreenShotObject12.put("Ping", 15.9);                                        // Set Ping
        speedTestHistoryScreenShotObject12.put("Download", 10.49);                                  // Set Download
        speedTestHistoryScreenShotObject12.put("Upload", 1.16);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject12);

        // Test 14

        HashMap<String, Object> speedTestHistoryScreenShotObject13 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject13.put("Connection", "Cellular");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject13.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject13.put("SimpleTestDate", "" + year + "-" + month + "-01");     // Set Date
        speedTestHistoryScreenShotObject13.put("Time", "22:16:46");                                  // Set Time
        speedTestHistoryScreenShotObject13.put("Ping", 16.21);                                        // Set Ping
        speedTestHistoryScreenShotObject13.put("Download", 11.05);                                  // Set Download
        speedTestHistoryScreenShotObject13.put("Upload", 1.17);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject13);

        // Test 15

        HashMap<String, Object> speedTestHistoryScreenShotObject14 = new HashMap<String, Object>();
        speedTestHistoryScreenShotObject14.put("Connection", "Wifi");                      // Set Connection
        signalStrength = -30.;
        speedTestHistoryScreenShotObject14.put("SignalStrength", signalStrength);                           // Set Signal Strength
        speedTestHistoryScreenShotObject14.put("SimpleTestDate", "" + year + "-" + month + "-01");     // Set Date
        speedTestHistoryScreenShotObject14.put("Time", "15:28:02");                                  // Set Time
        speedTestHistoryScreenShotObject14.put("Ping", 16.36);                                        // Set Ping
        speedTestHistoryScreenShotObject14.put("Download", 5.73);                                  // Set Download
        speedTestHistoryScreenShotObject14.put("Upload", 1.19);                                     // Set  Upload
        speedTestHistoryScreenShot.add(speedTestHistoryScreenShotObject14);

        // After the reverse, Test 15 is first and Test 1 is last, with the spots between them in
        // reverse order of addition.
        Collections.reverse(speedTestHistoryScreenShot);

        return speedTestHistoryScreenShot;
    }

    /**
     * First step of the fetch. It sets parseRunning and shows the spinner, then queries the test
     * class for a signed-in user. A successful result goes to getParseSpotData; a failure clears
     * parseRunning and hides the spinner, so a later call can retry.
     */
    public void getParseTestData () {
        // While a fetch is pending, further calls return at once. The flag is set before the
        // background query starts, so two calls in a row cannot both pass.
        if (!parseRunning) {
            parseRunning = true;

            if (updateSpinner != null) {
                updateSpinner.setVisibility(View.VISIBLE);
            }
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Speedtest2");             // Creates Query
                // Only rows whose User field points to the current user are returned.
                query.whereEqualTo("User", ParseUser.getCurrentUser());
                // Newest-first ordering combined with the limit of 1000 means a user with more
                // rows gets only the newest 1000.
                query.orderByDescending("TestDate");                        // Puts newest one first
                query.setLimit(1000);

                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> parseList, ParseException e) {
                        if (e == null) {
                            // The test list is carried into the spot query's callback, so the two
                            // lists can be merged once the second query returns.
                            getParseSpotData(parseList);
                        } else {
                            parseRunning = false;
                            if (updateSpinner != null) {
                                updateSpinner.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Second step of the fetch. It queries the spot class with the same user filter, ordering and
     * limit, then merges both lists. The spinner is hidden when this query ends, whether it
     * succeeds or fails; on success parseRunning is cleared by the refresh that the merge
     * triggers.
     */
    private void getParseSpotData (final List<ParseObject> parseTestList) {
        // The user is checked again because it may have changed while the first query ran. If the
        // user is now anonymous, no spot query is made.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
        {
            // Spots come from a separate class from tests. The two queries differ only in the
            // class name.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("TorvoDor2");             // Creates Query
            query.whereEqualTo("User", ParseUser.getCurrentUser());
            query.orderByDescending("TestDate");                        // Puts newest one first
            query.setLimit(1000);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseList, ParseException e) {
                    if (e == null) {
                        parseTestAndSpotListToArrayList(parseTestList, parseList);
                    } else {
                        // On failure the tests already fetched are discarded, and parseHistory
                        // keeps its previous content.
                        parseRunning = false;
                    }
                    if (updateSpinner != null) {
                        updateSpinner.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Converts both Parse lists to the same map form as the local history, tagging each entry with
     * Type "SpeedTest" or "TorvoDor". It then replaces parseHistory as a whole. The order added
     * here does not matter, because the refresh re-sorts.
     */
    private void parseTestAndSpotListToArrayList (List<ParseObject> parseTestList, List<ParseObject> parseSpotList) {
        ArrayList<HashMap<String, Object>> combinedArrayList = new ArrayList<HashMap<String, Object>>();

        // Parse Test History to combinedArrayList
        for (ParseObject parseElement : parseTestList) {
            combinedArrayList.add(parseElementToHashMap(parseElement, "SpeedTest"));
        }

        // Parse TorvoDor History to combinedArrayList
        for (ParseObject parseElement : parseSpotList) {
            combinedArrayList.add(parseElementToHashMap(parseElement, "TorvoDor"));
        }

        Boolean sortOrder = true;
        if (sortItem == 0) {    // NetworkType
            sortOrder = sortOrderNetworkType;
        } else if (sortItem == 1) { // DateTime
            sortOrder = sortOrderDateTime;
        } else if (sortItem == 2) {     // Ping
            sortOrder = sortOrderPing;
        } else if (sortItem == 3) {     // Download
            sortOrder = sortOrderDownload;
        } else if (sortItem == 4) {     // Upload
            sortOrder = sortOrderUpload;
        }

        // parseHistory is assigned before the refresh so refreshTableWithCurrentSettings works on
        // the new data. With the All filter active, that refresh sorts this new list in place.
        parseHistory = combinedArrayList;

        refreshTableWithCurrentSettings();
    }

    /**
     * Maps Parse columns onto the keys the list, the sort and the options dialog read. For spots
     * the "Password" column is stored under "Comment".
     */
    private HashMap<String, Object> parseElementToHashMap (ParseObject parseElement, String type) {
        // Most columns are copied with put even when get yields null, so those keys exist with a
        // null value. Only Ping, SimpleTestDate, SignalStrength, dHist, uHist and Symbol are left
        // out entirely when absent.
        HashMap<String, Object> hashMapElement = new HashMap<String, Object>();

        // The "SpeedTest" and "TorvoDor" tags are what the Connection sort and
        // cleanHistoryDependingOnChoice match on, ignoring case.
        hashMapElement.put("Type", type);
        hashMapElement.put("ObjectId", parseElement.getObjectId().toString());
        hashMapElement.put("Device", parseElement.get("Device"));
        hashMapElement.put("InternalIP", parseElement.get("InternalIP"));
        hashMapElement.put("Accuracy", parseElement.get("Accuracy"));
        hashMapElement.put("Connection", parseElement.get("Connection"));
        hashMapElement.put("ConnectionSub", parseElement.get("ConnectionSub"));
        // Ping is normalized to Double from any Number type, so the numeric comparator and the
        // display see one type. A null Ping leaves the key out.
        if (parseElement.get("Ping") != null) {
            Double ping = ((Number) parseElement.get("Ping")).doubleValue();
            hashMapElement.put("Ping", ping);
        }
        hashMapElement.put("Download", parseElement.get("Download"));
        hashMapElement.put("Upload", parseElement.get("Upload"));
        hashMapElement.put("downloadedData", parseElement.get("downloadedData"));
        hashMapElement.put("uploadedData", parseElement.get("uploadedData"));
        hashMapElement.put("SSID", parseElement.get("SSID"));
        hashMapElement.put("TestDate", parseElement.get("TestDate"));

        // The date is formatted in the device's default time zone, so SimpleTestDate is the local
        // calendar day of TestDate. The zero-padded pattern is what lets the Date sort compare it
        // as text.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        if (parseElement.get("TestDate") != null) {
            String dateString = df.format(parseElement.get("TestDate"));
            hashMapElement.put("SimpleTestDate", dateString);
        }

        hashMapElement.put("version", parseElement.get("version"));
        hashMapElement.put("Time", parseElement.get("Time"));
        hashMapElement.put("EncryptionType", parseElement.get("EncryptionType"));
        hashMapElement.put("Latitude", parseElement.get("Latitude"));
        hashMapElement.put("Longitude", parseElement.get("Longitude"));
        hashMapElement.put("BSSID", parseElement.get("BSSID"));
        hashMapElement.put("IP", parseElement.get("IP"));
        // SignalStrength is normalized to Double. A Double is stored as is, an Integer such as -30
        // becomes -30.0, and any other type is stored as a null value. An absent column leaves the
        // key out.
        if (parseElement.get("SignalStrength") != null) {
            if (parseElement.get("SignalStrength") instanceof Double) {
                Double signalStrength = (Double) parseElement.get("SignalStrength");
                hashMapElement.put("SignalStrength", signalStrength);
            } else if (parseElement.get("SignalStrength") instanceof Integer) {
                Integer signalStrengthInt = (Integer) parseElement.get("SignalStrength");
                Double signalStrength = (double) ((int) signalStrengthInt);
                hashMapElement.put("SignalStrength", signalStrength);
            } else {
                hashMapElement.put("SignalStrength", null);
            }
        }
        hashMapElement.put("Android", parseElement.get("Android"));
        hashMapElement.put("iOS", parseElement.get("iOS"));
        hashMapElement.put("Carrier", parseElement.get("Carrier"));

        // Only spot entries carry Name and Venue, and the Connection sort reads Venue in place of
        // Connection for entries typed TorvoDor.
        if (type.equalsIgnoreCase("TorvoDor")) {
            hashMapElement.put("Name", parseElement.get("Name"));
            hashMapElement.put("Venue", parseElement.get("Venue"));
            hashMapElement.put("Comment", parseElement.get("Password"));
        } else {
            hashMapElement.put("Comment", parseElement.get("Comment"));
        }

        // These three keys are added only when the column has a value, so readers must treat a
        // missing key as no value.
        if (parseElement.get("dHist") != null) {
            hashMapElement.put("dHist", parseElement.get("dHist"));
        }
        if (parseElement.get("uHist") != null) {
            hashMapElement.put("uHist", parseElement.get("uHist"));
        }
        if (parseElement.get("Symbol") != null) {
            hashMapElement.put("Symbol", parseElement.get("Symbol"));
        }

        return hashMapElement;
    }

    /**
     * Re-applies the current sort and, for a signed-in user, the Tests/All/Spots filter, then
     * refills speedTestHistory. It never queries Parse itself; it works from parseHistory or from
     * a fresh read of the device history.
     */
    public void refreshTableWithCurrentSettings () {

        // These defaults, network type in descending order, apply only if sortItem is outside 0 to
        // 4. The header handlers never set such a value.
        Boolean sortOrder = true;
        String sorting = "Connection";
        if (sortItem == 0) {    // NetworkType
            sortOrder = sortOrderNetworkType;
            sorting = "Connection";
        } else if (sortItem == 1) { // DateTime
            sortOrder = sortOrderDateTime;
            sorting = "Date";
        } else if (sortItem == 2) {     // Ping
            sortOrder = sortOrderPing;
            sorting = "Ping";
        } else if (sortItem == 3) {     // Download
            sortOrder = sortOrderDownload;
            sorting = "Download";
        } else if (sortItem == 4) {     // Upload
            sortOrder = sortOrderUpload;
            sorting = "Upload";
        }

            // For an anonymous user the full device history is read again and sorted. The toggle
            // is ignored, and parseRunning is left unchanged on this path.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                if (speedTestHistory != null) {
                    // Calling removeAll with the list itself removes every element, emptying it
                    // while keeping the object that the adapter and singleton share.
                    // speedTestHistory is null only before onCreateView has run.
                    speedTestHistory.removeAll(speedTestHistory);
                    speedTestHistory.addAll(sortHistoryArrayList(speedTestHistoryMethod.getSpeedTestHistory(getActivity()), sortOrder, sorting));
                    ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                }
            }else {
                // USER LOGED IN

            Boolean sortForSpeedTests = false;
            Boolean sortForSpeedSpots = false;
            // The toggle value maps to the flags: 0 means tests only, 2 means spots only, and 1 or
            // any other value means both. A missing toggle also means both, so at least one flag
            // is always true here.
            if (multistateButtonTestsAllSpots == null) {
                sortForSpeedTests = true;
                sortForSpeedSpots = true;
            } else if (multistateButtonTestsAllSpots.getValue() == 1) {
                sortForSpeedTests = true;
                sortForSpeedSpots = true;
            } else if (multistateButtonTestsAllSpots.getValue() == 0) {
                sortForSpeedTests = true;
                sortForSpeedSpots = false;
            } else if (multistateButtonTestsAllSpots.getValue() == 2) {
                sortForSpeedTests = false;
                sortForSpeedSpots = true;
            } else {
                sortForSpeedTests = true;
                sortForSpeedSpots = true;
            }

            if (speedTestHistory != null) {
                speedTestHistory.removeAll(speedTestHistory);
                // Before the first completed fetch, the device history is shown without any toggle
                // or user-name filter. The next completed fetch replaces it.
                if (parseHistory != null) {
                    // With both flags set, the filter returns parseHistory itself, so this sort
                    // reorders parseHistory in place. A single-type filter produces a new list and
                    // leaves parseHistory's order unchanged.
                    speedTestHistory.addAll(sortHistoryArrayList(cleanHistoryDependingOnChoice(parseHistory, sortForSpeedTests, sortForSpeedSpots), sortOrder, sorting));
                } else {
                    speedTestHistory.addAll(sortHistoryArrayList(speedTestHistoryMethod.getSpeedTestHistory(getActivity()), sortOrder, sorting));
                }
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
            // Cleared on this signed-in path, after the table has been rebuilt.
            parseRunning = false;
        }
    }

    /**
     * Returns the entries whose Type matches the chosen kind, ignoring case. When both kinds are
     * chosen it returns the input list itself rather than a copy, and a null input gives a new
     * empty list. Entries without a Type are dropped whenever only one kind is chosen.
     */
    private ArrayList<HashMap<String, Object>> cleanHistoryDependingOnChoice (ArrayList<HashMap<String, Object>> parseHistoryArrayList, Boolean sortForSpeedTests, Boolean sortForSpeedSpots) {
        ArrayList<HashMap<String, Object>> cleanedArrayList = new ArrayList<HashMap<String, Object>>();

        if (parseHistoryArrayList != null) {
            if ((sortForSpeedTests) && (sortForSpeedSpots)) {
                cleanedArrayList = parseHistoryArrayList;
            } else {
                for (HashMap<String, Object> entry : parseHistoryArrayList) {
                    String sortType = "";
                    if ((sortForSpeedTests) && (!sortForSpeedSpots)) {
                        sortType = "SpeedTest";
                    } else if ((!sortForSpeedTests) && (sortForSpeedSpots)) {
                        sortType = "TorvoDor";
                    }

                    if ((entry.get("Type") != null) && (((String) entry.get("Type")).equalsIgnoreCase(sortType))) {
                        cleanedArrayList.add(entry);
                    }
                }
            }
        }

        return cleanedArrayList;
    }

    /**
     * Keeps, in input order, the entries whose UserName equals userName ignoring case. Entries
     * without a UserName are dropped, and a null list or null userName gives an empty list. The
     * only caller narrows the device history when a signed-in user opens the view.
     */
    private ArrayList<HashMap<String, Object>> cleanHistoryDependingOnUserName (ArrayList<HashMap<String, Object>> historyArrayList, String userName) {
        ArrayList<HashMap<String, Object>> cleanedArrayList = new ArrayList<HashMap<String, Object>>();

        if (historyArrayList != null) {
            for (HashMap<String, Object> entry : historyArrayList) {
                // Because the match ignores case, a name stored with different capitals still
                // matches the current user.
                if ((entry.get("UserName") != null) && (((String) entry.get("UserName")).equalsIgnoreCase(userName))) {
                    cleanedArrayList.add(entry);
                }
            }
        }

        return cleanedArrayList;
    }

    /**
     * For a signed-in user, a full update refetches from Parse and the table changes when that
     * fetch completes. Every other case re-sorts and re-filters at once from the data already
     * loaded. If a fetch is already pending, a full update does nothing, because getParseTestData
     * returns early.
     */
    private void updateHistoryTable (Boolean fullUpdate) {

        if (fullUpdate) {
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                // Nothing changes on screen here; the refresh runs later, at the end of the fetch
                // callbacks.
                getParseTestData();
            } else {
                refreshTableWithCurrentSettings();
            }
        } else {
            refreshTableWithCurrentSettings();
        }
    }

    /**
     * Switches between the anonymous layout, with the account button and no toggle, and the
     * signed-in layout, with the toggle and no account button. For a signed-in user it also starts
     * a Parse fetch unless one is pending. It does nothing before onCreateView has found the
     * layouts.
     */
    public void checkUserAndChangeHistoryLayout () {
        if ((userAccountButtonLayout != null) && (selectionButtonsLayout != null)) {
            // isLinked returns true for an anonymous user, so this first branch is the anonymous
            // case.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                // Show Login Button
                userAccountButtonLayout.setVisibility(View.VISIBLE);
                // Hide Button layout
                selectionButtonsLayout.setVisibility(View.GONE);
            } else {
                // Hide Login Button
                userAccountButtonLayout.setVisibility(View.GONE);
                // Show Button layout
                selectionButtonsLayout.setVisibility(View.VISIBLE);
                // getParseTestData
                getParseTestData();
            }
        }
    }

    /**
     * Unregisters the receiver that onCreateView registered, so broadcasts no longer reach a
     * fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(historyReceiver);
        super.onDestroyView();
    }

    /**
     * Saves nothing, so the sort column, order flags and toggle position are not kept in the
     * bundle. A new fragment instance starts them from their field defaults, while the list itself
     * may come back through HistorySingleton.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
