package org.torvodor.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.general.GetAttributes;
import org.torvodor.speedspotlibrary.R;

/**
 * HistoryListAdapter handles the type, name, comment and test results of the tests in the history view.
 */
@SuppressLint("DefaultLocale")
public class HistoryListAdapter extends ArrayAdapter<HashMap<String, Object>> {

	/**
	 * Variable for class which gets attributes which handle the correct images.
	 */
	GetAttributes getAttributes = new GetAttributes();

	/**
	 * Creates class of the HistoryListAdapter class.
	 * 
	 * @param context
	 * @param listItem
	 *            list which contains all tests
	 */
	public HistoryListAdapter(Context context, ArrayList<HashMap<String, Object>> listItem) {
		// pass context and data to the custom adapter
		super(context, R.layout.history_list_item, listItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get data item for this position
		HashMap<String, Object> listItem = getItem(position);

		// inflates the row layout from the history_list_item layout resource file
		convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, null);

		// An item without a Type is shown as a speed test; any other unknown Type sets no icon.
		if (listItem.get("Type") == null) {
			speedTestOptions(convertView, listItem);
		} else {
			if (((String) listItem.get("Type")).equalsIgnoreCase("SpeedTest")) {
				speedTestOptions(convertView, listItem);
			} else if (((String) listItem.get("Type")).equalsIgnoreCase("TorvoDor")) {
				torvoDorOptions(convertView, listItem);
			}
		}

		// if name is given, display it
		if (listItem.get("Name") != null) {
			String name = (String) listItem.get("Name");
			TextView tvName = (TextView) convertView.findViewById(R.id.history_list_item_name);
			tvName.setVisibility(View.VISIBLE);
			tvName.setText(name);
		}

		// if comment is given, display it
		if (listItem.get("Comment") != null) {
			String comment = (String) listItem.get("Comment");
			// "Empty Password" is hidden exactly like an empty comment.
			if (!comment.equalsIgnoreCase("Empty Password")) {
				if (!comment.equalsIgnoreCase("")) {
					TextView tvComment = (TextView) convertView.findViewById(R.id.history_list_item_comment);
					tvComment.setVisibility(View.VISIBLE);
					tvComment.setText(comment);
				}
			}
		}

		// displays the date of the test
		String dateString = (String) listItem.get("SimpleTestDate");
		TextView tvDate = (TextView) convertView.findViewById(R.id.history_list_item_date);
		tvDate.setText(dateString);

		// displays the time when the test was made
		String time = (String) listItem.get("Time");
		TextView tvTime = (TextView) convertView.findViewById(R.id.history_list_item_time);
		tvTime.setText(time);

		// if ping is given, display it
		if (listItem.get("Ping") != null) {
			float ping = ((Number) listItem.get("Ping")).floatValue();
			// String.format uses the default locale, so the decimal separator follows the device
			// language.
			String pingString = String.format("%.0f", ping);
			TextView tvPing = (TextView) convertView.findViewById(R.id.history_list_item_ping);
			tvPing.setText(pingString);
			tvPing.setTextColor(pingColor(ping));
		}

		// if download is given, display it
		if (listItem.get("Download") != null) {
			float download = ((Number) listItem.get("Download")).floatValue();
			String downloadString = String.format("%.2f", download);
			TextView tvDownload = (TextView) convertView.findViewById(R.id.history_list_item_download);
			tvDownload.setText(downloadString);
			// Download is halved before colouring, so its thresholds fall at twice the upload ones
			// (green from 12 instead of 6).
			tvDownload.setTextColor(speedColor(download / 2));
		}

		// if upload is given, display it
		if (listItem.get("Upload") != null) {
			float upload = ((Number) listItem.get("Upload")).floatValue();
			String uploadString = String.format("%.2f", upload);
			TextView tvUpload = (TextView) convertView.findViewById(R.id.history_list_item_upload);
			tvUpload.setText(uploadString);
			tvUpload.setTextColor(speedColor(upload));
		}

		return convertView;
	}

