package com.brilatec.connector.util;

import java.util.Map;

/**
 * Hook applied to the parsed configuration map before the connector is created from it.
 */
public interface ConfigurationAdapter {
	/**
	 * Take the configuration in input and format it as needed
	 * 
	 * @param configuration A map containing the original configuration
	 */
	Map<String, Object> adapt(Map<String, Object> configuration);
}
