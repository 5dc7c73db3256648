package com.brilatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.brilatec.android.auth.AdobeCreateAccountActivity;
import com.brilatec.android.reader.Reading;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Adobe ID screen in the settings, its create-account page, and a protected book on a
 * device that is not activated. The activation stand-in always refuses, so no screen offers deactivation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdobeJobsTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    @Before
    public void logIn() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        AppServices.bindAsAndroid(app);
        app.getUserService().authentifyUser("anna", "harbour-light7");
    }

    @Test
    public void adobeLoginChecksTheInputAndShowsTheRefusedActivation() throws Exception {
        FragmentActivity settings = openAdobeLogin();
        EditText id = (EditText) settings.findViewById(R.id.settingsAdobeAccountEditUsername);
        EditText password = (EditText) settings.findViewById(R.id.settingsAdobeAccountEditPassword);
        View activate = settings.findViewById(R.id.buttonActivateAdobeId);

        activate.performClick();
        StartApp.idle(settings, 100);
        assertEquals(app.getString(R.string.messageAdobeIdEmpty), ShadowToast.getTextOfLatestToast());

        id.setText("anna/books");
        password.setText("secret");
        activate.performClick();
        StartApp.idle(settings, 100);
        assertEquals(app.getString(R.string.messageAdobeIdEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(app.getDrmService().getAdobeDRMID());

        id.setText("anna@example.org");
        activate.performClick();
        String refused = app.getString(R.string.DRMException_Reason_UNKNOWN);
        for (int i = 0; i < 100 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            StartApp.idle(settings, 50);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDrmService().isDeviceActivated());
        // the activation got as far as the renderer's DRM manager: the device fingerprint is written
        assertTrue(app.getFileStreamPath("fingerprint").exists());
        save(settings, new File(StartApp.SCREENS, "adobe-login.png"));
    }

    @Test
    public void createAccountButtonOpensTheAdobePageInTheLanguage() throws Exception {
        FragmentActivity settings = openAdobeLogin();
        settings.findViewById(R.id.buttonCreateAdobeAccount).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals("en", next.getStringExtra("extraLanguage"));
        Activity page = StartApp.start(app, next);
        assertTrue(page instanceof AdobeCreateAccountActivity);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.AdobeCreateAccountActivity_adobeCreateAccountUrl, "en"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void protectedBookOnADeviceNotActivatedLeadsToTheAdobeLogin() throws Exception {
        DefaultLocalDocument book = putProtectedBook("A Year in the Garden", "stubs/books/garden.epub");
        // as the shelf opens a book's details (LibraryFragment.onBookInfo)
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
        intent.setPackage(app.getPackageName());
        intent.putExtra("document.id", book.getDocumentID());
        intent.putExtra("document.title", book.getTitle());
        intent.putExtra("document.preview", false);
        FragmentActivity info = (FragmentActivity) StartApp.start(app, intent);
        for (int i = 0; i < 300 && !info.findViewById(R.id.button_Action).isEnabled(); i++) {
            StartApp.idle(info, 50);
        }

        info.findViewById(R.id.tableOfContents).performClick();
        StartApp.idle(info, 100);
        assertEquals(app.getString(R.string.messageDeviceNotActivated), ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.button_Action).performClick();
        StartApp.idle(info, 300);
        DialogFragment drm = (DialogFragment) info.getFragmentManager().findFragmentByTag("DrmLoginDialog");
        AlertDialog dialog = (AlertDialog) drm.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(info, 500);
        Fragment login = info.getSupportFragmentManager().findFragmentByTag("SettingsAdobeLoginFragment");
        assertTrue(login instanceof SettingsAdobeLoginFragment);
        assertTrue(login.getView().findViewById(R.id.buttonActivateAdobeId).isShown());
    }

    /** A book of the user's library on the device, its metadata marked DRM as a download marks a protected book. */
    private DefaultLocalDocument putProtectedBook(String title, String file) throws Exception {
        DefaultLocalDocument doc = Reading.copyOf(app, title);
        doc.setDRM(true);
        Reading.putLocalBook(app, doc, new File(file));
        return doc;
    }

    private FragmentActivity openAdobeLogin() throws Exception {
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTING");
        intent.setPackage(app.getPackageName());
        FragmentActivity settings = (FragmentActivity) StartApp.start(app, intent);
        StartApp.idle(settings, 500);
        settings.findViewById(R.id.settingsPreferenceAdobe).performClick();
        StartApp.idle(settings, 500);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment)
                instanceof SettingsAdobeLoginFragment);
        return settings;
    }

    /** The window with the latest toast over it (Robolectric's toasts have no view: the framework's text toast). */
    private static void save(Activity activity, File file) throws Exception {
        Bitmap bitmap = StartApp.frame(activity);
        View toast = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ToastPresenter"), "getTextToastView",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(CharSequence.class, ShadowToast.getTextOfLatestToast()));
        toast.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
        toast.layout(0, 0, toast.getMeasuredWidth(), toast.getMeasuredHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.translate((bitmap.getWidth() - toast.getWidth()) / 2f, bitmap.getHeight() - toast.getHeight() - 64);
        toast.draw(canvas);
        StartApp.write(bitmap, file);
    }
}
