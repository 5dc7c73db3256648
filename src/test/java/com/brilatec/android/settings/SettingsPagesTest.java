package com.brilatec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.SettingsToolTipFragment;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;

import de.sellero.android.util.fragment.WebViewFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The about, privacy and licences pages, and the tips switches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;
    private FragmentActivity settings;

    @Before
    public void setUp() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        settings = SettingsScreens.open(app);
    }

    /** Taps a row of the account page and returns the page that replaces it. */
    private Fragment tap(int row) throws Exception {
        settings.findViewById(row).performClick();
        StartApp.idle(settings, 500);
        return settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment);
    }

    private void back() throws Exception {
        settings.onBackPressed();
        StartApp.idle(settings, 500);
    }

    @Test
    public void aboutPrivacyAndLicencesShowTheirPages() throws Exception {
        Fragment about = tap(R.id.preferenceInformation);
        assertTrue(about instanceof WebViewFragment);
        assertEquals("About", ((TextView) about.getView().findViewById(R.id.subtitleView)).getText().toString());
        WebView web = (WebView) about.getView().findViewById(R.id.aboutWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));
        StartApp.save(settings, new File(StartApp.SCREENS, "about.png"));
        back();

        Fragment privacy = tap(R.id.preferencePrivacy);
        web = (WebView) privacy.getView().findViewById(R.id.aboutWebView);
        assertEquals("file:///android_asset/en/branding/privacy.html", shadowOf(web).getLastLoadedUrl());
        back();

        Fragment licences = tap(R.id.preferenceOss);
        assertEquals("Open source licences",
                ((TextView) licences.getView().findViewById(R.id.subtitleView)).getText().toString());
        web = (WebView) licences.getView().findViewById(R.id.aboutWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Apache License 2.0"));
        back();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment)
                .getView().findViewById(R.id.preferenceOss).isShown());
    }

    @Test
    public void tipsSwitchesAreStoredWhereTheOverlaysAndDailyTipsReadThem() throws Exception {
        Fragment tips = tap(R.id.preferenceTooltips);
        assertTrue(tips instanceof SettingsToolTipFragment);
        CheckBox tooltips = (CheckBox) tips.getView().findViewById(R.id.setting_tooltip_checkbox);
        CheckBox dailyTips = (CheckBox) tips.getView().findViewById(R.id.setting_dailytip_checkbox);
        // no overlay dismissed yet: they show; a daily tip does not
        assertTrue(tooltips.isChecked());
        assertFalse(dailyTips.isChecked());
        tooltips.performClick();
        dailyTips.performClick();
        StartApp.save(settings, new File(StartApp.SCREENS, "tips.png"));
        Settings stored = Settings.getInstance(app);
        assertFalse(stored.getShowToolTipOverlayLibraryLoggedIn());
        assertFalse(stored.getShowToolTipOverlayLibraryNotLoggedIn());
        assertFalse(stored.getShowToolTipOverlayReader());
        assertTrue(stored.getShowDailyToolTip());
        back();

        // back on the page, the switches show what was stored
        tips = tap(R.id.preferenceTooltips);
        tooltips = (CheckBox) tips.getView().findViewById(R.id.setting_tooltip_checkbox);
        dailyTips = (CheckBox) tips.getView().findViewById(R.id.setting_dailytip_checkbox);
        assertFalse(tooltips.isChecked());
        assertTrue(dailyTips.isChecked());
        tooltips.performClick();
        assertTrue(stored.getShowToolTipOverlayLibraryLoggedIn());
        assertTrue(stored.getShowToolTipOverlayReader());
        back();
        assertTrue(((CheckBox) tap(R.id.preferenceTooltips).getView().findViewById(R.id.setting_tooltip_checkbox))
                .isChecked());
    }
}
