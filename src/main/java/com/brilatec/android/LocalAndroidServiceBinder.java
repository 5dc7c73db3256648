/*
 * Receives the remote call through ILocalService.Stub and forwards it to the application's local
 * service.
 */
package com.brilatec.android;

import android.os.RemoteException;

public class LocalAndroidServiceBinder extends ILocalService.Stub {
    private final LocalAndroidService localAndroidService;

    /**
     * Constructor
     * @param localAndroidService localService
     */
    public LocalAndroidServiceBinder(
            LocalAndroidService localAndroidService) {
        this.localAndroidService = localAndroidService;
    }

    @Override
    public void updateBeagleStatusForDocument(String docId, int code)
            throws RemoteException {
        // The service is looked up through LocalAndroidService on each call, not cached.
        localAndroidService.getLocalService().updateBeagleStatusForDocument(
                docId, code);
    }
}
