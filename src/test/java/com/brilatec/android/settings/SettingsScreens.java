package com.brilatec.android.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrBaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/** Shared steps of the settings job tests. */
final class SettingsScreens {

    static final String SHOW_SETTING = "com.brilatec.android.intent.action.SHOW_SETTING";

    private SettingsScreens() {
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
        List<Dialog> dialogs = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        StartApp.save(activity, new File(StartApp.SCREENS, name), dialogs.toArray(new Dialog[0]));
    }
}