	/**
	 * Returns the color of the speed depending on the given speed. It is used to color the speed test results.
	 * 
	 * Becomes red when speed is low, orange for normal speed, becoming yellow-green for higher speed and becoming green when ultra high speed
	 * is achieved.
	 * 
	 * @param speed
	 * @return speed color in rgb code as integer
	 */
	private int speedColor(float speed) {
		int R;
		int G;
		int B;
		if (speed >= 6) {
			R = 121;
			G = 190;
			B = 41;
		} else if (speed > 3) {
			// The download value reaches here already halved, so with download 8 this branch sees
			// 4: R = -43*4+383 = 211, G = 13*4+108 = 160. The pieces roughly meet at the edges
			// (speed 3 gives 254,147 from above and 252,147 from below).
			R = (int) (-43 * speed + 383);
			G = (int) (13 * speed + 108);
			B = 41;
		} else if (speed > 1) {
			R = (int) (31 * speed + 159);
			G = (int) (51 * speed - 5.5);
			B = 41;
		} else {
			R = 190;
			G = 46;
			B = 41;
		}
		return getIntFromColor(R, G, B);
	}

	/**
	 * Returns the color of the ping depending on the given ping. It is used to color the ping test results.
	 * 
	 * @param ping
	 * @return ping color in rgb code as integer
	 */
	private int pingColor(float ping) {
		int R;
		int G;
		int B;
		if (ping < 50) {
			R = 121;
			G = 190;
			B = 41;
		} else if (ping < 150) {
			// Red rises one step per ms: ping 50 gives 105, ping 149 gives 204.
			R = (int) (1 * ping + 55.5);
			G = (int) (0 * ping + 210.5);
			B = 41;
		} else if (ping < 300) {
			// Runs from where the previous piece ends (205.5, 210.5) to the red used from 300.
			R = (int) (205.5 - (205.5 - 190) * (ping - 150) / 150);
			G = (int) (210.5 - (210.5 - 46) * (ping - 150) / 150);
			B = 41;
		} else {
			R = 190;
			G = 46;
			B = 41;
		}
		return getIntFromColor(R, G, B);
	}

	/**
	 * Returns color from RGB.
	 * 
	 * @param Red
	 * @param Green
	 * @param Blue
	 * @return color in rgb code as integer
	 */
	private int getIntFromColor(int Red, int Green, int Blue) {
		// Each channel keeps only its low 8 bits, so a value above 255 wraps instead of clamping
		// (314 becomes 58) and a negative one wraps too.
		return 0xFF000000 | ((Red << 16) & 0x00FF0000) | ((Green << 8) & 0x0000FF00) | (Blue & 0x000000FF);
	}

	/**
	 * Converts dBm into percentage.
	 * 
	 * @param dBm
	 * @return percentage
	 */
	private int dBmInPercent(double dBm) {
		int percentage;
		if (dBm >= -35) {
			percentage = 100;
		} else if (dBm >= -95) {
			// Linear from -35 dBm (100) down to -95 dBm (0); e.g. -65 dBm gives (60-30)*100/60 =
			// 50.
			percentage = (int) (((60 - (-dBm - 35)) * 100) / 60);
		} else {
			percentage = 0;
		}
		return percentage;
	}

