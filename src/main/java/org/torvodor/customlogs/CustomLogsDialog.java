/*
 * A full-screen dialog without a title that lists the stored log entries newest first and keeps
 * that list current while it is visible. onCreate loads the entries through CustomLogs.getLogs,
 * reverses them and hands that same list object to CustomLogsListAdapter. The receiver is
 * registered from onStart to onStop. It refills that list in place whenever a local "LogUpdate"
 * broadcast arrives, which CustomLogs.addLogEntry sends after each save. Delete wipes the stored
 * logs and closes the dialog, and Done only closes it.
 */
package org.torvodor.customlogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

/**
 * CustomLogsDialog contains and shows all the custom logs from the CustomLogs.java.
 *
 */
public class CustomLogsDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public Dialog d;
    Button done, delete;
    CustomLogs customLogs = new CustomLogs();
    //current logs
    ArrayList<HashMap<String,Object>> logs;

    //listview
    ListView listView;

    public CustomLogsDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_log_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        done = (Button) findViewById(R.id.logs_buttonDone);
        done.setOnClickListener(this);
        delete = (Button) findViewById(R.id.logs_buttonDelete);
        delete.setOnClickListener(this);

        // addLogEntry appends, so getLogs returns entries oldest first, and the reverse below puts
        // the newest at the top. The adapter keeps a reference to this exact list, which the
        // receiver relies on.
        logs = customLogs.getLogs(activity);

        //reverse list.
        Collections.reverse(logs);

        //build listView
        CustomLogsListAdapter customLogsListAdapter  = new CustomLogsListAdapter(activity, logs);
        listView = (ListView) findViewById(R.id.logs_list_view);
        listView.setAdapter(customLogsListAdapter);

    }

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop limits live updates to the time the dialog
        // is shown. Each register must be matched by an unregister for the same receiver object.
        super.onStart();
        //Add listener to rebuild on update
        LocalBroadcastManager.getInstance(activity).registerReceiver(logUpdate, new IntentFilter("LogUpdate"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(logUpdate);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.logs_buttonDelete) {
            // clearLog removes every key in the "TorvoDorLogs" preferences and sends no broadcast,
            // so the list is not refreshed here. Closing the dialog hides the now stale rows.
            customLogs.clearLog(activity);
            dismiss();
        } else if (id == R.id.logs_buttonDone) {
            dismiss();
        }
    }

    //Listener for Log updates and rebuilds the view
    private BroadcastReceiver logUpdate = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            //Rebuild data
            logs.removeAll(logs);
            // The list is emptied and refilled rather than reassigned because the adapter still
            // points at the old object. The list is then reversed again to keep the same
            // newest-first order as onCreate.
            logs.addAll(customLogs.getLogs(activity));
            Collections.reverse(logs);

            //notify listview to rebuild
            ( (BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        }
    };


}
