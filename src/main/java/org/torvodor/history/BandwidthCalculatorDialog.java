/*
 * Estimates how long moving a chosen amount of data would take at the download or upload speed of
 * one saved test. The constructor keeps the test's map, and onCreate fills both speed fields from
 * its "Download" and "Upload" numbers. Every edit of a speed or amount field, and every change of
 * either toggle, calls updateValues. updateValues reads the current fields and toggles, divides
 * the size in megabits by the speed in Mbps to get seconds, and writes the result as hours,
 * minutes and seconds into the transfer time view. transferType is set from the type toggle and
 * chooses which speed is used.
 */
package org.torvodor.history;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

public class BandwidthCalculatorDialog extends Dialog implements
        android.view.View.OnClickListener {

    GetAttributes getAttributes = new GetAttributes();

    public Activity c;
    public Dialog d;

    public Button backButton;
    MultiStateToggleButton typeButton;
    public EditText downloadSpeedText;
    public EditText uploadSpeedText;
    public EditText dataAmountText;
    MultiStateToggleButton unitSwitch;
    public TextView transferTimeTextView;

    /**
     * Saved test as a key-value map; only its "Download" and "Upload" entries are read, and both
     * must hold Numbers or onCreate fails when it casts them.
     */
    HashMap<String, Object> historyElement;
    /**
     * True selects the download speed and false the upload speed; it must be set before the first
     * updateValues call, which unboxes it.
     */
    Boolean transferType;

    public BandwidthCalculatorDialog(Activity activity, HashMap<String, Object> historyElement) {
        super(activity);
        this.c = activity;
        this.historyElement = historyElement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bandwidth_calculator);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        backButton = (Button) findViewById(R.id.bandwidthCalculator_back);
        backButton.setOnClickListener(this);

        //Type Button
        typeButton = (MultiStateToggleButton) findViewById(R.id.bandwidthCalculator_typeButton);
        List<String> typeButton_SwitchList = new ArrayList<>();
        typeButton_SwitchList.add(c.getResources().getString(R.string.Download) + " [Mbps]");
        typeButton_SwitchList.add(c.getResources().getString(R.string.Upload) + " [Mbps]");
        typeButton.setElements(typeButton_SwitchList);
        typeButton.setValue(0);
        typeButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                // Reads the toggle's own state rather than the callback argument; index 0 is the
                // Download entry added first, so it maps to true.
                int switchState = typeButton.getValue();
                Log.e("Bandwidth", "" + switchState);
                if (switchState == 0) {
                    transferType = true;
                } else {
                    transferType = false;
                }
                updateValues();
            }
        });

        //Unit Switch
        unitSwitch = (MultiStateToggleButton) findViewById(R.id.bandwidthCalculator_unitSwitch);
        List<String> unitSwitch_SwitchList = new ArrayList<>();
        unitSwitch_SwitchList.add("MB");
        unitSwitch_SwitchList.add("GB");
        unitSwitch.setElements(unitSwitch_SwitchList);
        unitSwitch.setValue(0);
        unitSwitch.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                updateValues();
            }
        });

        //Download Speed
        downloadSpeedText = (EditText) findViewById(R.id.bandwidthCalculator_downloadSpeed);
        // The speed is written before the watcher is attached, so this setText does not call
        // updateValues while the later views are still unset. %.2f follows the default locale and
        // may print a decimal comma, which updateValues turns back into a point.
        downloadSpeedText.setText(String.format("%.2f", ((Number) historyElement.get("Download")).doubleValue()));
        downloadSpeedText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                updateValues();
            }
        });

        //Upload Speed
        uploadSpeedText = (EditText) findViewById(R.id.bandwidthCalculator_uploadSpeed);
        uploadSpeedText.setText(String.format("%.2f", ((Number) historyElement.get("Upload")).doubleValue()));
        uploadSpeedText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                updateValues();
            }
        });

        //Data Amount
        dataAmountText = (EditText) findViewById(R.id.bandwidthCalculator_dataAmount);
        // The code gives this field no starting text, so no result is written until an amount is
        // entered.
        dataAmountText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                updateValues();
            }
        });

        //Transfer Time
        transferTimeTextView = (TextView) findViewById(R.id.bandwidthCalculator_transferTime);
        // Set before the call below because updateValues unboxes it; unless the layout supplies an
        // amount, this first call stops at the empty check.
        transferType = true;
        updateValues();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bandwidthCalculator_back) {
            dismiss();
        }
    }

    private void updateValues() {

        // Returns without touching the display, so the previous result stays shown. This happens
        // when the data amount or either speed is empty.
        if ((downloadSpeedText.getText().toString().equalsIgnoreCase(""))
                || (uploadSpeedText.getText().toString().equalsIgnoreCase(""))
                || dataAmountText.getText().toString().equalsIgnoreCase("")) {
            return;
        }

        // A value keeps 1 if its parse is never reached. Parsing runs download, upload, amount, so
        // a bad download string leaves all three at 1, while a bad amount leaves only the amount
        // at 1.
        double downloadSpeed = 1;
        double uploadSpeed = 1;
        double dataAmount = 1;

        try {
            // Commas become points so that values typed or formatted with a decimal comma still
            // parse; for example, "12,50" becomes 12.5.
            downloadSpeed = Double.parseDouble(downloadSpeedText.getText().toString().replaceAll(",", "."));
            uploadSpeed = Double.parseDouble(uploadSpeedText.getText().toString().replaceAll(",", "."));
            dataAmount = Double.parseDouble(dataAmountText.getText().toString().replaceAll(",", "."));
        } catch (Exception e) {

        }
        // Turns megabytes into megabits (×8); for GB the amount is also scaled by 1024, giving
        // 8192.
        int multiplicationFactor = 8;
        int uSwitchState = unitSwitch.getValue();

        if (uSwitchState == 1) {
            multiplicationFactor = 1024 * 8;
        }

        double transferTimeInSeconds;
        if (transferType) {
            // Megabits over Mbps gives seconds: 100 MB at 50 Mbps is 8 × 100 / 50 = 16 s, and 2 GB
            // at 40 Mbps is 8192 × 2 / 40 = 409.6 s.
            transferTimeInSeconds = (double) (multiplicationFactor * dataAmount / downloadSpeed);
        } else {
            transferTimeInSeconds = (double) (multiplicationFactor * dataAmount / uploadSpeed);
        }

        // Each part is truncated toward zero. For 409.6 s this gives 0 hours, then 409.6 / 60 =
        // 6.83 → 6 minutes, then 409.6 - 360 = 49.6 → 49 seconds.
        int hours = (int) ((double) transferTimeInSeconds / 60 / 60);
        int minutes = (int) ((double) (transferTimeInSeconds - (hours * 60 * 60)) / 60);
        int seconds = (int) (transferTimeInSeconds - (minutes * 60) - (hours * 60 * 60));

        String transferTimeString;
        // Hours are left out when below one, so 16 s reads "0m 16s", while 3700 s reads "1h 1m
        // 40s".
        if (hours > 0) {
            transferTimeString = "" + hours + "h " + minutes + "m " + seconds + "s";
            Log.d("TransferTime", "" + hours + "h " + minutes + "m " + seconds + "s");
        } else {
            transferTimeString = "" + minutes + "m " + seconds + "s";
            Log.d("TransferTime", "" + minutes + "m " + seconds + "s");
        }

        transferTimeTextView.setText(transferTimeString);
    }
}
