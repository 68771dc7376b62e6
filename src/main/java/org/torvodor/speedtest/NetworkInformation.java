/*
 * Reads the device's current connection and keeps speed-test bookkeeping in SharedPreferences.
 * Per-network state (tested-before flags, counts, last test times, unfinished flags) lives in a
 * preferences file named after the SSID as returned by stringWithoutPathSeperators. Global values
 * live in fixed files: GeneralNetworkStats, NetworkTestGeneralSettings, LastConnectionChange,
 * NetworksDefaultUploadMethod and Settings. getConnectionType alone decides the connection kind,
 * and the connectionIs checks, the SSID lookups and the "WiFi_"/"Cell_" network IDs all build on
 * it. addNetworkTestResults is the writer that updates the per-SSID counters and the
 * tested-network lists together.
 */
package org.torvodor.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.torvodor.support.CleanString;

public class NetworkInformation {

	Context context;
	Gson gson = new Gson();
	CleanString stringCleaner = new CleanString();

	public NetworkInformation(Context callingApplication) {
		this.context = callingApplication;
	}

	/**
	 * Returns an empty list when nothing has been stored yet; otherwise it deserializes the JSON
	 * string array kept under AllTestedNetworks.
	 */
	public ArrayList<String> getTestedNetworks() {

		String networkString = context.getSharedPreferences("NetworkTestGeneralSettings", Context.MODE_PRIVATE).getString("AllTestedNetworks", null);

		ArrayList<String> tmpReturnValue = new ArrayList<>();
		if (networkString != null) {
			Type type = new TypeToken<ArrayList<String>>() {
			}.getType();
			tmpReturnValue = gson.fromJson(networkString, type);
		}

		return tmpReturnValue;
	}

	/**
	 * Appends without checking for duplicates, so it relies on addNetworkTestResults calling it
	 * only while the per-SSID NetworkTestedBefore flag is still unset.
	 */
	public void addNetworkToTestedNetworks(String ssid) {

		ArrayList<String> tmpReturnValue = getTestedNetworks();

		tmpReturnValue.add(stringCleaner.stringWithoutPathSeperators(ssid));

		String json = gson.toJson(tmpReturnValue);
		context.getSharedPreferences("NetworkTestGeneralSettings", Context.MODE_PRIVATE).edit().putString("AllTestedNetworks", json).apply();
	}

	/**
	 * Works like addNetworkToTestedNetworks but on the AllHiddenTestedNetworks list, reading it
	 * directly instead of through a getter.
	 */
	public void addNetworkToHiddenTestedNetworks(String ssid) {

		String hiddenNetworkString = context.getSharedPreferences("NetworkTestGeneralSettings", Context.MODE_PRIVATE).getString("AllHiddenTestedNetworks", null);

		ArrayList<String> tmpReturnValue = new ArrayList<>();
		if (hiddenNetworkString != null) {
			Type type = new TypeToken<ArrayList<String>>() {
			}.getType();
			tmpReturnValue = gson.fromJson(hiddenNetworkString, type);
		}

		tmpReturnValue.add(stringCleaner.stringWithoutPathSeperators(ssid));

		String json = gson.toJson(tmpReturnValue);
		context.getSharedPreferences("NetworkTestGeneralSettings", Context.MODE_PRIVATE).edit().putString("AllHiddenTestedNetworks", json).apply();
	}

	/**
	 * Each per-SSID getter opens the preferences file named by the cleaned SSID, so two SSIDs that
	 * clean to the same string share one set of counters and flags.
	 */
	public Boolean networkTestedBefore(String SSID) {
		//Gets if the network is tested before
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getBoolean("NetworkTestedBefore", false);
	}

	public Boolean networkHiddenTestedBefore(String SSID) {
		//Gets if the network is hidden tested before
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getBoolean("NetworkHiddenTestedBefore", false);
	}

	public Boolean testNetwork(String SSID) {
		// Defaults to true, so a network with no stored TestNetwork value counts as one to test.
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getBoolean("TestNetwork", true);
	}

	public Long lastTestedInMillis(String SSID) {
		//Gets en returns the last moment this SSID was tested
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getLong("LastTestedInMillis", 0L);
	}

	public Long lastHiddenTestedInMillis(String SSID) {
		//Gets en returns the last moment this SSID was hidden tested
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getLong("LastHiddenTestedInMillis", 0L);
	}

	public Long lastTestInMillis() {
		//Gets en returns the last moment any network was tested
		return context.getSharedPreferences("GeneralNetworkStats", Context.MODE_PRIVATE).getLong("LastTestInMillis", 0L);
	}

	public int numberOfTests(String SSID) {
		//Gets en returns the number of tests of this SSID
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getInt("NumberOfTests", 0);
	}

