package com.brilatec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.SettingsFragmentActivity;
import com.brilatec.android.SettingsToolTipFragment;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.navigation.drawer.NavigationElement;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The settings screen with the account page, and the user preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAccountTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    @Before
    public void setUp() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        app.getUserService().detectAndSetUserNature();
        app.getUserService().authentifyUser("anna", "harbour-light7");
    }

    @Test
    public void drawerSettingsRowOpensTheAccountPage() throws Exception {
        // the shelf's help overlays were dismissed before
        Settings.getInstance(app).setShowToolTipOverlay(false);
        Activity shelf = StartApp.start(app, new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF")
                .setPackage(app.getPackageName()));
        StartApp.idle(shelf, 1000);
        ListView drawer = (ListView) shelf.findViewById(R.id.navigationDrawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object row = drawer.getItemAtPosition(i);
            if (row instanceof NavigationElement && "Settings".equals(((NavigationElement) row).getLabel())) {
                drawer.performItemClick(null, i, i);
            }
        }
        Intent next = StartApp.nextStarted(shelf);
        Activity settings = StartApp.start(app, next);
        assertTrue(settings instanceof SettingsFragmentActivity);
        SettingsScreens.ready((FragmentActivity) settings);
        StartApp.save(settings, new File(StartApp.SCREENS, "account.png"));

        assertEquals("anna", ((TextView) settings.findViewById(R.id.settingsTextUserName)).getText().toString());
        assertEquals("anna@example.org", ((TextView) settings.findViewById(R.id.settingsTextUserEmail)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsGroupLoggedIn).getVisibility());
        // the billing address the server holds, and the row that opens its form
        assertTrue(((TextView) settings.findViewById(R.id.settingsTextBillingAddressSnippet)).getText().toString()
                .startsWith("Anna Berg"));
        settings.findViewById(R.id.settingsPreferenceBillingAddress).performClick();
        assertNotNull(SettingsScreens.dialog((FragmentActivity) settings, "SettingsBillingAddressDialogFragment"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenListsTheEntriesBesideTheAccountPage() throws Exception {
        FragmentActivity settings = SettingsScreens.open(app);
        StartApp.save(settings, new File(StartApp.SCREENS, "account-xlarge.png"));
        ListView list = (ListView) settings.findViewById(R.id.settingsMenuList);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            entries.append(list.getItemAtPosition(i)).append('|');
        }
        assertEquals("User account|Adobe ID|Beagle|Tips|About|Open source licences|", entries.toString());
        // the extra rows of the phone page give way to the list
        for (int row : new int[] {R.id.preferenceTooltips, R.id.preferenceInformation, R.id.preferenceOss}) {
            assertFalse(settings.findViewById(row).isShown());
        }
        assertEquals("anna", ((TextView) settings.findViewById(R.id.settingsTextUserName)).getText().toString());
        // an entry opens in the detail pane, the list stays
        list.performItemClick(null, 3, 3);
        SettingsScreens.ready(settings);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment)
                instanceof SettingsToolTipFragment);
        assertTrue(list.isShown());
    }

    @Test
    public void userPreferencesShowTheAccountAndKeepTheDataUsageChoice() throws Exception {
        Settings.getInstance(app).setActivateDataUsage(true);
        FragmentActivity settings = SettingsScreens.open(app);
        settings.findViewById(R.id.settingsPreferenceUser).performClick();
        DialogFragment prefs = SettingsScreens.dialog(settings, "SettingsUserPrefDialogFragment");
        assertNotNull(prefs);
        StartApp.idle(settings, 500);
        View view = prefs.getView();
        assertEquals("anna", ((TextView) view.findViewById(R.id.settingsTextUserEmail)).getText().toString());
        assertEquals("United Kingdom", ((TextView) view.findViewById(R.id.settingsTextBillingAddressSnippet)).getText().toString());
        CheckBox dataUsage = (CheckBox) view.findViewById(R.id.checkboxActivateDataUsage);
        assertTrue(dataUsage.isChecked());
        dataUsage.performClick();
        SettingsScreens.save(settings, "userpref.png");
        assertFalse(Settings.getInstance(app).getActivateDataUsage());
    }

    @Test
    public void offlineTheAccountFormsAreRefused() throws Exception {
        FragmentActivity settings = SettingsScreens.open(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int row : new int[] {R.id.settingsPreferenceUser, R.id.settingsPreferenceBillingAddress,
                R.id.settingsPreferencePayment}) {
            settings.findViewById(row).performClick();
            StartApp.idle(settings, 200);
            assertEquals("This needs an internet connection.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
    }
}
