package com.brilatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public AppBackend backend = new AppBackend();

    @Test
    public void launcherStartsThroughTheApplicationAndTheSplashHandsOnToTheWelcomeScreen() throws Exception {
        TxtrApplication app = (TxtrApplication) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TxtrApplicationImpl);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = StartApp.start(app, launch);
        assertTrue(splash instanceof TxtrIntroActivity);

        Intent next = StartApp.nextStarted(splash);
        assertEquals("com.brilatec.android.intent.action.SHOW_FIRST_TIME", next.getAction());
        assertTrue(StartApp.start(app, next) instanceof FirstTimeUseActivity);
        // the startup sync detected the user nature on the backend
        assertEquals("demo.books.uk", app.getUserService().getUserNature().getName());
    }
}
