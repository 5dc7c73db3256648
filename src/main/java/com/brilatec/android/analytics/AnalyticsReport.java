/*
 * Represents one analytics event: a URI, extra key/value properties, a creation timestamp and a
 * send status that the sender changes as it queues and delivers the report.
 */
package com.brilatec.android.analytics;

import android.text.format.Time;

import java.util.Hashtable;

public class AnalyticsReport {

	public enum AnalyticsReportStatus {
		QUEUED, SENT, ERROR
	}

	private final String eventUri;
	private String timestamp;
	private final int id;
	private Hashtable<String, String> additionalAnalyticsProperties;
	/**
	 * Null until setStatus is first called.
	 */
	private AnalyticsReportStatus status;

	/**
	 * Shared by all instances and only incremented under the class lock in the constructor, so
	 * each report in a process gets a distinct id starting at 1.
	 */
	private static int COUNTER = 1;

	public AnalyticsReport(String eventUri,
			Hashtable<String, String> additionalAnalyticsProperties) {
		synchronized (AnalyticsReport.class) {
			this.id = COUNTER++;
		}
		this.eventUri = eventUri;
		final Time time = new Time();
		time.setToNow();
		// format3339(false) gives a full RFC 3339 date-time string for the moment of construction,
		// not a date-only one.
		this.timestamp = time.format3339(false);
		this.additionalAnalyticsProperties = additionalAnalyticsProperties;
	}

	/**
	 * Returns the URI of this report
	 */
	public String getEventUri() {
		return eventUri;
	}

	public Hashtable<String, String> getAdditionalAnalyticsProperties() {
		return additionalAnalyticsProperties;
	}

	public AnalyticsReportStatus getStatus() {
		return status;
	}

	public void setStatus(AnalyticsReportStatus status) {
		this.status = status;
	}

	/**
	 * Equality uses only the counter id, so two reports with the same URI and properties are still
	 * unequal; removing a report from a list by object relies on this.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AnalyticsReport) {
			final AnalyticsReport otherReport = (AnalyticsReport) o;
			return this.id == otherReport.id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.id;
	}

	public String getTimeStamp() {
		return this.timestamp;
	}

	@Override
	public String toString() {
		return timestamp + ": " + eventUri;
	}

}
