/*
 * Stand-in for com.facebook.android.Util of the legacy Facebook Android SDK, which no registry
 * serves as such: reads a Graph answer.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /** Parses a Graph answer; an error object in it is thrown as a FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("type") + ": " + error.optString("message"));
        }
        return json;
    }
}
