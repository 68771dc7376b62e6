/*
 * Works out a ping figure for the server in serverInfo, optionally weighed against a backup server
 * remembered in the "BackupTestServer" preferences. It first chooses between candidates with
 * Ping.bestServerOfListByPing, then pings serverInfo's pURL plus pFilename. With a single
 * candidate it also pings that candidate's dURL plus ping.txt. It keeps the lowest time and copies
 * the chosen server's fields into the result map, and cancel stops the remaining steps along with
 * the shared Ping instance.
 */
package org.torvodor.speedtest;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PingPlusServerTest {

	HashMap<String, Object> serverInfo;
	String pingFileName = "ping.txt";
	private Context context;
	boolean cancelled = false;
	Ping pinger = new Ping();

	public PingPlusServerTest(Context context,
			HashMap<String, Object> serverInfo) {
		this.context = context;
		this.serverInfo = serverInfo;
	}

	/**
	 * Returns the chosen server's fields plus "Ping"; any value above 999, including the case
	 * where nothing was measured, is stored as 999.0. Each step catches its own exceptions, so a
	 * failure there just leaves ping unchanged.
	 */
	protected HashMap<String, Object> startPingTest(int hops) {

		HashMap<String, Object> outputTest = new HashMap<String, Object>();
		String pingURL;
		double ping = Double.MAX_VALUE;

		ArrayList<HashMap<String, Object>> serversToTest = new ArrayList<HashMap<String, Object>>();

		String path = "BackupTestServer";
		String storedID = context.getSharedPreferences(path, Context.MODE_PRIVATE).getString(
				"ServerID", null);
		if (storedID != null) {
			HashMap<String, Object> backupServer = new HashMap<String, Object>();
			backupServer.put("ServerID", storedID);
			backupServer.put(
					"dURL",
					context.getSharedPreferences("BackupTestServer", Context.MODE_PRIVATE)
							.getString("dURL", null));
			backupServer.put(
					"uURL",
					context.getSharedPreferences("BackupTestServer", Context.MODE_PRIVATE)
							.getString("uURL", null));
			backupServer.put(
					"dFilename",
					context.getSharedPreferences("BackupTestServer", Context.MODE_PRIVATE)
							.getString("dFilename", null));
			backupServer.put(
					"uFilename",
					context.getSharedPreferences("BackupTestServer", Context.MODE_PRIVATE)
							.getString("uFilename", null));
			serversToTest.add(backupServer);
		}

		// serverInfo is added alone when no backup is stored, or beside the backup only when it is
		// a different server and not "StandardServer", so two candidates always means a backup
		// plus a distinct server.
		if (serversToTest.size() == 0 && serverInfo != null) {
			serversToTest.add(serverInfo);
		} else if (serverInfo != null
				&& !((String) serverInfo.get("ServerID"))
						.equalsIgnoreCase(storedID)
				&& !((String) serverInfo.get("ServerID"))
						.equalsIgnoreCase("StandardServer")) {
			serversToTest.add(serverInfo);
		}

		if( !cancelled ) {
			try {
				HashMap<String, Object> pingInfo = serversToTest.get(0);
				outputTest.putAll(pingInfo);

				if (serversToTest.size() > 1) {
					HashMap<String, Object> bestServerForPing = pinger.bestServerOfListByPing(
							serversToTest, false, 5,
							"http://cdn.testservice.example/");
					outputTest.putAll(bestServerForPing);
					ping = ((Number) bestServerForPing
							.get("Ping")).doubleValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Carried through the next two steps: a fast result here shortens the timeout of the dURL
		// ping below.
		int timeOutPing = 1000;
		if( !cancelled ) {
			try {
				long pingTemp;
				pingURL = "";
				pingURL += serverInfo.get("pURL");
				pingURL += serverInfo.get("pFilename");
				pingTemp = pinger.pingServer(timeOutPing, pingURL, hops, 5);
				if( pingTemp < timeOutPing ) {
					timeOutPing = Long.valueOf(pingTemp).intValue();
				}
				if (pingTemp < ping) {
					ping = pingTemp;
				}
				outputTest.put("Ping", ping);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if( !cancelled ) {
			try {
				
				if (serversToTest.size() == 1) {
					HashMap<String, Object> pingInfo = serversToTest.get(0);

					String downloadURL = "";
					long pingTemp;

					if (pingInfo.get("dURL") != null) {
						downloadURL = (String) pingInfo.get("dURL");
						// Five pings with at most two consecutive timeouts; a failed run returns
						// Long.MAX_VALUE, which never beats an earlier time.
						pingTemp = pinger.pingServer(timeOutPing, downloadURL + pingFileName, 5, 2);
						if( pingTemp < timeOutPing ) {
							timeOutPing = Long.valueOf(pingTemp).intValue();
						}
						if (pingTemp < ping) {
							ping = pingTemp;
						}
					}
					outputTest.put("Ping", ping);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ping > 999) {
			outputTest.put("Ping", 999.0);
		}
		return outputTest;
	}

	public void cancel() {
		cancelled = true;
		pinger.cancel();
	}

}
