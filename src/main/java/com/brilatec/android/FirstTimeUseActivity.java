/*
 * Serves as the entry screen for users without a stored token. When a token already exists it
 * launches the library shelf at once; otherwise it shows buttons to try the app, log in, create an
 * account or log in via Facebook. Login-failure flags read from the launching intent become
 * dialogs in continueOnReady, after fetchData has handed the services to those dialogs. Results
 * from login and sign-up screens, whether they arrive as activity or fragment results, pass
 * through checkResult, which forwards to the shelf on result code 1. setUpClickListeners must run
 * before setUpViewConfiguration, because the latter changes the visibility of views the former
 * looks up.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.controller.LoginFailedDialogController;
import com.brilatec.android.ui.LoginFailedDialogs;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.EmailConfirmationActionListener;
import com.brilatec.android.util.ui.EmailConfirmationDialogs;
import com.brilatec.android.utils.LayoutUtils;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FirstTimeUseActivity extends TxtrActivity
{
    /**
     * Assigned in setUpClickListeners and made visible in setUpViewConfiguration only when the
     * demo app is enabled in the app config.
     */
    protected View tryAppView;
    /**
     * Assigned in setUpClickListeners and made visible only when Facebook login is enabled in the
     * app config.
     */
    protected View facebookLogInView;

    /**
     * Request code for the library shelf; onActivityResult uses it to tell shelf returns apart
     * from the login and sign-up screens, which are all started with request code 1.
     */
    protected static final int NEXT_ACTIVITY_REQUEST = 283;

    private final static String TAG = TxtrActivity.class.getSimpleName();

    /**
     * Large-display flag; the landscape button swap in setUpViewConfiguration applies only when
     * this is false.
     */
    private Boolean isTablet = false;

    private Boolean isLibraryEmpty = false;

    /**
     * Read from intent extras in onCreate; the password-expired and account-locked flags decide
     * which dialogs continueOnReady opens.
     */
    private Boolean isPasswordExpired = false;
    private Boolean isAccountLocked = false;
    private Boolean isVerifiedEmailExpired = false;

    private EmailConfirmationActionListener mEmailConfirmationActionListener;
    private EmailConfirmationDialogs mEmailConfirmationDialogs;

    private LoginFailedDialogs mLoginFailedDialogs;

    /**
     * Receives the actions of the login-failed dialogs and gets its services in fetchData.
     */
    protected LoginFailedDialogController mDialogController;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        // The dialogs and their listener refer to each other, so the dialogs are built first, then
        // the listener with them, and then the listener is set back on the dialogs.
        mEmailConfirmationDialogs = new EmailConfirmationDialogs(this);
        mEmailConfirmationActionListener = new EmailConfirmationActionListener(
                this, mEmailConfirmationDialogs);
        mEmailConfirmationDialogs
                .setDialogActionListener(mEmailConfirmationActionListener);

        isTablet = LayoutUtils.isLargeDisplay(getApplication()
                .getApplicationContext());

        final Intent myIntent = getIntent();

        // request if the library is empty
        isLibraryEmpty = myIntent.getBooleanExtra("library.empty", false);
        isPasswordExpired = myIntent.getBooleanExtra("password.expired", false);
        isAccountLocked = myIntent.getBooleanExtra("account.locked", false);
        isVerifiedEmailExpired = myIntent.getBooleanExtra("verified.email.period.expired", false);

        // Create controller and dialog for already armed error dialogs
        mLoginFailedDialogs = new LoginFailedDialogs(this);
        // Built before the token check so that fetchData and continueOnReady find them on both
        // paths, even when the layout is never inflated.
        mDialogController = new LoginFailedDialogController(mLoginFailedDialogs, this);
        mLoginFailedDialogs.setDialogActionListener(mDialogController);

        Log.v(this, "The library is empty:" + isLibraryEmpty);

        // check if the token was saved until now
        if (UserServiceUtils.getCurrentToken(getApplicationContext()) != null)
        {
            // With a stored token the layout is never set and the shelf opens straight away, so
            // setUpClickListeners and setUpViewConfiguration do not run on this path.
            forwardToNextActivity();
        }
        else
        {
            setContentView(R.layout.firsttimeuseactivity);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Must come before setUpViewConfiguration, which sets visibility on tryAppView and
            // facebookLogInView that this call assigns.
            setUpClickListeners();

            setUpViewConfiguration();
        }
    }

    /**
     * Launches the library shelf inside this package and expects a result under
     * NEXT_ACTIVITY_REQUEST. The show_daily_tip extra is true exactly when a token is stored at
     * the moment of the call, which always holds on the onCreate path.
     */
    protected void forwardToNextActivity()
    {
        final Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.putExtra("show_daily_tip",
                UserServiceUtils.getCurrentToken(getApplicationContext()) != null);
        intent.setAction("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
        intent.setPackage(getPackageName());
        startActivityForResult(intent, NEXT_ACTIVITY_REQUEST);
    }

    @Override
    public void fetchData() throws Exception
    {
        // Lets the superclass set up its services first, then passes userService, localService and
        // serverService on so the dialogs and the controller hold them.
        super.fetchData();
        mLoginFailedDialogs.setServices(userService, localService);
        mDialogController.setServices(userService, localService, serverService);
    }

    @Override
    public void continueOnReady()
    {
        super.continueOnReady();
        // The two checks are independent, so when both flags are set both dialogs are requested,
        // the password one first.
        if(isPasswordExpired)
        {
            mLoginFailedDialogs.showPasswordExpiredDialog();
        }
        if(isAccountLocked)
        {
            mLoginFailedDialogs.showAccountLockedDialog(userService.getUserNature());
        }
    }

    protected void setUpViewConfiguration()
    {
        // Initialize the animation only if the device should show the special animation
        if (getResources().getBoolean(R.bool.animation_feature))
        {
            // layoutHolder is null-checked because it may be absent from the layout. The listener
            // waits for a layout pass so setUpAnimation can read measured view positions.
            final View container = findViewById(R.id.layoutHolder);
            if (container != null)
            {
                final ViewTreeObserver viewTreeObserver = container.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(mLayoutListener);
            }
        }

        // Feature switches come from the application config; the cast requires the application to
        // be a TxtrApplication.
        final TxtrApplication app = (TxtrApplication) getApplication();
        final boolean loginFacebookActivated = app.getAppConfig()
                .isFacebookEnabled();
        final boolean demoAppActivated = app.getAppConfig().isDemoAppEnabled();

        if (loginFacebookActivated)
        {
            facebookLogInView.setVisibility(View.VISIBLE);
        }

        if (demoAppActivated)
        {
            tryAppView.setVisibility(View.VISIBLE);
        }

        final Display display = getWindowManager().getDefaultDisplay();

        // Applies in landscape on a non-tablet. When the demo app is off, whatever the Facebook
        // setting, the main create-account view is hidden and the alternate
        // firstTimeCreateAccount1 is shown. With the demo app on, nothing changes.
        if (display.getWidth() > display.getHeight() && !isTablet)
        {
            if (loginFacebookActivated && !demoAppActivated)
            {
                findViewById(R.id.firstTimeCreateAccount).setVisibility(View.GONE);
                findViewById(R.id.firstTimeCreateAccount1).setVisibility(View.VISIBLE);
            }
            else if (!loginFacebookActivated && !demoAppActivated)
            {
                findViewById(R.id.firstTimeCreateAccount).setVisibility(View.GONE);
                findViewById(R.id.firstTimeCreateAccount1).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Runs setUpAnimation after a layout pass, when getTop and getBottom of the logo and text hold
     * real values.
     */
    ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    setUpAnimation();
                }
            };

    /**
     * Fades in the button group's children and the intro text over one second. When the logo and
     * text share logoGroup and sit too close together, it also slides the logo up. Fill-after
     * keeps each view in its end state.
     */
    protected void setUpAnimation()
    {
        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);
        // The delay 0.25 is a fraction of the 1000 ms duration, so each button starts its fade 250
        // ms after the previous one.
        final LayoutAnimationController controller = new LayoutAnimationController(fadeIn, 0.25f);

        // firstTimeButtons must exist and be a ViewGroup in this layout, because it is cast and
        // used without a null check.
        final ViewGroup buttonGroup = (ViewGroup) findViewById(R.id.firstTimeButtons);
        buttonGroup.setLayoutAnimation(controller);

        final TextView text = (TextView) findViewById(R.id.firstTimeUseText);

        // When the text is absent, only the buttons animate.
        if(text != null)
        {
            final Animation fadeInFtuText = new AlphaAnimation(0, 1);
            fadeInFtuText.setDuration(1000);
            fadeInFtuText.setFillAfter(true);
            text.startAnimation(fadeInFtuText);

            final ViewGroup logoGroup = (ViewGroup) findViewById(R.id.logoGroup);
            if(
                    getResources().getBoolean(R.bool.animation_feature_logo) &&
                            (text.getParent() == logoGroup)
                    )
            {
                final ImageView logo = (ImageView) findViewById(R.id.ftuLogo);
                // If the view is included in the same parent group, move the image to get more space for text

                final int textTop = text.getTop();

                final DisplayMetrics displayMetrics = new DisplayMetrics();
                final Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(displayMetrics);


                // Pixel gap from the logo's bottom edge to the text's top edge.
                final int textLogoDistancePx = textTop - logo.getBottom();

                // Converts pixels to dp as px × 160 / densityDpi. For example, a 30 px gap on a
                // 480 dpi screen gives 30 / 480 × 160 = 10 dp, which is under the 20 dp threshold.
                final double textLogoDistanceDp = (double) textLogoDistancePx / displayMetrics.densityDpi * 160;

                Log.d(this, "textTop: " + textTop + " logoBottom: " + logo.getBottom() + " Elementsdistance: " + textLogoDistanceDp);

                // If the distance between logo and text is less than 20dp then shift the logo up, thereby getting more space for the text
                if(textLogoDistanceDp < 20)
                {
                    // Offset that centres the logo in the space between the group's top and the
                    // text's top. For text top 400, group top 0, logo height 200 and logo top 150,
                    // (400 − 0 − 200) / 2 = 100 and 100 − 150 = −50, so the logo moves 50 px up.
                    // Integer division drops any half pixel.
                    final int distanceToMove = ((textTop - logoGroup.getTop() - logo.getHeight()) / 2) - logo.getTop();

                    Log.d(
                            this,
                            "logoGroupTop: " + logoGroup.getTop() +
                                    " logoHeight: " + logo.getHeight() +
                                    " logoTop: " + logo.getTop() +
                                    " distanceToMove: " + distanceToMove
                            );

                    // Moves the logo only vertically, in absolute pixels, from 1 to distanceToMove
                    // over 500 ms, slowing towards the end.
                    final Animation moveLogo = new TranslateAnimation(0, 0, 1, distanceToMove);
                    moveLogo.setDuration(500);
                    moveLogo.setInterpolator(new DecelerateInterpolator());

                    // Keep the logo at its end position after the animation
                    moveLogo.setFillAfter(true);

                    logo.startAnimation(moveLogo);
                }
            }
        }
    }


    /**
     * Looks up each button and attaches a click handler, also storing the try-app and Facebook
     * views in fields. The log-in view and the first create-account view are required; the others
     * are null-checked. If the package metadata cannot be read, it logs the error and returns
     * before any listener is set.
     */
    protected void setUpClickListeners()
    {
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;
        try
        {
            ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Could not retrieve metadata: " + e.getMessage());
            return;
        }

        @SuppressWarnings("unused")
        final Bundle m_metaData = ai.metaData;

        tryAppView = findViewById(R.id.firstTimeLibrary);
        if(tryAppView != null)
        {
            tryAppView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View firstTimeClickButton)
                {
                    firstTimeTryAppClickEvent();
                }
            });
        }

        final View logInView = findViewById(R.id.firstTimeLogIn);
        logInView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View firstTimeClickButton)
            {
                firstTimeLoginClickEvent();
            }
        });

        final View createAccountView = findViewById(R.id.firstTimeCreateAccount);
        createAccountView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View firstTimeClickButton)
            {
                firstTimeCreateAccountEvent();
            }

        });


        // The alternate create-account view, shown in phone landscape, leads to the same handler
        // as the main one.
        final View createAccountView1 = findViewById(R.id.firstTimeCreateAccount1);
        if(createAccountView1 != null)
        {
            createAccountView1.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View firstTimeClickButton)
                {
                    firstTimeCreateAccountEvent();
                }

            });
        }

        facebookLogInView = findViewById(R.id.firstTimeFacebookLogin);
        if (facebookLogInView != null)
        {
            facebookLogInView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View v)
                {
                    firstTimeFacebookLogin();
                }
            });
        }
    }

    @Override
    protected int getContentLayoutId()
    {
        // Gives the superclass the id of this screen's root view.
        return R.id.ftu_rootView;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // On return from the shelf, the activity closes only if the user is now authenticated;
        // otherwise this screen stays.
        if (requestCode == NEXT_ACTIVITY_REQUEST)
        {
            // The user may have logged in while trying the app in the library
            if (userService.isAuthentified())
            {
                finish();
            }
        }
        else
        {
            // When returning from the sign in/ sign up activity, if login was
            // successful, forward to the next activity.
            checkResult(resultCode);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        checkResult(resultCode);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Result code 1 forwards to the shelf; any other code leaves this screen as it is.
     */
    public void checkResult(int resultCode) {
        if (resultCode == 1) {
            forwardToNextActivity();
        }
    }

    /**
     * Starts the Facebook login screen by action alone, with no package set, under request code 1,
     * so its result goes through checkResult.
     */
    protected void forwardToSelectStoreActivity()
    {
        final Intent intentLoginSelect = new Intent(
                "com.brilatec.android.intent.action.SHOW_FACEBOOK_LOGIN");

        startActivityForResult(intentLoginSelect, 1);
    }

    private void unbindDrawables(final View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Opens the shelf without a login; its return is handled as NEXT_ACTIVITY_REQUEST.
     */
    protected final void firstTimeTryAppClickEvent()
    {
        final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
        intent.setPackage(getPackageName());
        startActivityForResult(intent, NEXT_ACTIVITY_REQUEST);
    }

    /**
     * Needs a connection. Offline, it only shows an info dialog; online, it starts this package's
     * settings login screen with request code 1.
     */
    protected final void firstTimeLoginClickEvent()
    {
        if (!ConnectivityHelper.getInstance().isConnected(context))
        {
            DialogFactory.createSimpleInfoDialog(context,
                    getString(R.string.formTitleLogin),
                    getString(R.string.messageNeedInternet));
        }
        else
        {
            final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_LOGIN");
            intent.setPackage(context.getPackageName());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same pattern as login, but with the create-account title and screen.
     */
    protected final void firstTimeCreateAccountEvent()
    {
        if (!ConnectivityHelper.getInstance().isConnected(context))
        {
            DialogFactory
                    .createSimpleInfoDialog(context,
                            getString(R.string.formTitleCreateAccount),
                            getString(R.string.messageNeedInternet));
        }
        else
        {
            final Intent intent = new Intent(
                    "com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
            intent.setPackage(context.getPackageName());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same connectivity guard as login, then hands over to forwardToSelectStoreActivity.
     */
    protected final void firstTimeFacebookLogin()
    {
        if (!ConnectivityHelper.getInstance().isConnected(context))
        {
            DialogFactory.createSimpleInfoDialog(context,
                    getString(R.string.formTitleLogin),
                    getString(R.string.messageNeedInternet));
        }
        else
        {
            forwardToSelectStoreActivity();
        }
    }
}
