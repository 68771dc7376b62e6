/*
 * A full-screen dialog that builds one graph definition as a map. The constructor seeds the map
 * with Period and Network. Three buttons open selection dialogs that fill in Network or Symbol,
 * GraphType and DataType. After each pick, updateGraphView draws a live preview into
 * graphPositionLayout. Done checks the required keys, appends the map to the caller's list,
 * broadcasts that list on "AnalyticsDashboardUpdate" and closes the dialog. onCreate must run
 * before any click or preview, because those use the views it looks up.
 */
package org.torvodor.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.animations.ViewBlinking;
import org.torvodor.general.SelectionDialog;
import org.torvodor.general.SelectionDialogListener;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.notifications.WarningDialogs;
import org.torvodor.speedspotlibrary.R;

public class AnalyticsAddGraphDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * The caller's list. It is appended to in place when it is non-null, so the caller's reference
     * also holds the new graph.
     */
    ArrayList<HashMap<String,Object>> analyticsGraphList;
    Analytics analytics;
    AnalyticsGraphView analyticsGraphView;
    LinearLayout graphPositionLayout;
    /**
     * Holds the graph being built under the keys Period, Network, Symbol, GraphType and DataType,
     * plus whatever typeSpecificData merges in for the preview. This same map is what Done adds to
     * the list.
     */
    HashMap<String, Object> newGraph = new HashMap<String,Object>();
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;
    final WarningDialogs warningDialogs = new WarningDialogs();
    Button ssidButton;
    Button graphTypeButton;
    Button dataTypeButton;
    private View done;
    private View delete;
    ViewBlinking viewBlinking = new ViewBlinking();
    /**
     * The network given at construction. It is shown on the SSID button, and updateGraphView tests
     * it for the Statistics case.
     */
    String network = "";

    /**
     * A null period or network is stored as a null value, so the Done check still treats Network
     * as missing.
     */
    public AnalyticsAddGraphDialog(Context context, ArrayList<HashMap<String, Object>> analyticsGraphList, String period, String network) {
        super(context);
        this.context = context;
        this.analyticsGraphList = analyticsGraphList;
        analytics = new Analytics(context);
        analyticsGraphView = new AnalyticsGraphView(context);
        newGraph.put("Period",period);
        newGraph.put("Network",network);
        this.network = network;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.analytics_add_graph);
        // Stretches the window to fill the screen in both directions, unlike the options dialog.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ssidButton = (Button) findViewById(R.id.analytics_add_SSID);
        ssidButton.setText(network);
        ssidButton.setOnClickListener(this);

        graphTypeButton = (Button) findViewById(R.id.analytics_add_graph_type);
        graphTypeButton.setOnClickListener(this);

        dataTypeButton = (Button) findViewById(R.id.analytics_add_data_type);
        dataTypeButton.setOnClickListener(this);

        done = findViewById(R.id.analytics_add_done);
        done.setOnClickListener(this);

        delete = findViewById(R.id.analytics_add_delete);
        delete.setOnClickListener(this);

        graphPositionLayout = (LinearLayout) findViewById(R.id.analytics_graph_position);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.analytics_add_SSID) {
            // Builds one mixed list: first a "Text" entry for each tested network, then a "Symbol"
            // entry for each symbol. The listener below tells a pick apart by which key is
            // present.
            ArrayList<HashMap<String, String>> mapArrayList1 = new ArrayList<>();
            for (String element : analytics.getTestedNetworksSortedByTestsLastYear()) {
                HashMap<String, String> elementHashmap1 = new HashMap<>();
                elementHashmap1.put("Text", element);
                mapArrayList1.add(elementHashmap1);
            }

            for (String element : analytics.getTestedNetworksSymbolsSortedByTestsLastYear()) {
                HashMap<String, String> elementHashmap1 = new HashMap<>();
                elementHashmap1.put("Symbol", element);
                mapArrayList1.add(elementHashmap1);
            }

            SelectionDialog ssidSelectionDialog = new SelectionDialog(context, mapArrayList1);
            ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {

                @Override
                public void userSelectedAValue(HashMap<String, String> value) {
                    // Picking a symbol removes Network from the graph so the symbol is used.
                    // Picking a network sets Network but leaves any earlier Symbol in the map.
                    if (value.get("Symbol") != null) {
                        ssidButton.setText(value.get("Symbol"));
                        newGraph.put("Symbol", value.get("Symbol"));
                        newGraph.remove("Network");
                    } else {
                        ssidButton.setText(value.get("Text"));
                        newGraph.put("Network", value.get("Text"));
                    }
                    updateGraphView();
                }

                @Override
                public void userCanceled() {

                }

            });
            // A transparent window background lets only the selection layout's own drawing show.
            ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ssidSelectionDialog.show();
        } else if (viewId == R.id.analytics_add_graph_type) {
            ArrayList<HashMap<String, String>> mapArrayList1 = new ArrayList<>();
            for (String element : analytics.possibleGraphTypes()) {
                HashMap<String, String> elementHashmap1 = new HashMap<>();
                elementHashmap1.put("Text", element);
                mapArrayList1.add(elementHashmap1);
            }
            SelectionDialog graphTypeSelectionDialog = new SelectionDialog(context, mapArrayList1);
            graphTypeSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {

                @Override
                public void userSelectedAValue(HashMap<String, String> value) {
                    graphTypeButton.setText(value.get("Text"));
                    newGraph.put("GraphType", value.get("Text"));
                    updateGraphView();
                }

                @Override
                public void userCanceled() {

                }

            });
            graphTypeSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            graphTypeSelectionDialog.show();
        } else if (viewId == R.id.analytics_add_data_type) {
            ArrayList<HashMap<String, String>> mapArrayList1 = new ArrayList<>();
            for (String element : analytics.possibleDataTypes()) {
                HashMap<String, String> elementHashmap1 = new HashMap<>();
                elementHashmap1.put("Text", element);
                mapArrayList1.add(elementHashmap1);
            }
            SelectionDialog dataTypeSelectionDialog = new SelectionDialog(context, mapArrayList1);
            dataTypeSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {

                @Override
                public void userSelectedAValue(HashMap<String, String> value) {
                    dataTypeButton.setText(value.get("Text"));
                    newGraph.put("DataType", value.get("Text"));
                    updateGraphView();
                }

                @Override
                public void userCanceled() {

                }

            });
            dataTypeSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dataTypeSelectionDialog.show();
        } else if (viewId == R.id.analytics_add_done) {
            // The checks run in the order Network, GraphType, DataType. Only the first missing key
            // is logged and blinked, so the user fixes one field per tap.
            if (newGraph.get("Network")==null) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "AddGraph", "Network - Null");
                viewBlinking.viewBlinkSize(ssidButton);
            }
            else if (newGraph.get("GraphType")==null) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "AddGraph", "GraphType - Null");
                viewBlinking.viewBlinkSize(graphTypeButton);
            }
            else if (newGraph.get("DataType")==null) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "AddGraph", "DataType - Null");
                viewBlinking.viewBlinkSize(dataTypeButton);
            }
            else{
                // The event label joins the chosen graph type and data type after "Done ".
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "AddGraph", "Done " + newGraph.get("GraphType") + " " + newGraph.get("DataType"));
                // If the caller passed null, a new list is made here. Only the broadcast carries
                // it back, because the caller's reference stays null.
                if (analyticsGraphList==null){
                    analyticsGraphList = new ArrayList<>();
                    analyticsGraphList.add(newGraph);
                }else
                    analyticsGraphList.add(newGraph);
                // The list is broadcast before dismissal, with StartUpdate set to true in addition
                // to the list.
                sendBroadcastWithUpdates(analyticsGraphList);
                dismiss();
            }
        } else if (viewId == R.id.analytics_add_delete) {
            // Delete only closes the dialog. Nothing is added or broadcast, and the partly built
            // map is dropped.
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * The list goes into the intent as a Serializable extra, through the in-process
     * LocalBroadcastManager.
     */
    private void sendBroadcastWithUpdates(ArrayList<HashMap<String, Object>> result){
        Intent intent = new Intent("AnalyticsDashboardUpdate");
        intent.putExtra("AnalyticsDashboardList", result);
        intent.putExtra("StartUpdate",true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Rebuilds the preview from scratch on every pick. It clears the container and uses a new
     * local AnalyticsGraphView that hides the field of the same name.
     */
    private void updateGraphView(){
        graphPositionLayout.removeAllViews();
        AnalyticsGraphView analyticsGraphView = new AnalyticsGraphView(getContext());
        boolean networkOrSymbol =false;
        // Either a network or a symbol is enough to select data.
        if (newGraph.get("Network") !=null || newGraph.get("Symbol") !=null)
            networkOrSymbol = true;
        // Full data is merged only when a source, the graph type, the data type and the period are
        // all set. For example, a graph type with no data type yet falls through to the Statistics
        // check.
        if (networkOrSymbol && newGraph.get("GraphType") !=null && newGraph.get("DataType") !=null && newGraph.get("Period") !=null) {
            newGraph.putAll(analyticsGraphView.typeSpecificData((String) newGraph.get("GraphType"),(String) newGraph.get("DataType"), (String) newGraph.get("Network"), (String) newGraph.get("Symbol"), (String) newGraph.get("Period")));
        }else if (newGraph.get("GraphType") != null && network !=null && ((String) newGraph.get("GraphType")).equalsIgnoreCase("Statistics")){
            // Statistics needs no data type, so null is passed for it. This branch tests the
            // constructor's network field rather than the map's Network.
            newGraph.putAll(analyticsGraphView.typeSpecificData((String) newGraph.get("GraphType"),null, (String) newGraph.get("Network"), (String) newGraph.get("Symbol"), (String) newGraph.get("Period")));
        }

        // A graph view is added even when no data was merged. Passing null as the recycled view
        // makes graphView build a new one.
        graphPositionLayout.addView(analyticsGraphView.graphView(newGraph,null));
    }
}
