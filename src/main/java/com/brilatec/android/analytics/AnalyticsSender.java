/*
 * Buffers analytics reports in memory and delivers them in batches through the connector manager.
 * enqueue appends to a bounded list and calls sendAll each time the list size reaches a multiple
 * of a threshold read from resources. sendAll copies the list and delivers the copy in order on an
 * AsyncTask, removing each delivered report from both the copy and the shared list. Access to the
 * shared list is guarded by this object's monitor, which both the calling thread and the
 * background task take.
 */
package com.brilatec.android.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.brilatec.android.R;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.connector.AnalyticsManager;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for sending analytics reports that manages an internal analytics report queue
 * 
 */
class AnalyticsSender {

	private static final int QUEUE_MAX_SIZE = 10000;
	/**
	 * Static and non-final: each constructor overwrites it from resources, so the value from the
	 * most recently built sender applies to all of them.
	 */
	private static int QUEUE_SIZE_SEND_THRESHOLD = 10;

	private final List<AnalyticsReport> reportQueue = new ArrayList<AnalyticsReport>();
	private final AnalyticsManager manager;
	private final Context context;

	AnalyticsSender(Context context, AnalyticsManager manager) {
		this.context = context;
		this.manager = manager;

		setThresholdFromPrefs();
	}

	private void setThresholdFromPrefs() {
		try {
			// If this throws NumberFormatException, the previous value (10 at first) is kept.
			QUEUE_SIZE_SEND_THRESHOLD = context.getResources().getInteger(R.integer.analytics_queue_size_send_threshold);
			Log.i("Set QUEUE_SIZE_SEND_THRESHOLD to "
					+ QUEUE_SIZE_SEND_THRESHOLD);
		} catch (NumberFormatException e) {
			Log.e(
					"Error while parsing string 'analytics_queue_size_send_threshold', setting to default value "
							+ QUEUE_SIZE_SEND_THRESHOLD + "\n",
					e.getMessage());
		}
	}

	void enqueue(AnalyticsReport report) {
		synchronized (this) {
			Log.d(this, "Enqueueing report (queue size " + reportQueue.size()
					+ "): " + report);
			int reportQueueSize;
			// The monitor is already held by the outer block and Java locks are reentrant, so this
			// inner block adds no further locking.
			synchronized (this) {
				// check queue size, drop the oldest report when full
				if (reportQueue.size() >= QUEUE_MAX_SIZE) {
					reportQueue.remove(0);
				}

				reportQueue.add(report);
				reportQueueSize = reportQueue.size();
			}
			// send all whenever the queue size reaches a multiple of the threshold
			if (reportQueueSize % QUEUE_SIZE_SEND_THRESHOLD == 0) {
				// With a threshold of 10, sends fire when the size reaches 10, 20, 30 and so on.
				// Reports left after a failed send stay queued, so the next attempt comes at the
				// next multiple.
				sendAll();
			}
		}
	}

	void sendAll() {
		Log.d(this, "Sending reports...");
		// Returns before copying, so a call while offline leaves the queue untouched.
		if (!ConnectivityHelper.getInstance().isConnected(context)) {
			Log.e(this, "No connectivity, aborting analytics report sending");
			return;
		}

		final List<AnalyticsReport> queue = new ArrayList<AnalyticsReport>();
		// The copy is made under the lock so the background loop iterates a stable snapshot while
		// enqueue keeps appending to the shared list.
		synchronized (this) {
			queue.addAll(reportQueue);
		}
		// send reports from local queue copy, mark for deletion
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Without a user nature nothing is sent and the queue stays intact.
				if (UserServiceUtils.getUserNature(context) != null) {
					final Iterator<AnalyticsReport> iter = queue.iterator();
					while (iter.hasNext()) {
						AnalyticsReport report = iter.next();
						if (report.getStatus() == AnalyticsReport.AnalyticsReportStatus.SENT) {
							// skip and truncate if already sent - but make sure
							// other threads are not interfering
							synchronized (AnalyticsSender.this) {
								iter.remove();
								// remove(Object) finds the report through equals, which compares
								// report ids.
								reportQueue.remove(report);
							}
						} else {
							AnalyticsReportTask analyticsReportTask = new AnalyticsReportTask(
									manager, report);
							analyticsReportTask.getReport().setStatus(
									AnalyticsReport.AnalyticsReportStatus.QUEUED);
							// call runs synchronously on the background thread, so reports go out
							// one at a time in queue order.
							AnalyticsReport.AnalyticsReportStatus reportStatus = analyticsReportTask
									.call();
							if (reportStatus == AnalyticsReport.AnalyticsReportStatus.SENT) {
								Log.d(this, "Report sent successfully: "
										+ report);
								synchronized (AnalyticsSender.this) {
									iter.remove();
									reportQueue.remove(report);
								}
							} else {
								Log.d(this, "Report sending failed: " + report);
								// Stops at the first failure, so the remaining reports keep their
								// order and wait for the next sendAll.
								break;
							}
						}
					}
				} else {
					Log.e(this, "User nature not set, cannot send reports");
				}
				return null;
			}
		}.execute();
	}

}
