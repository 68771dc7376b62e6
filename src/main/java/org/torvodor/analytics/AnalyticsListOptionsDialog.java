/*
 * Offers options for the graph at one index of the caller's list. Delete removes it, and change
 * position opens a number picker that moves it. Both change the caller's list in place and
 * broadcast the whole list on "AnalyticsDashboardUpdate", while cancel only closes the dialog.
 */
package org.torvodor.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.speedspotlibrary.R;

public class AnalyticsListOptionsDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public Dialog d;
    private View changePosition;
    private View cancel;
    private View delete;
    ArrayList<HashMap<String,Object>> analyticsGraphList;
    /**
     * A zero-based index into analyticsGraphList. It is shown to the user as position+1.
     */
    int position;

    public AnalyticsListOptionsDialog(Context context, ArrayList<HashMap<String,Object>> analyticsGraphList, int position) {
        super(context);
        this.context = context;
        this.analyticsGraphList = analyticsGraphList;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.analytics_list_options_dialog);

        changePosition = findViewById(R.id.analytics_list_options_change_position);
        changePosition.setOnClickListener(this);

        delete = findViewById(R.id.analytics_list_options_delete);
        delete.setOnClickListener(this);

        cancel = findViewById(R.id.analytics_list_options_cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The picker's maximum is the list size, so the user chooses among the current 1-based
        // positions.
        if (viewId == R.id.analytics_list_options_change_position) {
            numberPicker(analyticsGraphList.size());
        } else if (viewId == R.id.analytics_list_options_delete) {
            // The int argument selects remove-by-index, not remove-by-object.
            analyticsGraphList.remove(position);
            sendBroadcastWithUpdates(analyticsGraphList);
            dismiss();
        } else if (viewId == R.id.analytics_list_options_cancel) {
            dismiss();
        } else {
            dismiss();
        }
    }

    private void sendBroadcastWithUpdates(ArrayList<HashMap<String, Object>> result){
        Intent intent = new Intent("AnalyticsDashboardUpdate");
        intent.putExtra("AnalyticsDashboardList", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a separate picker dialog. OK moves the element and then closes both this picker and
     * the options dialog, while the picker's Cancel closes only the picker.
     */
    private void numberPicker(int max){
        final Dialog numberPicker = new Dialog(context);
        numberPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        numberPicker.setContentView(R.layout.number_picker);
        numberPicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = (TextView) numberPicker.findViewById(R.id.number_picker_title);
        title.setText("Set Position");
        Button dialogCancelButton = (Button) numberPicker.findViewById(R.id.number_picker_button_cancel);
        dialogCancelButton.setText(R.string.Cancel);
        dialogCancelButton.setVisibility(View.VISIBLE);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberPicker.dismiss();
            }
        });
        final NumberPicker numberPickerPicker = (NumberPicker) numberPicker.findViewById(R.id.number_picker_picker);
        // Values run from 1 to max and start at the element's current 1-based position.
        numberPickerPicker.setMaxValue(max);
        numberPickerPicker.setValue(position+1);
        numberPickerPicker.setMinValue(1);

        Button dialogOKButton = (Button) numberPicker.findViewById(R.id.number_picker_button_ok);
        dialogOKButton.setText(R.string.OK);
        dialogOKButton.setVisibility(View.VISIBLE);
        dialogOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pickerValue = numberPickerPicker.getValue();
                // Moving up turns the 1-based pick into a zero-based index. Moving down keeps the
                // 1-based value, which changeListElementToPosition reduces by one after the
                // removal. In a list of 5 with position 2, pick 1 gives index 0, pick 5 gives 5
                // and then index 4 (the end), and pick 3 gives 3 and then index 2 (unchanged).
                if (pickerValue<position+1)
                    pickerValue--;
                changeListElementToPosition(pickerValue);
                numberPicker.dismiss();
                dismiss();
            }
        });
        numberPicker.show();
    }

    /**
     * The element is removed first, then reinserted. Indices before the old position are not
     * shifted by the removal, while later ones move down by one, hence the two cases below.
     */
    private void changeListElementToPosition(int newPosition){
        HashMap<String, Object> savedElement = analyticsGraphList.get(position);
        analyticsGraphList.remove(position);
        if (newPosition <= position)
            analyticsGraphList.add(newPosition, savedElement);
        else
            analyticsGraphList.add(newPosition -1, savedElement);
        sendBroadcastWithUpdates(analyticsGraphList);
    }
}
