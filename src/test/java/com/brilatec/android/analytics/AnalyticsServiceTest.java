package com.brilatec.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilatec.android.AppBackend;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.settings.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    @Rule
    public AppBackend backend = new AppBackend();

    @Test
    public void eventsReachTheServerWhenTheQueueFillsAndNoneWithoutTheUsersConsent() throws Exception {
        TxtrApplication app = (TxtrApplication) RuntimeEnvironment.getApplication();
        app.getUserService().detectAndSetUserNature();
        AnalyticsService analytics = app.getAnalyticsService();

        for (int i = 1; i <= 9; i++) {
            analytics.reportGeneralEvent("/store/channelview");
        }
        StartApp.idle(300);
        assertEquals(0, backend.server.analyticsEvents().size());

        analytics.reportReadingEvent("/reader/cat-1001/3");
        for (int i = 0; i < 100 && backend.server.analyticsEvents().size() < 10; i++) {
            StartApp.idle(50);
        }
        assertEquals(10, backend.server.analyticsEvents().size());
        assertTrue(backend.server.analyticsEvents().get(9).startsWith("/reader/cat-1001/3 "));

        Settings.getInstance(app).setActivateDataUsage(false);
        for (int i = 0; i < 10; i++) {
            analytics.reportGeneralEvent("/store/channelview");
        }
        StartApp.idle(300);
        assertEquals(10, backend.server.analyticsEvents().size());
    }
}
