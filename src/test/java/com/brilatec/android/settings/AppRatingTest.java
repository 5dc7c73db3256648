package com.brilatec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app-rating prompt, as the launch, purchase and crash counters drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRatingTest {

    private static final String PROMPT = "AppRatingDialog";

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;
    private AppRatingSettings counters;

    @Before
    public void setUp() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        counters = AppRatingSettings.getInstance(app);
    }

    /** Opens the settings screen; the rating prompt it shows, or null. */
    private DialogFragment prompt() throws Exception {
        FragmentActivity settings = SettingsScreens.open(app);
        StartApp.idle(settings, 300);
        DialogFragment prompt = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(PROMPT);
        return prompt != null && prompt.getDialog() != null && prompt.getDialog().isShowing() ? prompt : null;
    }

    private static void answer(DialogFragment prompt, int button) throws Exception {
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        StartApp.idle(prompt.getActivity(), 300);
    }

    @Test
    public void tenthLaunchBringsThePromptAndLaterPutsItOff() throws Exception {
        for (int i = 0; i < 9; i++) {
            counters.storeAppLaunchTimestamp();
        }
        assertNull(prompt());
        // the launcher counts the tenth launch
        Activity splash = StartApp.start(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertNotNull(StartApp.nextStarted(splash));
        assertEquals(10, counters.getAppLaunchTimestampCount());

        DialogFragment prompt = prompt();
        assertNotNull(prompt);
        assertEquals("If you enjoy Reader, please take a moment to rate it.",
                ((TextView) prompt.getDialog().findViewById(android.R.id.message)).getText().toString());
        SettingsScreens.save(prompt.getActivity(), "rating.png");
        answer(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertNull(prompt());

        // three days on, it asks again
        counters.setTimeAppRatingDialogLastShown(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 1);
        assertNotNull(prompt());
    }

    @Test
    public void boughtBooksBringThePromptExceptAfterACrashOrNever() throws Exception {
        counters.increaseNumberOfBoughtBooks();
        assertNull(prompt());
        counters.increaseNumberOfBoughtBooks();
        // a crash an hour ago holds it back for a day
        Settings.getInstance(app).setTimeOfLastAppCrash(System.currentTimeMillis() - 60L * 60 * 1000);
        assertNull(prompt());
        Settings.getInstance(app).setTimeOfLastAppCrash(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        DialogFragment prompt = prompt();
        assertNotNull(prompt);
        answer(prompt, DialogInterface.BUTTON_NEGATIVE);
        counters.setTimeAppRatingDialogLastShown(1);
        assertNull(prompt());
    }
}
