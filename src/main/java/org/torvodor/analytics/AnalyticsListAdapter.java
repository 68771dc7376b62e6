/*
 * Feeds the dashboard's list of graph maps to a list view. Each row is built by
 * AnalyticsGraphView.graphView from the item's map and the recycled convertView, so the layout
 * passed to the superclass never inflates rows.
 */
package org.torvodor.analytics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

public class AnalyticsListAdapter extends ArrayAdapter<HashMap<String,Object>> {
    HashMap<String, Object> listItem;
    /**
     * Field initialisers run after the superclass constructor, so getContext already returns the
     * adapter's context here.
     */
    AnalyticsGraphView analyticsGraphView = new AnalyticsGraphView(getContext());

    public AnalyticsListAdapter(Context context, ArrayList<HashMap<String,Object>> listItem) {
        super(context, R.layout.analytics_graph, listItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup){
        this.listItem = getItem(position);

        return analyticsGraphView.graphView(listItem, convertView);
    }
}
