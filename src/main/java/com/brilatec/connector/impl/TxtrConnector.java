/*
 * Holds the connector's configuration map and hands out the managers that talk to the server.
 * configure must run first: it copies the given map, picks a logger and an encryptor, checks the
 * required keys, builds the authentication and user managers and sets both timeouts. The other
 * managers are created lazily on first request and reused afterwards. User, token, nature and
 * endpoints are read from and written to the copied map, which getConfiguration exposes directly.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.AnalyticsManager;
import com.brilatec.connector.AuthentificationManager;
import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentListManager;
import com.brilatec.connector.DocumentManager;
import com.brilatec.connector.Encryptor;
import com.brilatec.connector.FeedManager;
import com.brilatec.connector.Logger;
import com.brilatec.connector.SearchManager;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.UserManager;

import java.util.HashMap;
import java.util.Map;

public class TxtrConnector extends Connector
{
	/**
	 * configure uses these when the configuration has no timeout keys, and TXTRServer.post uses
	 * the connector's values whenever its own timeout argument is zero.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 45000;
	public static final int DEFAULT_READ_TIMEOUT = 30000;

	/**
	 * The copy made in configure; while it is null the connector counts as not configured, which
	 * is what isConfigured tests.
	 */
	protected Map<String, Object>		m_configuration;
	protected BeagleManager				m_beagleManager;
	protected StoreManager				m_storeManager;
	
	protected AnalyticsManagerImpl		m_analyticsManager;
	protected DocumentManagerImpl		m_documentManager;
	protected SearchManagerImpl			m_searchManager;
	protected FeedManagerImpl			m_feedManager;
	protected ListManagerImpl			m_documentListManager;
	protected AuthentificationManager	m_authentificationManager;
	protected UserManager				m_userManager;
	protected Encryptor					m_encryptor;

	@Override
	public AuthentificationManager getAuthentificationManager()
	{
		// The authentication manager is built only in configure, so without this check a caller
		// would get null before configuration.
		if (!isConfigured())
		{
			throw new IllegalStateException("Connector not configured");
		}
		return m_authentificationManager;
	}

	@Override
	public UserManager getUserManager()
	{
		if (!isConfigured())
		{
			throw new IllegalStateException("Connector not configured");
		}
		return m_userManager;
	}

	public BeagleManager getBeagleManager()
	{
		if (!isConfigured())
		{
			throw new IllegalStateException("Connector not configured");
		}
		// Unlike the authentication and user managers, this one is built on first request rather
		// than in configure.
		if (m_beagleManager == null)
		{
			m_beagleManager = new BeagleManagerImpl(this);
		}
		return m_beagleManager;
	}

	@Override
	public String getServerEndpoint()
	{
		return (String) m_configuration.get("com.brilatec.connector.endpoint");
	}

	@Override
	public String getSecureServerEndpoint()
	{
		return (String) m_configuration.get("com.brilatec.connector.endpoint.secure");
	}

	public String getPaymentEndpoint()
	{
		return (String) m_configuration.get("com.brilatec.connector.payment");
	}

	@Override
	public String getCurrentUserToken()
	{
		return (String) m_configuration.get("com.brilatec.connector.user.token");
	}

	public String getCurrentUser()
	{
		return (String) m_configuration.get("com.brilatec.connector.user");
	}

	@Override
	public Encryptor getEncryptor()
	{
		return m_encryptor;
	}

	public String getCompanyName()
	{
		// Falls back to the user nature minus its last dot-separated segment: "x.y.z" gives "x.y".
		// A nature without a dot, or no nature at all, yields null.
		String company = (String) m_configuration.get("company.name");
		if (company == null)
		{
			String userNature = getUserNature();
			if (userNature != null && userNature.contains("."))
				company = userNature.substring(0, userNature.lastIndexOf("."));
		}
		return company;
	}

	@Override
	public String getUserNature()
	{
		return (String) m_configuration.get("com.brilatec.connector.user.nature");
	}

	public void setUserNature(String nature)
	{
		m_configuration.put("com.brilatec.connector.user.nature", nature);
	}

	@Override
	public void setCurrentUser(String user, String token)
	{
		// Both values go into the configuration copy, so getCurrentUser and getCurrentUserToken
		// read them back and getConfiguration shows them.
		m_configuration.put("com.brilatec.connector.user", user);
		m_configuration.put("com.brilatec.connector.user.token", token);
	}

	@Override
	public void configure(Map<String, Object> configuration)
	{
		// Copies the caller's map, so the setters here don't write into it; the values inside are
		// shared, not copied.
		m_configuration = new HashMap<String, Object>(configuration);
		if (configuration.containsKey("com.brilatec.connector.logger"))
		{
			String clazz = (String) configuration.get("com.brilatec.connector.logger");
			// The logger is set up first because the encryptor and timeout steps below log through
			// it.
			m_logger = Logger.newInstance(clazz);

			m_logger.info("Logger created : " + m_logger);
		}
		else
		{
			m_logger = new SimpleLogger();
			m_logger.warn("Using the simple logger, this should not be done in production");
		}

		// Both endpoint keys are required, but only their presence is checked, so a null value
		// passes.
		if (!configuration.containsKey("com.brilatec.connector.endpoint"))
		{
			throw new IllegalArgumentException("com.brilatec.connector.endpoint missing");
		}
		if (!configuration.containsKey("com.brilatec.connector.endpoint.secure"))
		{
			throw new IllegalArgumentException("com.brilatec.connector.endpoint.secure missing");
		}

		// At least one of the two is needed because getCompanyName can derive the company from the
		// nature.
		if (!configuration.containsKey("company.name")
				&& !configuration.containsKey("com.brilatec.connector.user.nature"))
		{
			throw new IllegalArgumentException("either company.name or com.brilatec.connector.user.naturemust be configured");
		}

		if (configuration.containsKey("com.brilatec.connector.encryptor"))
		{
			String clazz = (String) configuration.get("com.brilatec.connector.encryptor");
			m_encryptor = Encryptor.newInstance(clazz);
			m_logger.info("Encryptor created : " + m_encryptor);

		}
		else
		{
			m_encryptor = new Sha1Encryptor();
			m_logger.info("Using default SHA1 encryptor");
		}
		m_authentificationManager = new AuthentificationManagerImpl(this);
		m_userManager = new UserManagerImpl(this);
		
		if ( configuration.containsKey("com.brilatec.connector.connection.timeout")) {
			// The configured value must be an Integer, or the cast throws ClassCastException.
			setConnectionTimeout((Integer)configuration.get("com.brilatec.connector.connection.timeout"));
		}
		else {
			setConnectionTimeout(DEFAULT_CONNECT_TIMEOUT);
		}
		m_logger.info("Connection Timeout set to "+getConnectionTimeout());
		
		if ( configuration.containsKey("com.brilatec.connector.connection.read.timeout")) {
			setReadTimeout((Integer)configuration.get("com.brilatec.connector.connection.read.timeout"));
		}
		else {
			setReadTimeout(DEFAULT_READ_TIMEOUT);
		}
		m_logger.info("Read Timeout set to "+getReadTimeout());
	}

	@Override
	public boolean isConfigured()
	{
		// Tests only that configure has assigned the configuration map.
		return (m_configuration != null);
	}

	@Override
	public StoreManager getStoreManager()
	{
		// Unlike getBeagleManager, this getter and the lazy getters below don't check isConfigured
		// before building their manager.
		if (m_storeManager == null)
		{
			m_storeManager = new StoreManagerImpl(this);
		}
		return m_storeManager;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getAttributesMapping()
	{
		// The stored value must be a map of strings; the unchecked cast defers any mismatch to the
		// point where entries are read.
		return (Map<String, String>) m_configuration.get("com.brilatec.connector.attributes");
	}

	@Override
	public Map<String, Object> getConfiguration()
	{
		return m_configuration;
	}

	@Override
	public DocumentListManager getDocumentListManager()
	{
		if (m_documentListManager == null)
		{
			m_documentListManager = new ListManagerImpl(this);
		}
		return m_documentListManager;
	}

	@Override
	public DocumentManager getDocumentManager()
	{
		if (m_documentManager == null)
		{
			m_documentManager = new DocumentManagerImpl(this);
		}
		return m_documentManager;
	}

	@Override
	public SearchManager getSearchManager()
	{
		if (m_searchManager == null)
		{
			m_searchManager = new SearchManagerImpl(this);
		}
		return m_searchManager;
	}

	@Override
	public FeedManager getFeedManager()
	{
		if (m_feedManager == null)
		{
			m_feedManager = new FeedManagerImpl(this);
		}
		return m_feedManager;
	}

	@Override
	public AnalyticsManager getAnalyticsManager()
	{
		if (m_analyticsManager == null)
		{
			m_analyticsManager = new AnalyticsManagerImpl(this);
		}
		return m_analyticsManager;
	}

	@Override
	public Logger getLogger()
	{
		return m_logger;
	}
	
	@Override
	public int getConnectionTimeout() {
		
		return m_connectionTimeout;
	}
	
	@Override
	public void setConnectionTimeout(int timeout) {
		// This replaces the value set in configure, and TXTRServer.post reads it on each call that
		// passes a zero connect timeout.
		m_connectionTimeout = timeout;
		
	}
	
	@Override
	public int getReadTimeout() {
		return m_readTimeout;
	}

	@Override
	public void setReadTimeout(int timeout) {
		m_readTimeout =  timeout;
		
	}


	@Override
	public void setDeviceInfo(String maker, String model, String os) {
		m_deviceMaker = maker;
		m_deviceModel = model;
		m_deviceOS = os;
	}

	@Override
	public String getDeviceInfo() {
		// Example: "x", "y", "4" give "x y (ANDROID 4)"; a null value prints as "null".
		return m_deviceMaker+" "+m_deviceModel+" (ANDROID "+m_deviceOS+ ")";
	}


}
