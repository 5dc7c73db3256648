package com.brilatec.connector;

import java.io.IOException;
import java.util.Map;

/**
 * This class provides mechanism for submitting user interaction events to remote Tracker
 * 
 */
public interface AnalyticsManager {

    /**
     * Report event user action to the analytics provider
     * 
     * @param category
     * @param action
     * @param parameters
     * @throws IOException
     */
    public void reportEvent(String category, String action, Map<String, String> parameters) throws IOException;

}
