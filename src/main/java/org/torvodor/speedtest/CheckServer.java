/*
 * Probes a URL with a single GET and reports only whether it answered HTTP 200 within the
 * timeouts.
 */
package org.torvodor.speedtest;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckServer {

    /**
     * True when a GET of the file answers HTTP 200 within the timeout. Only the status is read;
     * the body is left unread and the connection is closed.
     */
    public boolean checkServer(String fileUrl) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
            // The connect wait and the read wait are each capped at 2000 ms, so an unresponsive
            // host is given up on quickly and reported as offline.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);
            // Caches are bypassed, so the status reflects the server now and not a stored
            // response.
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            // an invalid URL, an unreachable host or a timeout count as offline
            return false;
        } finally {
            if (urlConnection != null) {
                // disconnect runs on every path, the error paths included, so no connection is
                // left open.
                urlConnection.disconnect();
            }
        }
    }
}
