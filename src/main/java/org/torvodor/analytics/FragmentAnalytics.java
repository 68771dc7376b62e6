/*
 * Shows a list of graph descriptors for one chosen network name or network symbol over a chosen
 * period, and keeps that choice and the list in the "AnalyticsDashboard" shared preferences.
 * onCreateView restores the stored choice, builds the list from stored JSON or a default set, and
 * starts an AnalyticsDashboardUpdateTask with the period and either the network or the symbol.
 * Results come back as the local broadcast "AnalyticsDashboardUpdate", whose receiver saves the
 * new list and copies it into the list the adapter holds. Changing the network, symbol or period
 * goes through setNetwork or the period toggle, each of which persists the value and restarts the
 * task, cancelling the previous one.
 */
package org.torvodor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.torvodor.general.GetAttributes;
import org.torvodor.general.SelectionDialog;
import org.torvodor.general.SelectionDialogListener;
import org.torvodor.helpandtips.HelpDialogs;
import org.torvodor.history.SymbolsForHistory;
import org.torvodor.notifications.CreateAnalyticsEvent;
import org.torvodor.parse.ParseHistory;
import org.torvodor.speedspotlibrary.R;

/**
 * Each graph is a HashMap keyed by strings such as GraphType, DataType, Network and Period; the
 * same maps are stored as JSON, shown by AnalyticsListAdapter and handed to the add and options
 * dialogs.
 */
public class FragmentAnalytics extends Fragment {

    /**
     * Shared by saving and loading the dashboard list; on load, values inside the Object-typed
     * entries come back as Gson's own types, numbers as Double and nested objects as
     * LinkedTreeMap, which getOldAnalyticsDashboardList converts.
     */
    Gson gson = new Gson();
    Context context;
    View rootView;
    View noGraphsView;
    /**
     * Holds the last started update task so startUpdateDashboard can cancel it before starting
     * another; null until the first start.
     */
    AnalyticsDashboardUpdateTask analyticsDashboardUpdateTask;
    /**
     * The value set here is replaced in onCreateView with one built from the activity context,
     * before any network lookup uses it.
     */
    Analytics analytics = new Analytics(getActivity());
    ListView listview;
    /**
     * The list the adapter was built with; updateDashboard changes its contents in place rather
     * than replacing it, so the adapter keeps showing this same object. Null until onCreateView
     * loads it.
     */
    ArrayList<HashMap<String,Object>> graphArrayList;
    View fragmentAnalyticsSsidSelectorLayout;

    /**
     * Stored period key, one of Day, Week, Month or Year in English whatever the toggle labels
     * say; onCreateView overwrites this initial value with the stored one, which defaults to
     * Month.
     */
    String period = "Year";
    /**
     * After a selection at most one of network and symbol is non-null: setNetwork clears the
     * other, and the preference getters clear the other field when they find a stored value.
     */
    String network = null;
    String symbol = null;

    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        ParseHistory parseHistory = new ParseHistory();
        parseHistory.getParseTestDataBackground(context, 0, null);

        HelpDialogs helpDialogs = new HelpDialogs();
        helpDialogs.showAnalyticsGeneralHelp(context);

        // Replaces the field's initial instance now that an activity context exists; the
        // default-network pick below and possibleNetworks depend on it.
        analytics = new Analytics(context);

        // Order matters: the symbol getter clears the network field when a symbol is stored, so if
        // both keys were stored the symbol wins. Saving through saveAnalyticsDashboardNetwork
        // stores null for the other value, which removes that key, so normally only one is found.
        network = getAnalyticsDashboardNetworkString();
        symbol = getAnalyticsDashboardNetworkSymbolString();

