/*
 * Sends GET requests with HttpURLConnection. open() sets the method and timeouts and checks the
 * status code. get() then reads the full body as text, while touch() only sends the request and
 * disconnects. The class keeps no state between calls.
 */
package net.belvevo.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.common.Constants;

/**
 * Plain HTTP GET requests to the ad server. Only 200 counts as success: any other code, 204
 * (no ad) included, throws HttpStatusException with that code.
 */
public class HttpClient {

    /**
     * @return the response body, read as {@link Constants#DEFAULT_CHARACTER_CODE}
     */
    public static String get(URL url) throws IOException, HttpStatusException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1 at end of stream, so bodies of any
            // length are collected whole.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            in.close();
            // The bytes are decoded only after the whole body has been read, so a multi-byte
            // character split across two chunks still decodes correctly.
            return body.toString(Constants.DEFAULT_CHARACTER_CODE);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a GET and drops the body, e.g. for an impression.
     */
    public static void touch(URL url) throws IOException, HttpStatusException {
        // open() has already sent the request and checked for 200, so disconnecting at once
        // completes the call without reading the body.
        open(url).disconnect();
    }

    private static HttpURLConnection open(URL url) throws IOException, HttpStatusException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(Constants.HTTP_CONNECTION_TIME_OUT);
        connection.setReadTimeout(Constants.HTTP_DATA_TIME_OUT);
        // Asking for the response code sends the request; connect and read timeouts apply from
        // here on.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released before throwing, so callers never receive a connection
            // they would have to close.
            connection.disconnect();
            throw new HttpStatusException(code);
        }
        return connection;
    }
}
