/*
 * Displays the stored speed-test results for the network named by the "SSID" intent extra as a
 * sortable list, with a summary of average values and usage-quality icons. onCreate loads the rows
 * from Analytics into speedTestHistory, hands that list to a HistoryListAdapter, and then wires
 * the column headers, swipe-to-refresh, row clicks and the footer buttons. The header listeners
 * share sortItem and the five per-column direction flags: they sort speedTestHistory in place,
 * recolour the headers and tell the adapter to redraw. A swipe refills the same list object from
 * Analytics. setStatisticsValues fills the summary once per creation and, when all three averages
 * exist, builds and colours the five quality icons, each of which opens an explanatory dialog.
 */
package org.torvodor.history;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.torvodor.analytics.Analytics;
import org.torvodor.general.GetAttributes;
import org.torvodor.notifications.AutomaticNotificationSetupDialog;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.SpeedColors;

public class HistoryOneTypeActivity extends Activity implements
        Serializable {

    private static final String TAG = "orientation";
    /**
     * Network name taken from the "SSID" extra; it selects the history rows, the statistics and
     * the network passed to the notification setup dialog, and may be null when the extra is
     * absent.
     */
    public String ssid;
    /**
     * One map per stored test; the keys read here are "Connection", "Type", "Venue", "Date",
     * "SimpleTestDate", "Time", "Ping", "Download" and "Upload". Sorting and refreshing change
     * this object in place, and row clicks index it by list position, so its order has to match
     * the rows on screen.
     */
    ArrayList<HashMap<String, Object>> speedTestHistory;
    ListView listview;
    /**
     * Index of the active sort column: 0 network type, 1 date/time, 2 ping, 3 download, 4 upload.
     * It starts at 1, so date/time counts as already selected.
     */
    int sortItem = 1;
    /**
     * Per-column sort direction; true makes sortHistoryArrayList reverse the ascending order
     * (largest or latest first) and highlights that column's top line, false keeps ascending order
     * and highlights the bottom line. Each flag keeps its value while another column is active.
     */
    Boolean sortOrderNetworkType = true;
    Boolean sortOrderDateTime = true;
    Boolean sortOrderPing = true;
    Boolean sortOrderDownload = true;
    Boolean sortOrderUpload = true;
    /**
     * Alias for this Activity, used inside the anonymous listeners where "this" would refer to the
     * listener object.
     */
    Activity activity = this;
    /**
     * Set from the "Notification" extra; when true the Done button opens the main screen before
     * finishing, because this screen was started from a notification.
     */
    boolean notification = false;
    GetAttributes getAttributes = new GetAttributes();
    CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this call
        // has to stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getAttributes.setTheme(this, "Dark");
        setContentView(R.layout.history_one_type);
        // Stretches the window to the full screen in both directions after the content is set.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);


        //Clear notification
        int notificationId = getIntent().getIntExtra("ID", -1);
        // -1 is the default when no "ID" extra is present, so a notification is cancelled only
        // when the launching intent named one.
        if (notificationId != -1) {
            NotificationManager nMgr =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(notificationId);
        }

        ssid = getIntent().getStringExtra("SSID");
        Log.e("ssid", "" + ssid);
        // Read before any listener runs, because the Done button decides its navigation from this
        // flag.
        notification = getIntent().getBooleanExtra("Notification", false);
        //create array list from history arraylist
        Analytics analytics = new Analytics(this);

        // The symbol argument is null here and in setStatisticsValues, so the list and the summary
        // are built from the same SSID-only query.
        speedTestHistory = analytics.getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssid, null);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The reload finishes before the next line runs, so the refresh spinner is
                        // turned off only after the rows have been refilled.
                        updateHistoryTable();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // The adapter is built from the list that the sort and refresh code later change in place
        // and then announce with notifyDataSetChanged.
        final HistoryListAdapter adapter = new HistoryListAdapter(this, speedTestHistory);
        listview = (ListView) findViewById(R.id.history_list_view);
        listview.setAdapter(adapter);

        //make items in listview clickable
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The tapped row is looked up by position in speedTestHistory, so this relies on
                // the list order matching the displayed rows after every sort and refresh.
                final HistoryListOptionsDialog historyListOptionsDialog = new HistoryListOptionsDialog
                        (activity, speedTestHistory.get(position));
                // The transparent window background lets the dialog layout's own shape show
                // instead of the default dialog frame.
                historyListOptionsDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                historyListOptionsDialog.show();

            }
        });

        // Header listeners are attached after the adapter, because each of them calls
        // notifyDataSetChanged on listview's adapter.
        enableSorting();
        // Fills the summary area once; it is not recomputed by a swipe refresh, which reloads only
        // the list.
        setStatisticsValues(ssid, null);

        Button backgroundNotificationsSettingsButton = (Button) findViewById(R.id.history_BackgroundNotifications);
        backgroundNotificationsSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logs the button press as an analytics event before the dialog is shown.
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategorySettings, "Button", "BackgroundNotificationsOneType");
                final AutomaticNotificationSetupDialog automaticNotificationSetupDialog = new AutomaticNotificationSetupDialog(activity, ssid);
                automaticNotificationSetupDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                automaticNotificationSetupDialog.show();
            }
        });

        // A boolean resource decides whether this build offers background notifications; when it
        // is false the button is removed from the layout with GONE, not just hidden.
        if (!getResources().getBoolean(R.bool.settingsBackgroundTestNotifications)) {
            backgroundNotificationsSettingsButton.setVisibility(View.GONE);
        }

        Button doneButton = (Button) findViewById(R.id.history_Done);
        doneButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Only a screen opened from a notification starts the main screen first, so the
                // user lands somewhere in the app instead of leaving it when this one finishes.
                if (notification) {

                    Intent intent = new Intent();
                    // The target is an explicit component whose package is the PackageName string
                    // resource and whose class is that name followed by ".MainActivity".
                    intent.setComponent(new ComponentName(getResources().getString(R.string.PackageName),
                            getResources().getString(R.string.PackageName) + ".MainActivity"));
                    startActivity(intent);

                }

                // Runs in both cases, so this screen always closes on Done.
                activity.finish();
            }
        });

    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Gives each of the five column headers the same click sequence: clear all highlights, colour
     * the clicked header, flip its direction only if it is already the active column, light its
     * top or bottom line, record it in sortItem, sort the list by that column's key and redraw.
     */
    private void enableSorting() {

        //----network type----

        View buttonNettworkType = findViewById(R.id.history_titleLayout_NetworkType);
        buttonNettworkType.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                resetTitleAppearance();

                TextView tvNetworkType = (TextView) findViewById(R.id.history_title_NetworkType);
                tvNetworkType.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));

                // The direction flips only on a repeat click. Example: with ping active (sortItem
                // 2), a click on download leaves sortOrderDownload at true and sorts largest
                // first; a second download click flips it to false and sorts smallest first.
                if (sortItem == 0) {
                    sortOrderNetworkType = !sortOrderNetworkType;
                }

                // The line is chosen after any flip, so the lit line always shows the direction
                // about to be applied.
                if (sortOrderNetworkType) {

                    View lineNetworkTypeTop = findViewById(R.id.history_titleLine_NetworkType_top);
                    lineNetworkTypeTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                } else {
                    View lineNetworkTypeBottomn = findViewById(R.id.history_titleLine_NetworkType_bottomn);
                    lineNetworkTypeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                }
                // sortItem is updated only after the comparison above, otherwise the first click
                // on a new column would already count as a repeat and flip its direction.
                sortItem = 0;
                //sort array list
                sortHistoryArrayList(speedTestHistory, sortOrderNetworkType, "Connection");
                //refresh list view
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        //----date/time----
        View buttonDateTime = findViewById(R.id.history_titleLayout_DateTime);
        buttonDateTime.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                resetTitleAppearance();

                TextView tvDateTime = (TextView) findViewById(R.id.history_title_DateTime);
                tvDateTime.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));

                // Because sortItem starts at 1, the first date/time click flips sortOrderDateTime
                // from true to false and sorts oldest first; the next click restores true and
                // sorts latest first.
                if (sortItem == 1) {
                    sortOrderDateTime = !sortOrderDateTime;
                }

                if (sortOrderDateTime) {

                    View lineDateTimeTop = findViewById(R.id.history_titleLine_DateTime_top);
                    lineDateTimeTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                } else {
                    View lineDateTimeBottomn = findViewById(R.id.history_titleLine_DateTime_bottomn);
                    lineDateTimeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                }
                sortItem = 1;
                //sort array list
                sortHistoryArrayList(speedTestHistory, sortOrderDateTime, "Date");
                //refresh list view
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        //----ping----
        View buttonPing = findViewById(R.id.history_titleLayout_Ping);
        buttonPing.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                resetTitleAppearance();

                TextView tvPing = (TextView) findViewById(R.id.history_title_Ping);
                tvPing.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                TextView tvPingUnit = (TextView) findViewById(R.id.history_title_PingUnit);
                tvPingUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));

                // Same repeat-click rule as the other headers, with 2 marking the ping column.
                if (sortItem == 2) {
                    sortOrderPing = !sortOrderPing;
                }

                if (sortOrderPing) {
                    View linePingTop = findViewById(R.id.history_titleLine_Ping_top);
                    linePingTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                } else {
                    View linePingBottomn = findViewById(R.id.history_titleLine_Ping_bottomn);
                    linePingBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                }
                sortItem = 2;
                //sort array list
                sortHistoryArrayList(speedTestHistory, sortOrderPing, "Ping");
                //refresh list view
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        //----download----
        View buttonDownload = findViewById(R.id.history_titleLayout_Download);
        buttonDownload.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                resetTitleAppearance();

                TextView tvDownload = (TextView) findViewById(R.id.history_title_Download);
                tvDownload.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                TextView tvDownloadUnit = (TextView) findViewById(R.id.history_title_DownloadUnit);
                tvDownloadUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));

                // Same repeat-click rule as the other headers, with 3 marking the download column.
                if (sortItem == 3) {
                    sortOrderDownload = !sortOrderDownload;
                }

                if (sortOrderDownload) {

                    View lineDownloadTop = findViewById(R.id.history_titleLine_Download_top);
                    lineDownloadTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                } else {
                    View lineDownloadBottomn = findViewById(R.id.history_titleLine_Download_bottomn);
                    lineDownloadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                }
                sortItem = 3;
                //sort array list
                sortHistoryArrayList(speedTestHistory, sortOrderDownload, "Download");
                //refresh list view
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

        //----upload----
        View buttonUpload = findViewById(R.id.history_titleLayout_Upload);
        buttonUpload.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                resetTitleAppearance();

                TextView tvUpload = (TextView) findViewById(R.id.history_title_Upload);
                tvUpload.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                TextView tvUploadUnit = (TextView) findViewById(R.id.history_title_UploadUnit);
                tvUploadUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));

                // Same repeat-click rule as the other headers, with 4 marking the upload column.
                if (sortItem == 4) {
                    sortOrderUpload = !sortOrderUpload;
                }

                if (sortOrderUpload) {

                    View lineUploadTop = findViewById(R.id.history_titleLine_Upload_top);
                    lineUploadTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                } else {
                    View lineUploadBottomn = findViewById(R.id.history_titleLine_Upload_bottomn);
                    lineUploadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorMain));
                }
                sortItem = 4;
                //sort array list
                sortHistoryArrayList(speedTestHistory, sortOrderUpload, "Upload");
                //refresh list view
                ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
            }
        });

    }

    /**
     * Sets every header text, unit text included, back to the normal text colour and every top and
     * bottom line to the transparent colour, so that after a click only the newly chosen column
     * carries the highlight.
     */
    private void resetTitleAppearance() {

        TextView tvNetworkType = (TextView) findViewById(R.id.history_title_NetworkType);
        tvNetworkType.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));

        TextView tvDateTime = (TextView) findViewById(R.id.history_title_DateTime);
        tvDateTime.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));

        TextView tvPing = (TextView) findViewById(R.id.history_title_Ping);
        tvPing.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));
        TextView tvPingUnit = (TextView) findViewById(R.id.history_title_PingUnit);
        tvPingUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));

        TextView tvDownload = (TextView) findViewById(R.id.history_title_Download);
        tvDownload.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));
        TextView tvDownloadUnit = (TextView) findViewById(R.id.history_title_DownloadUnit);
        tvDownloadUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));

        TextView tvUpload = (TextView) findViewById(R.id.history_title_Upload);
        tvUpload.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));
        TextView tvUploadUnit = (TextView) findViewById(R.id.history_title_UploadUnit);
        tvUploadUnit.setTextColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorText));

        View lineNetworkTypeTop = findViewById(R.id.history_titleLine_NetworkType_top);
        lineNetworkTypeTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));
        View lineNetworkTypeBottomn = findViewById(R.id.history_titleLine_NetworkType_bottomn);
        lineNetworkTypeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));

        View lineDateTimeTop = findViewById(R.id.history_titleLine_DateTime_top);
        lineDateTimeTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));
        View lineDateTimeBottomn = findViewById(R.id.history_titleLine_DateTime_bottomn);
        lineDateTimeBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));

        View linePingTop = findViewById(R.id.history_titleLine_Ping_top);
        linePingTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));
        View linePingBottomn = findViewById(R.id.history_titleLine_Ping_bottomn);
        linePingBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));

        View lineDownloadTop = findViewById(R.id.history_titleLine_Download_top);
        lineDownloadTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));
        View lineDownloadBottomn = findViewById(R.id.history_titleLine_Download_bottomn);
        lineDownloadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));

        View lineUploadTop = findViewById(R.id.history_titleLine_Upload_top);
        lineUploadTop.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));
        View lineUploadBottomn = findViewById(R.id.history_titleLine_Upload_bottomn);
        lineUploadBottomn.setBackgroundColor(getAttributes.getColorByAttributeId(activity, R.attr.torvoDorFullyTransparent));

    }

    /**
     * Sorts the given list in place in ascending order by keyValue and then, when sortOrder is
     * true, reverses it. It returns the same list object, and the header listeners ignore that
     * return value.
     */
    private ArrayList<HashMap<String, Object>> sortHistoryArrayList(
            ArrayList<HashMap<String, Object>> historyArrayList,
            final Boolean sortOrder,
            final String keyValue) {

        final String key = keyValue;
        // The comparison path depends only on the type of o1's value for the key: Number, String,
        // or, for the "Date" key, neither; any other case returns 0.
        Collections.sort(historyArrayList, new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                int compare = 0;
                // Numbers of any boxed type compare as doubles, so an Integer 20 and a Double 20.5
                // order correctly: 20 before 20.5.
                if (o1.get(key) instanceof Number) {

                    compare = Double.compare(((Number) o1.get(key)).doubleValue(), ((Number) o2.get(key)).doubleValue());
                } else if (o1.get(key) instanceof String) {

                    // TorvoDor entries sort by "a" plus their "Venue" value and all others by
                    // their "Connection" value. A null value concatenates as "null". The
                    // comparison is case-sensitive, so "WiFi" sorts before "aCafe" because
                    // uppercase letters come before lowercase ones.
                    if (key.equalsIgnoreCase("Connection")) {
                        //TorvoDor entries are compared by venue name with a prefix

                        String o1keyString = key;
                        String o1sortingAddition = "";
                        // A missing "Type" leaves the entry compared by its own "Connection" value
                        // with no prefix, the same as any type other than TorvoDor.
                        if (o1.get("Type") == null) {
                            //connection type not defined; treat like wifi
                        } else if (((String) o1.get("Type")).equalsIgnoreCase("TorvoDor")) {
                            o1keyString = "Venue";
                            o1sortingAddition = "a";
                        }

                        String o2keyString = key;
                        String o2sortingAddition = "";
                        if (o2.get("Type") == null) {
                            //connection type not defined; treat like wifi
                        } else if (((String) o2.get("Type")).equalsIgnoreCase("TorvoDor")) {
                            o2keyString = "Venue";
                            o2sortingAddition = "a";
                        }

                        // Example: two TorvoDor entries with venues "Cafe" and "Bar" become
                        // "aCafe" and "aBar", so "aBar" sorts first; a TorvoDor entry without a
                        // "Venue" value compares as "anull".
                        compare = (o1sortingAddition + o1.get(o1keyString)).compareTo(o2sortingAddition + o2.get(o2keyString));

                    } else {
                        // Any other String key is compared with String.compareTo, which is
                        // case-sensitive, so "Zeta" sorts before "alpha".
                        compare = ((String) o1.get(key)).compareTo(((String) o2.get(key)));

                    }
                } else if (key.equalsIgnoreCase("Date")) {
                    // Reached only when o1's "Date" value is neither a Number nor a String; a
                    // String "Date" is compared directly by the branch above. "SimpleTestDate" is
                    // compared as text first and "Time" breaks ties, so the order is chronological
                    // only when both strings are written so that text order matches time order.
                    compare = ((String) o1.get("SimpleTestDate")).compareTo(((String) o2.get("SimpleTestDate")));
                    if (compare == 0) {
                        compare = ((String) o1.get("Time")).compareTo(((String) o2.get("Time")));
                    }
                }

                // A result of 0 leaves the two maps in their existing relative order, because
                // Collections.sort is stable.
                return compare;
            }
        });
        // Example: pings 30, 10, 20 sort to 10, 20, 30 and are reversed to 30, 20, 10 when
        // sortOrder is true. Entries that compared equal are reversed as well.
        if (sortOrder) {
            Collections.reverse(historyArrayList);
        }
        return historyArrayList;
    }

    /**
     * Reloads the rows for the current ssid into the existing list object and redraws. The freshly
     * loaded rows keep the order the Analytics query returns.
     */
    public void refreshTableWithCurrentSettings() {

        Boolean sortOrder = true;

        if (sortItem == 0) {
            sortOrder = sortOrderNetworkType;
        } else if (sortItem == 1) {
            sortOrder = sortOrderDateTime;
        } else if (sortItem == 2) {
            sortOrder = sortOrderPing;
        } else if (sortItem == 3) {
            sortOrder = sortOrderDownload;
        } else if (sortItem == 4) {
            sortOrder = sortOrderUpload;
        }

        Analytics analytics = new Analytics(activity);
        // Removing the list's own elements from itself empties it but keeps the object that was
        // handed to the adapter in onCreate, so the field is never replaced.
        speedTestHistory.removeAll(speedTestHistory);
        // Same query as onCreate (ssid with a null symbol), so a refresh shows the same selection
        // of tests with current data.
        speedTestHistory.addAll(analytics.getSpeedTestHistoryForSSIDOrConnectionTypeOrSymbol(ssid, null));

        //refresh list view
        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Swipe-to-refresh entry point; it only delegates to the public refresh.
     */
    private void updateHistoryTable() {

        refreshTableWithCurrentSettings();

    }

    /**
     * Fills the summary area from Analytics: the average and standard deviation of ping, download
     * and upload, plus the number of tests. Every period argument is null, and the same ssidOrType
     * and symbol are passed to every query.
     */
    private void setStatisticsValues(String ssidOrType, String symbol) {

        Analytics analytics = new Analytics(activity);
        // The averages are nullable Doubles; each metric is shown only when both its average and
        // its deviation are non-null.
        Double ping = analytics.averageHistoricalSpeed(ssidOrType, symbol, "Ping", null, null);
        Double download = analytics.averageHistoricalSpeed(ssidOrType, symbol, "Download", null, null);
        Double upload = analytics.averageHistoricalSpeed(ssidOrType, symbol, "Upload", null, null);

        Double pingError = analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Ping", null, null);
        Double downloadError = analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Download", null, null);
        Double uploadError = analytics.standardDeviationHistoricalSpeed(ssidOrType, symbol, "Upload", null, null);

        // Test count for the same selection, displayed in the title with a leading "#".
        int valueNumber = analytics.numberOfSpeedTestsInPeriod(ssidOrType, symbol, null, null);

        TextView graphTypeTV = (TextView) findViewById(R.id.analytics_graph_title_type);
        TextView valueTV = (TextView) findViewById(R.id.analytics_graph_title_value);

        graphTypeTV.setVisibility(View.VISIBLE);
        graphTypeTV.setText("Average Values");

        findViewById(R.id.analytics_graph_statistics).setVisibility(View.VISIBLE);

        TextView networkTV = (TextView) findViewById(R.id.analytics_graph_title_network);
        // Without a network name, the network title line is removed from the layout instead of
        // showing an empty label.
        if (ssidOrType == null) {
            networkTV.setVisibility(View.GONE);
        } else {
            networkTV.setVisibility(View.VISIBLE);
            networkTV.setText(ssidOrType);
        }

        valueTV.setVisibility(View.VISIBLE);
        // Example: 12 stored tests display as "#12".
        valueTV.setText("#" + valueNumber);

        SpeedColors speedColors = new SpeedColors();

        TextView pingValue = (TextView) findViewById(R.id.analytics_graph_TextViewPingSpeed);
        // Ping uses no decimals: an average of 23.4 with a deviation of 5.6 shows "23 ± 6".
        // String.format uses the device's default locale, so the decimal separator in the other
        // two values can differ by locale. When either value is null the view keeps its layout
        // visibility and text.
        if (ping != null && pingError != null) {
            pingValue.setText(String.format("%.0f \u00B1 %.0f", ping, pingError));
            pingValue.setTextColor(speedColors.pingColor(ping));
            pingValue.setVisibility(View.VISIBLE);
        }

        TextView downloadValue = (TextView) findViewById(R.id.analytics_graph_TextViewDSpeed);
        if (download != null && downloadError != null) {
            // Download and upload use two decimals: 12.4 with 1.5 shows "12.40 ± 1.50". The colour
            // comes from SpeedColors, based on the average alone.
            downloadValue.setText(String.format("%.2f \u00B1 %.2f", download, downloadError));
            downloadValue.setTextColor(speedColors.downloadSpeedColor(download));
            downloadValue.setVisibility(View.VISIBLE);
        }

        TextView uploadValue = (TextView) findViewById(R.id.analytics_graph_TextViewUSpeed);
        if (upload != null && uploadError != null) {
            uploadValue.setText(String.format("%.2f \u00B1 %.2f", upload, uploadError));
            uploadValue.setTextColor(speedColors.uploadSpeedColor(upload));
            uploadValue.setVisibility(View.VISIBLE);
        }

        // The icons are made visible and coloured only when all three averages exist; otherwise
        // they stay as the layout defines them and their fields stay null.
        if (ping != null && download != null && upload != null) {
            initializeInternetQualityImages();
            setInternetQualityImageColor(ping, download, upload);
        }

    }

    /**
     * Quality icons; these fields are null until initializeInternetQualityImages assigns them,
     * which is why setInternetQualityImageColor checks each one for null.
     */
    ImageView iqEmail, iqBrowser, iqGame, iqStream, iqVideochat;

    /**
     * Finds the five icons, makes them visible and makes each one open the explanation dialog for
     * its own type string. It must run before setInternetQualityImageColor, or every icon is
     * skipped.
     */
    private void initializeInternetQualityImages() {
        iqEmail = (ImageView) findViewById(R.id.internet_quality_email);
        iqEmail.setVisibility(View.VISIBLE);
        iqEmail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                internetQualityDialog("email");
            }
        });

        iqBrowser = (ImageView) findViewById(R.id.internet_quality_browser);
        iqBrowser.setVisibility(View.VISIBLE);
        iqBrowser.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                internetQualityDialog("browser");
            }
        });

        iqGame = (ImageView) findViewById(R.id.internet_quality_game);
        iqGame.setVisibility(View.VISIBLE);
        iqGame.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                internetQualityDialog("game");
            }
        });

        iqStream = (ImageView) findViewById(R.id.internet_quality_stream);
        iqStream.setVisibility(View.VISIBLE);
        iqStream.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                internetQualityDialog("stream");
            }
        });

        iqVideochat = (ImageView) findViewById(R.id.internet_quality_videochat);
        iqVideochat.setVisibility(View.VISIBLE);
        iqVideochat.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                internetQualityDialog("videochat");
            }
        });

    }

    /**
     * Chooses a green, orange or red image per icon from the averages, checking the green rule
     * first, then orange, with red as the fallback; all limits are inclusive.
     */
    private void setInternetQualityImageColor(double ping, double download, double upload) {

        if (iqEmail != null) {
            // Email uses only download and upload. Example: download 3 and upload 0.5 miss the
            // green limits (5 and 1) but meet the orange limits (0.5 and 0.1), so the icon turns
            // orange.
            if ((download >= 5) && (upload >= 1)) {
                iqEmail.setImageResource(R.drawable.internet_quality_email_green);
            } else if ((download >= 0.5) && (upload >= 0.1)) {
                iqEmail.setImageResource(R.drawable.internet_quality_email_orange);
            } else {
                iqEmail.setImageResource(R.drawable.internet_quality_email_red);
            }
        }

        if (iqBrowser != null) {
            // Browsing uses ping and download. Example: ping 250 with download 10 fails green
            // because the ping is above 200, and passes orange because 250 ≤ 998 and 10 ≥ 0.5.
            if ((ping <= 200) && (download >= 5)) {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_green);
            } else if ((ping <= 998) && (download >= 0.5)) {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_orange);
            } else {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_red);
            }
        }

        if (iqGame != null) {
            // Gaming needs download and upload of at least 0.5 in both tiers; only the ping limit
            // changes (100, then 300). Example: ping 80 with download 0.4 is red despite the low
            // ping.
            if ((ping <= 100) && (download >= 0.5) && (upload >= 0.5)) {
                iqGame.setImageResource(R.drawable.internet_quality_game_green);
            } else if ((ping <= 300) && (download >= 0.5) && (upload >= 0.5)) {
                iqGame.setImageResource(R.drawable.internet_quality_game_orange);
            } else {
                iqGame.setImageResource(R.drawable.internet_quality_game_red);
            }
        }

        if (iqStream != null) {
            // Streaming uses download only, and the limits are inclusive: 25 is green, 24.9 is
            // orange, and anything below 3 is red.
            if (download >= 25) {
                iqStream.setImageResource(R.drawable.internet_quality_stream_green);
            } else if (download >= 3) {
                iqStream.setImageResource(R.drawable.internet_quality_stream_orange);
            } else {
                iqStream.setImageResource(R.drawable.internet_quality_stream_red);
            }
        }

        if (iqVideochat != null) {
            // Video chat needs all three values. Example: ping 150, download 5 and upload 5 miss
            // green because 150 > 100, and meet orange (ping ≤ 400, download and upload ≥ 1).
            if ((ping <= 100) && (download >= 4) && (upload >= 4)) {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_green);
            } else if ((ping <= 400) && (download >= 1) && (upload >= 1)) {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_orange);
            } else {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_red);
            }
        }

    }

    /**
     * Builds a dialog that describes one quality category: a title icon in blue, the three colour
     * icons with their meanings, and an OK button that dismisses it. The type string has to match
     * one of the five names passed from initializeInternetQualityImages.
     */
    private void internetQualityDialog(String type) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internet_quality_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ImageView titleImage = (ImageView) dialog.findViewById(R.id.iqd_TitleImage);
        TextView titleText = (TextView) dialog.findViewById(R.id.iqd_TitleText);
        TextView discriptionText = (TextView) dialog.findViewById(R.id.iqd_Discription);
        ImageView greenImage = (ImageView) dialog.findViewById(R.id.iqd_GreenImage);
        TextView greenText = (TextView) dialog.findViewById(R.id.iqd_GreenText);
        ImageView orangeImage = (ImageView) dialog.findViewById(R.id.iqd_OrangeImage);
        TextView orangeText = (TextView) dialog.findViewById(R.id.iqd_OrangeText);
        ImageView redImage = (ImageView) dialog.findViewById(R.id.iqd_RedImage);
        TextView redText = (TextView) dialog.findViewById(R.id.iqd_RedText);

        // Types are matched case-insensitively; a type outside the five names leaves every image
        // and text as the layout defines them.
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
        dialogOkButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The current window attributes are copied and only the width is changed to fill the
        // parent; they are applied after show(). Any exception while showing is caught and
        // discarded, in which case no dialog appears.
        try {
            if (activity != null) {
                WindowManager.LayoutParams lp = new LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = LayoutParams.FILL_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
        }
    }

}
