/*
 * Shows the full details of one saved speed test, which arrives as a map under the intent extra
 * "speedTestHistory". onCreate fills the date, ping, speed, address and device rows straight from
 * the map. It then fills the connection row according to "Type": a missing or "SpeedTest" type
 * goes to onlySpeedTest, which picks a Wi-Fi, cellular or Ethernet display and uses dBmInPercent
 * for Wi-Fi signal, while "TorvoDor" goes to onlyTorvoDor, which shows a venue icon. Download and
 * upload histograms are added only when "dHist" or "uHist" is present, and the back view finishes
 * the activity.
 */
package org.torvodor.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.drawing.DrawHistogram;
import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;
import org.torvodor.speedtest.Conversions;

public class HistoryDetailsActivity extends Activity implements Serializable, View.OnClickListener {
    GetAttributes getAttributes = new GetAttributes();

    private final static String TAG = "orientation";

    /**
     * Set once in onCreate from the intent; onlySpeedTest and onlyTorvoDor read it and are called
     * only after it is checked for null.
     */
    public HashMap<String, Object> details;
    public View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because window features cannot be requested after content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getAttributes.setTheme(this, "Dark");
        this.setContentView(R.layout.history_details_dialog);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Unchecked cast; if the extra is missing, details is null, only the back button gets
        // wired, and every detail row keeps its layout content.
        details = (HashMap<String, Object>) this.getIntent().getSerializableExtra("speedTestHistory");

        back = findViewById(R.id.history_details_dialog_back);
        back.setOnClickListener(this);

        if (details != null && details.get("Latitude") != null && details.get("Longitude") != null) {
        }

        if (details != null) {

            //Date
            TextView dateValue = (TextView) findViewById(R.id.history_details_dialog_date_value);
            dateValue.setText("" + details.get("SimpleTestDate") + " " + details.get("Time"));

            //Ping
            float ping = ((Number) details.get("Ping")).floatValue();
            TextView pingValue = (TextView) findViewById(R.id.history_details_dialog_ping_value);
            // %.0f rounds to whole milliseconds, so 23.6 shows as "24 ms".
            pingValue.setText(String.format("%.0f ms", ping));

            //Download
            float download = ((Number) details.get("Download")).floatValue();
            TextView downloadValue = (TextView) findViewById(R.id.history_details_dialog_download_value);
            downloadValue.setText(String.format("%.2f Mbps", download));

            //Upload
            float upload = ((Number) details.get("Upload")).floatValue();
            TextView uploadValue = (TextView) findViewById(R.id.history_details_dialog_upload_value);
            uploadValue.setText(String.format("%.2f Mbps", upload));

            //Internal IP
            TextView ineranalIPValue = (TextView) findViewById(R.id.history_details_dialog_internal_ip_value);
            // Cast to String, so a stored value of another type throws ClassCastException, while a
            // missing one leaves the view's text empty.
            ineranalIPValue.setText((String) details.get("InternalIP"));

            //External IP
            TextView externalIPValue = (TextView) findViewById(R.id.history_details_dialog_external_ip_value);
            externalIPValue.setText((String) details.get("IP"));

            //Device
            TextView deviceValue = (TextView) findViewById(R.id.history_details_dialog_device_value);
            deviceValue.setText((String) details.get("Device"));

            //Connection and SSID or Carrier
            if (details.get("Type") == null) {
                // A missing Type is treated like "SpeedTest". Matching is case-insensitive, and
                // any other value leaves the connection and SSID rows as the layout defines them.
                onlySpeedTest();
            } else if (((String) details.get("Type")).equalsIgnoreCase("SpeedTest")) {
                onlySpeedTest();
            } else if (((String) details.get("Type")).equalsIgnoreCase("TorvoDor")) {
                onlyTorvoDor();
            }

            //Histogram
            ArrayList<Double> defaultValues = new ArrayList<Double>();
            // Twenty zeros go in as DrawHistogram's second argument, and the same list is shared
            // by both histograms.
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);
            defaultValues.add(0d);

            Conversions conversions = new Conversions();

            // Each histogram view is added only when its stored list exists; the list first passes
            // through Conversions.speedHistogramFromParseToDoubleArray.
            if (details.get("dHist") != null) {
                LinearLayout downloadHistogram = (LinearLayout) findViewById(R.id.histogramLayout_Download);
                downloadHistogram.addView(new DrawHistogram(this, conversions.speedHistogramFromParseToDoubleArray((ArrayList) details.get("dHist")), defaultValues, null, null, false, null, 100));
            }

