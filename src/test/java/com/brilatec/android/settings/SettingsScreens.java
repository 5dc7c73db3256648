package com.brilatec.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrBaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the settings job tests. */
final class SettingsScreens {

    static final String SHOW_SETTING = "com.brilatec.android.intent.action.SHOW_SETTING";

    private SettingsScreens() {
    }

    /**
     * A fresh start of the app: the preferences singletons keep the context of the first
     * Application built in this sandbox, so each test lets them take its own.
     */
    static void prepare(Application app) throws Exception {
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        ReflectionHelpers.setStaticField(AppRatingSettings.class, "instance", null);
        bindServices(app);
        // Android calls onServiceDisconnected only when a service dies; Robolectric also on unbind,
        // and the settings page unbinds again there, without end
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * The settings page binds the Beagle service, which binds the local service: Robolectric
     * hands each bindService the binder the manifest's service gives in onBind.
     */
    private static void bindServices(Application app) throws Exception {
        for (String action : new String[] {"com.brilatec.android.beagle.service.action.LocalService",
                "com.brilatec.android.beagle.service.action.BEAGLE_SERVICE"}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
    }

    /** The settings screen as the drawer's Settings row starts it. */
    static FragmentActivity open(Application app) throws Exception {
        FragmentActivity settings = (FragmentActivity) StartApp.start(app,
                new Intent(SHOW_SETTING).setPackage(app.getPackageName()));
        ready(settings);
        return settings;
    }

    /** Runs the looper until the page in the detail pane has its data from the server. */
    static TxtrBaseFragment ready(FragmentActivity settings) throws Exception {
        for (int i = 0; i < 200; i++) {
            StartApp.idle(settings, 50);
            Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment);
            if (page instanceof TxtrBaseFragment && ((TxtrBaseFragment) page).isReady()) {
                StartApp.idle(settings, 100);
                return (TxtrBaseFragment) page;
            }
        }
        throw new AssertionError("the settings page did not get ready");
    }

    /** Runs the looper until the condition holds (what the user waits to see). */
    static void until(Activity activity, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            StartApp.idle(activity, 50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the screen did not change as expected");
        }
    }

    /** Runs the looper until the dialog fragment with this tag shows. */
    static DialogFragment dialog(FragmentActivity activity, String tag) throws Exception {
        for (int i = 0; i < 200; i++) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                return dialog;
            }
            StartApp.idle(activity, 50);
        }
        return null;
    }

    /** Saves a PNG of the screen with the dialogs it shows drawn over it, in their order. */
    static void save(FragmentActivity activity, String name) throws Exception {
        StartApp.idle(activity, 200);
        View screen = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.drawARGB(0x99, 0, 0, 0);
                int saved = canvas.save();
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }
        File file = new File(StartApp.SCREENS, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
