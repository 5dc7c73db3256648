package com.brilatec.connector.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Stream and HTTP helpers of the connector: the JSON-RPC calls of TXTRServer ride on {@link #post}.
 */
public class StreamUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * Copies everything from in to out, then closes both.
     */
    public static void write(InputStream in, OutputStream out) throws IOException {
        try {
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            out.close();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        try {
            return IOUtils.toString(in, ENCODING);
        } finally {
            in.close();
        }
    }

    /**
     * HTTP POST of body (none when null) as JSON; returns the response text. Connect and read
     * timeouts come out as java.net.SocketTimeoutException.
     */
    public static String post(String url, String body, int connectTimeout, int readTimeout,
            String deviceInfo) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (deviceInfo != null) {
                connection.setRequestProperty("User-Agent", deviceInfo);
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (body != null) {
                out.write(body.getBytes(ENCODING));
            }
            out.close();
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Plain HTTP GET; returns the body, or null when the server answers with no success.
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
