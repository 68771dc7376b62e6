package org.torvodor.customlogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

/**
 * Custom Logs List Adapter for the CustomLogsDialog.
 *
 */
public class CustomLogsListAdapter extends ArrayAdapter<HashMap<String, Object>> {

    GetAttributes getAttributes = new GetAttributes();

    public CustomLogsListAdapter(Context context, ArrayList<HashMap<String, Object>> listItem)
    {
        // ArrayAdapter keeps the given list itself, so changes made to it by CustomLogsDialog
        // appear after notifyDataSetChanged.
        super(context, R.layout.logs_list_item,listItem );

    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent)
    {
        // Every row is inflated fresh; convertView is not reused.
        HashMap<String, Object> listItem = getItem(position);
        // always inflate a new view from our XML
        View v = LayoutInflater.from(getContext()).inflate(R.layout.logs_list_item, null);

        //SimpleTestDate
        String dateString = (String) listItem.get("SimpleTestDate");
        // Get the text boxes from the listitem.xml file
        TextView tvDate = (TextView) v.findViewById(R.id.logs_list_item_date);

        // Set the text using the data we retrieved
        tvDate.setText(dateString);

        //Time
        String time = (String) listItem.get("Time");
        // Get the text boxes from the listitem.xml file
        TextView tvTime = (TextView) v.findViewById(R.id.logs_list_item_time);

        // Set the text using the data we retrieved
        tvTime.setText(time);

        //Log
        if(listItem.get("Log")!=null){
            // When an entry has no "Log" value, this text view keeps its layout default.
            String log = (String) listItem.get("Log");
            // Get the text boxes from the listitem.xml file
            TextView logTV = (TextView) v.findViewById(R.id.logs_list_item_log);

            // Set the text using the data we retrieved
            logTV.setText(log);
        }

        return v;
    }
}
