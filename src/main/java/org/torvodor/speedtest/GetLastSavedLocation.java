package org.torvodor.speedtest;

import android.content.Context;
import android.location.Location;

public class GetLastSavedLocation {	

	public Location getLastLocation(Context context) {
		Location output = new Location("");
		float latitude = context.getSharedPreferences("Location", 0).getFloat("LastLatitude", 0);
		float longitude = context.getSharedPreferences("Location", 0).getFloat("LastLongitude", 0);

		// A stored 0,0 is the read default and means nothing is saved, so null is returned.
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
		// Two separate asynchronous edits.
		context.getSharedPreferences("Location", 0).edit().putFloat("LastLatitude", latitude).apply();
		context.getSharedPreferences("Location", 0).edit().putFloat("LastLongitude", longitude).apply();
	}
}
