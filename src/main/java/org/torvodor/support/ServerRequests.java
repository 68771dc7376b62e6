/*
 * Sends blocking GET requests and JSON POST requests through HttpURLConnection, all through one
 * private request method that turns the outcome into a body string or null. The public methods
 * differ only in three ways: whether they send a body, whether a 404 is reported, and whether the
 * caller gets the body or just a success flag.
 */
package org.torvodor.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking HTTP requests to the configuration, IP, result and Wi-Fi-check servers. Callers run
 * them off the main thread.
 */
public class ServerRequests {

    /**
     * Returns the body of a 2xx answer, or null for any other status or failure.
     */
    public String getRequest(String url, int timeout) {
        return request(url, timeout, null, false);
    }

    /**
     * Posts the JSON and returns the body of a 2xx answer ("OK" or JSON from the configuration
     * server). A 404 answer (unknown app id) returns "404"; anything else returns null.
     */
    public String postJsonRequestWithResponse(String url, int timeout, JSONObject json) {
        // This is the only method that asks for the "404" answer; the others see a 404 as plain
        // null.
        return request(url, timeout, json.toString(), true);
    }

    /**
     * Posts one speed test result; true when the server answered 2xx.
     */
    public boolean sendSpeedTestJSONViaPostForTestServer(String url, JSONObject json, int timeout) {
        // Success depends only on the status. An empty 2xx body is read as "", not null, so it
        // still counts as sent.
        return request(url, timeout, json.toString(), false) != null;
    }

    /**
     * Posts the collected IP tests as one array; true when the server answered 2xx.
     */
    public boolean sendJSONArryViaPostForIPServer(String url, JSONArray jsonArray, int timeout) {
        return request(url, timeout, jsonArray.toString(), false) != null;
    }

    /**
     * A GET, or a POST of the JSON body; the body of a 2xx answer, "404" for a 404 answer where
     * notFoundAnswer is asked for, and null for anything else.
     */
    private String request(String url, int timeout, String jsonBody, boolean notFoundAnswer) {
        // Declared outside the try so that finally can disconnect even when a later step throws.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout, in milliseconds, applies to connecting and to each read.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, text/plain");
            if (jsonBody != null) {
                // The body is encoded once so its exact byte length is known before streaming.
                // Fixed-length mode then sends that length instead of buffering the whole body.
                byte[] bytes = jsonBody.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            }
            // getResponseCode sends the request if it has not gone out yet (a GET connects here)
            // and blocks until the status arrives.
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                // The body is read only for 2xx answers; for error statuses getInputStream would
                // throw.
                return readStream(connection.getInputStream());
            }
            if (notFoundAnswer && code == HttpURLConnection.HTTP_NOT_FOUND) {
                return "404";
            }
        } catch (Exception e) {
            // A bad URL, a timeout or an I/O error all end in null after the stack trace is
            // printed, the same result as a non-2xx status.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // This runs on every path, including after the body has been read and returned.
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads to the end in 4096-byte chunks and decodes everything as UTF-8 at once, so multi-byte
     * characters split across chunks still decode correctly. The stream is closed even when
     * reading fails.
     */
    private String readStream(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
