/*
 * Declares calls for reporting labelled general events, labelled reading events, and app launches.
 */
package com.brilatec.android.services;

public interface AnalyticsService {
	void reportGeneralEvent(String eventLabel);

	void reportReadingEvent(String eventLabel);

	void reportAppLaunch();
}
