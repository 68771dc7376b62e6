/*
 * Draws each map of the list as one row of the dialog layout and puts the map's name into the
 * row's text view. Rows handed back by the ListView are reused instead of being inflated again.
 */
package org.torvodor.speedtestfragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

/**
 * Rows of spot-name suggestions; each map shows its "Name". The adapter holds the caller's list
 * itself, so changes to it show after notifyDataSetChanged.
 */
public class VenueNameDialogListAdapter extends ArrayAdapter<HashMap<String, Object>> {

    public VenueNameDialogListAdapter(Activity activity, ArrayList<HashMap<String, Object>> listItems) {
        super(activity, R.layout.venue_name_dialog_element, listItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A fresh row is inflated only when there is no recycled one. Passing parent with attach
        // set to false gives the row its layout params, while the ListView adds the row itself.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.venue_name_dialog_element, parent, false);
        }
        TextView nameView = (TextView) view.findViewById(R.id.venue_name_dialog_text);
        Object name = getItem(position).get("Name");
        // A map without "Name" gets an empty row instead of failing. Setting the text every time
        // also clears text left over from a recycled row.
        nameView.setText(name != null ? name.toString() : "");
        return view;
    }
}
