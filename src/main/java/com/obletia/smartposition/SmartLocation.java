/*
 * Holds one position fix with its source, accuracy, motion and mock flag, plus an explicit valid
 * flag so that an empty value can be told apart from a fix at 0,0. Positions enter through
 * setLocation, which marks the value valid and stamps it. The Android constructor, fromJSON and
 * copyLocation all start from a full overwrite, so no field survives from an earlier value. toJSON
 * and fromJSON round-trip the fields, and duration and distance work on whatever is stored, which
 * is invalidate's zeros when the value is invalid.
 */
package com.obletia.smartposition;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.obletia.util.TimeSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable location value. An invalid one holds no position; setLocation makes it valid. The
 * timestamp is in TimeSource milliseconds and duration() is the age measured from it.
 */
public final class SmartLocation {

	/**
	 * Set only by setLocation or by a copy. The other setters leave it alone, so setting altitude
	 * or speed on an invalid value does not make it valid.
	 */
	private boolean valid;
	/**
	 * Null after invalidate, and also when JSON named an unknown source.
	 */
	private SmartPosition.SourceType sourceType;
	private double latitude;
	private double longitude;
	private double altitude;
	private float accuracy;
	private float speed;
	private float azimuth;
	private boolean mock;
	/**
	 * Stays 0 while the value is invalid, so duration() of an invalid value equals
	 * TimeSource.now().
	 */
	private long timestamp;

	public SmartLocation() {
		invalidate();
	}

	/**
	 * A null fix gives an invalid location. The age counts from now, when the fix is received, so
	 * it does not depend on the clock that stamped the fix.
	 */
	public SmartLocation(Location location) {

		invalidate();

		if (location != null) {
			// setLocation goes first because it marks the value valid and stamps it; the remaining
			// fields are filled in after it.
			setLocation(sourceTypeOf(location.getProvider()),
				location.getLatitude(),
				location.getLongitude());
			accuracy = location.getAccuracy();
			speed = location.getSpeed();
			azimuth = location.getBearing();
			altitude = location.getAltitude();
			// isFromMockProvider exists from API level 18, so older devices always report false.
			mock = Build.VERSION.SDK_INT >= 18 && location.isFromMockProvider();
		}
	}

	/**
	 * Any provider name other than the GPS and network ones, null included, counts as PASSIVE.
	 */
	private static SmartPosition.SourceType sourceTypeOf(String provider) {

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			return SmartPosition.SourceType.GPS;
		}
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			return SmartPosition.SourceType.NETWORK;
		}
		return SmartPosition.SourceType.PASSIVE;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void invalidate() {
		valid = false;
		sourceType = null;
		latitude = 0;
		longitude = 0;
		altitude = 0;
		accuracy = 0;
		speed = 0;
		azimuth = 0;
		mock = false;
		timestamp = 0;
	}

	public final void copyLocation(SmartLocation source) {
		// Copies every field, including valid and the timestamp, so the copy keeps the source's
		// age instead of being restamped.
		valid = source.valid;
		sourceType = source.sourceType;
		latitude = source.latitude;
		longitude = source.longitude;
		altitude = source.altitude;
		accuracy = source.accuracy;
		speed = source.speed;
		azimuth = source.azimuth;
		mock = source.mock;
		timestamp = source.timestamp;
	}

	/**
	 * Null, or an object without a position, leaves the location invalid.
	 */
	public final void fromJSON(JSONObject json) {

		invalidate();

		// Both coordinates must be present. The other keys are optional and default to 0 or false.
		if (json != null && json.has("latitude") && json.has("longitude")) {
			SmartPosition.SourceType type = null;
			try {
				// valueOf throws IllegalArgumentException for any name that is not a constant, and
				// the catch turns that into a null source.
				type = SmartPosition.SourceType.valueOf(json.optString("source", ""));
			} catch (IllegalArgumentException e) {
				// Unknown source; kept as null
			}
			setLocation(type, json.optDouble("latitude", 0), json.optDouble("longitude", 0));
			setAltitude(json.optDouble("altitude", 0));
			setAccuracy(json.optDouble("accuracy", 0));
			setSpeed(json.optDouble("speed", 0));
			setAzimuth(json.optDouble("azimuth", 0));
			setIsMock(json.optBoolean("mock", false));
			// setLocation has just stamped the value with now, so without a "time" key it counts
			// as fresh; with one, the stored age is restored.
			timestamp = json.optLong("time", timestamp);
		}
	}

	/**
	 * An invalid location gives an empty object, which fromJSON reads back as invalid.
	 */
	public final JSONObject toJSON() throws JSONException {

		JSONObject json = new JSONObject();
		if (valid) {
			// A null source is left out of the object, and fromJSON reads the missing key back as
			// null.
			if (sourceType != null) {
				json.put("source", sourceType.name());
			}
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("altitude", altitude);
			// The float fields are widened to double here; fromJSON narrows them back through the
			// setters.
			json.put("accuracy", (double) accuracy);
			json.put("speed", (double) speed);
			json.put("azimuth", (double) azimuth);
			json.put("mock", mock);
			json.put("time", timestamp);
		}
		return json;
	}

	public final void setTimestampToNow() {
		timestamp = TimeSource.now();
	}

	/**
	 * Age in milliseconds. Negative when the timestamp lies ahead of the clock.
	 */
	public final long duration() {
		// Example: stamped at 1000 and read at 4000 gives 3000.
		return TimeSource.now() - timestamp;
	}

	/**
	 * Distance in metres along the WGS84 ellipsoid.
	 */
	public final double distance(SmartLocation other) {
		float[] results = new float[1];
		// The one-element array receives only the distance; the bearings that distanceBetween can
		// also return would need a longer array.
		Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
		return results[0];
	}

	/**
	 * A new position: marks the location valid and stamps it now. Other fields are kept.
	 */
	public final void setLocation(SmartPosition.SourceType type, double latitude, double longitude) {
		valid = true;
		sourceType = type;
		this.latitude = latitude;
		this.longitude = longitude;
		// Every new position resets the age to zero; fromJSON overwrites this stamp when it has a
		// stored time.
		timestamp = TimeSource.now();
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final double getAltitude() {
		return altitude;
	}

	public final void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	/**
	 * Radius in metres.
	 */
	public final float getAccuracy() {
		return accuracy;
	}

	public final void setAccuracy(double accuracy) {
		// Stored as a float, so a double such as 0.1 comes back as the nearest float value.
		this.accuracy = (float) accuracy;
	}

	/**
	 * Metres per second.
	 */
	public final float getSpeed() {
		return speed;
	}

	public final void setSpeed(double speed) {
		this.speed = (float) speed;
	}

	/**
	 * Bearing in degrees.
	 */
	public final float getAzimuth() {
		return azimuth;
	}

	public final void setAzimuth(double azimuth) {
		this.azimuth = (float) azimuth;
	}

	public final boolean isMock() {
		return mock;
	}

	public final void setIsMock(boolean mock) {
		this.mock = mock;
	}

}
