package com.brilatec.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.services.UserService;
import com.brilatec.android.ui.PasswordEditView;
import com.brilatec.connector.AuthentificationResult.AuthResultCode;
import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.generic.DefaultPasswordPolicy;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Change e-mail and change password, from the user preferences of the account page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsCredentialsTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;
    private FragmentActivity settings;

    @Before
    public void setUp() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        app.getUserService().detectAndSetUserNature();
        app.getUserService().authentifyUser("anna", "harbour-light7");
        settings = SettingsScreens.open(app);
    }

    /** Account page -> user row -> user preferences -> the given row: the form it opens. */
    private View form(int row, String tag) throws Exception {
        settings.findViewById(R.id.settingsPreferenceUser).performClick();
        DialogFragment prefs = SettingsScreens.dialog(settings, "SettingsUserPrefDialogFragment");
        StartApp.idle(settings, 300);
        prefs.getView().findViewById(row).performClick();
        DialogFragment form = SettingsScreens.dialog(settings, tag);
        StartApp.idle(settings, 300);
        return form.getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The message of the alert the form shows under this tag. */
    private String alert(String tag) throws Exception {
        DialogFragment alert = SettingsScreens.dialog(settings, tag);
        assertNotNull(tag, alert);
        return ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button, String tag) throws Exception {
        ((AlertDialog) SettingsScreens.dialog(settings, tag).getDialog()).getButton(button).performClick();
        StartApp.idle(settings, 300);
    }

    private boolean closed(String tag) {
        return settings.getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    @Test
    public void changesTheEmailAddressOnTheServer() throws Exception {
        View form = form(R.id.settingsChangeEmail, "SettingsChangeEmailDialogFragment");
        assertEquals("anna@example.org", ((EditText) form.findViewById(R.id.currentEmailAddress)).getText().toString());
        type(form, R.id.newEmailAddress, "anna.berg@example.org");
        type(form, R.id.newEmailAddressRetype, "anna.berg@example.org");
        type(form, R.id.confirmPassword, "harbour-light7");
        form.findViewById(R.id.changeEmailButtonConfirm).performClick();
        assertEquals("Your e-mail address was changed.", alert("EmailChangedResultDialog"));
        SettingsScreens.save(settings, "change-email.png");
        click(DialogInterface.BUTTON_POSITIVE, "EmailChangedResultDialog");
        // the form closes; leaving the preferences reloads the account page from the server
        assertTrue(closed("SettingsChangeEmailDialogFragment"));
        SettingsScreens.dialog(settings, "SettingsUserPrefDialogFragment").getDialog().onBackPressed();
        SettingsScreens.until(settings, () -> "anna.berg@example.org".equals(
                ((TextView) settings.findViewById(R.id.settingsTextUserEmail)).getText().toString()));
        StartApp.save(settings, new File(StartApp.SCREENS, "account-new-email.png"));
    }

    @Test
    public void emailChangeRefusesWrongPasswordMismatchAndAnAddressInUse() throws Exception {
        View form = form(R.id.settingsChangeEmail, "SettingsChangeEmailDialogFragment");
        type(form, R.id.newEmailAddress, "anna.berg@example.org");
        type(form, R.id.newEmailAddressRetype, "anna.berg@example.com");
        type(form, R.id.confirmPassword, "harbour-light7");
        form.findViewById(R.id.changeEmailButtonConfirm).performClick();
        assertEquals("The two e-mail addresses are not the same.", alert("NewEmailsDontMatchErrorDialog"));
        click(DialogInterface.BUTTON_POSITIVE, "NewEmailsDontMatchErrorDialog");

        type(form, R.id.newEmailAddressRetype, "anna.berg@example.org");
        type(form, R.id.confirmPassword, "harbour-dark7");
        form.findViewById(R.id.changeEmailButtonConfirm).performClick();
        assertEquals("The password is not correct.", alert("EmailChangedResultDialog"));
        click(DialogInterface.BUTTON_POSITIVE, "EmailChangedResultDialog");
        assertFalse(closed("SettingsChangeEmailDialogFragment"));

        type(form, R.id.newEmailAddress, "bernd@example.org");
        type(form, R.id.newEmailAddressRetype, "bernd@example.org");
        type(form, R.id.confirmPassword, "harbour-light7");
        form.findViewById(R.id.changeEmailButtonConfirm).performClick();
        assertTrue(alert("EmailChangedResultDialog").startsWith("This e-mail address is used by another account."));
        SettingsScreens.save(settings, "email-in-use.png");

        app.getUserService().invalidateCache(false);
        assertEquals("anna@example.org", app.getUserService().getUser().getEmail());
    }

    /** Account page -> Change password: the form, replacing the page. */
    private View passwordForm() throws Exception {
        settings.findViewById(R.id.settingsChangePassword).performClick();
        return SettingsScreens.ready(settings).getView();
    }

    private static void typePasswords(View form, String old, String newPassword, String again) {
        type(form, R.id.confirmationPassword, old);
        ((PasswordEditView) form.findViewById(R.id.newPassword)).setPassword(newPassword);
        type(form, R.id.confirmPassword, again);
    }

    @Test
    public void changesThePasswordAndTheNextLoginUsesIt() throws Exception {
        View form = passwordForm();
        typePasswords(form, "harbour-light7", "lantern-bright9", "lantern-bright9");
        form.findViewById(R.id.changePasswordButton).performClick();
        assertEquals("Your password was changed.", alert("PasswordChangedResultDialog"));
        SettingsScreens.save(settings, "change-password.png");
        click(DialogInterface.BUTTON_POSITIVE, "PasswordChangedResultDialog");
        SettingsScreens.ready(settings);
        // signed in again with the new password, back on the account page
        assertTrue(app.getUserService().isAuthentified());
        assertEquals("anna", ((TextView) settings.findViewById(R.id.settingsTextUserName)).getText().toString());

        UserService users = app.getUserService();
        users.logout(null);
        assertEquals(AuthResultCode.FAILURE, users.authentifyUser("anna", "harbour-light7").getResultCode());
        assertEquals(AuthResultCode.SUCCESS, users.authentifyUser("anna", "lantern-bright9").getResultCode());
    }

    @Test
    public void passwordChangeRefusesAWeakPasswordAndAWrongOldOne() throws Exception {
        View form = passwordForm();
        PasswordEditView newPassword = (PasswordEditView) form.findViewById(R.id.newPassword);
        typePasswords(form, "harbour-light7", "short1", "short1");
        form.findViewById(R.id.changePasswordButton).performClick();
        SettingsScreens.until(settings, () -> newPassword.getError() != null);
        assertEquals("Use at least 8 characters", String.valueOf(newPassword.getError()));
        typePasswords(form, "harbour-light7", "lanternbright", "lanternbright");
        form.findViewById(R.id.changePasswordButton).performClick();
        SettingsScreens.until(settings,
                () -> String.valueOf(newPassword.getError()).startsWith("Use at least 2 kinds of characters"));
        StartApp.save(settings, new File(StartApp.SCREENS, "password-policy.png"));
        assertTrue(closed("PasswordChangedResultDialog"));

        typePasswords(form, "harbour-dark7", "lantern-bright9", "lantern-bright9");
        form.findViewById(R.id.changePasswordButton).performClick();
        assertEquals("The current password is not correct.", alert("PasswordChangedResultDialog"));

        UserService users = app.getUserService();
        users.logout(null);
        assertEquals(AuthResultCode.SUCCESS, users.authentifyUser("anna", "harbour-light7").getResultCode());
    }

    @Test
    public void theRealNameRuleSkipsANameThatIsEmpty() {
        PasswordPolicy policy = new DefaultPasswordPolicy(8, 2, "CHAR,DIGIT,SPECIAL", "NO_REAL_NAME");
        assertEquals(PasswordPolicy.PASSWORD_OK, policy.verifyPassword("lantern-bright9", "anna", null, "", "Lind"));
        assertEquals(PasswordPolicy.PASSWORD_CONTAINS_REALNAME,
                policy.verifyPassword("lind-bright9", "anna", null, "", "Lind"));
    }
}