            if (details.get("uHist") != null) {
                LinearLayout uploadHistogram = (LinearLayout) findViewById(R.id.histogramLayout_Upload);
                uploadHistogram.addView(new DrawHistogram(this, conversions.speedHistogramFromParseToDoubleArray((ArrayList) details.get("uHist")), defaultValues, null, null, false, null, 100));
            }
        }
    }

    // Maps a signal level in dBm linearly to 0-100 %, between -95 dBm and -35 dBm
    private int dBmInPercent(double d) {
        if (d >= -35) {
            return 100;
        } else if (d >= -95) {
            // -65 dBm gives (60 - (65 - 35)) × 100 / 60 = 50 and -95 dBm gives 0; -35 dBm is
            // caught above as 100, so results stay within 0..100.
            return (int) ((double) (60d - (-d - 35d)) * 100d / 60d);
        }
        return 0;
    }

    /**
     * Fills the connection icon, its subtitle and the SSID row from the case-insensitive
     * "Connection" value; a null or unrecognised value hides the icon and both SSID views.
     */
    private void onlySpeedTest() {

        //Connection
        ImageView connection = (ImageView) findViewById(R.id.history_details_dialog_connection_value);

        String connectionStr = (String) details.get("Connection");
        TextView connectionSubValue = (TextView) findViewById(R.id.history_details_dialog_connection_value_subtype);
        if (connectionStr != null && connectionStr.equalsIgnoreCase("Wifi")) {

            //SignalStrength
            if (details.get("SignalStrength") != null) {
                int signalStrength = dBmInPercent(((Number) details.get("SignalStrength")).doubleValue());

                // Bands are quarters of the percentage. -60 dBm is 58% and shows three bars; -65
                // dBm is exactly 50%, so the strict comparison drops it to two bars; 0% shows
                // none.
                if (signalStrength > 75) {
                    connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi4Bars));
                } else if (signalStrength > 50) {
                    connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi3Bars));
                } else if (signalStrength > 25) {
                    connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi2Bars));
                } else if (signalStrength > 0) {
                    connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi1Bars));
                } else {
                    connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi0Bars));
                }
                // Recomputes the same percentage for the subtitle, for example "50%".
                String connectionSub = "" + dBmInPercent(((Number) details.get("SignalStrength")).doubleValue()) + "%";
                connectionSubValue.setText(connectionSub);
            } else {
                // Without a stored signal level, a generic Wi-Fi icon is shown and the subtitle is
                // not set.
                connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionWiFi));
            }

            //SSID
            TextView ssidValue = (TextView) findViewById(R.id.history_details_dialog_ssid_value);
            ssidValue.setText((String) details.get("SSID"));
        } else if (connectionStr != null && connectionStr.equalsIgnoreCase("Cellular")) {
            // Cellular reuses the SSID row for the carrier name and relabels its heading, and the
            // subtitle shows "ConnectionSub".
            connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionCellular));

            //Connection subtype
            String connectionSub = (String) details.get("ConnectionSub");
            connectionSubValue.setText(connectionSub);

            //Carrier
            TextView ssidValue = (TextView) findViewById(R.id.history_details_dialog_ssid_value);
            ssidValue.setText((String) details.get("Carrier"));

            TextView ssid = (TextView) findViewById(R.id.history_details_dialog_ssid);
            ssid.setText(getResources().getString(R.string.Carrier));
        } else if (connectionStr != null && connectionStr.equalsIgnoreCase("Ethernet")) {
            // Ethernet keeps the icon but hides both SSID views; the subtitle is not set.
            connection.setImageResource(getAttributes.getDrawableByAttributeId(this, R.attr.connectionEthernet));

            TextView ssidValue = (TextView) findViewById(R.id.history_details_dialog_ssid_value);
            ssidValue.setVisibility(View.GONE);

            TextView ssid = (TextView) findViewById(R.id.history_details_dialog_ssid);
            ssid.setVisibility(View.GONE);
        } else {
            connection.setVisibility(View.GONE);

            TextView ssidValue = (TextView) findViewById(R.id.history_details_dialog_ssid_value);
            ssidValue.setVisibility(View.GONE);

            TextView ssid = (TextView) findViewById(R.id.history_details_dialog_ssid);
            ssid.setVisibility(View.GONE);
        }
    }

    /**
     * Relabels the connection heading and picks the icon from "Venue"; "Home" and "Office" map to
     * the private and work drawables, and an unlisted venue leaves the icon unchanged. "Venue"
     * must be present, because equalsIgnoreCase is called on it directly.
     */
    private void onlyTorvoDor() {
        TextView venueText = (TextView) findViewById(R.id.history_details_dialog_connection);
        venueText.setText(getResources().getString(R.string.NameTheSpotTitle));

        //Venue
        String venue = (String) details.get("Venue");

        ImageView testTypeIcon = (ImageView) findViewById(R.id.history_details_dialog_connection_value);

        if (venue.equalsIgnoreCase("Hotel")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_hotel);
        } else if (venue.equalsIgnoreCase("Cafe")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_cafe);
        } else if (venue.equalsIgnoreCase("Restaurant")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_restaurant);
        } else if (venue.equalsIgnoreCase("Bar")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_bar);
        } else if (venue.equalsIgnoreCase("Store")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_store);
        } else if (venue.equalsIgnoreCase("Street")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_street);
        } else if (venue.equalsIgnoreCase("Home")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_private);
        } else if (venue.equalsIgnoreCase("Office")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_work);
        } else if (venue.equalsIgnoreCase("Other")) {
            testTypeIcon.setImageResource(R.drawable.venue_blue_other);
        }

        //ConnectedTo
        TextView ssidValue = (TextView) findViewById(R.id.history_details_dialog_ssid_value);
        // The SSID row keeps its own heading here and shows the stored "SSID".
        ssidValue.setText((String) details.get("SSID"));
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Only the back view is registered with this listener, so its id is the only one handled.
        if (id == R.id.history_details_dialog_back) {
            this.finish();
        }
    }

    /**
     * These lifecycle overrides only delegate to Activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
