package com.brilatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;

/**
 * Binds the app's own services the way Android does: bindService on an action the manifest
 * routes creates that service and hands its onBind binder to the caller (Robolectric alone hands
 * a null binder). A service whose onBind gives null is not connected, and unbindService does not
 * call onServiceDisconnected (Robolectric alone does).
 */
public final class AppServices {

    /** In this order: the Beagle service binds the local service while it is created. */
    private static final String[] ACTIONS = {
            "com.brilatec.android.beagle.service.action.LocalService",
            "com.brilatec.android.beagle.service.action.BEAGLE_SERVICE" };

    private AppServices() {
    }

    public static void bindAsAndroid(Application app) throws ClassNotFoundException {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (String action : ACTIONS) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            if (binder == null) {
                shadowOf(app).declareActionUnbindable(action);
            } else {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, info.serviceInfo.name), binder);
            }
        }
    }
}
