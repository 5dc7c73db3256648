package com.brilatec.android.analytics;

import com.brilatec.connector.AnalyticsManager;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Sends one analytics report through the analytics manager, and marks it SENT or ERROR.
 */
class AnalyticsReportTask implements Callable<AnalyticsReport.AnalyticsReportStatus> {

	private final AnalyticsManager manager;
	private final AnalyticsReport report;

	AnalyticsReportTask(AnalyticsManager manager, AnalyticsReport report) {
		this.manager = manager;
		this.report = report;
	}

	AnalyticsReport getReport() {
		return report;
	}

	@Override
	public AnalyticsReport.AnalyticsReportStatus call() {
		try {
			manager.reportEvent(report.getEventUri(), report.getTimeStamp(),
					report.getAdditionalAnalyticsProperties());
			report.setStatus(AnalyticsReport.AnalyticsReportStatus.SENT);
		} catch (IOException e) {
			Log.e(this, "Error while sending report " + report, e);
			report.setStatus(AnalyticsReport.AnalyticsReportStatus.ERROR);
		}
		return report.getStatus();
	}

}
