/*
 * Exposes Beagle reader control to remote clients as a binder service, running each long operation
 * (find, connect, disconnect, info, dissociate, book transfer) as a background BeagleJob thread.
 * At most one unfinished job is held in mJob; every entry point asks canStartJob() first and
 * reports "Service busy" to the listener otherwise. Jobs drive the shared BeagleConnector mBC
 * asynchronously by registering its callbacks and finish from those callbacks, so a job stays
 * active until the connector reports back. BookTransferBeagleJob renders pages on demand through
 * BeagleRendererIntegration and feeds them to the connector, updating notifications and document
 * status as the transfer progresses.
 */
package com.brilatec.android.beagle.service;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.brilatec.android.beagle.BeagleConnector;
import com.brilatec.android.beagle.BeaglePage;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.rapi.RAPIDocument;
import com.brilatec.entities.LocalDocument;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Binder implementation of IBeagleService; its methods run on the caller's binder thread while the
 * work runs on job threads, and listener callbacks may throw RemoteException when the client
 * process has died.
 */
public class BeagleServiceImpl extends IBeagleService.Stub {

  private static final String TAG = "BeagleService";

  /**
   * Owning Android service, used for notifications, pairing settings, page creation and document
   * status updates.
   */
  private BeagleAndroidService mAndroidService;

  /**
   * Shared connector used by every job; stopService() sets it to null, after which only methods
   * that null-check it stay usable.
   */
  private BeagleConnector mBC;

  /**
   * Address and id of the target Beagle, set by setBeagle() or by a scan that finds exactly one
   * device; connect() refuses to start until both are non-null.
   */
  private String mBdaddr;
  private String mPID;

  private BeagleJob mJob;

  /**
   * Details of the most recently requested transfer, reported back through
   * onBookTransferAlreadyOnGoing when a new transfer is requested during an ongoing one.
   */
  private String mLastBookId;
  private String mLastBookTitle;
  private String mLastBookAuthor;

  /**
   * DRM credentials passed as they are to each new renderer by BookTransferBeagleJob; they stay
   * null until setDRM() is called.
   */
  private String mDRMadobeId = null;
  private String mDRMpasswd = null;
  private String mDRMdeviceId = null;
  private String mDRMuserKey = null;
  private String mDRMactivation = null;
  private String mDRMauth = null;

  /**
   * Font folder handed to the renderer; when null the renderer falls back to its fixed default
   * folder.
   */
  private String mFontsPath = null;

  /**
   * Constructor for service implementation
   * @param service Android service
   * @param bc Beagle connector
   */
  public BeagleServiceImpl(BeagleAndroidService service, BeagleConnector bc) {
    mAndroidService = service;
    mBC = bc;
    // The pairing security mode is read from the Android service once, at construction.
    mBC.setConnectionSecurity(service.isSecureBeaglePairing());
    mJob = null;
  }

  @Override
  public void stopService() {
    // Only a job that is still working and whose thread is alive gets interrupted and joined; a
    // finished or idle job is left in mJob.
    if (mJob != null && mJob.isWorking() && mJob.isAlive()) {
      mJob.interrupt();
      try {
        mJob.join();
      } catch (Exception e) {
        // we don't really care...
      }
      mJob = null;
    }
    // An active transfer is stopped before disconnecting so the connector is not torn down
    // mid-transfer.
    if (mBC != null) {
      if (mBC.isTransferring()) {
        mBC.stopBookTransfer();
      }
      if (mBC.isConnected()) {
        mBC.disconnect();
      }
      mBC = null;
    }
  }

  /**
   * Clears a finished job as a side effect, so after a job ends the next request can start one;
   * returns false while a job is idle or working.
   */
  public boolean canStartJob() {
    boolean result = true;
    if (mJob != null) {
      if (mJob.isFinished()) {
        mJob = null;
      } else {
        result = false;
      }
    }
    return result;
  }

  @Override
  public boolean isBusy() throws RemoteException {
    return !canStartJob();
  }

