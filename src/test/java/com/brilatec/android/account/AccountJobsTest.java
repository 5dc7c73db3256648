package com.brilatec.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.ContainerActivity;
import com.brilatec.android.CreateAccountActivity;
import com.brilatec.android.FirstTimeUseActivity;
import com.brilatec.android.LoginActivity;
import com.brilatec.android.R;
import com.brilatec.android.SettingsCreateAccountSelectStoreActivity;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.ui.PasswordEditView;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.connector.impl.UserManagerImpl;
import com.brilatec.entities.UserNature;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and account jobs, from the launcher or the welcome screen to their result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    private static final String PREFIX = "com.brilatec.android.intent.action.";

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    /** The intent of the last tap, as the tapped screen started it (for handing back its result). */
    private Intent lastRequest;

    @Before
    public void setUp() {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
    }

    // ------------------------------------------------------------------ splash

    @Test
    public void splashWithAStoredLoginGoesOnToTheLibrary() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");

        Activity welcome = afterSplash();
        assertTrue(welcome instanceof FirstTimeUseActivity);
        Intent shelf = StartApp.nextStarted(welcome);
        assertLibrary(shelf);
        assertTrue(shelf.getBooleanExtra("show_daily_tip", false));
        assertEquals("anna", app.getUserService().getUserName());
    }

    @Test
    public void splashWithATokenTheServerRefusesLogsOutAndShowsTheWelcomeScreen() throws Exception {
        storeLogin("anna", "tok-expired");

        Activity welcome = afterSplash();
        assertEquals(app.getString(R.string.messageTokenIsExpired), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getUserService().isAuthentified());
        assertTrue(welcome instanceof FirstTimeUseActivity);
        StartApp.idle(welcome, 2000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.findViewById(R.id.firstTimeLogIn).isShown());
        StartApp.save(welcome, screen("splash-welcome"));
    }

    // ------------------------------------------------------------------ welcome

    @Test
    public void welcomeButtonsOpenTheirScreens() throws Exception {
        Activity welcome = welcome();
        StartApp.idle(welcome, 2000);
        StartApp.save(welcome, screen("welcome"));

        assertEquals(LoginActivity.class, tap(welcome, R.id.firstTimeLogIn).getClass());
        assertEquals(CreateAccountActivity.class, tap(welcome, R.id.firstTimeCreateAccount).getClass());
        assertEquals(SettingsCreateAccountSelectStoreActivity.class,
                tap(welcome, R.id.firstTimeFacebookLogin).getClass());
        assertTrue(welcome.findViewById(R.id.firstTimeLibrary).performClick());
        assertLibrary(shadowOf(welcome).getNextStartedActivity());
        assertFalse(app.getUserService().isAuthentified());
    }

    // ------------------------------------------------------------------ log in

    @Test
    public void logInWithTheRightPasswordOpensTheLibrary() throws Exception {
        Activity welcome = welcome();
        Activity login = tap(welcome, R.id.firstTimeLogIn);
        StartApp.save(login, screen("login"));
        logIn(login, "anna", "harbour-light7");
        waitFor(login, login::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        assertEquals("anna", app.getUserService().getUserName());

        assertLibrary(returnTo(welcome, login));
    }

    @Test
    public void logInWithAWrongPasswordShowsTheLoginFailedDialog() throws Exception {
        Activity login = tap(welcome(), R.id.firstTimeLogIn);
        logIn(login, "anna", "harbour-dark7");
        AlertDialog dialog = waitForDialog(login, R.string.messageTitleLoginFailed);
        assertEquals(app.getString(R.string.messageLoginFailedSignupWithEmail), shadowOf(dialog).getMessage());
        assertFalse(login.isFinishing());
        assertFalse(app.getUserService().isAuthentified());
        StartApp.save(login, screen("login-failed"), dialog);
    }

    @Test
    public void tooManyWrongPasswordsLockTheAccountForTheStoresPeriod() throws Exception {
        Activity login = tap(welcome(), R.id.firstTimeLogIn);
        // the United Kingdom store locks after 5 failed attempts, for 15 minutes
        for (int attempt = 1; attempt < 5; attempt++) {
            logIn(login, "anna", "harbour-dark7");
            waitForDialog(login, R.string.messageTitleLoginFailed).dismiss();
        }
        logIn(login, "anna", "harbour-dark7");
        AlertDialog locked = waitForDialog(login, R.string.messageTitleAccountLocked);
        assertEquals(app.getString(R.string.messageLoginFailedLockedOutFailure, "15", "5"),
                shadowOf(locked).getMessage());
        locked.dismiss();

        // locked: even the right password is refused now
        logIn(login, "anna", "harbour-light7");
        waitForDialog(login, R.string.messageTitleAccountLocked);
        assertFalse(app.getUserService().isAuthentified());
    }

    @Test
    public void logInWithAnEmptyPasswordIsRefusedWithoutAsking() throws Exception {
        Activity login = tap(welcome(), R.id.firstTimeLogIn);
        logIn(login, "anna", " ");
        AlertDialog dialog = waitForDialog(login, R.string.messageTitleDataMissing);
        assertEquals(app.getString(R.string.messagePasswordEmpty), shadowOf(dialog).getMessage());
        // the fields are still there to correct: nothing was sent
        assertEquals("anna", ((EditText) login.findViewById(R.id.settingsEditUserName)).getText().toString());
        assertFalse(app.getUserService().isAuthentified());
    }

    // ------------------------------------------------------------------ create account

    @Test
    public void createAccountInTheChosenStoreCreatesTheUserAndLogsIn() throws Exception {
        Activity welcome = welcome();
        Activity form = tap(welcome, R.id.firstTimeCreateAccount);
        Spinner stores = (Spinner) form.findViewById(R.id.settingsSpinnerStoreSelect);
        // the spinner offers the server's natures, by country name
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < stores.getCount(); i++) {
            offered.add(stores.getItemAtPosition(i).toString());
        }
        assertEquals(app.getUserService().getUserNatures().size(), offered.size());
        assertTrue(offered.containsAll(Arrays.asList("Germany", "United Kingdom")));
        choose(stores, "Germany");
        fillAccount(form, "clara@example.org", "sea-breeze-9", "sea-breeze-9");
        StartApp.idle(form, 100);
        StartApp.save(form, screen("create-account"));
        form.findViewById(R.id.buttonSubmit).performClick();
        waitFor(form, form::isFinishing);

        assertEquals(1, shadowOf(form).getResultCode());
        assertEquals("clara@example.org", app.getUserService().getUserName());
        // the server holds the new user, in the chosen store
        assertEquals("demo.books.de", app.getUserService().getUser().getUserNature());
        assertLibrary(returnTo(welcome, form));
    }

    @Test
    public void createAccountRefusesAPasswordThatBreaksThePolicy() throws Exception {
        Activity form = tap(welcome(), R.id.firstTimeCreateAccount);
        // the United Kingdom store asks for 8 characters of two kinds
        assertPasswordRefused(form, "seabreeze", 2);
        StartApp.save(form, screen("password-refused"));

        // the German store, once picked, asks for 10 characters of three kinds: its rule applies
        choose((Spinner) form.findViewById(R.id.settingsSpinnerStoreSelect), "Germany");
        StartApp.idle(form, 100);
        assertTrue(((TextView) form.findViewById(R.id.settingsUserAccountPasswordHintTextView)).getText().toString()
                .startsWith(app.getString(R.string.hintPasswordLength, 10)));
        assertPasswordRefused(form, "dunegrass77", 3);
    }

    @Test
    public void aStoreWithoutAPasswordRuleLoadsAlongsideTheOthers() throws Exception {
        List<UserNature> natures = UserManagerImpl.parseUserNatures(new JSONArray("[{\"name\":\"demo.books.fr\","
                + "\"availableInMultistoreApp\":true},{\"name\":\"demo.books.uk\",\"availableInMultistoreApp\":true,"
                + "\"passwordPolicy\":{\"minimumLength\":8,\"requiredNumberOfCharacterClasses\":2,"
                + "\"supportedCharacterClasses\":\"CHAR,DIGIT\",\"rules\":\"NO_USERNAME\"}}]"));
        assertEquals(2, natures.size());
        assertNull(natures.get(0).getPasswordPolicy());
        assertEquals(8, natures.get(1).getPasswordPolicy().getMinimumLength());
    }

    /** Submits the form with the password, which the store's rule refuses for too few kinds of characters. */
    private void assertPasswordRefused(Activity form, String password, int kinds) throws Exception {
        fillAccount(form, "clara@example.org", password, password);
        form.findViewById(R.id.buttonSubmit).performClick();
        StartApp.idle(form, 300);
        PasswordEditView edit = (PasswordEditView) form.findViewById(R.id.settingsUserAccountEditPassword);
        assertEquals(app.getString(R.string.hintPasswordTooFewCharacterTypes, kinds), String.valueOf(edit.getError()));
        assertFalse(form.isFinishing());
        assertFalse(app.getUserService().isAuthentified());
    }

    // ------------------------------------------------------------------ Facebook sign-in

    @Test
    public void facebookSignInWithAStoreChoiceLogsInAsAnExternalUser() throws Exception {
        Activity welcome = welcome();
        Activity select = tap(welcome, R.id.firstTimeFacebookLogin);
        waitFor(select, () -> select.findViewById(R.id.appentry).isShown());
        TextView greeting = (TextView) select.findViewById(R.id.settingsStoreSelectionGreeting);
        assertTrue(greeting.getText().toString().endsWith(" Stand-in Reader!"));
        choose((Spinner) select.findViewById(R.id.settingsSpinnerStoreSelect), "Germany");
        StartApp.idle(select, 300);
        StartApp.save(select, screen("facebook-store"));
        select.findViewById(R.id.buttonSubmit).performClick();
        waitFor(select, select::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(select).getResultCode());
        assertTrue(app.getUserService().isAuthentified());
        assertEquals("FACEBOOK", app.getUserService().getNameSpace());
        assertEquals("demo.books.de", app.getUserService().getUser().getUserNature());
        assertLibrary(returnTo(welcome, select));
    }

    // ------------------------------------------------------------------ forgot password

    @Test
    public void forgotPasswordSendsTheResetRequestToTheServer() throws Exception {
        Activity login = tap(welcome(), R.id.firstTimeLogIn);
        assertTrue(login.findViewById(R.id.settingsForgetPassword).performClick());
        StartApp.idle(login, 300);
        DialogFragment form = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("ResetOrForgotPasswordDialog");
        Dialog dialog = form.getDialog();
        ((EditText) dialog.findViewById(R.id.userName)).setText("anna@example.org");
        dialog.findViewById(R.id.positiveButton).performClick();

        AlertDialog result = waitForDialog(login, R.string.settingForgetPasswordTitleReset);
        String sent = app.getString(R.string.settingForgetPasswordSuccess, "\n").split("\n")[0];
        assertTrue(shadowOf(result).getMessage().toString().startsWith(sent));
        assertEquals(Arrays.asList("anna"), backend.server.passwordResets());
        StartApp.save(login, screen("reset-requested"), result);
    }

    // ------------------------------------------------------------------ on-resume prompts

    @Test
    public void anUnverifiedEmailIsPromptedOnResume() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        backend.server.setAccountDates("anna", 0, System.currentTimeMillis() + 3 * DateUtils.DAY_IN_MILLIS + 3600000);

        Activity settings = openSettings();
        AlertDialog prompt = waitForDialog(settings, R.string.emailConfirmationTitleLoginFailedEmailNotConfirmed);
        assertTrue(shadowOf(prompt).getMessage().toString().contains("anna@example.org"));
        StartApp.save(settings, screen("verify-email"), prompt);
    }

    @Test
    public void anEmailLeftUnverifiedPastItsDeadlineLogsOut() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        backend.server.setAccountDates("anna", 0, System.currentTimeMillis() - 3600000);

        Activity settings = openSettings();
        AlertDialog prompt = waitForDialog(settings, R.string.emailConfirmationTitleLoginFailedEmailNotConfirmed);
        assertEquals(app.getString(R.string.emailConfirmationLogoutVerificationPeriodExpired),
                shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = StartApp.nextStarted(settings);
        assertEquals(PREFIX + "SHOW_FIRST_TIME", next.getAction());
        assertTrue(next.getBooleanExtra("verified.email.period.expired", false));
        assertFalse(app.getUserService().isAuthentified());
    }

    @Test
    public void aPasswordAboutToExpireIsWarnedOnceADay() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        backend.server.setAccountDates("anna", System.currentTimeMillis() + 5 * DateUtils.DAY_IN_MILLIS + 3600000, 0);

        Activity settings = openSettings();
        AlertDialog warning = waitForDialog(settings, R.string.messagePasswordWillExpireHeader);
        assertEquals(app.getString(R.string.messagePasswordWillExpire, 5), shadowOf(warning).getMessage());
        StartApp.save(settings, screen("password-expires"), warning);
        warning.dismiss();

        // shown: not again on the next resume the same day
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(settings.getClass(), settings.getIntent()).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anExpiredPasswordLogsOutToTheWelcomeScreen() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        backend.server.setAccountDates("anna", System.currentTimeMillis() - 3600000, 0);

        Activity settings = openSettings();
        Intent next = StartApp.nextStarted(settings);
        assertEquals(PREFIX + "SHOW_FIRST_TIME", next.getAction());
        assertTrue(next.getBooleanExtra("password.expired", false));
        assertFalse(app.getUserService().isAuthentified());
        Activity welcome = StartApp.start(app, next);
        AlertDialog expired = waitForDialog(welcome, R.string.messagePasswordExpiredHeader);
        StartApp.idle(welcome, 2000);
        StartApp.save(welcome, screen("password-expired"), expired);
    }

    // ------------------------------------------------------------------ terms and privacy

    @Test
    public void termsAndPrivacyLinksOpenTheStoresPages() throws Exception {
        Activity login = tap(welcome(), R.id.firstTimeLogIn);
        TextView links = (TextView) login.findViewById(R.id.settingsReadTac);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        String shop = backend.server.getEndpoint() + "/shop/uk";

        spans[0].onClick(links);
        WebView page = page(login);
        assertEquals(shop + app.getString(R.string.terms_conditions_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(200, status(shadowOf(page).getLastLoadedUrl()));
        StartApp.save(login, screen("terms"), terms(login).getDialog());
        terms(login).dismiss();
        StartApp.idle(login, 300);

        spans[1].onClick(links);
        page = page(login);
        assertEquals(shop + app.getString(R.string.privacy_policy_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(200, status(shadowOf(page).getLastLoadedUrl()));
    }

    // ------------------------------------------------------------------ log out

    @Test
    public void logOutFromTheAccountSettingsReturnsToTheWelcomeScreen() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        Activity settings = openSettings();
        assertTrue(settings.findViewById(R.id.settingsPreferenceUser).performClick());
        StartApp.idle(settings, 500);
        Fragment account = ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentByTag("SettingsUserPrefDialogFragment");
        View logout = account.getView().findViewById(R.id.settingsButtonLoginLogout);
        assertEquals(app.getString(R.string.buttonLabelLogout), ((TextView) logout).getText().toString());
        logout.performClick();

        Intent next = StartApp.nextStarted(settings);
        assertEquals(PREFIX + "SHOW_FIRST_TIME", next.getAction());
        assertTrue(settings.isFinishing());
        assertFalse(app.getUserService().isAuthentified());
        Activity welcome = StartApp.start(app, next);
        StartApp.idle(welcome, 2000);
        assertTrue(welcome.findViewById(R.id.firstTimeLogIn).isShown());
        StartApp.save(welcome, screen("logged-out"));
    }

    // ------------------------------------------------------------------ helpers

    private static DialogFragment terms(Activity activity) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("SettingsTermsAndConditionsDialogFragment");
    }

    /** The web view of the terms dialog, once its page is asked for. */
    private static WebView page(Activity activity) throws Exception {
        waitFor(activity, () -> terms(activity) != null && terms(activity).getView() != null
                && shadowOf((WebView) terms(activity).getView().findViewById(R.id.aboutWebView)).getLastLoadedUrl() != null);
        return (WebView) terms(activity).getView().findViewById(R.id.aboutWebView);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** The settings screen as the drawer opens it. */
    private Activity openSettings() throws Exception {
        Activity settings = StartApp.start(app, new Intent(PREFIX + "SHOW_SETTING").setPackage(app.getPackageName()));
        StartApp.idle(settings, 500);
        return settings;
    }

    /** Picks the spinner entry showing this text. */
    private static void choose(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private void fillAccount(Activity form, String email, String password, String retype) {
        ((EditText) form.findViewById(R.id.settingsUserAccountEditEmail)).setText(email);
        ((PasswordEditView) form.findViewById(R.id.settingsUserAccountEditPassword)).setPassword(password);
        ((EditText) form.findViewById(R.id.settingsUserAccountEditPasswordRetype)).setText(retype);
    }

    /** The launcher's splash, run to the screen it forwards to. */
    private Activity afterSplash() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = StartApp.start(app, launch);
        Intent next = StartApp.nextStarted(splash);
        assertEquals(PREFIX + "SHOW_FIRST_TIME", next.getAction());
        return StartApp.start(app, next);
    }

    /** The welcome screen as the splash starts it, after the splash's store detection (the splash tests run the splash itself). */
    private Activity welcome() throws Exception {
        app.getUserService().detectAndSetUserNature();
        Intent intent = new Intent(PREFIX + "SHOW_FIRST_TIME").setPackage(app.getPackageName())
                .putExtra("library.empty", true);
        return StartApp.start(app, intent);
    }

    /** Taps a view and starts the activity the tap starts (a copy of its intent: the original stays for results). */
    private Activity tap(Activity activity, int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        lastRequest = shadowOf(activity).getNextStartedActivity();
        assertNotNull("tap started nothing", lastRequest);
        Activity started = StartApp.start(app, new Intent(lastRequest));
        StartApp.idle(started, 300);
        return started;
    }

    /** Hands the finished activity's result back to the welcome screen: the intent it starts then. */
    private Intent returnTo(Activity welcome, Activity finished) throws Exception {
        shadowOf(welcome).receiveResult(lastRequest, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Intent next = StartApp.nextStarted(welcome);
        assertNotNull(next);
        return next;
    }

    /** The library screen (its own jobs are LibraryJobsTest's): the shell with the shelf. */
    private void assertLibrary(Intent intent) {
        assertEquals(PREFIX + "SHOW_LIBRARY_SHELF", intent.getAction());
        assertEquals(ContainerActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    private void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.settingsEditUserName)).setText(user);
        ((EditText) login.findViewById(R.id.settingsEditPassword)).setText(password);
        login.findViewById(R.id.settingsButtonLoginLogout).performClick();
    }

    /** A login kept from an earlier run: in the preferences, and in the connector as it restores them. */
    private void storeLogin(String user, String token) {
        app.getSharedPreferences(TxtrApplication.AUTHENTICATION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(UserServiceUtils.USER, user).putString(UserServiceUtils.TOKEN, token).commit();
        ((TxtrConnector) ServerConnector.getConnector(app)).setCurrentUser(user, token);
    }

    private static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", StartApp.until(activity, 10000, condition));
    }

    /** Waits for the dialog with this title to show. */
    private AlertDialog waitForDialog(Activity activity, int title) throws Exception {
        String text = app.getString(title);
        waitFor(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static File screen(String job) {
        return new File(StartApp.SCREENS, job + ".png");
    }
}
