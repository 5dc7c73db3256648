package com.brilatec.connector;

import com.brilatec.connector.impl.TxtrConnector;

import java.util.Map;

/**
 * Startup helper class for TXTR Connectors. This class holds a collection of pre-instantiated
 * managers.
 */
public abstract class Connector extends CommonConnector {

    /**
     * Load and instantiate a connector based on the configuration object
     * 
     * @param configuration
     * @return connector
     */
    public static Connector newInstance(Map<String, Object> configuration) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        // Null is rejected before any class lookup, so no connector is ever created unconfigured
        // from a null map.
        if (configuration == null) {
            throw new IllegalArgumentException("Connector configuration cannot be null");
        }

        Connector connector;
        // The value must be a String naming a Connector subclass with a public no-argument
        // constructor. Another value type throws ClassCastException. A class that is not a
        // Connector fails when assigned here.
        if (configuration.containsKey(Connector.COM_TXTR_CONNECTOR_CLASS)) {
            String clazzName = (String) configuration.get(Connector.COM_TXTR_CONNECTOR_CLASS);
            Class<Connector> clazz = load(clazzName);
            connector = clazz.newInstance();
        } else {
            // Without the class key, TxtrConnector is the default.
            connector = new TxtrConnector();
        }

        // Called on both paths, so every connector returned here has seen the configuration map.
        connector.configure(configuration);
        return connector;
    }

    /**
     * Tries this class's own loader first, then the thread context loader, for classes only
     * visible there. Only the second failure's ClassNotFoundException reaches the caller.
     */
    private static Class<Connector> load(String clazzName) throws ClassNotFoundException {
        ClassLoader loader = Connector.class.getClassLoader();
        Class c;
        try {
            c = loader.loadClass(clazzName);
        } catch (ClassNotFoundException e) {
            c = Thread.currentThread().getContextClassLoader().loadClass(clazzName);
        }
        return c;
    }

    /**
     * @return DocumentListManager to perform document lists business (user channels, document
     *         shelves)
     */
    public abstract DocumentListManager getDocumentListManager();

    /**
     * @return DocumentManager to perform document business (user document marshalling, content
     *         download, stranded references)
     */
    public abstract DocumentManager getDocumentManager();

    /**
     * @return FeedManager to perform feeds business (activity and timeline)
     */
    public abstract FeedManager getFeedManager();

    /**
     * @return SearchManager to perform search business
     */
    public abstract SearchManager getSearchManager();

    /**
     * @return StoreManager to perform store business
     */
    public abstract StoreManager getStoreManager();
}
