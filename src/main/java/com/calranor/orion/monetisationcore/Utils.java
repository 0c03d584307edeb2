/*
 * Provides Android logging under one tag, and PostJson, which posts alternating names and values
 * as one JSON object to houstonUrl plus a path. PostJson blocks until the reply comes, then hands
 * its status, message and body to the listener on the calling thread.
 */
package com.calranor.orion.monetisationcore;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    // Houston's base address: the host sets it.
    public static String houstonUrl = "";

    public interface ReplyListener {
        void OnReply(int status, String statusName, String json);
    }

    public static void Log(String message) {
        Log.d("MonetisationCore", message);
    }

    public static void LogWarning(String message) {
        Log.w("MonetisationCore", message);
    }

    // POSTs the name/value pairs as JSON to Houston: the listener gets the reply, or -1 when none comes.
    public static void PostJson(String path, ReplyListener listener, Object... nameValuePairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < nameValuePairs.length; i += 2) {
                // Each value sits at the odd index after its name; org.json drops a name whose
                // value is null.
                body.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(houstonUrl + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes());
            int status = connection.getResponseCode();
            // Codes from 400 up are read from the error stream, since getInputStream throws for
            // them; if there is no error stream, the body is empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            listener.OnReply(status, connection.getResponseMessage(), in == null ? "" : new String(in.readAllBytes()));
        } catch (IOException | JSONException e) {
            // Any network or JSON failure reaches the listener as -1, with the exception message
            // as the status name.
            listener.OnReply(-1, e.getMessage(), "");
        }
    }
}