        // With nothing stored, the first network from getTestedNetworksSortedByTestsLastYear is
        // chosen and persisted; if that list is null or empty, both stay null and no update task
        // is executed.
        if(network == null && symbol == null) {
            ArrayList<String> testedNetworks = analytics.getTestedNetworksSortedByTestsLastYear();
            if(testedNetworks != null && testedNetworks.size() > 0) {
                saveAnalyticsDashboardNetwork(testedNetworks.get(0), null);
                network = testedNetworks.get(0);
            }
        }


        // Registered on each view creation and unregistered in onDestroyView, so every
        // registration pairs with one view lifetime.
        LocalBroadcastManager.getInstance(context).registerReceiver((analyticsDashboardUpdate),
                new IntentFilter("AnalyticsDashboardUpdate")
        );


        rootView = inflater.inflate(R.layout.fragment_analytics, container, false);

        // Empty-state view shown by checkIfGraphsArePresent when the list has no graphs; tapping
        // it opens the same add-graph dialog as the add button, but without logging an event.
        noGraphsView = rootView.findViewById(R.id.fragment_analytics_noGraphs);
        noGraphsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAddGraphDialog analyticsAddGraphDialog = new AnalyticsAddGraphDialog(context, graphArrayList, period, network);
                analyticsAddGraphDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                analyticsAddGraphDialog.show();
            }
        });


        // Kept in a field so changeColorOfNetworkBackgroundIfNecessary can recolor it; it must be
        // found before setNetwork is first called below, or the recolor is skipped.
        fragmentAnalyticsSsidSelectorLayout = rootView.findViewById(R.id.fragment_analytics_ssidSelector_layout);

        final TextView ssidTextView = (TextView) rootView.findViewById(R.id.fragment_analytics_ssid_name);
        final ImageView networkImageView = (ImageView) rootView.findViewById(R.id.fragment_analytics_name_image);

        // Feeds the restored choice through setNetwork in the same map shape the selection dialog
        // returns. Here graphArrayList is still null and period still holds its initial value, so
        // the reload inside setNetwork shows nothing, and on a first run the default graphs it
        // creates carry that initial period. The task it starts is cancelled by the
        // startUpdateDashboard call at the end of this method.
        HashMap<String,String> networkOrSymbol = new HashMap<>();
        networkOrSymbol.put("Text", network);
        networkOrSymbol.put("Symbol", symbol);
        setNetwork(networkOrSymbol, ssidTextView, networkImageView);

        // The name text, the symbol image and the menu button each open the same selection dialog
        // built from possibleNetworks; a pick goes through setNetwork, and a cancel leaves the
        // choice unchanged.
        ssidTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionDialog ssidSelectionDialog = new SelectionDialog(context, possibleNetworks());
                ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {
                    @Override
                    public void userSelectedAValue(HashMap<String, String> value) {
                        setNetwork(value, ssidTextView, networkImageView);
                    }

                    @Override
                    public void userCanceled() {

                    }
                });
                ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ssidSelectionDialog.show();
            }
        });

        networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionDialog ssidSelectionDialog = new SelectionDialog(context, possibleNetworks());
                ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {
                    @Override
                    public void userSelectedAValue(HashMap<String, String> value) {
                        setNetwork(value, ssidTextView, networkImageView);
                    }

                    @Override
                    public void userCanceled() {

                    }
                });
                ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ssidSelectionDialog.show();
            }
        });

        Button ssidMenuButton = (Button) rootView.findViewById(R.id.fragment_analytics_ssidSelector);
        ssidMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionDialog ssidSelectionDialog = new SelectionDialog(context, possibleNetworks());
                ssidSelectionDialog.setSelectionDialogListener(new SelectionDialogListener() {
                    @Override
                    public void userSelectedAValue(HashMap<String, String> value) {
                        setNetwork(value, ssidTextView, networkImageView);
                    }

                    @Override
                    public void userCanceled() {

                    }
                });
                ssidSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ssidSelectionDialog.show();
            }
        });

        // Labels come from string resources and may be localized; positions 0 to 3 map to the
        // English keys Day, Week, Month and Year used in storage and update requests.
        MultiStateToggleButton multistateButtonPeriod = (MultiStateToggleButton) rootView.findViewById(R.id.fragment_analytics_period_button);
        final List<String> multistateButtonNameList = new ArrayList<String>();
        multistateButtonNameList.add(context.getResources().getString(R.string.Day));
        multistateButtonNameList.add(context.getResources().getString(R.string.Week));
        multistateButtonNameList.add(context.getResources().getString(R.string.Month));
        multistateButtonNameList.add(context.getResources().getString(R.string.Year));
        multistateButtonPeriod.setElements(multistateButtonNameList);
        // Restores the toggle from the stored period, then reads that period into the field; a
        // stored value outside the four keys shows position 0 (Day) while the field keeps the
        // stored text.
        multistateButtonPeriod.setValue(getAnalyticsDashboardPeriodPosition());
        period = getAnalyticsDashboardPeriodString();
        multistateButtonPeriod.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position) {
                // A position outside 0 to 3 leaves period unchanged, and that unchanged value is
                // still saved and a new update started.
                if (position == 0)
                    period = "Day";
                else if (position == 1)
                    period = "Week";
                else if (position == 2)
                    period = "Month";
                else if (position == 3)
                    period = "Year";
                saveAnalyticsDashboardPeriod(period);
                // Uses the current network and symbol fields, so the restart keeps whichever of
                // them is selected.
                startUpdateDashboard(period, network, symbol, context);
            }
        });
        Button addGraphButton = (Button) rootView.findViewById(R.id.fragment_analytics_add);
        addGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "AddGraph", "Start");
                // The dialog gets the live graphArrayList together with the current period and
                // network; while a symbol is selected, network is null here.
                AnalyticsAddGraphDialog analyticsAddGraphDialog = new AnalyticsAddGraphDialog(context, graphArrayList, period, network);
                analyticsAddGraphDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                analyticsAddGraphDialog.show();
            }
        });


        // Loads the stored list, or a default set on first run, and gives the adapter this exact
        // object; later updates mutate it in place.
        graphArrayList = getOldAnalyticsDashboardList(context);
        AnalyticsListAdapter adapter = new AnalyticsListAdapter(context, graphArrayList);
        listview = (ListView) rootView.findViewById(R.id.fragment_analytics_listview);
        listview.setAdapter(adapter);
        // The clicked position indexes graphArrayList, which the adapter displays, and the options
        // dialog receives that same live list.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (graphArrayList != null) {
                    AnalyticsListOptionsDialog analyticsListOptionsDialog = new AnalyticsListOptionsDialog(context, graphArrayList, position);
                    analyticsListOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    analyticsListOptionsDialog.show();
                }
            }
        });

        // Sets the empty-state view now that both the view and the list exist, then starts the
        // update that replaces any task setNetwork started above.
        checkIfGraphsArePresent();
        startUpdateDashboard(period, network, symbol, context);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so broadcasts stop reaching this fragment's
        // views once they are destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(analyticsDashboardUpdate);
        super.onDestroyView();
    }

    /**
     * Serializes the list with Gson under the "AnalyticsDashboard" key; a serialization failure is
     * printed and nothing is written, leaving the previous JSON in place.
     */
    private void saveAnalyticsDashboardList(ArrayList<HashMap<String,Object>> graphArrayListToSave) {
        try {
            String json = gson.toJson(graphArrayListToSave);
            context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).edit().putString("AnalyticsDashboard", json).apply();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAnalyticsDashboardPeriod(String period) {
        context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).edit().putString("AnalyticsDashboardPeriod", period).apply();
    }

    /**
     * Writes both keys each time; a null value removes its key from SharedPreferences, which is
     * how choosing a network erases a stored symbol and the other way round. The two keys go
     * through separate edits, so they are not written as one change.
     */
    private void saveAnalyticsDashboardNetwork(String network, String symbol) {
        context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).edit().putString("AnalyticsDashboardNetwork", network).apply();
        context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).edit().putString("AnalyticsDashboardSymbol", symbol).apply();
    }

    /**
     * Returns the stored network, or null when none is stored, and clears the symbol field when
     * one is found; onCreateView calls this before the symbol getter, which clears network in
     * turn.
     */
    private String getAnalyticsDashboardNetworkString() {
        String network = null;

        if(context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboardNetwork", null) != null) {
            symbol = null;
            // The empty-string default is not reached here because the key was just found.
            network = context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboardNetwork", "");
        }

        return network;
    }

    /**
     * Mirrors the network getter: returns the stored symbol or null, and clears the network field
     * when one is found.
     */
    private String getAnalyticsDashboardNetworkSymbolString() {
        String symbol = null;

        if(context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboardSymbol", null) != null) {
            network = null;
            symbol = context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboardSymbol", "");
        }

        return symbol;
    }

    private String getAnalyticsDashboardPeriodString() {
        // Defaults to Month when no period has been saved.
        return context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboardPeriod", "Month");
    }

    /**
     * Maps the stored key to the toggle position, ignoring case; for example a stored "week" gives
     * 1, and any unrecognized value gives 0.
     */
    private int getAnalyticsDashboardPeriodPosition() {
        String period = getAnalyticsDashboardPeriodString();

        int position = 0;

        if(period.equalsIgnoreCase("Day"))
            position = 0;
        else if(period.equalsIgnoreCase("Week"))
            position = 1;
        else if(period.equalsIgnoreCase("Month"))
            position = 2;
        else if(period.equalsIgnoreCase("Year"))
            position = 3;

        return position;
    }

    /**
     * Returns the dashboard list to show. Stored JSON is used only when the initialized flag is
     * also set, which createDefaultDashboard sets after its first save; otherwise a default list
     * is built and, if network and period are both set, saved. Either way each graph is
     * normalized: fetched data is moved to its Old key and the Updated key is dropped.
     */
    public ArrayList<HashMap<String,Object>> getOldAnalyticsDashboardList(Context context) {
        String json = context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboard", null);
        Boolean initialized = context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getBoolean("AnalyticsDashboardInitialized", false);

        ArrayList<HashMap<String,Object>> analyticsDashboardList;


        if(json != null && initialized) {
            // TypeToken keeps the generic type so Gson builds an ArrayList of HashMaps at the top
            // two levels; deeper values still arrive as Gson's own types.
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
            analyticsDashboardList = gson.fromJson(json, type);

            for(HashMap<String,Object> element : analyticsDashboardList) {
                // When a network is selected it overrides each stored graph's Network; with a
                // symbol selected the stored value stays.
                if(network != null)
                    element.put("Network", network);

                // Only the first present key among GraphData, ProgressGraphData and
                // ProgressGraphDataOld is handled per graph. GraphData values become Doubles under
                // GraphDataOld, e.g. [12, 3.5] turns into [12.0, 3.5] there and GraphData is
                // removed.
                if(element.get("GraphData") != null) {
                    ArrayList<Number> oldList = (ArrayList<Number>) element.get("GraphData");
                    ArrayList<Double> newDoubleList = new ArrayList<>();
                    for(Number value : oldList) {
                        newDoubleList.add(value.doubleValue());
                    }
                    element.remove("GraphData");
                    element.put("GraphDataOld", newDoubleList);
                } else if(element.get("ProgressGraphData") != null) {
                    // HashMap entries are kept as they are, LinkedTreeMap entries are copied into
                    // a new HashMap, and entries of any other class are dropped, since the check
                    // compares exact classes.
                    ArrayList<Object> oldList = (ArrayList<Object>) element.get("ProgressGraphData");
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    for(Object value : oldList) {
                        if(value.getClass() == HashMap.class) {
                            newObjectList.add(value);
                        } else if(value.getClass() == LinkedTreeMap.class) {
                            HashMap<String,Object> newHashmap = new HashMap<>();
                            newHashmap.putAll((LinkedTreeMap<String, Object>) value);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.remove("ProgressGraphData");
                    element.put("ProgressGraphDataOld", newObjectList);
                } else if(element.get("ProgressGraphDataOld") != null) {
                    ArrayList<Object> oldList = (ArrayList<Object>) element.get("ProgressGraphDataOld");
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    for(Object value : oldList) {
                        if(value.getClass() == HashMap.class) {
                            newObjectList.add(value);
                        } else if(value.getClass() == LinkedTreeMap.class) {
                            HashMap<String,Object> newHashmap = new HashMap<>();
                            newHashmap.putAll((LinkedTreeMap<String, Object>) value);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.put("ProgressGraphDataOld", newObjectList);
                }

                // The Updated key is removed on every load, so a loaded graph does not carry it.
                element.remove("Updated");
            }
        } else {
            // Graphs built by createGraph hold only GraphType, DataType, Network and Period, so
            // the conversions below find nothing and only the Updated removal applies; if network
            // or period is null the list is empty and nothing is saved.
            analyticsDashboardList = createDefaultDashboard(network, period);

            for(HashMap<String,Object> element : analyticsDashboardList) {
                if(element.get("GraphData") != null) {
                    ArrayList<Number> oldList = (ArrayList<Number>) element.get("GraphData");
                    ArrayList<Double> newDoubleList = new ArrayList<>();
                    for(Number value : oldList) {
                        newDoubleList.add(value.doubleValue());
                    }
                    element.remove("GraphData");
                    element.put("GraphDataOld", newDoubleList);
                } else if(element.get("ProgressGraphData") != null) {
                    ArrayList<Object> oldList = (ArrayList<Object>) element.get("ProgressGraphData");
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    for(Object value : oldList) {
                        if(value.getClass() == HashMap.class) {
                            newObjectList.add(value);
                        } else if(value.getClass() == LinkedTreeMap.class) {
                            HashMap<String,Object> newHashmap = new HashMap<>();
                            newHashmap.putAll((LinkedTreeMap<String, Object>) value);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.remove("ProgressGraphData");
                    element.put("ProgressGraphDataOld", newObjectList);
                } else if(element.get("ProgressGraphDataOld") != null) {
                    ArrayList<Object> oldList = (ArrayList<Object>) element.get("ProgressGraphDataOld");
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    for(Object value : oldList) {
                        if(value.getClass() == HashMap.class) {
                            newObjectList.add(value);
                        } else if(value.getClass() == LinkedTreeMap.class) {
                            HashMap<String,Object> newHashmap = new HashMap<>();
                            newHashmap.putAll((LinkedTreeMap<String, Object>) value);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.put("ProgressGraphDataOld", newObjectList);
                }

                element.remove("Updated");
            }
        }

        return analyticsDashboardList;
    }

    /**
     * Shows the stored list at once, then cancels any running task and starts a fresh one. The
     * network takes precedence over the symbol; when both are null a task object is created but
     * not executed, so the shown list stays as loaded.
     */
    private void startUpdateDashboard(String period, String network, String symbol, Context context) {
        // Concatenation turns a null period into the text "null" instead of failing.
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryAnalytics, "UpdateDashboard", period+"");

        updateDashboard(getOldAnalyticsDashboardList(context));

        if(analyticsDashboardUpdateTask != null)
            analyticsDashboardUpdateTask.cancel(true);

        // A new task object is made for each start instead of reusing the cancelled one.
        analyticsDashboardUpdateTask = new AnalyticsDashboardUpdateTask(context);

        if(network != null) {
            HashMap<String, String> updateValues = new HashMap<>();
            updateValues.put("Period", period);
            updateValues.put("Network", network);
            analyticsDashboardUpdateTask.execute(updateValues);
        } else if(symbol != null) {
            HashMap<String, String> updateValues = new HashMap<>();
            updateValues.put("Period", period);
            updateValues.put("Symbol", symbol);
            analyticsDashboardUpdateTask.execute(updateValues);
        }
    }

    /**
     * Handles two extras independently: a new list is saved and shown, and StartUpdate set to true
     * restarts the update with the current period, network and symbol. If both arrive in one
     * intent, the list is shown first and then reloaded from preferences by the restart.
     */
    private BroadcastReceiver analyticsDashboardUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getSerializableExtra("AnalyticsDashboardList") != null) {
                saveAnalyticsDashboardList((ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("AnalyticsDashboardList"));
                updateDashboard((ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("AnalyticsDashboardList"));
            }
            if(intent.getSerializableExtra("StartUpdate") != null) {
                if((Boolean) intent.getSerializableExtra("StartUpdate") == true) {
                    startUpdateDashboard(period, network, symbol, context);
                }
            }
        }
    };

    /**
     * Copies the incoming list into graphArrayList instead of replacing the field, because the
     * adapter holds graphArrayList itself. If the incoming list is that same object, clearing it
     * first would empty both, so only a refresh is done. Before onCreateView assigns
     * graphArrayList, only the empty-state check runs, and it does nothing then.
     */
    private void updateDashboard(ArrayList<HashMap<String,Object>> analyticsDashboardList) {
        if(graphArrayList != null) {
            if(graphArrayList == analyticsDashboardList) {
                ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
            } else {
                // removeAll given the list itself empties it.
                graphArrayList.removeAll(graphArrayList);
                graphArrayList.addAll(analyticsDashboardList);
                ((BaseAdapter)listview.getAdapter()).notifyDataSetChanged();
            }
        }

        checkIfGraphsArePresent();
    }

    /**
     * Does nothing until both the empty-state view and the list exist.
     */
    private void checkIfGraphsArePresent() {
        if(noGraphsView != null && graphArrayList != null) {
            if(graphArrayList.size()>0) {
                if(noGraphsView != null)
                    noGraphsView.setVisibility(View.GONE);
            } else if(noGraphsView != null)
                noGraphsView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds thirteen graphs: one Statistics graph, then ProgressGraphTests, ProgressGraphTime,
     * DayGraph and SpeedHistogram, each for Download, Upload and Ping.
     */
    private ArrayList<HashMap<String, Object>> createDefaultDashboard(String network, String period) {
        ArrayList<HashMap<String, Object>> dashboard = new ArrayList<>();

        if(network != null && period != null) {
            dashboard.add(createGraph("Statistics", null, network, period));
            dashboard.add(createGraph("ProgressGraphTests", "Download", network, period));
            dashboard.add(createGraph("ProgressGraphTests", "Upload", network, period));
            dashboard.add(createGraph("ProgressGraphTests", "Ping", network, period));
            dashboard.add(createGraph("ProgressGraphTime", "Download", network, period));
            dashboard.add(createGraph("ProgressGraphTime", "Upload", network, period));
            dashboard.add(createGraph("ProgressGraphTime", "Ping", network, period));
            dashboard.add(createGraph("DayGraph", "Download", network, period));
            dashboard.add(createGraph("DayGraph", "Upload", network, period));
            dashboard.add(createGraph("DayGraph", "Ping", network, period));
            dashboard.add(createGraph("SpeedHistogram", "Download", network, period));
            dashboard.add(createGraph("SpeedHistogram", "Upload", network, period));
            dashboard.add(createGraph("SpeedHistogram", "Ping", network, period));

            // Saving and then setting the initialized flag makes later loads use the stored JSON
            // instead of building defaults again.
            saveAnalyticsDashboardList(dashboard);
            context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).edit().putBoolean("AnalyticsDashboardInitialized", true).apply();
        }

        return dashboard;
    }

    /**
     * DataType is null for the Statistics graph; all four keys are put even when their values are
     * null.
     */
    private HashMap<String, Object> createGraph(String graphType, String dataType, String network, String period) {
        HashMap<String, Object> graph = new HashMap<String, Object>();
        graph.put("GraphType", graphType);
        graph.put("DataType", dataType);
        graph.put("Network", network);
        graph.put("Period", period);
        return graph;
    }

    /**
     * Each entry has exactly one key, Text for a network name or Symbol for a symbol key, the
     * shape setNetwork expects. Network names come first, then symbols, each in the order the
     * analytics lists return.
     */
    private ArrayList<HashMap<String,String>> possibleNetworks() {
        ArrayList<HashMap<String,String>> possibleNetworks = new ArrayList<>();

        for(String network : analytics.getTestedNetworksSortedByTestsLastYear()) {
            HashMap<String, String> element = new HashMap<>();
            element.put("Text", network);
            possibleNetworks.add(element);
        }



        for(String network : analytics.getTestedNetworksSymbolsSortedByTestsLastYear()) {
            HashMap<String, String> element = new HashMap<>();
            element.put("Symbol", network);
            possibleNetworks.add(element);
        }

        return possibleNetworks;
    }

    /**
     * Text is checked first, so a map with both keys is treated as a network. Each branch sets the
     * fields, persists the choice with the other value null and restarts the update; a map with
     * neither key changes nothing.
     */
    private void setNetwork(HashMap<String,String> value, TextView ssidTextView, ImageView networkImageView) {
        if(value.get("Text") != null) {
            ssidTextView.setVisibility(View.VISIBLE);
            ssidTextView.setText(value.get("Text"));
            network = value.get("Text");
            symbol = null;
            saveAnalyticsDashboardNetwork(value.get("Text"), null);
            startUpdateDashboard(period, value.get("Text"), null, context);
            networkImageView.setVisibility(View.GONE);
        } else if(value.get("Symbol") != null) {
            ssidTextView.setVisibility(View.GONE);
            symbol = value.get("Symbol");
            network = null;

            // The symbol is shown as its drawable when one exists; if none is found the image is
            // hidden too, leaving neither text nor image visible.
            SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
            Drawable symbolDrawable = symbolsForHistory.drawableForSymbolsColorKey(getActivity(), value.get("Symbol"), true);

            if(symbolDrawable != null) {
                networkImageView.setVisibility(View.VISIBLE);
                networkImageView.setImageDrawable(symbolDrawable);
            } else {
                networkImageView.setVisibility(View.GONE);
            }

            saveAnalyticsDashboardNetwork(null, value.get("Symbol"));
            startUpdateDashboard(period, null, value.get("Symbol"), context);
        }

        // Runs after either branch; with neither key the background is left as it was.
        changeColorOfNetworkBackgroundIfNecessary(value);
    }

    /**
     * The symbol's color key decides the shade: a symbol whose color is blue gets the secondary
     * text color, while other symbols and every network name get the main color.
     */
    private void changeColorOfNetworkBackgroundIfNecessary(HashMap<String,String> value) {
        GetAttributes getAttributes = new GetAttributes();

        if(fragmentAnalyticsSsidSelectorLayout != null) {
            if (value.get("Text") != null) {
                fragmentAnalyticsSsidSelectorLayout.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
            } else if (value.get("Symbol") != null) {
                SymbolsForHistory symbolsForHistory = new SymbolsForHistory();

                if (symbolsForHistory.colorStringFromKey(value.get("Symbol")) != null && symbolsForHistory.colorStringFromKey(value.get("Symbol")).equalsIgnoreCase("blue"))
                    fragmentAnalyticsSsidSelectorLayout.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorTextSecondary));
                else
                    fragmentAnalyticsSsidSelectorLayout.setBackgroundColor(getAttributes.getColorByAttributeId(getActivity(), R.attr.torvoDorMain));
            }
        }
    }

}
