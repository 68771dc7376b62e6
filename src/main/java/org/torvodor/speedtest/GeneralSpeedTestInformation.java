/*
 * Gathers the device, network, app and time context of a speed test into one map.
 * getGeneralInformation copies the caller's map and adds connection details from
 * NetworkInformation. For Wifi it also adds the key management names of the current network, the
 * SSID, the BSSID and the internal IP; for Cellular and Ethernet only the internal IP. The helpers
 * signal failure with null or 0, and most keys are added only when a value was found.
 */
package org.torvodor.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GeneralSpeedTestInformation {

    private Context context;

    public GeneralSpeedTestInformation(Context context){
        this.context = context;
    }

    /**
     * Returns a new map and leaves speedTestData unchanged. Keys from getConnectionType overwrite
     * same-named input keys, and the keys set below overwrite both.
     */
    protected HashMap<String,Object> getGeneralInformation(HashMap<String,Object> speedTestData) {

        HashMap<String,Object> data = new HashMap<>();
        data.putAll(speedTestData);

        NetworkInformation networkInformation = new NetworkInformation(context);

        HashMap<String,Object> connectionInfos = networkInformation.getConnectionType();
        data.putAll(connectionInfos);
        // Connection is compared case-insensitively; any other value, or a missing key, adds no
        // network-specific details.
        if(connectionInfos.get("Connection") != null){
            if (((String)connectionInfos.get("Connection")).equalsIgnoreCase("Wifi")) {
                String encryptionType = getEncryptionType(context);
                // EncryptionType is stored even when getEncryptionType returns null.
                data.put("EncryptionType", encryptionType);


                String ssid = networkInformation.getCurrentSSID();
                if(ssid != null){
                    data.put("SSID", ssid);
                }

                String bssid = networkInformation.getCurrentBSSID();
                if(bssid != null){
                    data.put("BSSID", bssid);
                }
                // This can possibly be null
                String internalIP = networkInformation.internalIP(true);
                if (internalIP != null)
                    data.put("InternalIP", internalIP);
            } else if (((String)connectionInfos.get("Connection")).equalsIgnoreCase("Cellular") || ((String)connectionInfos.get("Connection")).equalsIgnoreCase("Ethernet")) {
                // This can possibly be null
                String internalIP = networkInformation.internalIP(true);
                if (internalIP != null)
                    data.put("InternalIP", internalIP);
            }
        }

        // Get local device
        data.put("Device", Build.MANUFACTURER + " " + Build.MODEL);

        // Get Android version
        data.put("Android", Build.VERSION.RELEASE);

        // Get app version
        Float versionNumber = getVersionNumber(context);
        // Version is added only when parsing gave a nonzero value, so a name that fails to parse
        // leaves the key out.
        if(versionNumber != 0.0f){
            data.put("version", versionNumber);
        }
        try {
            String versionString = getVersionName(context);
            data.put("versionString", versionString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Get app type
        String appType = getAppName(context);
        data.put("AppType", appType);

        String adId = getAdvertisingId(context);
        if(adId != null)
            data.put("adId", adId);

        Calendar c = Calendar.getInstance();

        // Get date
        Date testDate = c.getTime();
        // TestDate and TestDateInMillis come from separate clock reads, as does Time below, which
        // formats a new Date rather than testDate, so they can differ by a few milliseconds.
        data.put("TestDate", testDate);

        data.put("TestDateInMillis", System.currentTimeMillis());

        // Formatted in the device's default time zone and locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        data.put("SimpleTestDate", dateFormatter.format(testDate));

        dateFormatter = new SimpleDateFormat("HH:mm:ss");
        data.put("Time", dateFormatter.format(new Date()));

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            if(telephonyManager.getNetworkOperatorName() != null){
                data.put("Carrier", telephonyManager.getNetworkOperatorName());
            }
        }

        // Set last, so it overrides any Type key from the input map.
        data.put("Type", "SpeedTest");
        return data;
    }

    /**
     * Finds the saved configuration whose SSID matches the connected network. A single match is
     * used directly; among several, the one with the connected network ID is used, else the last
     * one. The names of all enabled key management bits are joined without separators, for example
     * WPA_PSK alone gives WPA_PSK. Returns null when there is no manager, no connection, no match
     * or any exception, and an empty string when no bit is set.
     */
    private String getEncryptionType(Context context) {

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;

            if(wifiManager != null)
                wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null || wifiManager == null) {
                return null;
            } else {
                WifiConfiguration currentNetwork = null;
                ArrayList<WifiConfiguration> networks = new ArrayList<>();
                if (wifiManager.getConfiguredNetworks() != null) {
                    for (WifiConfiguration network : wifiManager.getConfiguredNetworks()) {
                        if (network == null || network.SSID == null || !network.SSID.equals(wifiInfo.getSSID()))
                            continue;

                        networks.add(network);
                    }
                }

                if (networks == null) {
                    currentNetwork = null;
                } else if (networks.size() == 1) {
                    currentNetwork = networks.get(0);
                } else if (networks.size() > 1) {
                    currentNetwork = null;
                    for (WifiConfiguration network : networks) {
                        if (network == null || network.networkId != wifiInfo.getNetworkId())
                            continue;

                        currentNetwork = network;
                        break;
                    }
                    if (currentNetwork == null) {
                        currentNetwork = networks.get(networks.size() - 1);
                    }
                }

                if(currentNetwork != null){
                    if(currentNetwork.allowedKeyManagement != null){
                        StringBuilder encryptionBuilder = new StringBuilder();
                        for (int i = 0; i < currentNetwork.allowedKeyManagement.size(); i++) {
                            if (currentNetwork.allowedKeyManagement.get(i)) {
                                if (WifiConfiguration.KeyMgmt.strings != null && i < WifiConfiguration.KeyMgmt.strings.length && WifiConfiguration.KeyMgmt.strings[i] != null) {
                                    encryptionBuilder.append(WifiConfiguration.KeyMgmt.strings[i]);
                                }
                            }
                        }
                        if (encryptionBuilder != null) {
                            String encryptionString = encryptionBuilder.toString();
                            // A case-insensitive NONE is normalized to upper case; other strings
                            // are returned as built.
                            if (encryptionString.equalsIgnoreCase("NONE")) {
                                encryptionString = "NONE";
                            } else {
                                encryptionString = encryptionString + "";
                            }
                            return encryptionString;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    private String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Turns the version name into a float by keeping the first dot and dropping later ones. Dots
     * become dashes before splitting, so dashes already in the name are split points too. Example:
     * 2.3.1 splits into 2, 3, 1 and becomes 2.31; 2.3 has only two parts and is parsed as is;
     * 1.2-beta becomes 1.2beta and fails to parse. A missing name or a parse failure returns 0.0.
     */
    private Float getVersionNumber(Context context){
        String appVersion;
        String appVersionDotRepresentation = "";
        Float version = 0.0f;
        try {
            appVersion = getVersionName(context);
            if(appVersion == null){
                return version;
            }
            String[] splittedAddedVersionStringWithMinus = appVersion.replace(".", "-").split("-");
            if (!appVersion.equalsIgnoreCase(appVersion.replace(".", "-")) && splittedAddedVersionStringWithMinus.length > 2) {
                appVersionDotRepresentation = splittedAddedVersionStringWithMinus[0] + ".";
                for(int i = 1; i < splittedAddedVersionStringWithMinus.length; i++){
                    appVersionDotRepresentation = appVersionDotRepresentation + splittedAddedVersionStringWithMinus[i];
                }
            } else {
                appVersionDotRepresentation = appVersion;
            }

            version = Float.parseFloat(appVersionDotRepresentation);

        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return version;
        }

        return version;
    }

    private static String getAppName(Context context)
    {
        // labelRes is the resource id of the application label, resolved to text through the
        // context.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);

    }

    /**
     * Reads AdvertisingID from the Infos preferences; null when it is unset or when context is
     * null.
     */
    private String getAdvertisingId(Context context){
        if(context != null){
            SharedPreferences infos = context.getSharedPreferences("Infos", Context.MODE_PRIVATE);
            return infos.getString("AdvertisingID", null);
        } else {
            return null;
        }
    }
}
