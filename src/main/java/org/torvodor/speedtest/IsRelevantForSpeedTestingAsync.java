/*
 * Asks a remote service whether a speed test should run on the current WiFi network, and passes
 * the yes/no answer to a listener on the UI thread. The constructor captures the SSID, position,
 * accuracy, optional hotel ids and test type. doInBackground checks these values, posts them as
 * JSON and reads the reply's "check" flag, storing any returned check id through HotelIds.
 * onPostExecute then forwards the answer.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.torvodor.speedspotapi.SpeedTestAPIExtras;
import org.torvodor.support.ServerRequests;

public class IsRelevantForSpeedTestingAsync extends AsyncTask<String, Object, Boolean> {

	private SpeedTestAPIExtras.OnShouldSpeedTestBePerformed listener;
	String ssid, testType;
	Context context;
	Double latitude, longitude, horizontalAccuracy;
	List<Integer> hotelIds;

	public IsRelevantForSpeedTestingAsync(Context context, SpeedTestAPIExtras.OnShouldSpeedTestBePerformed listener, String ssid, double latitude, double longitude, double horizontalAccuracy, List<Integer> hotelIds, String testType) {
		this.listener = listener;
		this.ssid = ssid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.horizontalAccuracy = horizontalAccuracy;
		this.hotelIds = hotelIds;
		this.context = context;
		this.testType = testType;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		boolean tmpReturnValue = false;

		//Return false if SSID, latitude, longitude or horizontalAccuracy is missing
		if (ssid == null || latitude == null || longitude == null || horizontalAccuracy == null) {
			tmpReturnValue = false;
		} else {
			// Rejects only the exact coordinate pair (0, 0), because latitude == 0 unboxes the
			// Double: (0.0, 0.0) returns false, while (0.0, 5.0) goes on to the request.
			if (latitude.doubleValue() == longitude.doubleValue() && latitude == 0) {
				tmpReturnValue = false;
			} else {

				try {
					JSONObject json = new JSONObject();
					json.put("ssid", ssid);
					json.put("lat", latitude);
					json.put("lon", longitude);
					// Accuracy is truncated toward zero before sending, so 12.9 is sent as 12.
					json.put("hAccuracy", horizontalAccuracy.intValue());

					String bundleIdentifier = new Identifier().appIdentifier(context);
					if (bundleIdentifier != null) {
						json.put("provider", bundleIdentifier);
					}

					if (testType != null) {
						json.put("testType", testType);
					}

					if (hotelIds != null) {
						JSONArray jsonArray = new JSONArray();
						for (Integer tmpNbr : hotelIds) {
							if (tmpNbr != null) {
								jsonArray.put(tmpNbr);
							}
						}
						if (jsonArray.length() > 0) {
							json.put("hotelIds", jsonArray);
						}
					}

					// A null reply is treated as a no, the same as a negative check.
					String result = new ServerRequests().postJsonRequestWithResponse("https://api.speedtest-provider.example/wificheck", 10 * 1000, json);

					if (result != null) {
						JSONObject resultJSON = new JSONObject(result);
						// The cast needs "check" to be a JSON boolean. Any other type throws
						// ClassCastException, and the catch below turns it into false, as it does
						// for a reply that is not valid JSON.
						if (resultJSON.has("check") && (Boolean) resultJSON.get("check")) {

							if (resultJSON.has("wificheckId")) {
								new HotelIds().setLastCheckId(context, resultJSON.getInt("wificheckId"), ssid);

							}

							// Returns at once on a positive check, after storing wificheckId with
							// the SSID when the reply includes one.
							return true;
						} else {
							tmpReturnValue = false;
						}
					} else {
						tmpReturnValue = false;
					}

				} catch (Exception e) {
					tmpReturnValue = false;
				}
			}
		}

		return tmpReturnValue;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result reaches the listener as false, so the listener always gets a plain
		// boolean; with no listener, nothing happens.
		if (result != null) {
			if (listener != null) {
				listener.onResult(result);
			}
		} else {
			if (listener != null) {
				listener.onResult(false);
			}
		}
	}
}
