package com.brilatec.android;

import static org.junit.Assert.assertEquals;

import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.settings.Settings;
import com.brilatec.connector.CommonConnector;
import com.brilatec.connector.impl.OnlineDocumentCache;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.entities.UserNature;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.BackendServer;

/**
 * Starts the backend replacement on a free port and points the app's connector at it, as
 * configured by its asset, with no user logged in and the app's preferences read afresh.
 */
public class AppBackend extends ExternalResource {

    /** The connector outlives a test in the same sandbox: its first configuration is restored. */
    private static Map<String, Object> firstConfiguration;

    public BackendServer server;

    private final File data;

    public AppBackend() {
        this(new File("stubs/server/backend.json"));
    }

    /** The same with another data file for the backend replacement. */
    public AppBackend(File data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(0, data);
        TxtrConnector connector = (TxtrConnector) ServerConnector.getConnector(RuntimeEnvironment.getApplication());
        Map<String, Object> configuration = connector.getConfiguration();
        if (firstConfiguration == null) {
            firstConfiguration = new HashMap<String, Object>(configuration);
        }
        configuration.clear();
        configuration.putAll(firstConfiguration);
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT, server.getEndpoint());
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT_SECURE, server.getEndpoint());
        OnlineDocumentCache.getCache().invalidateAllDocuments();
        // the preferences singletons would keep the application of an earlier test in this sandbox
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        ReflectionHelpers.setStaticField(AppRatingSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(BeagleSettings.class, "instance", null);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Logs in through the app's user service, in the store of the given nature, as the login screen does. */
    public static void logIn(TxtrApplication app, String user, String password, String nature) throws Exception {
        UserService users = app.getUserService();
        for (UserNature n : users.getUserNatures()) {
            if (n.getName().equals(nature)) {
                users.setUserNature(n);
            }
        }
        assertEquals("SUCCESS", users.authentifyUser(user, password).getResultCode().name());
    }
}