	public int numberOfHiddenTests(String SSID) {
		//Gets en returns the number of hidden tests plus the number of tests of this SSID
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getInt("NumberOfHiddenTests", 0) + numberOfTests(SSID);
	}

	/**
	 * Read together with waitIfBusy, which defaults to true, after setTestFinished removes both
	 * keys a network reports not unfinished and wait-if-busy.
	 */
	public Boolean testUnfinished(String SSID) {
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getBoolean("TestUnfinished", false);
	}

	public Boolean waitIfBusy(String SSID) {
		return context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getBoolean("WaitIfBusy", true);
	}

	/**
	 * Each flag is written through its own editor and apply call, so the two keys are stored as
	 * separate edits rather than one.
	 */
	public void setTestUnfinished(String SSID, Boolean waitIfBusy) {
		context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putBoolean("TestUnfinished", true).apply();
		context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putBoolean("WaitIfBusy", waitIfBusy).apply();
	}

	public void setTestFinished(String SSID) {
		context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().remove("TestUnfinished").apply();
		context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().remove("WaitIfBusy").apply();
	}

	public Long lastSuccessfulRepeatingTest() {
		//Gets en returns the last moment a repeating test succeeded
		return context.getSharedPreferences("GeneralNetworkStats", Context.MODE_PRIVATE).getLong("LastSuccessfulRepeatingTest", 0L);
	}

	/**
	 * With no stored value the getter returns 0, so the difference is the full current epoch time
	 * and the check is true on first use.
	 */
	public boolean lastRepeatingTestLongEnoughAgo() {
		//True if the last successful repeating test is more than a minute ago
		return System.currentTimeMillis() - lastSuccessfulRepeatingTest() > 60000;
	}

	public void setLastSuccessfulRepeatingTest() {
		context.getSharedPreferences("GeneralNetworkStats", Context.MODE_PRIVATE).edit().putLong("LastSuccessfulRepeatingTest", System.currentTimeMillis()).apply();
	}

