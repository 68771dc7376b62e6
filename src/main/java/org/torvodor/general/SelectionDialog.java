/*
 * A list dialog whose listener learns of one outcome. A tapped row goes to userSelectedAValue,
 * followed by dismiss; a close by back or an outside touch goes to userCanceled. The rows are
 * given at construction and shown through SelectionDialogListAdapter. The list is held, not
 * copied, so the tapped position indexes the same list that the adapter shows.
 */
package org.torvodor.general;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

/**
 * Shows the rows ("Text" or "Symbol") in a list. A tap hands the row to the listener and closes
 * the dialog; back or a touch outside cancels it.
 */
public class SelectionDialog extends Dialog {

    private Context context;
    private ArrayList<HashMap<String,String>> listItems;
    private SelectionDialogListener selectionDialogListener;

    public SelectionDialog(Context context, ArrayList<HashMap<String,String>> listItems) {
        super(context);
        this.context = context;
        this.listItems = listItems;
        // A touch outside the window cancels the dialog, which runs the cancel listener below.
        setCanceledOnTouchOutside(true);
        // dismiss() after a selection does not call this, only a cancel does
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (selectionDialogListener != null) {
                    selectionDialogListener.userCanceled();
                }
            }
        });
    }

    /**
     * The listener can be set or replaced at any time before the user acts, because it is read at
     * each tap or cancel.
     */
    public void setSelectionDialogListener(SelectionDialogListener listener) {
        selectionDialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_dialog);

        ListView listView = (ListView) findViewById(R.id.selection_dialog_list);
        listView.setAdapter(new SelectionDialogListAdapter(context, listItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionDialogListener != null) {
                    // The listener is called before dismiss, so it runs while the dialog is still
                    // showing.
                    selectionDialogListener.userSelectedAValue(listItems.get(position));
                }
                dismiss();
            }
        });
    }
}
