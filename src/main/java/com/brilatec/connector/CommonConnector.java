package com.brilatec.connector;

import java.util.Map;

public abstract class CommonConnector {

    /**
     * Parameter key used to specify a custom connector class
     */
    public static final String COM_TXTR_CONNECTOR_CLASS = "com.brilatec.connector.class";
    /**
     * If true, includes attibutes in OnlineDocument created from the server
     */
    public static final String COM_TXTR_CONNECTOR_ATTRIBUTES = "com.brilatec.connector.attributes";

    /**
     * Name of m_company
     */
    public static final String COM_TXTR_CONNECTOR_COMPANY = "company.name";
    /**
     * Connection timeout
     */
    public static final String COM_TXTR_CONNECTOR_CONNECTION_TIMEOUT = "com.brilatec.connector.connection.timeout";
    /**
     * Connectivity encryptor
     */
    public static final String COM_TXTR_CONNECTOR_ENCRYPTOR = "com.brilatec.connector.encryptor";
    /**
     * Server endpoint : needed for connector in order to communicate with server
     */
    public static final String COM_TXTR_CONNECTOR_ENDPOINT = "com.brilatec.connector.endpoint";

    /**
     * Server endpoint (SSL enabled) : needed for connector in order to communicate with server
     */
    public static final String COM_TXTR_CONNECTOR_ENDPOINT_SECURE = "com.brilatec.connector.endpoint.secure";
    /**
     * Connectivity logging
     */
    public static final String COM_TXTR_CONNECTOR_LOGGER = "com.brilatec.connector.logger";
    /**
     * Flags commercial documents as DRM protected in every connector implementation
     */
    public static final String COM_TXTR_CONNECTOR_MARK_COMMERCIAL_DOCUMENT_AS_DRM = "com.brilatec.commercial.drm";
    /**
     * Flag used to specify current user nature, i.e. which role he has in invoking the connector
     */
    public static final String COM_TXTR_CONNECTOR_NATURE = "com.brilatec.connector.user.nature";
    /**
     * Defines applicative payment API to be used
     */
    public static final String COM_TXTR_CONNECTOR_PAYMENT = "com.brilatec.connector.payment";
    /**
     * Defines applicative payment method
     */
    public static final String COM_TXTR_CONNECTOR_PAYMENT_FORM = "com.brilatec.connector.payment.form";
    /**
     * Expected read timeout time to be passed when creating connector instance.
     */
    public static final String COM_TXTR_CONNECTOR_READ_TIMEOUT = "com.brilatec.connector.connection.read.timeout";
    /**
     * Indicate current user as having a previous active session by passing a valid session token
     */
    public static final String COM_TXTR_CONNECTOR_TOKEN = "com.brilatec.connector.user.token";
    /**
     * Optional user parameter that can be used for sales data report. If sender is involved in
     * particular user activity filed exchanges, then this field should be provided in order to make
     * activity tracking possible. This can be optional specified based on connection activity (i.e.
     * not at connector creation).
     */
    public static final String COM_TXTR_CONNECTOR_USER = "com.brilatec.connector.user";

    /**
     * Both timeouts are plain ints changed through setConnectionTimeout and setReadTimeout. Their
     * unit is not fixed by this class.
     */
    protected int m_connectionTimeout;
    /**
     * The three device fields are written together by setDeviceInfo(maker, model, os) and read
     * back through getDeviceInfo().
     */
    protected String m_deviceMaker;
    protected String m_deviceModel;
    protected String m_deviceOS;
    protected Logger m_logger;
    protected int m_readTimeout;

    /**
     * Receives the map keyed by the COM_TXTR_CONNECTOR_* constants. Two keys lack the common
     * prefix: "company.name" and "com.brilatec.commercial.drm". Connector.newInstance calls this right
     * after the no-argument constructor, so a subclass must not rely on configuration before this
     * call.
     */
    public abstract void configure(Map<String, Object> configuration);

    /**
     * @return AnalyticsManager to perform tracking of user interaction events
     */
    public abstract AnalyticsManager getAnalyticsManager();

    /**
     * @return AuthentificationManager to perform authentication
     */
    public abstract AuthentificationManager getAuthentificationManager();

    /**
     * @return configuration properties
     */
    public abstract Map<String, Object> getConfiguration();

    /**
     * @return connector connection timeout to be used
     */
    public abstract int getConnectionTimeout();

    /**
     * @return session token of currently active user session
     */
	public abstract String getCurrentUserToken();

	public abstract String getDeviceInfo();

    /**
     * @return Encryptor instance
     */
    public abstract Encryptor getEncryptor();

    /**
     * @return Logger instance
     */
    public abstract Logger getLogger();

    /**
     * Gets connector server side read timeout
     * 
     * @return read timeout
     */
    public abstract int getReadTimeout();

    /**
     * @return the secure remote server endpoint bound to this connector
     */
    public abstract String getSecureServerEndpoint();

    /**
     * @return the remote server endpoint bound to this connector
     */
    public abstract String getServerEndpoint();

    /**
     * @return UserManager
     */
    public abstract UserManager getUserManager();

    /**
     * @return the user nature
     */
    public abstract String getUserNature();

    /**
     * Return true if configured properly
     * 
     * @return true if configured properly
     */
    public abstract boolean isConfigured();

    /**
     * @param timeout
     */
    public abstract void setConnectionTimeout(int timeout);
    
    /**
     * @param userId
     * @param token
     */
    public abstract void setCurrentUser(String userId, String token);

    /**
     * Stores maker, model and OS as separate values. getDeviceInfo returns a single String for all
     * three.
     */
    public abstract void setDeviceInfo(String maker, String model, String os);

    /**
     * @param timeout
     */
    public abstract void setReadTimeout(int timeout);

}