	/**
	 * Does nothing for a null SSID. The hidden branch raises the raw NumberOfHiddenTests key and
	 * not numberOfHiddenTests(), because that method adds the normal-test count; using it would
	 * fold normal tests into the hidden counter. For example, with 2 hidden and 3 normal tests
	 * stored, the hidden key becomes 3. Both branches end with setTestFinished, which clears the
	 * unfinished markers set by setTestUnfinished.
	 */
	public void addNetworkTestResults(String SSID, boolean hiddenTest) {

		if (SSID != null) {
			if (hiddenTest) {
				if (!networkHiddenTestedBefore(stringCleaner.stringWithoutPathSeperators(SSID))) {
					Log.d("TestNetworks", "Network Added");
					addNetworkToHiddenTestedNetworks(stringCleaner.stringWithoutPathSeperators(SSID));

					context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putBoolean("NetworkHiddenTestedBefore", true).apply();
				}

				context.getSharedPreferences("GeneralNetworkStats", Context.MODE_PRIVATE).edit().putLong("LastHiddenTestInMillis", System.currentTimeMillis()).apply();
				context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putLong("LastHiddenTestedInMillis", System.currentTimeMillis()).apply();

				context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putInt("NumberOfHiddenTests", context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).getInt("NumberOfHiddenTests", 0) + 1).apply();

				setTestFinished(stringCleaner.stringWithoutPathSeperators(SSID));
			} else {

				if (!networkTestedBefore(stringCleaner.stringWithoutPathSeperators(SSID))) {
					Log.d("TestNetworks", "Network Added");
					addNetworkToTestedNetworks(stringCleaner.stringWithoutPathSeperators(SSID));

					context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putBoolean("NetworkTestedBefore", true).apply();
				}

				context.getSharedPreferences("GeneralNetworkStats", Context.MODE_PRIVATE).edit().putLong("LastTestInMillis", System.currentTimeMillis()).apply();
				context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putLong("LastTestedInMillis", System.currentTimeMillis()).apply();

				// The normal counter is read through numberOfTests, which returns the raw key, so
				// 3 stored tests become 4.
				context.getSharedPreferences(stringCleaner.stringWithoutPathSeperators(SSID), Context.MODE_PRIVATE).edit().putInt("NumberOfTests", numberOfTests(stringCleaner.stringWithoutPathSeperators(SSID)) + 1).apply();

				setTestFinished(stringCleaner.stringWithoutPathSeperators(SSID));
			}
		}
	}

	/**
	 * Returns null unless getConnectionType reports WiFi. WifiManager returns the SSID wrapped in
	 * double quotes when it decodes as UTF-8, and replace strips every quote character, including
	 * any inside the name. Any exception during the lookup also gives null.
	 */
	public String getCurrentSSID() {

		String ssid = null;

		if (connectionIsWiFi()) {

			try {
				//Get SSID Name
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				ssid = wifiManager.getConnectionInfo().getSSID();

				if (ssid != null) {
					ssid = ssid.replace("\"", "");
				}

			} catch (Exception e) {
				ssid = null;
			}
		}

		return ssid;
	}

	public String getCurrentBSSID() {

		String bssid = null;

		if (connectionIsWiFi()) {

			try {
				//Get BSSID Name
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				bssid = wifiManager.getConnectionInfo().getBSSID();

				if (bssid != null) {
					bssid = bssid.replace("\"", "");
				}

			} catch (Exception e) {
				bssid = null;
			}
		}

		return bssid;
	}

	/**
	 * False whenever no connected network was found, since the "Connection" entry is then absent;
	 * the three connectionIs checks each rebuild the map through getConnectionType.
	 */
	public Boolean connectionIsWiFi() {

		HashMap<String, Object> networkInformation = getConnectionType();
		if (networkInformation.get("Connection") != null && ((String) networkInformation.get("Connection")).equalsIgnoreCase("Wifi")) {

			return true;

		} else {

			return false;

		}
	}

	public Boolean connectionIsCellular() {

		HashMap<String, Object> networkInformation = getConnectionType();
		if (networkInformation.get("Connection") != null && ((String) networkInformation.get("Connection")).equalsIgnoreCase("Cellular")) {

			return true;

		} else {

			return false;

		}
	}

	public Boolean connectionIsEthernet() {

		HashMap<String, Object> networkInformation = getConnectionType();
		if (networkInformation.get("Connection") != null && ((String) networkInformation.get("Connection")).equalsIgnoreCase("Ethernet")) {

			return true;

		} else {

			return false;

		}
	}

	/**
	 * Leaves the map empty without a ConnectivityManager, without an active connected network, or
	 * for network types other than WiFi, mobile and Ethernet. Otherwise "Connection" is "Wifi",
	 * "Cellular" or "Ethernet". WiFi also adds "SignalStrength" as the RSSI integer in dBm when a
	 * WifiManager is available, and mobile adds "ConnectionSub" with the subtype name.
	 */
	@SuppressLint("NewApi")
	public HashMap<String, Object> getConnectionType() {
		HashMap<String, Object> objectStorage = new HashMap<>();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {

			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

				objectStorage.put("Connection", "Wifi");

				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					int signalStrength = wifiManager.getConnectionInfo().getRssi();
					objectStorage.put("SignalStrength", signalStrength);
				}

			} else if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

				objectStorage.put("Connection", "Cellular");

				objectStorage.put("ConnectionSub", activeNetworkInfo.getSubtypeName().toString());

			} else if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {

				objectStorage.put("Connection", "Ethernet");
			}
		}

		return objectStorage;
	}

	public String getCurrentCarrier() {

		// Stays "noCarrier" only when no TelephonyManager is available or the operator name is
		// null.
		String CarrorName = "noCarrier";

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getNetworkOperatorName() != null) {
				CarrorName = tm.getNetworkOperatorName();
			}
		}

		return CarrorName;
	}

	/**
	 * Builds the lookup key from the current connection, such as "WiFi_Home" for SSID Home or
	 * "Cell_" plus the carrier name, falling back to "noID". String concatenation turns a null
	 * SSID into "WiFi_null". A result of 0 means no method was ever stored for that key.
	 */
	public int getCurrentNetworksDefaultUploadMethod() {

		String networkID = "noID";

		if (connectionIsWiFi()) {
			networkID = "WiFi_" + getCurrentSSID();
		} else if (connectionIsCellular()) {
			networkID = "Cell_" + getCurrentCarrier();
		}

		return context.getSharedPreferences("NetworksDefaultUploadMethod", Context.MODE_PRIVATE).getInt(networkID, 0);
	}

	public void setCurrentNetworksDefaultUploadMethod(int defaultUploadMethod) {
		// Ignores 0, so 0 stays reserved as the value meaning no method stored.
		if (defaultUploadMethod != 0) {
			String networkID = "noID";

			if (connectionIsWiFi()) {
				networkID = "WiFi_" + getCurrentSSID();
			} else if (connectionIsCellular()) {
				networkID = "Cell_" + getCurrentCarrier();
			}

			context.getSharedPreferences("NetworksDefaultUploadMethod", Context.MODE_PRIVATE).edit().putInt(networkID, defaultUploadMethod).apply();
		}
	}

	/**
	 * Records the current connection ID and time; duplicateConnectionChangeNotification only reads
	 * this record, so callers must write it here for later checks to compare against.
	 */
	public void setLastConnectionChange() {

		String connectionID = "noConnection";
		if (connectionIsWiFi()) {
			connectionID = "WiFi_" + getCurrentSSID();
		} else if (connectionIsCellular()) {
			connectionID = "Cell_" + getCurrentCarrier();
		}

		context.getSharedPreferences("LastConnectionChange", Context.MODE_PRIVATE).edit().putString("LastID", connectionID).apply();
		context.getSharedPreferences("LastConnectionChange", Context.MODE_PRIVATE).edit().putLong("LastMillis", System.currentTimeMillis()).apply();
	}

	/**
	 * True only when the ID matches the stored one, ignoring case, and less than 30000 ms have
	 * passed. For example, a record at time t checked at t+10 s on the same SSID gives true, and
	 * at t+31 s gives false. The default "" never equals a built ID, since every ID is at least
	 * "noConnection".
	 */
	public boolean duplicateConnectionChangeNotification() {

		String connectionID = "noConnection";
		if (connectionIsWiFi()) {
			connectionID = "WiFi_" + getCurrentSSID();
		} else if (connectionIsCellular()) {
			connectionID = "Cell_" + getCurrentCarrier();
		}

		String lastConnectionID = context.getSharedPreferences("LastConnectionChange", Context.MODE_PRIVATE).getString("LastID", "");

		Long lastConnectionMillis = context.getSharedPreferences("LastConnectionChange", Context.MODE_PRIVATE).getLong("LastMillis", 0L);


		//If last conection is longer ago than 30 seconds it is a new connection
		return connectionID.equalsIgnoreCase(lastConnectionID) && System.currentTimeMillis() - lastConnectionMillis < 30000;
	}

	/**
	 * Scans every interface in enumeration order and returns the first non-loopback address of the
	 * requested family, without checking which interface carries it. Host addresses are
	 * uppercased, and an IPv6 zone turns "fe80::1%wlan0" into "FE80::1". Returns an empty string
	 * when nothing matches or an exception is thrown.
	 */
	public String cellularIP(boolean getIPV4) {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress().toUpperCase();
						boolean useIPv4 = inetAddress instanceof Inet4Address;

						if (getIPV4) {
							if (useIPv4) {
								return ipv4;
							}
						} else {
							if (!useIPv4) {
								int delim = ipv4.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? ipv4 : ipv4.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		return "";
	}

	/**
	 * Same scan as cellularIP; the two differ only in returning null instead of an empty string
	 * when no address is found.
	 */
	public String internalIP(boolean getIPV4) {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress().toUpperCase();
						boolean useIPv4 = inetAddress instanceof Inet4Address;

						if (getIPV4){
							if (useIPv4) {
								return ipv4;
							}
						} else{
							if (!useIPv4) {
								int delim = ipv4.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? ipv4 : ipv4.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Limits are stored in megabytes in the Settings file, using the Context passed in rather than
	 * the field. Storing -1 reads back as no limit.
	 */
	public void setCellularDataLimitDownloadMB(Context context, int cellularDataLimitMB) {
		context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putInt("CellularDownloadLimit", cellularDataLimitMB).apply();
	}

	public void setCellularDataLimitUploadMB(Context context, int cellularDataLimitMB) {
		context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putInt("CellularUploadLimit", cellularDataLimitMB).apply();
	}

	/**
	 * Adds a key only for a limit that is set (not -1), and converts it to bytes, so 100 MB
	 * becomes 104857600. An empty map means neither limit is set.
	 */
	public HashMap<String, Object> getCellularDataLimitsInByte(Context context) {

		HashMap<String, Object> tmpReturnValue = new HashMap<>();

		if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1) != -1) {
			tmpReturnValue.put("DownloadLimit", megabytesToBytes(context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1)));
		}

		if (context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1) != -1) {
			tmpReturnValue.put("UploadLimit", megabytesToBytes(context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1)));
		}

		return tmpReturnValue;
	}

	/**
	 * Returns null rather than the -1 marker when no download limit is stored, so callers can tell
	 * "unset" from a real value.
	 */
	public Integer getCellularDataLimitDownload(Context context) {

		Integer tmpReturnValue = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularDownloadLimit", -1);

		if (tmpReturnValue == -1) {
			return null;
		} else {
			return tmpReturnValue;
		}
	}

	public Integer getCellularDataLimitUpload(Context context) {

		Integer tmpReturnValue = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("CellularUploadLimit", -1);

		if (tmpReturnValue == -1) {
			return null;
		} else {
			return tmpReturnValue;
		}
	}

	/**
	 * Uses int arithmetic: inputs from 0 to 2047 MB fit, while 2048 MB wraps to Integer.MIN_VALUE.
	 */
	private int megabytesToBytes(int MB) {
		return MB * 1024 * 1024;
	}
}
