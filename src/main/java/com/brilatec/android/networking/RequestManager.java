package com.brilatec.android.networking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.connector.impl.TXTRServer;
import com.brilatec.connector.impl.TxtrConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous JSON-RPC calls to the server over one volley request queue. The listeners are
 * called on the main thread.
 */
public class RequestManager {

    private static RequestManager instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestProxy doRequest() {
        return new RequestProxy();
    }

    public class RequestProxy {

        /**
         * The user natures of the company, as UserManagerImpl.getUserNatures fetches them: the
         * response holds them under result.natures.
         */
        public void getUserNatures(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            TxtrConnector connector = (TxtrConnector) ServerConnector.getConnector(context);
            JSONObject invocation = new JSONObject();
            try {
                invocation.put("method", "WSReaktorMgmt.getCompany");
                invocation.put("params", new JSONArray().put(connector.getCompanyName()));
                invocation.put("id", 0);
            } catch (JSONException e) {
                errorListener.onErrorResponse(new VolleyError(e));
                return;
            }
            requestQueue.add(new JsonObjectRequest(Request.Method.POST,
                    connector.getServerEndpoint() + TXTRServer.JSON_RPC, invocation, listener, errorListener));
        }
    }
}
