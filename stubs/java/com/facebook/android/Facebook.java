/*
 * Stand-in for com.facebook.android.Facebook of the legacy Facebook Android SDK, a sign-in service
 * that no registry serves as such. A plain stand-in: there is one stand-in user, authorize signs
 * it in at once with a stand-in access token, request answers its profile, logout clears it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    /** The stand-in user's id and name, and the access token that signs it in. */
    private static final String STANDIN_USER_ID = "100000000000001";
    private static final String STANDIN_USER_NAME = "Stand-in Reader";
    private static final String STANDIN_ACCESS_TOKEN = "standin-facebook-token-" + STANDIN_USER_ID;
    private static final long STANDIN_EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String mAccessToken;
    private long mAccessExpires;

    /** The app id names the app at Facebook; the stand-in has just the one user, whatever the app. */
    public Facebook(String appId) {
    }

    /** Signs the stand-in user in; the listener hears of it on the main thread, as after a dialog. */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setAccessToken(STANDIN_ACCESS_TOKEN);
                setAccessExpires(System.currentTimeMillis() + STANDIN_EXPIRES_IN_SECONDS * 1000);
                Bundle values = new Bundle();
                values.putString("access_token", STANDIN_ACCESS_TOKEN);
                values.putString("expires_in", String.valueOf(STANDIN_EXPIRES_IN_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    /**
     * Answers a Graph GET: "me" (with the stand-in token) and the stand-in user's id give its
     * profile, anything else a Graph error object.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
        try {
            boolean me = "me".equals(graphPath);
            if ((me && isSessionValid() && STANDIN_ACCESS_TOKEN.equals(mAccessToken)) || STANDIN_USER_ID.equals(graphPath)) {
                return new JSONObject().put("id", STANDIN_USER_ID).put("name", STANDIN_USER_NAME).toString();
            }
            JSONObject error = new JSONObject()
                    .put("type", me ? "OAuthException" : "GraphMethodException")
                    .put("message", me ? "An active access token must be used to query information about the current user."
                            : "Unsupported get request.");
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Clears the session; the answer is the one of a successful logout. */
    public String logout(Context context) throws MalformedURLException, IOException {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