  @Override
  public void findBeagle(IBeagleServiceListener listener) {
    // Checks run in order: already connected, then busy, and only if both pass is a new job stored
    // and started.
    if (isConnected()) {
      try {
        Log.e(TAG, "findBeagle(): Already connected");
        if (listener != null) {
          listener.onError("Already connected");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (!canStartJob()) {
      try {
        Log.e(TAG, "findBeagle(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      // Non-paired scan; FindBeagleJob disables autoconnect, so its thread goes straight to
      // scanning.
      mJob = new FindBeagleJob(listener, false);
      mJob.start();
    }
  }

  @Override
  public void findPairedBeagle(IBeagleServiceListener listener) {
    if (isConnected()) {
      try {
        Log.e(TAG, "findPairedBeagle(): Already connected");
        if (listener != null) {
          listener.onError("Already connected");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (!canStartJob()) {
      try {
        Log.e(TAG, "findPairedBeagle(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      // Same as findBeagle() but scans only among already paired devices.
      mJob = new FindBeagleJob(listener, true);
      mJob.start();
    }
  }

  @Override
  public void stopFindingBeagle() {
    // state 1: scanning
    if (mJob != null && mJob.isWorking() && mBC.getState() == 1) {
      // Scanning can only be stopped while a job is working and the connector is in the scanning
      // state; the scan listener then reports the outcome.
      mBC.stopScanning();
    }
  }

  @Override
  public void showPairingBluetoothSettings() {
    try {
      mAndroidService.showPairingBluetoothSettings(mBC);
    } catch (Exception e) {
      Log.e(TAG, "showPairingBluetoothSettings(): Something went wrong: " + e.getMessage());
    }
  }

  @Override
  public boolean isBeaglePaired() {
    return mBC.isBeaglePaired();
  }

  @Override
  public String getPairedBeagleAddress() {
    try {
      // Takes the first paired Beagle; returns null when the list is null, empty or cannot be
      // read.
      List<BluetoothDevice> beagles = mBC.getPairedBeagles();
      if (beagles != null && beagles.size() > 0) {
        return beagles.get(0).getAddress();
      }
    } catch (IOException e) {
      Log.e(TAG, "Can't get paired beagles", e);
    }
    return null;
  }

  @Override
  public void removePairedBeagles() {
    mBC.removePairedBeagles();
  }

  @Override
  public String getBeagleAddress() {
    // The stored address is only reported while connected, so it reads null before a connection
    // even if setBeagle() was called.
    if (mBC != null && mBC.isConnected()) {
      return mBdaddr;
    } else {
      return null;
    }
  }

  @Override
  public String getBeaglePID() {
    if (mBC != null && mBC.isConnected()) {
      return mPID;
    } else {
      return null;
    }
  }

  @Override
  public void setBeagle(String bdaddr, String pid) {
    // Ignored while connected, so the target cannot change under an active connection.
    if (mBC != null && !mBC.isConnected()) {
      mBdaddr = bdaddr;
      mPID = pid;
    }
  }

  @Override
  public void setDRM(final String adobeId, final String passwd,
      final String deviceId, final String userKey, final String activation, final String auth) {
    mDRMadobeId = adobeId;
    mDRMpasswd = passwd;
    mDRMdeviceId = deviceId;
    mDRMuserKey = userKey;
    mDRMactivation = activation;
    mDRMauth = auth;
  }

  @Override
  public void setFontsPath(final String fontsPath) {
    mFontsPath = fontsPath;
  }

  @Override
  public void connect(IBeagleServiceListener listener) {
    // Address and id are checked before connection state, so a missing target is reported even if
    // another job is running.
    if (mBdaddr == null || mPID == null) {
      try {
        Log.e(TAG, "connect(): Need to set Beagle bdaddr and pid first");
        if (listener != null) {
          listener.onError("Need Beagle bdaddr and pid");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (isConnected()) {
      try {
        Log.e(TAG, "connect(): Already connected");
        if (listener != null) {
          listener.onError("Already connected");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (!canStartJob()) {
      try {
        Log.e(TAG, "connect(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      // ConnectBeagleJob keeps autoconnect on, so its thread connects and its process() then keeps
      // the connection open.
      mJob = new ConnectBeagleJob(listener);
      mJob.start();
    }
  }

  @Override
  public void stopConnecting() {
    // state 2: connecting
    if (mJob != null && mJob.isWorking() && mBC.getState() == 2) {
      // Cancels an in-progress connection attempt; the canceled listener registered in
      // BeagleJob.connect() then finishes the job.
      mBC.stopConnecting();
    }
    // state 0: disconnected
    if (mBC.getState() == 0 && mJob != null) {
      mJob.finished();
    }
  }

  @Override
  public void disconnect(IBeagleServiceListener listener) {
    // Disconnecting needs an existing connection and no other active job.
    if (!isConnected()) {
      try {
        Log.e(TAG, "disconnect(): Not connected");
        if (listener != null) {
          listener.onError("Not connected");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (!canStartJob()) {
      try {
        Log.e(TAG, "disconnect(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      mJob = new DisconnectBeagleJob(listener);
      mJob.start();
    }
  }

  @Override
  public boolean isConnected() {
    return (mBC != null && mBC.isConnected());
  }

  @Override
  public boolean isTransferring() {
    return (mBC != null && mBC.isTransferring());
  }

  @Override
  public void retrieveInfo(IBeagleServiceListener listener) {
    // Info retrieval needs an existing connection because GetInfoBeagleJob disables autoconnect.
    if (!isConnected()) {
      try {
        Log.e(TAG, "disconnect(): Not connected");
        if (listener != null) {
          listener.onError("Not connected");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else if (!canStartJob()) {
      try {
        Log.e(TAG, "retrieveInfo(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      mJob = new GetInfoBeagleJob(listener);
      mJob.start();
    }
  }

  @Override
  public void startBookTransfer(IBeagleServiceListener listener,
      String bookId, String title, String author, String coverFile,
      String bookFile, String cssMediaType, int fontSize) {
    // A running transfer is reported with the details of the last request, not as a generic error.
    if (isTransferring()) {
      try {
        Log.e(TAG, "startBookTransfer(): Service busy");
        if (listener != null) {
          listener.onBookTransferAlreadyOnGoing(mLastBookId, mLastBookTitle, mLastBookAuthor);
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      // Last-book details are recorded before the busy check, so they are updated even if the
      // request is then rejected as busy.
      mLastBookId = bookId;
      mLastBookTitle = title;
      mLastBookAuthor = author;
      if (!canStartJob()) {
        try {
          Log.e(TAG, "startBookTransfer(): Service busy");
          if (listener != null) {
            listener.onError("Service busy");
          }
        } catch (Exception e) {
          // the other side is dead
        }
      } else {
        // No books to replace and not a resume: the transfer starts from page 0.
        mJob = new BookTransferBeagleJob(listener, null, false, bookId, title, author, coverFile,
            bookFile, cssMediaType, fontSize);
        mJob.start();
      }
    }
  }

  @Override
  public void startBookReplacementTransfer(IBeagleServiceListener listener,
      String[] toReplace, String bookId, String title, String author, String coverFile,
      String bookFile, String cssMediaType, int fontSize) {
    if (isTransferring()) {
      try {
        Log.e(TAG, "startBookReplacementTransfer(): Service busy");
        if (listener != null) {
          listener.onBookTransferAlreadyOnGoing(mLastBookId, mLastBookTitle, mLastBookAuthor);
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      mLastBookId = bookId;
      mLastBookTitle = title;
      mLastBookAuthor = author;
      if (!canStartJob()) {
        try {
          Log.e(TAG, "startBookReplacementTransfer(): Service busy");
          if (listener != null) {
            listener.onError("Service busy");
          }
        } catch (Exception e) {
          // the other side is dead
        }
      } else {
        // Books in toReplace are deleted from the device before the new one is transferred.
        mJob = new BookTransferBeagleJob(listener, toReplace, false, bookId, title, author,
            coverFile, bookFile, cssMediaType, fontSize);
        mJob.start();
      }
    }
  }

  @Override
  public void resumeBookTransfer(IBeagleServiceListener listener, String bookId, String title,
      String author, String coverFile, String bookFile, String cssMediaType, int fontSize) {
    if (isTransferring()) {
      try {
        Log.e(TAG, "resumeBookTransfer(): Service busy");
        if (listener != null) {
          listener.onBookTransferAlreadyOnGoing(mLastBookId, mLastBookTitle, mLastBookAuthor);
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      mLastBookId = bookId;
      mLastBookTitle = title;
      mLastBookAuthor = author;
      if (!canStartJob()) {
        try {
          Log.e(TAG, "resumeBookTransfer(): Service busy");
          if (listener != null) {
            listener.onError("Service busy");
          }
        } catch (Exception e) {
          // the other side is dead
        }
      } else {
        // Resume mode: the job reads the last page stored on the device for this book id and
        // starts rendering there.
        mJob = new BookTransferBeagleJob(listener, null, true, bookId, title, author, coverFile,
            bookFile, cssMediaType, fontSize);
        mJob.start();
      }
    }
  }

  @Override
  public void stopBookTransfer() {
    try {
      // Stops the transfer directly on the connector without touching mJob; the transfer-finished
      // callback then finishes the job.
      mBC.stopBookTransfer();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void deleteBook(IBeagleServiceListener listener, String bookId, String title) {
    // Runs synchronously on the calling thread and does not check for a busy job.
    boolean result = false;
    try {
      mBC.getBeagleDevice().deleteBook(bookId);
      result = true;
    } catch (IOException e) {
      Log.e(TAG, "deleteBook(): error deleting book: "
          + BeagleUtils.convertBeagleBookIdToReaktorDocId(bookId));
    }
    // Local status becomes NOT_TRANSFERRED only after the device delete succeeded; the listener is
    // told the outcome either way.
    if (result) {
      mAndroidService.updateBeagleStatusForDocument(
          BeagleUtils.convertBeagleBookIdToReaktorDocId(bookId),
          LocalDocument.BeagleStatus.NOT_TRANSFERRED);
    }
    if (listener != null) {
      try {
        listener.onBookDeleted(result, bookId, title);
      } catch (RemoteException e) {
        // nothing to do: the other side is dead now
        Log.e(TAG, "deleteBook(): error when calling onBookDeleted() for document: "
            + BeagleUtils.convertBeagleBookIdToReaktorDocId(bookId));
      }
    }
  }

  @Override
  public void dissociate(IBeagleServiceListener listener) {
    if (!canStartJob()) {
      try {
        Log.e(TAG, "dissociate(): Service busy");
        if (listener != null) {
          listener.onError("Service busy");
        }
      } catch (Exception e) {
        // the other side is dead
      }
    } else {
      mJob = new DissociateBeagleJob(listener);
      mJob.start();
    }
  }

  @Override
  public void setListener(IBeagleServiceListener listener) {
    // Only an unfinished job gets the new listener, which lets a reconnecting client receive
    // callbacks from a job already running.
    if (mJob != null && !mJob.isFinished()) {
      mJob.setListener(listener);
    }
  }

  @Override
  public void removeListener() {
    // Passing null makes every callback site skip the client, since each one checks the listener
    // for null.
    setListener(null);
  }

  /**
   * Base thread for one operation: run() connects first when needed, then process() does the work
   * and must eventually call finished(), possibly from a connector callback on another thread.
   */
  private abstract class BeagleJob extends Thread {
    private final int BEAGLEJOB_IDLE = 0;
    private final int BEAGLEJOB_WORKING = 1;
    private final int BEAGLEJOB_FINISHED = -1;

    /**
     * Moves from idle to working when run() starts and to finished in finished(); canStartJob()
     * relies on the finished value.
     */
    private int state;

    /**
     * When true and not yet connected, run() connects before processing; subclasses that need no
     * connection set it to false.
     */
    protected boolean autoconnect = true;
    /**
     * Set once this job opened the connection itself, so finished() closes it again afterwards.
     */
    protected boolean autodisconnect = false;

    protected IBeagleServiceListener listener;

    public BeagleJob(IBeagleServiceListener listener) {
      setName(getClass().getSimpleName() + "Thread");
      this.listener = listener;
      this.state = BEAGLEJOB_IDLE;
    }

    public boolean isIdle() {
      return (state == BEAGLEJOB_IDLE);
    }

    public boolean isWorking() {
      return (state == BEAGLEJOB_WORKING);
    }

    public boolean isFinished() {
      return (state == BEAGLEJOB_FINISHED);
    }

    public boolean isConnected() {
      return mBC != null ? mBC.isConnected() : false;
    }

    @Override
    public void run() {
      // With autoconnect, process() is not called here; it runs later from connected() once the
      // connector reports success.
      state = BEAGLEJOB_WORKING;
      if (!isConnected() && autoconnect) {
        connect();
        autodisconnect = true;
      } else {
        process();
      }
    }

    protected abstract void process();

    protected void finished() {
      // Disconnect runs on a separate thread after a 100 ms pause, so finished() returns at once
      // even when called from a connector callback.
      if (autodisconnect) {
        Thread t = new Thread(new Runnable() {

          @Override
          public void run() {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              /* nothing else to do */
            }
            disconnect();
          }

        });
        t.setName("AutodisconnectThread");
        t.start();
      }
      // The state flips to finished right away, before the delayed disconnect has run.
      state = BEAGLEJOB_FINISHED;
    }

    /**
     * Registers the retry, finished and canceled callbacks before starting, so no connector result
     * can arrive without a listener in place; it returns right after startConnecting() without
     * waiting.
     */
    protected void connect() {
      Log.d(TAG, "BeagleJob.connect(): started");
      mBC.setOnConnectingRetryListener(new BeagleConnector.OnConnectingRetryListener() {
        @Override
        public boolean onConnectingRetry() {
          try {
          if (listener != null) {
              listener.onBeagleConnectionRetry();
          }
          } catch (Exception e) {
            // the other side is dead
          }
          return true;
        }
      });
      mBC.setOnConnectingFinishedListener(new BeagleConnector.OnConnectingFinishedListener() {
        @Override
        public boolean onConnectingFinished(int result) {
          Log.d(TAG, "ConnectBeagleJob.connect(): Received result: " + result);
          // All three connect callbacks are cleared first, so a later connection by another job
          // does not reach this job.
          mBC.setOnConnectingRetryListener(null);
          mBC.setOnConnectingFinishedListener(null);
          mBC.setOnConnectingCanceledListener(null);
          try {
            // state 16: connected
            if (result == 16) {
              // Result 16 means connected: connected() reports device info and then runs
              // process(); any other result finishes the current job with an error.
              Log.d(TAG, "BeagleJob.connect(): connected...");
              connected();
            } else {
              Log.e(TAG, "BeagleJob.connect(): error connecting");
              if (listener != null) {
                listener.onError("Error connecting");
              }
              mJob.finished();
            }
          } catch (Exception e) {
            // the other side is dead
          }
          return true;
        }
      });
      mBC.setOnConnectingCanceledListener(new BeagleConnector.OnConnectingCanceledListener() {
        @Override
        public boolean onConnectingCanceled() {
          Log.d(TAG, "BeagleConnector.onConnectingCanceled()");
          // mJob is read at callback time, so it finishes whichever job is current when the cancel
          // arrives.
          if (mJob != null) {
            mJob.finished();
          }
          return true;
        }
      });
      mBC.startConnecting(mBdaddr, mPID);
      try {
        if (listener != null) {
          listener.onBeagleConnectionStarted();
        }
      } catch (Exception e) {
        // the other side is dead
      }
      Log.d(TAG, "BeagleJob.connect(): finished");
    }

    protected void connected() {
      Log.d(TAG, "BeagleJob.connected(): started");
      // Device info, memory and book list are fetched and sent to the client; a failure is
      // reported as an error but process() still runs.
      mAndroidService.showConnectedNotification();
      Map<String, String> di, dm;
      List<Map<String, String>> bs;
      try {
        di = mBC.getBeagleDevice().getDeviceInfo();
        dm = mBC.getBeagleDevice().getDeviceMemory();
        bs = mBC.getBeagleDevice().getBooks();
        if (listener != null) {
          listener.onBeagleConnected(di, dm, bs);
        }
      } catch (Exception e) {
        try {
          Log.e(TAG, "BeagleJob.connected(): Error getting beagle info: " + e.getMessage());
          if (listener != null) {
            listener.onError(e.getMessage());
          }
        } catch (Exception e2) {
          // the other side is dead
        }
      }
      Log.d(TAG, "BeagleJob.connected(): finished");
      process();
    }

    protected void disconnect() {
      Log.d(TAG, "BeagleJob.disconnect(): started");
      // Notifications are cancelled before the disconnect so they go away even if the disconnect
      // throws.
      mAndroidService.cancelAllNotifications();
      try {
        mBC.disconnect();
        if (listener != null) {
          listener.onBeagleDisconnected();
        }
      } catch (Exception e) {
        try {
          Log.e(TAG, "BeagleJob.disconnect(): Error disconnecting: " + e.getMessage());
          if (listener != null) {
            listener.onError(e.getMessage());
          }
        } catch (Exception e2) {
          // the other side is dead
        }
      }
      Log.d(TAG, "BeagleJob.disconnect(): finished");
    }

    public void removeListener() {
      listener = null;
    }

    public void setListener(IBeagleServiceListener listener) {
      this.listener = listener;
    }
  }

  private class FindBeagleJob extends BeagleJob {

    private boolean paired;

    public FindBeagleJob(IBeagleServiceListener listener, boolean paired) {
      super(listener);
      // Scanning needs no connection, so run() calls process() directly.
      autoconnect = false;
      this.paired = paired;
    }

    @Override
    protected void process() {
      Log.d(TAG, "FindBeagleJob.process(): Job started");
      mBC.setOnScanningFinishedListener(new BeagleConnector.OnScanningFinishedListener() {
        @Override
        public boolean onScanningFinished(int result, String bdaddr, String pid, String name) {
          Log.d(TAG, "FindBeagleJob.process(): Job received result: " + result);
          mBC.setOnScanningFinishedListener(null);
          try {
            // Scan result codes: 0 no device, 1 exactly one device, 16 several devices; any other
            // value is reported as invalid.
            switch (result) {
            case 0: // none found
              if (listener != null) {
                listener.onBeagleNotFound();
              }
              break;

            case 1: // one found
              if (listener != null) {
                listener.onBeagleFound(bdaddr, pid);
              }
              // The found device becomes the target for later connect() calls before connected()
              // runs.
              mBdaddr = bdaddr;
              mPID = pid;
              connected();
              break;

            case 16: // several found
              if (listener != null) {
                listener.onBeagleFoundMultiple();
              }
              break;

            default:
              Log.e(TAG, "FindBeagleJob.process(): Invalid result: " + result);
              if (listener != null) {
                listener.onError("Invalid result");
              }
              return true;
            }
          } catch (Exception e2) {
            // the other side is dead
          }
          finished();
          return true;
        }
      });
      // The scan is started only after the finished listener is registered, so an immediate result
      // is not lost.
      if (paired) {
        mBC.startScanningPaired();
      } else {
        mBC.startScanning();
      }
      try {
        if (listener != null) {
          listener.onFindBeagleStarted();
        }
      } catch (Exception e) {
        // the other side is dead
      }
      Log.d(TAG, "FindBeagleJob.process(): Job waiting for result");
    }

  }

  private class ConnectBeagleJob extends BeagleJob {

    public ConnectBeagleJob(IBeagleServiceListener listener) {
      super(listener);
    }

    @Override
    protected void process() {
      // This job keeps the connection that run() opened, so the automatic disconnect in finished()
      // is switched off.
      autodisconnect = false;
      finished();
    }

  }

  private class DisconnectBeagleJob extends BeagleJob {

    public DisconnectBeagleJob(IBeagleServiceListener listener) {
      super(listener);
      // With autoconnect off, an unconnected disconnect request goes straight to process() instead
      // of connecting first.
      autoconnect = false;
    }

    @Override
    protected void process() {
      Log.d(TAG, "DisconnectBeagleJob.process(): Job started");
      disconnect();
      finished();
      Log.d(TAG, "DisconnectBeagleJob.process(): Job finished");
    }
  }

  private class GetInfoBeagleJob extends BeagleJob {

    public GetInfoBeagleJob(IBeagleServiceListener listener) {
      super(listener);
      // Autoconnect is off because retrieveInfo() only starts this job while connected.
      autoconnect = false;
    }

    @Override
    protected void process() {
      Log.d(TAG, "GetInfoBeagleJob.process(): Job started");
      Map<String, String> di, dm;
      List<Map<String, String>> bs;
      try {
        di = mBC.getBeagleDevice().getDeviceInfo();
        dm = mBC.getBeagleDevice().getDeviceMemory();
        bs = mBC.getBeagleDevice().getBooks();
        if (listener != null) {
          listener.onInfoRetrieved(di, dm, bs);
        }
      } catch (Exception e) {
        try {
          Log.e(TAG, "GetInfoBeagleJob.process(): Error getting info: " + e.getMessage());
          if (listener != null) {
            listener.onError(e.getMessage());
          }
        } catch (Exception e2) {
          // the other side is dead
        }
      }
      finished();
      Log.d(TAG, "GetInfoBeagleJob.process(): Job finished");
    }

  }

  private class DissociateBeagleJob extends BeagleJob {

    public DissociateBeagleJob(IBeagleServiceListener listener) {
      super(listener);
    }

    @Override
    protected void process() {
      Log.d(TAG, "DissociateBeagleJob.process(): Job started");
      // Autoconnect stays on, so dissociation works without a prior connection and any connection
      // it opened is dropped again by finished().
      mAndroidService.cancelAllNotifications();
      try {
        mBC.dissociate();
        if (listener != null) {
          listener.onBeagleDissociated();
        }
      } catch (Exception e) {
        try {
          Log.e(TAG, "DissociateBeagleJob.process(): Error dissociating: " + e.getMessage());
          if (listener != null) {
            listener.onError(e.getMessage());
          }
        } catch (Exception e2) {
          // the other side is dead
        }
      }
      finished();
      Log.d(TAG, "DissociateBeagleJob.process(): Job finished");
    }
  }

  private class BookTransferBeagleJob extends BeagleJob {

    /**
     * Book ids deleted before transfer; any id equal to mId is not marked as not transferred
     * afterwards.
     */
    private String[] mToReplace;
    private boolean mIsResume;
    private String mId;
    private String mNotificationId;
    private String mTitle;
    private String mAuthor;
    private String mCoverFile;
    private String mBookFile;
    private String mCSSMediaType;
    private int mFontSize;

    /**
     * Starting page: 0 for a new transfer, or the device's stored last page when resuming.
     */
    private int mPage;

    /**
     * Last percent shown in the notification; used to skip redundant updates and to restore the
     * notification after a reconnect.
     */
    private int mLastPercent;

    private BeagleRendererIntegration mRenderer;

    public BookTransferBeagleJob(IBeagleServiceListener listener, String[] toReplace,
        boolean isResume, String bookId, String title, String author, String coverFile,
        String bookFile, String cssMediaType, int fontSize) {
      super(listener);
      mToReplace = toReplace;
      mIsResume = isResume;
      mId = bookId;
      // One notification id per book, so transfers of different books get separate notifications.
      mNotificationId = "beagle_" + mId;
      mTitle = title;
      mAuthor = author;
      mCoverFile = coverFile;
      mBookFile = bookFile;
      mCSSMediaType = cssMediaType;
      mFontSize = fontSize;
    }

    @Override
    protected void process() {
      Log.d(TAG, "BookTransferBeagleJob.process(): Job started");
      mAndroidService.showInitializingTransferNotification(mNotificationId, mTitle);
      try {
        // The replaced books are deleted from the device first; a failed delete throws and aborts
        // the whole transfer through the catch at the end.
        if (mToReplace != null && mToReplace.length > 0) {
          for (String old : mToReplace) {
            mBC.getBeagleDevice().deleteBook(old);
          }
        }
        if (mIsResume) {
          // mPage stays 0 if no entry on the device has this book id.
          mPage = 0;
          List<Map<String, String>> bs = mBC.getBeagleDevice().getBooks();
          for (Map<String, String> i : bs) {
            // Matches on the device's BOOK_ID field and parses BOOK_LASTPAGE as an integer; a
            // missing field or non-numeric value throws and lands in the outer catch.
            if (i.get("BOOK_ID").equals(mId)) {
              mPage = Integer.parseInt(i.get("BOOK_LASTPAGE"));
              break;
            }
          }
        } else {
          mPage = 0;
        }

        mRenderer = new BeagleRendererIntegration(mBookFile, mCSSMediaType, mFontSize);
        mRenderer.setDRM(mDRMadobeId, mDRMpasswd, mDRMdeviceId, mDRMuserKey,
            mDRMactivation, mDRMauth);
        mRenderer.setFontsPath(mFontsPath);
        // DRM and fonts must be set before initialize(), which opens the document and moves to the
        // start page.
        final int rRes = mRenderer.initialize(mPage);
        if (rRes != BeagleRendererIntegration.RENDERER_OK) {
          // A DRM failure gets its own callback; every other non-OK code is reported as a renderer
          // error, and the job ends without starting the transfer.
          if (rRes == BeagleRendererIntegration.RENDERER_DRM_ERROR) {
            try {
              if (listener != null) {
                listener.onDRMError();
              }
            } catch (RemoteException e) {
              // the other end is dead. Nothing else to do
            }
          } else {
            try {
              if (listener != null) {
                listener.onRendererError();
              }
            } catch (RemoteException e) {
              // the other end is dead. Nothing else to do
            }
          }
          finished();
          return;
        }

        BeaglePage coverPage = null;
        // A cover is optional: if the file cannot be decoded the transfer starts with a null cover
        // page.
        Bitmap cover = mRenderer.getCoverPage(mCoverFile);
        if (cover != null) {
          coverPage = mAndroidService.createBeaglePage(mRenderer.getCoverPage(mCoverFile), mTitle,
              mAuthor);
        }

        // The connector asks for pages one at a time; each request renders on a new thread so the
        // callback returns at once, and the page is delivered later through submitPage().
        mBC.setOnPageNeededListener(new BeagleConnector.OnPageNeededListener() {
          @Override
          public boolean onPageNeeded() {
            Thread t = new Thread() {
              @Override
              public void run() {
                // Submitting null signals the end of the book to the connector.
                if (mRenderer.isEndOfBook()) {
                  mBC.submitPage(null);
                } else {
                  try {
                    // A null bitmap or a thrown exception is reported as a renderer error, and no
                    // page is submitted for that request.
                    final Bitmap b = mRenderer.getPageBitmap();
                    if (b != null) {
                      final BeaglePage page = mAndroidService.createBeaglePage(b, mRenderer
                          .getPage(), mRenderer.getPhysicalPage(), mRenderer.getTotalPages(),
                          mRenderer.getTotalPhysicalPages());
                      mBC.submitPage(page);
                    } else {
                      try {
                        if (listener != null) {
                          listener.onRendererError();
                        }
                      } catch (RemoteException e) {
                        // the other end is dead. Nothing else to do
                      }
                    }
                  } catch (Exception e) {
                    try {
                      if (listener != null) {
                        listener.onRendererError();
                      }
                    } catch (RemoteException e2) {
                      // the other end is dead. Nothing else to do
                    }
                  }
                }
              }
            };
            t.setName("RenderThread");
            t.start();
            return true;
          }
        });

        mBC.setOnTransferProgressListener(new BeagleConnector.OnTransferProgressListener() {
          @Override
          public boolean onTransferProgress(int pageB, int pageL) {
            // Progress prefers the renderer's page count; when it reports 0 the physical page
            // number and physical page count are used instead.
            float atPage = pageB;
            float totalPages = mRenderer.getTotalPages();
            if (totalPages == 0) {
              atPage = pageL;
              totalPages = mRenderer.getTotalPhysicalPages();
            }
            if (totalPages != 0) { // we have total pages
              // Example: at page 30 of 120 physical pages, 30/120*100 = 25, so 25 percent; the
              // notification is touched only when this value changes.
              final int percent = Math.round(atPage / totalPages * 100);
              if (percent != mLastPercent) {
                mAndroidService.updateTransferNotification(
                    mNotificationId, mTitle, percent);
                mLastPercent = percent;
              }
            }
            try {
              if (listener != null) {
                listener.onBookTransferProgress(mId, mTitle, mAuthor, mRenderer.getPage(), mRenderer.getPhysicalPage());
              }
            } catch (RemoteException e) {
              // the other end is dead. Nothing else to do
            }
            return true;
          }
        });

        mBC.setOnTransferFinishedListener(new BeagleConnector.OnTransferFinishedListener() {
          @Override
          public boolean onTransferFinished(boolean completed, int pageB, int pageL) {
            // A null connector means the service was stopped; the job only finishes and returns
            // false.
            if (mBC == null) {
              finished();
              return false;
            }
            // Every transfer callback registered above is cleared before the renderer is shut
            // down, so a late page request cannot reach the null renderer.
            mBC.setOnPageNeededListener(null);
            mBC.setOnTransferProgressListener(null);
            mBC.setOnTransferFinishedListener(null);
            mBC.setOnTransferReconnectingListener(null);
            mBC.setOnConnectingFinishedListener(null);
            mRenderer.shutdown();
            mRenderer = null;
            finished();

            // An incomplete transfer marks the document as partially transferred, so a later
            // resume can continue from the device's last page.
            if (completed) {
              mAndroidService.showTransferCompletedNotification(
                  mNotificationId, mTitle);
              mAndroidService.updateBeagleStatusForDocument(BeagleUtils
                  .convertBeagleBookIdToReaktorDocId(mId), LocalDocument.BeagleStatus.TRANSFERRED);
            } else {
              mAndroidService.showTransferIncompleteNotification(
                  mNotificationId, mTitle);
              mAndroidService.updateBeagleStatusForDocument(BeagleUtils
                  .convertBeagleBookIdToReaktorDocId(mId),
                  LocalDocument.BeagleStatus.PARTIALLY_TRANSFERRED);
            }
            // The connected notification is removed only if the connection is already gone at this
            // point.
            if (!isConnected()) {
              mAndroidService.removeConnectedNotification();
            }
            try {
              if (listener != null) {
                listener.onBookTransferFinished(completed, mId, mTitle, mAuthor);
              }
            } catch (RemoteException e) {
              // the other end is dead. Nothing else to do
            }
            return true;
          }
        });

        mBC.setOnTransferReconnectingListener(new BeagleConnector.OnTransferReconnectingListener() {

          @Override
          public boolean onTransferReconnecting() {
            mAndroidService.showReinvokeTransferNotification(mNotificationId);
            try {
              if (listener != null) {
                listener.onReconnectionAttempt();
              }
            } catch (RemoteException e) {
              // the other end is dead. Nothing else to do
            }
            return true;
          }
        });

        mBC.setOnConnectingFinishedListener(new BeagleConnector.OnConnectingFinishedListener() {

          @Override
          public boolean onConnectingFinished(int result) {
            // state 0: disconnected
            if (result != 0) {
              // A non-zero result means the link came back, so the progress notification is
              // restored with the last percent; 0 means disconnected and the client is told the
              // connection is lost.
              mAndroidService.updateTransferNotification(
                  mNotificationId, mTitle, mLastPercent);
            } else {
              try {
                if (listener != null) {
                  listener.onConnectionLost();
                }
              } catch (RemoteException e) {
                // the other end is dead. Nothing else to do
              }
            }
            return true;
          }
        });

        // Local status switches to transferring only after the connector accepted the start
        // without throwing.
        mBC.startBookTransfer(mId, mTitle, mAuthor, coverPage);
        mAndroidService.updateBeagleStatusForDocument(BeagleUtils
            .convertBeagleBookIdToReaktorDocId(mId), LocalDocument.BeagleStatus.TRANSFERRING);
        // Replaced books are marked as no longer on the device, skipping the id being transferred
        // so its transferring status is kept.
        if (mToReplace != null && mToReplace.length > 0) {
          for (String s : mToReplace) {
            if (!s.equals(mId)) { // skip the one being transferred
              mAndroidService.updateBeagleStatusForDocument(BeagleUtils
                  .convertBeagleBookIdToReaktorDocId(s), LocalDocument.BeagleStatus.NOT_TRANSFERRED);
            }
          }
        }
        if (listener != null) {
          listener.onBookTransferStarted(mId, mTitle, mAuthor);
        }
      } catch (Exception e) {
        // Any failure while setting up ends the job, shows the incomplete notification and
        // forwards the exception message to the client.
        try {
          Log.e(TAG, "BookTransferBeagleJob.process(): Error starting transfer: " + e.getMessage());
          finished();
          mAndroidService.showTransferIncompleteNotification(mNotificationId, mTitle);
          if (listener != null) {
            listener.onError(e.getMessage());
          }
        } catch (Exception e2) {
          // the other side is dead
        }
      }
      Log.d(TAG, "BookTransferBeagleJob.process(): Job finished");
    }
  }

  /**
   * Wraps one RAPIDocument for a transfer: initialize() opens and configures it, getPageBitmap()
   * steps through screens, and shutdown() releases it.
   */
  private class BeagleRendererIntegration {

    public static final int RENDERER_ERROR = -1;
    public static final int RENDERER_OK = 0;
    public static final int RENDERER_DRM_ERROR = -2;

    /**
     * Base of the PDF zoom: each full 10 steps of font size multiply the scale by this factor.
     */
    private static final double SCALE_FACTOR = 1.2;

    private RAPIDocument mDoc;

    private int mPage = 0;
    private int mTotalPages = 0;
    private int mTotalPhysicalPages = 0;

    private String mBookFile;
    private String mCSSMediaType;
    private int mFontSize;
    private String mFontsPath;

    private boolean mEndOfBook;

    public BeagleRendererIntegration(String bookFile, String cssMediaType, int fontSize) {
      Log.d(TAG, "BeagleRendererIntegration(): created with " + bookFile + ", " + cssMediaType);
      mFontsPath = null;
      mDoc = new RAPIDocument();
      mBookFile = bookFile;
      mCSSMediaType = cssMediaType;
      mFontSize = fontSize;
      mEndOfBook = false;
    }

    public void setDRM(final String adobeId, final String passwd,
        final String deviceId, final String userKey, final String activation,
        final String auth) {
      Log.d(TAG, "setDRM(): called");
      if (mDoc != null) {
        mDoc.setDRM(adobeId, passwd, deviceId, userKey, activation, auth);
      }
    }

    public void setFontsPath(final String path) {
      Log.d(TAG, "setFontsPath(): called");
      mFontsPath = path;
      if (mDoc != null) {
        mDoc.setResFolder(path);
      }
    }

    public int initialize(int startPage) {
      Log.d(TAG, "initialize(): called with " + startPage);
      final String mime;
      // The type is chosen by extension, case-insensitively: "Book.Epub" is EPUB, ".pdf" is PDF,
      // and anything else is read as plain text.
      if (mBookFile.toUpperCase().endsWith(".EPUB")) {
        mime = "application/epub+zip";
      } else if (mBookFile.toUpperCase().endsWith(".PDF")) {
        mime = "application/pdf";
      } else {
        mime = "text/plain";
      }

      // Fixed default resource folder, replaced by mFontsPath when one was set.
      String resPath = new String("file:///mnt/sdcard/txtr/");
      if (mFontsPath != null) {
        Log.d(TAG, "initialize(): using mFontsPath:" + mFontsPath);
        resPath = mFontsPath;
      }
      if (!resPath.startsWith("file://")) {
        resPath = "file://" + resPath;
      }
      Log.d(TAG, "initialize(): fonts expected at " + resPath);
      // Beagle screen is 600x790
      int res = mDoc.initialize(mBookFile, mime, 600, 790);
      // Layout settings are applied only after the document opened with the OK code; otherwise the
      // error code is returned as is.
      if (res == BeagleRendererIntegration.RENDERER_OK) {
        mDoc.setResFolder(resPath);
        mDoc.setReFlow(true);
        mDoc.setMonochrome(true);
        mDoc.setScreenSize(600, 790);
        mDoc.setCSSMediaType(mCSSMediaType);
        if (mime.contains("pdf")) {
          // for PDF we set the scale instead of font size
          mDoc.setScale(1.0);
          // mFontSize / 10 is integer division: font size 25 gives 1.2^2 = 1.44, while any size
          // from 0 to 9 gives 1.2^0 = 1.
          final double scale = Math.pow(SCALE_FACTOR, mFontSize / 10);
          // A scale of 1 keeps the full 600x790 screen at scale 1.0 set above; values at or below
          // 0.5 are also left at that default.
          if (scale != 0 && scale != 1 && scale > 0.5) {
            // The rendering area shrinks by the scale: at 1.44 it is floor(600/1.44) = 416 by
            // floor(790/1.44) = 548, which is then scaled up to the device screen.
            int reqWidth = (int) Math.floor(600.0 * (1 / scale));
            int reqHeight = (int) Math.floor(790.0 * (1 / scale));
            Log.d(TAG, String.format("initialize(): setting size to %dx%d and scale to %f",
                reqWidth, reqHeight, scale));
            mDoc.setScreenSize(reqWidth, reqHeight);
            mDoc.setScale(scale);
          }
        } else {
          mDoc.setFontSize(mFontSize);
        }

        // mPage is set one below the start screen because getPageBitmap() increments before
        // rendering; resuming at 12 navigates to screen 12 and the first bitmap is reported as
        // page 12.
        if (startPage > 0) {
          mDoc.navigateToScreen(startPage);
          mPage = startPage - 1;
        } else {
          mPage = 0;
        }
      }
      return res;
    }

    public void shutdown() {
      Log.d(TAG, "shutdown(): called");
      mDoc.shutdown();
      mDoc = null;
    }

    public int getPage() {
      Log.d(TAG, "getPage(): returning " + mPage);
      return mPage;
    }

    public int getTotalPages() {
      Log.d(TAG, "getTotalPages(): returning " + mTotalPages);
      return mTotalPages;
    }

    private int getPhysicalPage() {
      int page = mDoc.getPageNumberForScreen();
      Log.d(TAG, "getPhysicalPage(): returning " + page);
      return page;
    }

    private int getTotalPhysicalPages() {
      // The physical page count is fetched on first use and cached; a count of 0 is asked for
      // again on each call.
      if (mTotalPhysicalPages == 0) {
        mTotalPhysicalPages = mDoc.getPageCount();
      }
      Log.d(TAG, "getTotalPhysicalPages(): returning " + mTotalPhysicalPages);
      return mTotalPhysicalPages;
    }

    private boolean isEndOfBook() {
      Log.d(TAG, "isEndOfBook(): returning " + (mEndOfBook ? "true" : "false"));
      return mEndOfBook;
    }

    public Bitmap getCoverPage(String coverFile) {
      Log.d(TAG, "getCoverPage(): called with " + coverFile);
      Bitmap cover = null;
      try {
        String filePath = coverFile.startsWith("file://") ? coverFile.replaceFirst("^file://", "")
            : coverFile;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        cover = BitmapFactory.decodeFile(filePath, options);
      } catch (Exception e) {
        // no cover available
      }
      return cover;
    }

    public Bitmap getPageBitmap() {
      Log.d(TAG, "getPageBitmap(): called");
      if (isEndOfBook()) {
        return null;
      }
      // Counts the page being returned, so after the first call from a fresh start getPage()
      // reports 1.
      mPage++;

      Bitmap bitmap = mDoc.getCurrentScreenBitmap();

      // The end flag is set when the document cannot advance, so the next page request submits
      // null instead of another bitmap.
      mEndOfBook = !mDoc.nextScreen();
      return bitmap;
    }

  }

}