	/**
	 * Starts speed test options in the history view and sets up correct images for corresponding speed test.
	 * 
	 * @param convertView
	 * @param listItem
	 */
	private void speedTestOptions(View convertView, HashMap<String, Object> listItem) {
		Drawable replacementDrawable;

		SymbolsForHistory symbolsForHistory = new SymbolsForHistory();

		String testConnectionType = (String)listItem.get("Connection");

		ImageView testTypeIcon = (ImageView) convertView.findViewById(R.id.history_list_item_icon);
		// Wifi
		if(testConnectionType == null){
			// A missing connection keeps the icon's space, while an unrecognised type below uses
			// GONE and collapses it.
			testTypeIcon.setVisibility(View.INVISIBLE);
		} else if (testConnectionType.equalsIgnoreCase("Wifi")) {
			if (listItem.get("SignalStrength") != null) {
				// SignalStrength must be stored as a Double; any other numeric type throws
				// ClassCastException here, unlike Ping, Download and Upload, which accept any
				// Number.
				int signalStrength = dBmInPercent((Double) listItem.get("SignalStrength"));
				if (signalStrength > 75) {
					testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi4Bars));
				} else if (signalStrength > 50) {
					testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi3Bars));
				} else if (signalStrength > 25) {
					testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi2Bars));
				} else if (signalStrength > 0) {
					testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi1Bars));
				} else {
					testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi0Bars));
				}
			} else {
				testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionWiFi));
			}
			// A symbol registered for this SSID replaces the signal-bar icon and tints it with its
			// colour.
			if((replacementDrawable = symbolsForHistory.drawableForIdentifier(getContext(), (String) listItem.get("SSID"), false)) != null) {
				testTypeIcon.setImageDrawable(replacementDrawable);
				testTypeIcon.setColorFilter(symbolsForHistory.colorForKey(symbolsForHistory.getSymbolColorKeyForIdentifier(getContext(), (String) listItem.get("SSID"))));
			}
		}
		// Cellular
		else if(testConnectionType.equalsIgnoreCase("Cellular")){
			testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionCellular));
			String cellIdentifier = null;
			// Keys: <ConnectionSub><Carrier>
			if((listItem.get("ConnectionSub") != null) && (listItem.get("Carrier") != null)){
				// Both parts are joined without a separator, e.g. "A" and "B" give the identifier
				// "AB".
				cellIdentifier = "" + listItem.get("ConnectionSub") + listItem.get("Carrier");
			} else if (listItem.get("ConnectionSub") != null){
				cellIdentifier = "" + listItem.get("ConnectionSub");
			} else if (listItem.get("Carrier") != null){
				cellIdentifier = "" + listItem.get("Carrier");
			}
			if(cellIdentifier != null) {
				if ((replacementDrawable = symbolsForHistory.drawableForIdentifier(getContext(), cellIdentifier, false)) != null) {
					testTypeIcon.setImageDrawable(replacementDrawable);
					testTypeIcon.setColorFilter(symbolsForHistory.colorForKey(symbolsForHistory.getSymbolColorKeyForIdentifier(getContext(), cellIdentifier)));
				}
			}
		}
		// Ethernet
		else if(testConnectionType.equalsIgnoreCase("Ethernet")){
			testTypeIcon.setImageResource(getAttributes.getDrawableByAttributeId(getContext(), R.attr.connectionEthernet));
			if((replacementDrawable = symbolsForHistory.drawableForIdentifier(getContext(), "Ethernet", false)) != null) {
				testTypeIcon.setImageDrawable(replacementDrawable);
				testTypeIcon.setColorFilter(symbolsForHistory.colorForKey(symbolsForHistory.getSymbolColorKeyForIdentifier(getContext(), "Ethernet")));
			}
		}
		else
			testTypeIcon.setVisibility(View.GONE);

		// A stored Symbol is applied last and overrides any connection or SSID icon chosen above.
		if((replacementDrawable = symbolsForHistory.drawableForSymbolsColorKey(getContext(), (String) listItem.get("Symbol"), false)) != null)
		{ testTypeIcon.setImageDrawable(replacementDrawable);
		  testTypeIcon.setColorFilter(symbolsForHistory.colorForKey((String) listItem.get("Symbol")));
		}
	}



	/**
	 * Sets up correct images for corresponding speedspots that are shown in the history list view.
	 * 
	 * @param convertView
	 * @param listItem
	 */
	private void torvoDorOptions(View convertView, HashMap<String, Object> listItem) {

		String venue = (String) listItem.get("Venue");

		ImageView testTypeIcon = (ImageView) convertView.findViewById(R.id.history_list_item_icon);
		// Venue must be non-null or this throws; an unmatched venue leaves the layout's own image.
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
	}
}
