/*
 * Reports analytics events to the server as a WSAnalyticsMgmt.reportEvent JSON request.
 * reportEvent uses the current user token, or an anonymous token from the authentication manager
 * if there is none. It builds a settings object from default values (affiliate id and nature from
 * the configuration, the default locale, a fixed application type), merges the caller's settings
 * into it, and posts the token, topic and settings to the secure endpoint.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.AnalyticsManager;
import com.brilatec.connector.CommonConnector;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation for {@link AnalyticsManager}.
 */
public class AnalyticsManagerImpl implements AnalyticsManager {

    private CommonConnector m_connector;

    /**
     * Constructor.
     * 
     * @param libraryConnector The connector.
     */
    public AnalyticsManagerImpl(CommonConnector libraryConnector) {
        m_connector = libraryConnector;
    }

    @Override
    public void reportEvent(String topic, String timeRfc3339, Map<String, String> settings) throws IOException {
        // With no logged-in user the event is still sent, under an anonymous token that the
        // authentication manager may return from its cache.
        String token = m_connector.getCurrentUserToken();
        if (token == null) {
            token = m_connector.getAuthentificationManager().authenticateAnonymous();
        }
        
        String affiliateID = (String)m_connector.getConfiguration().get("affiliate.id");
        String nature = (String)m_connector.getConfiguration().get("com.brilatec.connector.user.nature");
        String language = Locale.getDefault().toString();
        
        JSONObject jsettings = new JSONObject();
        try {
            // add default settings
            jsettings.put("affiliateID", affiliateID);
            jsettings.put("applicationType", "android");
            jsettings.put("language", language);
            jsettings.put("nature", nature);
            if (timeRfc3339 != null) {
                jsettings.put("timestamp", timeRfc3339);
            }
            // add given settings
            if (settings != null) {
                // Caller settings are put after the defaults, so a caller key such as "language"
                // replaces the default value.
                for (Map.Entry<String, String> entry : settings.entrySet()) {
                    jsettings.put(entry.getKey(), entry.getValue());
                }
            }
            
            JSONObject jrequest = new JSONObject();
            jrequest.put("method", "WSAnalyticsMgmt.reportEvent");
            
            JSONArray jargs = new JSONArray();
            jargs.put(token);
            jargs.put(topic);
            jargs.put(jsettings);
            
            jrequest.put("params", jargs);
            
            // The response is not parsed; it is only printed when tracing is on.
            String result = TXTRServer.post(m_connector, m_connector.getSecureServerEndpoint(), jrequest, 15*1000, 25*1000);
            if (TXTRServer.CONNECTOR_TRACE) {
                System.out.println("analytics request: " + jrequest);
                System.out.println("analytics response: " + result);
            }
        } catch(JSONException e) {
            // JSON building errors are rethrown as IOException, so callers deal with a single
            // failure type.
            throw new IOException(e);
        }
    }
}
