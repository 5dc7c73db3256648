package com.brilatec.android.analytics;

import android.content.Context;

import com.brilatec.android.R;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.settings.Settings;
import com.brilatec.connector.AnalyticsManager;

import java.util.Hashtable;

/**
 * Queues the usage events for the analytics server, when analytics and the event's kind of
 * tracking are switched on and the user allows data usage.
 */
public class AnalyticsServiceImpl implements AnalyticsService {

	public static final String APP_LAUNCH_EVENT = "/app/launch";

	private final Context context;
	private final AnalyticsSender sender;

	public AnalyticsServiceImpl(Context context, AnalyticsManager manager) {
		this.context = context;
		this.sender = new AnalyticsSender(context, manager);
	}

	@Override
	public void reportGeneralEvent(String eventLabel) {
		report(R.bool.activate_events_tracking, eventLabel, new Hashtable<String, String>());
	}

	@Override
	public void reportReadingEvent(String eventLabel) {
		report(R.bool.activate_reading_tracking, eventLabel, new Hashtable<String, String>());
	}

	@Override
	public void reportAppLaunch() {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		put(properties, "sessionID", AnalyticsUtil.getDeviceFingerprintForSessionID(context));
		put(properties, "screenResolution", AnalyticsUtil.getScreenResolution(context));
		put(properties, "hardware", AnalyticsUtil.getHardwareInfo());
		put(properties, "appVersion", AnalyticsUtil.getAppVersionFromManifest(context));
		put(properties, "userAgent", AnalyticsUtil.gerUserAgentString(context));
		report(R.bool.activate_appaccount_tracking, APP_LAUNCH_EVENT, properties);
	}

	private void report(int trackingFlag, String eventUri, Hashtable<String, String> properties) {
		if (context.getResources().getBoolean(R.bool.activate_analytics)
				&& context.getResources().getBoolean(trackingFlag)
				&& Settings.getInstance(context).getActivateDataUsage()) {
			sender.enqueue(new AnalyticsReport(eventUri, properties));
		}
	}

	private static void put(Hashtable<String, String> properties, String key, String value) {
		if (value != null) {
			properties.put(key, value);
		}
	}
}
