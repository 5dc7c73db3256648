package com.brilatec.android.connector;

import android.content.Context;
import android.os.Build;

import com.brilatec.android.R;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.connector.Connector;
import com.brilatec.connector.impl.StreamUtils;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.connector.util.ConfigurationAdapter;
import com.brilatec.connector.util.ConnectorConfiguration;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;

import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Static access point to the server connector: either an installed factory or a cached
 * TxtrConnector built on first use. Every public entry point synchronizes on the class.
 */
public class ServerConnector {
    private static ConnectorFactory mConnectorFactory = null;
    private static TxtrConnector mConnector;
    private static String configLocation = "connector/connector.json";

    /**
     * Sets the factory used to get a connector.
     *
     * @param confac The factory of connectors. A null value is ignored.
     */
    public synchronized static void setConnectorFactory(ConnectorFactory confac) {
        if (confac != null) {
            mConnectorFactory = confac;
        }
    }

    /**
     * Returns null until a factory has been set.
     */
    public synchronized static ConnectorFactory ConnectorFactory() {
        return mConnectorFactory;
    }

    /**
     * Factory method to get a connector.
     *
     * @param ctxt Context. Note that while the returned connector is a
     * singleton, this method takes a context that is used when generating the
     * object.
     * @return A connector object.
     */
    public synchronized static Connector getConnector(Context ctxt) {
        // With a factory installed, every call goes to it and the cached connector is never built
        // or used.
        return (mConnectorFactory != null) ? mConnectorFactory
                .createConnector(ctxt) : createConnector(ctxt);
    }

    /**
     * Factory method to get a connector.
     *
     * @param ctxt Context. Note that while the returned connector is a
     * singleton, this method takes a context that is used when generating the
     * object.
     * @return A connector object.
     */
    private synchronized static Connector createConnector(Context ctxt) {
        // If creation fails before mConnector is assigned, null is returned and the next call
        // tries again.
        if (mConnector == null) {
            try {
                // Both the asset path and the adapter class name come from string resources.
                InputStream in = ctxt.getAssets().open(
                        ctxt.getString(R.string.connector_description));
                String json = StreamUtils.read(in);
                String adapterClassName = ctxt
                        .getString(R.string.connector_adapter);
                ConfigurationAdapter adapter = null;
                // If no adapter class name is configured, the configuration is built with a null
                // adapter.
                if (adapterClassName != null && adapterClassName.length() > 0) {
                    Class<ConfigurationAdapter> adapterClass = loadAdapter(adapterClassName);
                    // The adapter needs a public constructor taking a Context. Otherwise the
                    // exception is caught below and no connector is created.
                    Constructor<ConfigurationAdapter> constructor = adapterClass
                            .getConstructor(Context.class);
                    adapter = constructor.newInstance(ctxt);
                }
                mConnector = (TxtrConnector) ConnectorConfiguration.configure(
                        json, adapter);
                // The logged-in user is restored only when a token is stored.
                String token = UserServiceUtils.getCurrentToken(ctxt);
                if (token != null) {
                    String userName = UserServiceUtils.getCurrentUser(ctxt);
                    mConnector.setCurrentUser(userName, token);
                }

                UserNature userNature = Settings.getInstance(ctxt)
                        .getUserNature();
                if (userNature != null) {
                    mConnector.setUserNature(userNature.getName());
                }

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                String sdkVersion = Build.VERSION.RELEASE;
                mConnector.setDeviceInfo(manufacturer, model, sdkVersion);

                Log.i(ServerConnector.class.getName(),
                        "Connector created and configured " + mConnector);
            } catch (Exception e) {
                // Every failure is logged and swallowed, so callers must be ready for a null
                // return.
                Log.e(ServerConnector.class.getName(),
                        "Cannot create the connector", e);
            }
        }
        return mConnector;
    }

    /**
     * The cast is unchecked. A class that is not a ConfigurationAdapter only fails when the new
     * instance is assigned in createConnector, where that exception is caught.
     */
    @SuppressWarnings("unchecked")
    private static Class<ConfigurationAdapter> loadAdapter(String adapterName)
            throws ClassNotFoundException {
        // The connector library's loader is tried first, then the thread context loader. A second
        // ClassNotFoundException is thrown on to the caller.
        ClassLoader loader = Connector.class.getClassLoader();
        Class<ConfigurationAdapter> loadClass;
        try {
            loadClass = (Class<ConfigurationAdapter>) loader
                    .loadClass(adapterName);
        } catch (ClassNotFoundException e) {
            // fall back to the thread's context class loader
            loader = Thread.currentThread().getContextClassLoader();
            loadClass = (Class<ConfigurationAdapter>) loader
                    .loadClass(adapterName);
        }
        return loadClass;
    }

}
