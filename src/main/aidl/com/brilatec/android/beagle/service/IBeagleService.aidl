package com.brilatec.android.beagle.service;

import com.brilatec.android.beagle.service.IBeagleServiceListener;

/** The Beagle service, bound by action com.brilatec.android.beagle.service.action.BEAGLE_SERVICE. */
interface IBeagleService {
    void stopService();
    boolean isBusy();
    void findBeagle(IBeagleServiceListener listener);
    void findPairedBeagle(IBeagleServiceListener listener);
    void stopFindingBeagle();
    void showPairingBluetoothSettings();
    boolean isBeaglePaired();
    String getPairedBeagleAddress();
    void removePairedBeagles();
    String getBeagleAddress();
    String getBeaglePID();
    void setBeagle(String bdaddr, String pid);
    void setDRM(String adobeId, String passwd, String deviceId, String userKey, String activation, String auth);
    void setFontsPath(String fontsPath);
    void connect(IBeagleServiceListener listener);
    void stopConnecting();
    void disconnect(IBeagleServiceListener listener);
    boolean isConnected();
    boolean isTransferring();
    void retrieveInfo(IBeagleServiceListener listener);
    void startBookTransfer(IBeagleServiceListener listener, String bookId, String title, String author, String coverFile, String bookFile, String cssMediaType, int fontSize);
    void startBookReplacementTransfer(IBeagleServiceListener listener, in String[] toReplace, String bookId, String title, String author, String coverFile, String bookFile, String cssMediaType, int fontSize);
    void resumeBookTransfer(IBeagleServiceListener listener, String bookId, String title, String author, String coverFile, String bookFile, String cssMediaType, int fontSize);
    void stopBookTransfer();
    void deleteBook(IBeagleServiceListener listener, String bookId, String title);
    void dissociate(IBeagleServiceListener listener);
    void setListener(IBeagleServiceListener listener);
    void removeListener();
}
