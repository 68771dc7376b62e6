/*
 * Stores the last known latitude and longitude as floats in the "Location" preferences file and
 * reads them back as a Location, returning null when both stored values are exactly zero.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.location.Location;

public class GetLastSavedLocation {	

	public Location getLastLocation(Context context) {
		Location output = new Location("");
		float latitude = context.getSharedPreferences("Location", Context.MODE_PRIVATE).getFloat("LastLatitude", 0);
		float longitude = context.getSharedPreferences("Location", Context.MODE_PRIVATE).getFloat("LastLongitude", 0);

		// Both keys default to 0 when never written, so this branch also runs before
		// setLastLocation has ever been called.
		if (latitude == 0 && longitude == 0) {
			output= null;
		} else {
			output.setLatitude(latitude);
			output.setLongitude(longitude);
			//extremly large accurancy...
			output.setAccuracy(999);
		}
		return output;
	}

	public void setLastLocation(Context context, float latitude, float longitude) {
		context.getSharedPreferences("Location", Context.MODE_PRIVATE).edit().putFloat("LastLatitude", latitude).apply();
		context.getSharedPreferences("Location", Context.MODE_PRIVATE).edit().putFloat("LastLongitude", longitude).apply();
	}
}
