package com.brilatec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.SettingsQaEnvironment;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The QA environment of debug builds. AppConfig reads its overrides of the flags listed in
 * app_config_values from &lt;external storage&gt;/Reader/mirrorQaSettings.json when it is built.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsQaEnvironmentTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;
    private File file;

    @Before
    public void setUp() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        // a debug build on a device with external storage, as a new start builds its configuration
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.setAppConfig(null);
        file = new File(Environment.getExternalStorageDirectory(), "Reader/mirrorQaSettings.json");
    }

    /** The QA screen's switch for the named flag. */
    private static CheckBox flag(View qa, String name) {
        ViewGroup rows = (ViewGroup) qa.findViewById(R.id.configValueContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                return (CheckBox) row.findViewById(R.id.value);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static View openQa(FragmentActivity settings) throws Exception {
        settings.findViewById(R.id.preferenceQaEnvironment).performClick();
        return SettingsScreens.ready(settings).getView();
    }

    @Test
    public void savedFlagsAreReadBackAtTheNextStartAndResetRestoresThem() throws Exception {
        assertTrue(app.getAppConfig().isTooltipsEnabled());
        FragmentActivity settings = SettingsScreens.open(app);
        View qa = openQa(settings);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment)
                instanceof SettingsQaEnvironment);
        CheckBox tooltips = flag(qa, "activate_tooltips_overlays");
        assertTrue(tooltips.isChecked());
        tooltips.performClick();
        qa.findViewById(R.id.setQaEnvironment).performClick();
        StartApp.idle(settings, 300);
        assertEquals("Settings saved. Restart the app to apply them.", ShadowToast.getTextOfLatestToast());
        StartApp.save(settings, new File(StartApp.SCREENS, "qa-environment.png"));

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(saved.getBoolean("activate_tooltips_overlays"));
        assertTrue(saved.getBoolean("beagle_support"));
        assertEquals(10, saved.getInt("rating_number_of_app_launches"));

        // the next start reads the file: no tips row on the account page
        app.setAppConfig(null);
        assertFalse(app.getAppConfig().isTooltipsEnabled());
        settings = SettingsScreens.open(app);
        assertFalse(settings.findViewById(R.id.preferenceTooltips).isShown());

        qa = openQa(settings);
        assertFalse(flag(qa, "activate_tooltips_overlays").isChecked());
        qa.findViewById(R.id.resetQaEnvironment).performClick();
        StartApp.idle(settings, 300);
        assertTrue(flag(qa, "activate_tooltips_overlays").isChecked());
        assertFalse(file.exists());
        app.setAppConfig(null);
        assertTrue(app.getAppConfig().isTooltipsEnabled());
    }

    @Test
    public void releaseBuildShowsNoQaEntryAndReadsNoFile() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"activate_tooltips_overlays\":false}".getBytes(StandardCharsets.UTF_8));
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.setAppConfig(null);
        assertTrue(app.getAppConfig().isTooltipsEnabled());
        FragmentActivity settings = SettingsScreens.open(app);
        assertFalse(settings.findViewById(R.id.preferenceQaEnvironment).isShown());
        assertTrue(settings.findViewById(R.id.preferenceTooltips).isShown());
    }
}
