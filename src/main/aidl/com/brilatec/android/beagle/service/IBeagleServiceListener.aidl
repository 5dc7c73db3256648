package com.brilatec.android.beagle.service;

/** Callbacks from the Beagle service (BeagleServiceImpl) to its clients. */
interface IBeagleServiceListener {
    void onFindBeagleStarted();
    void onBeagleNotFound();
    void onBeagleFoundMultiple();
    void onBeagleFound(String bdaddr, String pid);
    void onBeagleConnectionStarted();
    void onBeagleConnectionRetry();
    void onBeagleConnected(in Map info, in Map memory, in List books);
    void onBeagleDisconnected();
    void onReconnectionAttempt();
    void onConnectionLost();
    void onDRMError();
    void onRendererError();
    void onError(String msg);
    void onInfoRetrieved(in Map info, in Map memory, in List books);
    void onBookTransferStarted(String id, String title, String author);
    void onBookTransferAlreadyOnGoing(String id, String title, String author);
    void onBookTransferProgress(String id, String title, String author, int curPage, int curPhysicalPage);
    void onBookTransferFinished(boolean completed, String id, String title, String author);
    void onBookDeleted(boolean successful, String id, String title);
    void onBeagleDissociated();
}
