/*
 * Posts one JSON object to the server over HTTPS and wraps the reply in a ResponsePacket.
 * sendSessionData opens a connection, writes the body, reads and parses the reply, and only then
 * reads the status code. Any failure along the way gives status -1, with a null JSON body if the
 * body was never parsed. The connection is disconnected in every case.
 */
package com.briviria.sdk.android.net.client;

import com.briviria.sdk.android.net.protocol.response.ResponsePacket;
import com.briviria.sdk.android.net.ssl.TrustSSLSocketFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    public static ResponsePacket sendSessionData(JSONObject content) {
        HttpsURLConnection connection = null;
        int responseCode;
        JSONObject json = null;
        try {
            // All steps share one try block. A failure at any step, including a reply that is not
            // JSON, ends as responseCode -1.
            connection = _openConnection();
            _sendPackage(connection, content);
            json = _readStreamFromServer(connection);
            // The status is read after the body. For HTTP error statuses getInputStream throws, so
            // those replies surface as -1 and not as their real code.
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            responseCode = -1;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // A failing disconnect also turns an otherwise successful code into -1.
                    responseCode = -1;
                }
            }
        }

        // json is null whenever reading failed. Callers must check the code before using
        // ResponsePacket accessors that dereference it.
        return new ResponsePacket(responseCode, json);
    }

    private static void _sendPackage(HttpsURLConnection connection, JSONObject content) throws IOException {
        OutputStream output = null;
        try {
            output = connection.getOutputStream();
            // The body is "data=" followed by the JSON text, encoded as UTF-8, for example
            // data={"events":[...]}.
            output.write("data=".getBytes("UTF-8"));
            output.write(content.toString().getBytes("UTF-8"));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    private static JSONObject _readStreamFromServer(HttpsURLConnection connection) throws IOException, JSONException {
        InputStream responseStream = null;
        try {
            responseStream = new BufferedInputStream(connection.getInputStream());
            Scanner s = new Scanner(responseStream, "UTF-8");
            try {
                // "\\A" matches only at the start of input, so next() returns the whole stream as
                // one token. An empty body makes next() throw NoSuchElementException, which
                // sendSessionData reports as -1.
                s.useDelimiter("\\A");
                String text = s.next();
                return new JSONObject(text);
            } finally {
                // Closing the Scanner also closes its source stream; the second close below does
                // no harm.
                s.close();
            }
        } finally {
            if (responseStream != null) {
                responseStream.close();
            }
        }
    }

    private static HttpsURLConnection _openConnection() throws IOException {
        HttpsURLConnection httpConnection;
        // The system property briviria.server.url points the SDK at another server.
    	URL url = new URL(System.getProperty("briviria.server.url", "https://203.0.113.10:8443/webService/submitSessionData"));
        // The cast needs an https URL. Any other scheme, for example one supplied through the
        // property, throws ClassCastException, which sendSessionData turns into -1.
        if ( (httpConnection = (HttpsURLConnection) url.openConnection() ) != null) {
            // Connecting and reading may each take up to 10 seconds.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
        	// Each connection gets a new socket factory with its own TLS context.
        	httpConnection.setSSLSocketFactory(TrustSSLSocketFactory.create());

            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
        }

        return httpConnection;
    }
}
