/*
 * A background task that reloads the dashboard's graph list from the JSON stored under
 * "AnalyticsDashboard" and normalises the types Gson produced. It stamps the requested network or
 * symbol on each entry and recomputes each graph's data through
 * AnalyticsGraphView.typeSpecificData. Two progress broadcasts go out: first a copy of the
 * normalised list, so old data can be shown at once, then the recomputed list. onPostExecute then
 * broadcasts the final list once more. Every broadcast uses "AnalyticsDashboardUpdate" with the
 * extra "AnalyticsDashboardList".
 */
package org.torvodor.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.speedtest.SpeedColors;

public class AnalyticsDashboardUpdateTask extends AsyncTask<HashMap<String, String>, ArrayList<HashMap<String,Object>>, ArrayList<HashMap<String,Object>>> {

    Context context;
    Gson gson = new Gson();
    Analytics analytics;
    AnalyticsGraphView analyticsGraphView;

    SpeedColors speedColors = new SpeedColors();

    public AnalyticsDashboardUpdateTask(Context context) {
        super();
        this.context = context;
        analytics = new Analytics(context);
        analyticsGraphView = new AnalyticsGraphView(context);
    }

    @SafeVarargs
    @Override
    protected final ArrayList<HashMap<String,Object>> doInBackground(HashMap<String, String>... params) {
        // Only the first map is read, so execute must be given at least one. Its optional keys are
        // Period, Network and Symbol.
        HashMap<String, String> valuesHashmap = params[0];
        String periodString = valuesHashmap.get("Period");
        String network = valuesHashmap.get("Network");
        String symbol = valuesHashmap.get("Symbol");
        boolean networkOrSymbol = false;

        if (network != null || symbol != null)
            networkOrSymbol = true;

        // With no stored JSON, nothing is published during the run, and onPostExecute broadcasts
        // an empty list.
        String json = context.getSharedPreferences("AnalyticsDashboard", Context.MODE_PRIVATE).getString("AnalyticsDashboard", null);
        ArrayList<HashMap<String, Object>> analyticsDashboardList = new ArrayList<>();

        if (json != null) {
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            // Gson parses untyped JSON numbers as Double and nested objects as LinkedTreeMap. This
            // is why the loop below converts lists and maps.
            analyticsDashboardList = gson.fromJson(json, type);

            for (HashMap<String, Object> element : analyticsDashboardList) {

                // A network takes precedence. A symbol is stamped only when no network was given,
                // and any existing key of the other kind stays in the entry.
                if (network!=null){
                    element.put("Network", network);
                }
                else if (symbol!=null){
                    element.put("Symbol",symbol);
                }

                // The current day data is kept as DayGraphDataOld, with every value turned into a
                // Double, so a parsed 5 is stored as 5.0. The live key is cleared so it can be
                // recomputed.
                if (element.get("DayGraphData") !=null) {
                    ArrayList<Double> newDoubleList = new ArrayList<>();
                    for (Number number : (ArrayList<Number>)element.get("DayGraphData"))
                        newDoubleList.add(Double.valueOf(number.doubleValue()));
                    element.remove("Updated");
                    element.remove("DayGraphData");
                    element.put("DayGraphDataOld", newDoubleList);
                }

                if (element.get("ProgressGraphData") !=null) {
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    ArrayList arrayList = (ArrayList) element.get("ProgressGraphData");
                    for (Object object : arrayList) {
                        // The class is compared exactly, so any item that is neither a HashMap nor
                        // a LinkedTreeMap, subclasses included, is dropped from the list.
                        if (object.getClass()==HashMap.class)
                            newObjectList.add(object);
                        else if (object.getClass()== LinkedTreeMap.class){
                            HashMap<String, Object> newHashmap = new HashMap<>();
                            LinkedTreeMap<String, Object> linkedTreeMap = (LinkedTreeMap<String, Object>)object;
                            newHashmap.putAll(linkedTreeMap);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.remove("ProgressGraphData");
                    element.put("ProgressGraphDataOld", newObjectList);
                }
                else if (element.get("ProgressGraphDataOld") !=null) {
                    // An entry that already holds only old progress data gets the same map
                    // conversion, kept under the same key.
                    ArrayList<Object> newObjectList = new ArrayList<>();
                    ArrayList arrayList = (ArrayList) element.get("ProgressGraphDataOld");
                    for (Object object : arrayList) {
                        if (object.getClass()==HashMap.class)
                            newObjectList.add(object);
                        else if (object.getClass()== LinkedTreeMap.class){
                            HashMap<String, Object> newHashmap = new HashMap<>();
                            LinkedTreeMap<String, Object> linkedTreeMap = (LinkedTreeMap<String, Object>)object;
                            newHashmap.putAll(linkedTreeMap);
                            newObjectList.add(newHashmap);
                        }
                    }
                    element.put("ProgressGraphDataOld", newObjectList);
                }
                element.remove("Updated");
            }

            // Shallow copies of each map protect the first published list from the putAll calls
            // below. Nested lists are still shared between the two.
            ArrayList<HashMap<String, Object>> storedList = new ArrayList<>();
            for (HashMap<String, Object> element : analyticsDashboardList)
                storedList.add(new HashMap<>(element));
            publishProgress(storedList);

            for (HashMap<String, Object> element : analyticsDashboardList){
                // On cancel the partly updated list is returned. AsyncTask then calls the empty
                // onCancelled instead of onPostExecute, so no final broadcast is sent.
                if (isCancelled()) return analyticsDashboardList;

                // A requested period overrides each entry's own period and is stored in the entry.
                // Without one, each entry's own Period is used.
                if (periodString!=null){
                    if(element.get("GraphType") != null && element.get("DataType") != null && networkOrSymbol){
                        element.putAll(analyticsGraphView.typeSpecificData((String) element.get("GraphType"), (String) element.get("DataType"), network, symbol, periodString));
                    }
                    else if(element.get("GraphType") != null && networkOrSymbol && ((String) element.get("GraphType")).equalsIgnoreCase("Statistics")){
                        // Statistics graphs are recomputed without a data type.
                        element.putAll(analyticsGraphView.typeSpecificData((String) element.get("GraphType"),null, network, symbol, periodString));
                    }
                    element.put("Period", periodString);
                }
                else{
                    // In this branch, full data also needs a stored Period on the entry.
                    if(element.get("GraphType") != null && element.get("DataType") != null && networkOrSymbol && element.get("Period") != null){
                        element.putAll(analyticsGraphView.typeSpecificData((String) element.get("GraphType"), (String) element.get("DataType"), network, symbol, (String) element.get("Period")));
                    }
                    else if(element.get("GraphType") != null && networkOrSymbol && ((String) element.get("GraphType")).equalsIgnoreCase("Statistics")){
                        element.putAll(analyticsGraphView.typeSpecificData((String) element.get("GraphType"),null, network, symbol, (String) element.get("Period")));
                    }
                }
            }
            // Publishes the recomputed list itself, not a copy. onPostExecute then sends the same
            // list again.
            publishProgress(analyticsDashboardList);
        }

        return analyticsDashboardList;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread, so each published list is broadcast from there.
     */
    protected void onProgressUpdate(ArrayList<HashMap<String, Object>>... hashMapList) {
        super.onProgressUpdate(hashMapList);
        sendBroadcastWithUpdates(hashMapList[0]);
    }

    protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
        sendBroadcastWithUpdates(result);
    }

    protected void onCancelled(ArrayList<HashMap<String, Object>> result) {

    }

    private void sendBroadcastWithUpdates(ArrayList<HashMap<String, Object>> result){
        Intent intent = new Intent("AnalyticsDashboardUpdate");
        intent.putExtra("AnalyticsDashboardList", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
