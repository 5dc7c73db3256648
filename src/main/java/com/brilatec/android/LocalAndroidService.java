/*
 * Android Service whose onBind chooses a binder by the intent action. ACTION_LOCAL_SERVICE gets a
 * new LocalAndroidServiceBinder wrapping this service. A null intent or any other action gets the
 * application's LocalServiceImpl directly.
 */
package com.brilatec.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.akquinet.android.androlog.Log;

public class LocalAndroidService extends Service {
    public static final String ACTION_LOCAL_SERVICE = "com.brilatec.android.beagle.service.action.LocalService";

    @Override
    public synchronized IBinder onBind(Intent intent) {
        Log.i(this, "Local Service >> Bind Method");

        IBinder binder;
        // A missing intent or action takes the same branch as a non-matching action.
        if (intent == null
                || intent.getAction() == null
                || !intent.getAction().equals(ACTION_LOCAL_SERVICE)) {
            binder = getLocalService();
        } else {
            binder = new LocalAndroidServiceBinder(this);
        }
        return binder;
    }

    /**
     * Getter for retrieve the local service
     * @return The local service
     */
    public LocalServiceImpl getLocalService() {
        // Assumes the application is a TxtrApplication whose local service is a LocalServiceImpl;
        // the casts throw otherwise.
        TxtrApplication application =
                (TxtrApplication) getApplication();
        return (LocalServiceImpl) application.getLocalService();
    }
}
