package com.brilatec.android.beagle;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Drives one Beagle through scan, connect, transfer and disconnect as a state machine. Each long
 * step runs on its own worker thread. Results come back through listeners or, when a listener is
 * absent or returns false, through broadcasts on the application context.
 */
public class BeagleConnector {
	// Constants
	private static final String TAG = "BeagleConnector";
	private static final String VERSION = "1.3.5 [Build 35]";

	public static final int STATUS_SCANNING_FOUND_NONE = 0x00;
	public static final int STATUS_SCANNING_FOUND = 0x01;
	public static final int STATUS_SCANNING_FOUND_MULTIPLE = 0x10;

	// send broadcast messages with actions
	public static final String ACTION_SCANNING_FINISHED = "com.brilatec.android.beagle.connector.action.SCANNING_FINISHED"; 
	public static final String ACTION_CONNECTING_FINISHED = "com.brilatec.android.beagle.connector.action.CONNECTING_FINISHED"; 
	public static final String ACTION_CONNECTING_RETRY = "com.brilatec.android.beagle.connector.action.CONNECTING_RETRY";
	public static final String ACTION_CONNECTING_CANCELED = "com.brilatec.android.beagle.connector.action.CONNECTING_CANCELED";
	public static final String ACTION_PAGE_NEEDED = "com.brilatec.android.beagle.connector.action.PAGE_NEEDED"; 
	public static final String ACTION_TRANSFER_PROGRESS = "com.brilatec.android.beagle.connector.action.TRANSFER_PROGRESS"; 
	public static final String ACTION_TRANSFER_RECONNECTING = "com.brilatec.android.beagle.connector.action.TRANSFER_RECONNECTING"; 
	public static final String ACTION_TRANSFER_FINISHED = "com.brilatec.android.beagle.connector.action.TRANSFER_FINISHED"; 

	// returned extra parameters
	public static final String EXTRA_SCANNING_STATUS = "com.brilatec.android.beagle.connector.extra.SCANNING_STATUS";
	public static final String EXTRA_FOUND_DEVICE = "com.brilatec.android.beagle.connector.extra.FOUND_DEVICE";
	public static final String EXTRA_FOUND_PID = "com.brilatec.android.beagle.connector.extra.FOUND_PID";
	public static final String EXTRA_FOUND_NAME = "com.brilatec.android.beagle.connector.extra.FOUND_NAME";
	public static final String EXTRA_STATE = "com.brilatec.android.beagle.connector.extra.STATE";
	public static final String EXTRA_PAGE = "com.brilatec.android.beagle.connector.extra.PAGE";
	public static final String EXTRA_PHYSICAL_PAGE = "com.brilatec.android.beagle.connector.extra.PHYSICAL_PAGE";
	public static final String EXTRA_COMPLETED = "com.brilatec.android.beagle.connector.extra.COMPLETED";

	// time-out values (milliseconds)
	private final int BTENABLE_TIMEOUT = 30000; // time-out to wait for bluetooth to turn ON
	private final int SCAN_TIMEOUT = 120000; // time-out to wait for devices discovery
	private final int CONNECT_TIMEOUT = 30000; // time-out to wait for connection
	private final int TRANSFER_TIMEOUT = 30000; // time-out to wait for new page to be sent

	// states of this class state machine
	public static final int STATE_DISCONNECTED = 0x00;
	public static final int STATE_SCANNING = 0x01;
	public static final int STATE_CONNECTING = 0x02;
	public static final int STATE_CONNECTED = 0x10;
	public static final int STATE_RECONNECTING = 0x102;
	public static final int STATE_TRANSFERRING = 0x110;

	// type of errors on connections
	public static final int ERROR = 0x80000000;

	// "private constants"
	private static final int SCANNING_STAGE_NONE = 0x00;
	private static final int SCANNING_STAGE_PAIRED = 0x01;
	private static final int SCANNING_STAGE_DISCOVERED = 0x02;
	private static final int SCANNING_STAGE_DISCOVERED_RETRY = 0x03;
	private static final int SCANNING_STAGE_DONE = 0x04;
	
	private final List<String> BEAGLE_NAMES = Arrays.asList("Beagle", "txtr beagle");

	// State machine...
	private int mState; // holds current state
	private final Context mContext; // holds the context provided on creation
	private BluetoothAdapter mBtAdapter; // holds the bluetooth adapter
	private boolean mBtUiDone = false; // used in constructor
	private boolean mTestMode = false; // test mode passed on to the device
	private boolean mConnectionSecurity = false; // do secure connections

	private BeagleDevice mBeagle; // holds the Beagle device (instance of BeagleDevice)

	// The different working threads (one for each state)...
	private ScanningThread mScanningThread; // one thread for scanning for devices
	private ScanningPairedThread mScanningPairedThread; // another thread for scanning paired devices only
	private ConnectingThread mConnectingThread; // another thread to connect a device
	private TransferThread mTransferThread; // another thread for transferring a book

	// Listeners for events..
	private OnScanningFinishedListener mOnScanningFinishedListener = null;
	private OnConnectingRetryListener mOnConnectingRetryListener = null;
	private OnConnectingFinishedListener mOnConnectingFinishedListener = null;
	private OnConnectingCanceledListener mOnConnectingCanceledListener = null;
	private OnPageNeededListener mOnPageNeededListener = null;
	private OnTransferProgressListener mOnTransferProgressListener = null;
	private OnTransferReconnectingListener mOnTransferReconnectingListener = null;
	private OnTransferFinishedListener mOnTransferFinishedListener = null;

	// Implementation
	/**
	 * Constructor of BeagleConnector class.
	 * It needs an Activity in order to get the ApplicationContext (to register
	 * broadcast messages from BlutetoothAdapter).  It also gets a bluetooth
	 * adapter and will throw an exception if it fails (no bluetooth support).
	 * Note: gets the BluetoothAdapter on the UI thread.
	 * 
	 * @param activity The Activity to get the context of.
	 * @exception IOException when bluetooth adapter fails.
	 */
	public BeagleConnector(Activity activity) throws IOException {
		Log.d(TAG, "BeagleConnector(): created");
		mContext = activity.getApplicationContext();
		// start bluetooth UI state...
		activity.runOnUiThread(new Runnable() {
            public void run() {
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
				mBtUiDone = true;
			}
		});
		// ...and wait until it's done (will hang if something goes wrong...)
		while(!mBtUiDone) {
			try { Thread.sleep(100); } catch (Exception e) {}
		}
		// Null means the device has no Bluetooth adapter.
		if(mBtAdapter == null) {
			Log.e(TAG, "BeagleConnector(): no bluetooth");
			throw new IOException("No Bluetooth");
		}

		mState = STATE_DISCONNECTED;
		mBeagle = null;
	}

	/**
	 * Constructor of BeagleConnector class (version for services).
	 * It needs a Service in order to get the ApplicationContext (to register
	 * broadcast messages from BlutetoothAdapter).  It also gets a bluetooth
	 * adapter and will throw an exception if it fails (no bluetooth support).
	 * 
	 * @param service The Service to get the context of.
	 * @exception IOException when bluetooth adapter fails.
	 */
	public BeagleConnector(Service service) throws IOException {
		Log.d(TAG, "BeagleConnector(): created");
		mContext = service.getApplicationContext();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mBtUiDone = true; // fast-forward it
		if(mBtAdapter == null) {
			Log.e(TAG, "BeagleConnector(): no bluetooth");
			throw new IOException("No Bluetooth");
		}

		mState = STATE_DISCONNECTED;
		mBeagle = null;
	}

	/* Static Methods */
	public static String getVersion() {
		return VERSION;
	}

	/* Internal Methods */
	/**
	 * Sets the internal state of this class' state machine.  Useful for
	 * debugging.  Only top-level states are assured.  Returns no value.
	 * 
	 * @param state State number to set as the current one.
	 */
	private synchronized void setState(int state) {
		Log.d(TAG, "setState(): " + mState + " => " + state);
		mState = state;
	}

	/**
	 * Returns the internal state of this class' state machine.  Useful for
	 * debugging.  Only top-level states are assured.
	 * 
	 * @return state Current state number.
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * This method is used only for debugging purposes.  Returns a
	 * String with the current state of this class' state machine.
	 * 
	 * @return Current state as a string (naming).
	 */
	private String getStateText() {
		String text;
		switch(mState) {
		case STATE_DISCONNECTED:
			text = "DISCONNECTED";
			break;
		case STATE_CONNECTING:
			text = "CONNECTING";
			break;
		case STATE_CONNECTED:
			text = "CONNECTED";
			break;
		case STATE_RECONNECTING:
			text = "RECONNECTING";
			break;
		case STATE_TRANSFERRING:
			text = "TRANSFERRING";
			break;
		default:
			text = "UNKNOWN";
			break;
		}

		return text;
	}
	
	/**
	 * Lets the user know if the Beagle device associated with this instance
	 * of BeagleConnector is still connected to the system.
	 * 
	 * @return true if it is connected, false otherwise.
	 */
	public boolean isConnected() {
		try {
			// Any failure while asking the device counts as a lost link, and everything is torn
			// down through disconnect().
			if(mBeagle != null && !mBeagle.isConnected())
				disconnect();
		} catch (Exception e) {
			disconnect();
		}
		// This is a bit test. STATE_CONNECTED (0x10) and STATE_TRANSFERRING (0x110) have bit 0x10
		// set; STATE_RECONNECTING (0x102) and STATE_SCANNING (0x01) do not. So this is false while
		// a transfer reconnects.
		return ((mState & STATE_CONNECTED) == STATE_CONNECTED);
	}

	/**
	 * Lets the user know if the Beagle device is being used to transfer a
	 * book.  If a transfer is the currently active state, will return true,
	 * other wise false.
	 * 
	 * @return true if a transfer is currently active, false otherwise.
	 */
	public boolean isTransferring() {
		return (mState == STATE_TRANSFERRING);
	}

	/**
	 * It attaches a listener to the scanning procedure of this object
	 * when it finishes (any stage).
	 * 
	 * @param listener Existing - OnScanningFinishedListener.
	 *                 Null - simple alarm.
	 */
	public void setOnScanningFinishedListener(OnScanningFinishedListener listener) {
		// Attaches a listener to indicate the end of a scanning.
		mOnScanningFinishedListener = listener;
	}

	/**
	 * It attaches a listener to the connecting retry procedure of this object
	 * when it starts a new retry.  Initial connect doesn't count, only retries.
	 * 
	 * @param listener Existing - OnConnectingRetryListener.
	 *                 Null - simple alarm.
	 */
	public void setOnConnectingRetryListener(OnConnectingRetryListener listener) {
		mOnConnectingRetryListener = listener;
	}

	/**
	 * It attaches a listener to the connecting procedure of this object
	 * when it finishes (any stage).
	 * 
	 * @param listener Existing - OnConnectingFinishedListener.
	 *                 Null - simple alarm.
	 */
	public void setOnConnectingFinishedListener(OnConnectingFinishedListener listener) {
		mOnConnectingFinishedListener = listener;
	}

	/**
	 * It attaches a listener to the connecting cancel of this object
	 * when connecting was cancelled for whatever reason.
	 * 
	 * @param listener Existing - OnConnectingCanceledListener.
	 *                 Null - simple alarm.
	 */
	public void setOnConnectingCanceledListener(OnConnectingCanceledListener listener) {
		mOnConnectingCanceledListener = listener;
	}

	/**
	 * It attaches a listener to the page generation request of this object
	 * when a new page is needed for transferring.
	 * 
	 * @param listener Existing - OnPageNeededListener.
	 *                 Null - simple alarm.
	 */
	public void setOnPageNeededListener(OnPageNeededListener listener) {
		mOnPageNeededListener = listener;
	}

	/**
	 * It attaches a listener to the transfer progress of this object
	 * when it finishes sending a page.
	 * 
	 * @param listener Existing - OnTransferProgressListener.
	 *                 Null - simple alarm.
	 */
	public void setOnTransferProgressListener(OnTransferProgressListener listener) {
		mOnTransferProgressListener = listener;
		// Each page sent will be notified using this listener/callback,
		// including the page number and the physical page number.
	}

	/**
	 * It attaches a listener to the transfer reconnecting procedure of this object.
	 * It is fired when the connection is lost while transferring and a
	 * reconnection is attempted.
	 * 
	 * @param listener Existing - OnTransferReconnectingListener.
	 *                 Null - simple alarm.
	 */
	public void setOnTransferReconnectingListener(OnTransferReconnectingListener listener) {
		mOnTransferReconnectingListener = listener;
	}

	/**
	 * It attaches a listener to the transfer finishing procedure of this object.
	 * We need this to know when a book is done.
	 * 
	 * @param listener Existing - OnTransferFinishedListener.
	 *                 Null - simple alarm.
	 */
	public void setOnTransferFinishedListener(OnTransferFinishedListener listener) {
		mOnTransferFinishedListener = listener;
	}

	// Connecting & Disconnecting
	/**
	 * Fires callback method or send local broadcast message on an scanning finish
	 * event.
	 * 
	 * @param status status of the scanned devices found (none, one or multiple).
	 * @param bdaddr Bluetooth MAC address of the first scanned device found (if any)
	 * @param pid Partner ID (pid) of the first scanned device found (if any)
	 * @param name ASCII name of the first scanned device found (if any)
	 */
	private void eventOnScanningFinished(final int status, final String bdaddr, final String pid, final String name) {
		/*
		 * A call to this will trigger the requested callback if set.
		 * If not set, an alarm is sent and extras are set.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    // Each event runs on its own new thread, so listeners are called off the
                    // caller's thread and two events may arrive in either order. A listener
                    // returning true consumes the event; otherwise the broadcast is sent.
                    if(mOnScanningFinishedListener != null) {
                        done = mOnScanningFinishedListener.onScanningFinished(status, bdaddr, pid, name);
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_SCANNING_FINISHED);
                        bc.setPackage(mContext.getPackageName());
                        bc.putExtra(EXTRA_SCANNING_STATUS, status);
                        // Device extras are added only when exactly one device was found.
                        if(status == STATUS_SCANNING_FOUND) {
                            bc.putExtra(EXTRA_FOUND_DEVICE, bdaddr);
                            bc.putExtra(EXTRA_FOUND_PID, pid);
                            bc.putExtra(EXTRA_FOUND_NAME, name);
                        }
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnScanningFinishedThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message on a find/connect retry
	 * event.
	 */
	private void eventOnConnectingRetry() {
		/* 
		 * A call to this will trigger the requested callback, if any.
		 * If not set, sends an alarm as a local broadcast message.
		 */
		Thread worker = new Thread( new Runnable() {
                public void run() {
                    boolean done = false;

                    if(mOnConnectingRetryListener != null) {
                        done = mOnConnectingRetryListener.onConnectingRetry();
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_CONNECTING_RETRY);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnConnectingRetryThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message on a connect
	 * finish event.
	 * 
	 * @param state Connected or not-connected (see BeagleConnector.STATE_* constants)
	 */
	private void eventOnConnectingFinished(final int state) {
		/*
		 * A call to this will trigger the requested callback if set.
		 * If not set, an alarm is sent (as a local broadcast message)
		 * and extras are set.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnConnectingFinishedListener != null) {
                        done = mOnConnectingFinishedListener.onConnectingFinished(state);
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_CONNECTING_FINISHED);
                        bc.putExtra(EXTRA_STATE, state);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnConnectingFinishedThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message when connecting
	 * procedure was cancelled for whatever reason.
	 */
	private void eventOnConnectingCanceled() {
		/*
		 * A call to this will trigger the requested callback if set.
		 * If not set, an alarm is sent (as a local broadcast message).
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnConnectingCanceledListener != null) {
                        done = mOnConnectingCanceledListener.onConnectingCanceled();
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_CONNECTING_CANCELED);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnConnectingFinishedThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message
	 */
	private void eventOnPageNeeded() {
		/* 
		 * A call to this will trigger the requested callback, if any.
		 * If not set, sends an alarm as a local broadcast message.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnPageNeededListener != null) {
                        done = mOnPageNeededListener.onPageNeeded();
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_PAGE_NEEDED);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnPageNeededThread");
		worker.start();
	}

	/**
     * Fires callback method or sends local broadcast message
	 * 
	 * @param curPage Current transferred page's book position (count)
	 * @param curPhysicalPage Current transferred page's file position number
	 */
	private void eventOnTransferProgress(final int curPage, final int curPhysicalPage) {
		/* 
		 * A call to this will trigger the requested callback, if any.
		 * If not set, sends an alarm as a local broadcast message.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnTransferProgressListener != null) {
                        done = mOnTransferProgressListener.onTransferProgress(curPage, curPhysicalPage);
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_TRANSFER_PROGRESS);
                        bc.putExtra(EXTRA_PAGE, curPage);
                        bc.putExtra(EXTRA_PHYSICAL_PAGE, curPhysicalPage);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnTransferProgressThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message
	 */
	private void eventOnTransferReconnecting() {
		/* 
		 * A call to this will trigger the requested callback, if any.
		 * If not set, sends an alarm as a local broadcast message.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnTransferReconnectingListener != null) {
                        done = mOnTransferReconnectingListener.onTransferReconnecting();
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_TRANSFER_RECONNECTING);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnTransferReconnectingThread");
		worker.start();
	}

	/**
	 * Fires callback method or sends local broadcast message
	 * 
	 * @param completed True when book transfer completed
	 *                  False otherwise (error, cancel, etc.)
	 */
	private void eventOnTransferFinished(final boolean completed, final int curPage, final int curPhysicalPage) {
		/* 
		 * A call to this will trigger the requested callback, if any.
		 * If not set, sends an alarm as a local broadcast message.
		 */
		Thread worker = new Thread(new Runnable() {
                public void run() {
                    boolean done = false; // prepare result

                    if(mOnTransferFinishedListener != null) {
                        done = mOnTransferFinishedListener.onTransferFinished(completed, curPage, curPhysicalPage);
                    }
                    if(!done) {
                        Intent bc = new Intent(ACTION_TRANSFER_FINISHED);
                        bc.putExtra(EXTRA_COMPLETED, completed);
                        bc.putExtra(EXTRA_PAGE, curPage);
                        bc.putExtra(EXTRA_PHYSICAL_PAGE, curPhysicalPage);
                        mContext.sendBroadcast(bc);
                    }
                }
            });

		worker.setName("OnTransferFinishedThread");
		worker.start();
	}

	/**
	 * This method is used to find out if the Bluetooth adapter state is already
	 * enabled (on).
	 * 
	 * @return true if adapter is enabled, false otherwise.
	 */
	private boolean isBluetoothEnabled() {
		return mBtAdapter.isEnabled();
	}

	/**
	 * This method tries to enable the Bluetooth adapter.  It's already
	 * enabled, return.  It just tries once.
	 * 
	 * @return true if adapter is actually enabled.
	 * @exception IOException when enabling the bluetooth adapter times out.
	 */
	private boolean enableBluetooth() throws IOException {
		boolean enabled = isBluetoothEnabled();
		long startMillis;

		if(!enabled) { // needs enabling the adapter
			mBtAdapter.enable();
			startMillis = SystemClock.elapsedRealtime(); // used for time-out control
			// Polls every 50 ms on the calling thread for up to BTENABLE_TIMEOUT, about 30000 / 50
			// = 600 checks. An interrupt is only logged, and the wait goes on.
			do { // wait for a while until it's actually enabled
				enabled = isBluetoothEnabled();
				if(enabled) { // enabled: don't need to wait anymore
					break;
				}
				if(SystemClock.elapsedRealtime() - startMillis > BTENABLE_TIMEOUT) { // status check (timeout)
					Log.e(TAG, "enableBluetooth(): bluetooth enable timed out");
					throw new IOException("Bluetooth enable timedout");
				}
				try { // wait a while and check...
					Thread.sleep(50);
				} catch(InterruptedException ie) {
					Log.e(TAG, "enableBluetooth(): bluetooth enable interrupted");
				}
			} while(true);
		}

		return enabled;
	}

	/**
	 * This method starts scanning for devices, which will be accepted or not
	 * later.  This starts a thread (ScanningThread).
	 * The thread will check for conditions and will fire those events so the
	 * UI can be updated.  Firing the events will have different effects:
	 * - A callback if setting is set, or
	 * - Will send event (on a BC) if a callback isn't set
	 */
	public void startScanning() throws IllegalStateException {
		// check for correct state
		Log.d(TAG, "startScanning(): starting scanning thread");
		if(mState != STATE_DISCONNECTED) {
			String state = getStateText();
			Log.e(TAG, "startScanning(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		// create and start the thread. Make sure not busy.
		setState(STATE_SCANNING);
		// cancel() joins the old thread, so this blocks until a previous scan has exited.
		if(mScanningThread != null)
			mScanningThread.cancel();
		mScanningThread = new ScanningThread();
		mScanningThread.start();

		Log.d(TAG, "startScanning(): scanning started");
	}

	/**
	 * This method is a not-so-standard way to reconnect devices.  It will
	 * attempt to connect to any bonded Beagle device.
	 */
	public void startScanningPaired() throws IllegalStateException {
		// check for correct state
		Log.d(TAG, "startScanningPaired(): starting scanning paired thread");
		if(mState != STATE_DISCONNECTED) {
			String state = getStateText();
			Log.e(TAG, "startScanningPaired(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		// create and start the thread. Make sure not busy.
		setState(STATE_SCANNING);
		if(mScanningPairedThread != null)
			mScanningPairedThread.cancel();
		mScanningPairedThread = new ScanningPairedThread();
		mScanningPairedThread.start();

		Log.d(TAG, "startScanningPaired(): scanning paired started");
	}

	/**
	 * Stops the scanning & pairing procedure when it's been started but
	 * will still go on.  This also stops threads from scanning and
	 * launching events.
	 * 
	 * @exception IllegalStateException when object's state isn't correct (not scanning)
	 */
	public void stopScanning() throws IllegalStateException {
		Log.d(TAG, "stopScanning(): stop scanning");

		if(mState != STATE_SCANNING) {
			String state = getStateText();
			Log.e(TAG, "stopScanning(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}
		
		if(mScanningThread != null && mScanningThread.isAlive()) {
			mScanningThread.cancel();
			mScanningThread = null;
		}
		
		if(mScanningPairedThread != null && mScanningPairedThread.isAlive()) {
			mScanningPairedThread.cancel();
			mScanningPairedThread = null;
		}
		
		setState(STATE_DISCONNECTED);

		Log.d(TAG, "stopScanning(): scanning stopped");
	}

	/**
	 * Opens the Bluetooth settings screen of the Android OS.  This can be
	 * done from an Activity based Context or a Service based Context.
	 * 
	 * @param context The current context of execution (an Activity or a Service).
	 * @exception IllegalArgumentException If an unkown context type is provided.
	 * @exception IOException If Bluetooth can't be enabled or the Bluetooth enabling fails.
	 */
	public void showPairingBluetoothSettings(Context context) throws IllegalArgumentException, IOException {
		boolean enabled = false;

		try {
			// May block the calling thread for up to BTENABLE_TIMEOUT while Bluetooth turns on.
			enabled = enableBluetooth();
		} catch(IOException ioe) {
			// do nothing (not enabled)
		}
		if(!enabled) { // not enabled
			Log.e(TAG, "showPairingBluetoothSettings(): Bluetooth not enabled");
			throw new IOException("Bluetooth not enabled");
		}

		Log.d(TAG, "showPairingBluetoothSettings(): attempting to show Bluetooth settings");
		if(context instanceof Activity) {
			Intent settingsIntent = new Intent (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			((Activity)context).startActivity(settingsIntent);
		} else if(context instanceof Service) {
			Intent settingsIntent = new Intent (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Service)context).startActivity(settingsIntent);
		} else {
			Log.e(TAG, "showPairingBluetoothSettings(): wrong context");
			throw new IllegalArgumentException("Wrong context");
		}
	}

	/**
	 * Gets the list of paired Beagle devices, which might be none, one or more.
	 * Returns instances of BluetoothDevice for each of the paired device that
	 * might be or is a Beagle device.  It returns null if none found.
	 * 
	 * @return List of Bluetooth devices found.
	 * @exception IOException If Bluetooth can't be enabled or the Bluetooth enabling fails.
	 */
	public List<BluetoothDevice> getPairedBeagles() throws IOException {
		List<BluetoothDevice> beagles = new ArrayList<BluetoothDevice> ();
		boolean enabled = false;

		try {
			// May switch Bluetooth on and block for up to BTENABLE_TIMEOUT.
			enabled = enableBluetooth();
		} catch(IOException ioe) {
			// do nothing (not enabled)
		}
		if(!enabled) { // not enabled
			Log.e(TAG, "getPairedBeagles(): Bluetooth not enabled");
			throw new IOException("Bluetooth not enabled");
		}

		Set<BluetoothDevice> paired = mBtAdapter.getBondedDevices();
		// might found some...
		if(paired != null && paired.size() > 0) {
			for(BluetoothDevice device : paired) {
				String name = device.getName();
				String bdaddr = device.getAddress();
				Log.d(TAG, "getPairedBeagles(): checking paired device '" + name + "' [" + bdaddr + "]");
				// seems like a Beagle device
				if(name != null && BEAGLE_NAMES.contains(name)) {
					beagles.add(device);
					Log.d(TAG, "getPairedBeagles(): added Beagle device '" + name + "' [" + bdaddr + "]");
				}
			}
		}
		
		// Callers get null, never an empty list, when no Beagle is bonded.
		if(beagles.isEmpty()) {
			beagles = null;
		}
		
		return beagles;
	}
	
	/**
	 * Checks if Beagle is already paired or not.
	 * 
	 * @return true if Beagle is paired, false otherwise.
	 */
	public boolean isBeaglePaired() {
		List<BluetoothDevice> beagles = null;
		try {
			beagles = getPairedBeagles();
		} catch(IOException ioe) { }
		
		// Also false when Bluetooth could not be enabled; calling this may switch Bluetooth on.
		return beagles != null;
	}
	
	/**
	 * Pairs a particular beagle device that was discovered or found.
	 * Used to pair new found devices.
	 * 
	 * @param device BluetoothDevice of the beagle to be paired
	 */

	private void pairBeagle(BluetoothDevice device) {
		Method m;
		String name = device.getName();
		String bdaddr = device.getAddress();

		Log.d(TAG, "pairBeagle(): pairing Beagle device '" + name + "' [" + bdaddr + "]");
		try { // need to use reflection to get the job done
			// createBond is found by reflection, and any failure is only logged.
			m = device.getClass().getMethod("createBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch(Exception e) {
			Log.e(TAG, "pairBeagle(): something went wrong: " + e.getMessage());
		}
		
		// we can't be sure it's been properly paired (or not) until after
		// trying to use it.
		Log.d(TAG, "pairBeagle(): finished");
	}

	/**
	 * Unpairs a particular beagle device.  Not used in transfer operations.
	 * It is used to remove/cleanup paired Beagles.
	 * 
	 * @param device BluetoothDevice of the beagle to be unpaired
	 */
	private void unpairBeagle(BluetoothDevice device) {
		Method m;
		String name = device.getName();
		String bdaddr = device.getAddress();

		Log.d(TAG, "unpairBeagle(): unpairing Beagle device '" + name + "' [" + bdaddr + "]");
		
		try { // need to use reflection to get the job done
			// removeBond is found by reflection, and any failure is only logged.
			m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch(Exception e) {
			Log.e(TAG, "unpairBeagle(): something went wrong: " + e.getMessage());
		}
		
		Log.d(TAG, "unpairBeagle(): finished");
	}

	/**
	 * Removes all paired Beagle devices previously paired through this
	 * Android device.
	 */
	public void removePairedBeagles() {
		Log.d(TAG, "removePairedBeagles(): starting");
		List<BluetoothDevice> beagles = null;
		try {
			beagles = getPairedBeagles();
		} catch(IOException ioe) {}
		
		if(beagles != null) {
			for(BluetoothDevice device : beagles) {
				unpairBeagle(device);
			}
		}
		Log.d(TAG, "removePairedBeagles(): finished");
	}

	/**
	 * This method takes a Bluetooth address as an argument and tries to connect
	 * to that device.
	 * This starts a thread (ConnectingThread).  An event is fired on its
	 * finishing.  The thread keeps connecting/retrying until it gets connected,
	 * fails, is cancelled or times out.
	 * 
	 * @param bdaddr External reference with the Bluetooth address of the device.
	 * @param pid External reference with the pre-entered partner id code.  It can
	 *            be null or an empty string for 'no partner id'.
	 * @exception IllegalArgumentException When a bad address is passed.
	 * @exception IllegalStateException When object's state isn't correct (disconnected).
	 */
	public void startConnecting(String bdaddr, String pid) throws IllegalArgumentException, IllegalStateException { 
		// check for correct state
		Log.d(TAG, "startConnecting(): starting connecting thread");
		if(mState != STATE_DISCONNECTED) {
			String state = getStateText();
			Log.e(TAG, "startConnecting(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}
		// checkBluetoothAddress accepts only the "00:11:22:AA:BB:CC" form with upper-case hex, so
		// lower-case addresses are rejected here.
		if(!BluetoothAdapter.checkBluetoothAddress(bdaddr)) {
			Log.e(TAG, "startConnecting(): invalid bdaddr argument");
			throw new IllegalArgumentException("Invalid bdaddr");
		}
		// if we have a pid code (not null or "") we need to check if it's
		// correct by throwing an exception
		if(pid != null && !pid.equals("")) {
			pid = pid.toUpperCase();
			// The check ignores case: "0123456789abcdef" is stored as "0123456789ABCDEF". Anything
			// other than exactly 16 hex characters throws. An empty string skips the check and is
			// passed on as "", not null.
			if(!pid.matches("^[0-9A-F]{16}$")) {
				Log.e(TAG, "startConnecting(): Invalid pid argument");
				throw new IllegalArgumentException("Invalid pid");
			}
		}

		// create and start the thread. Make sure not busy.
		setState(STATE_CONNECTING);
		if(mConnectingThread != null)
			mConnectingThread = null;
		mConnectingThread = new ConnectingThread(bdaddr, pid);
		mConnectingThread.start();

		Log.d(TAG, "startConnecting(): connecting started");
	}

	/**
	 * This method takes a Bluetooth address and connects to it without a
	 * partner id.
	 * 
	 * @param bdaddr External reference with the Bluetooth address of the device.
	 */
	public void startConnecting(String bdaddr) throws IllegalArgumentException, IllegalStateException { 
		startConnecting(bdaddr, null);
	}

	/**
	 * This method reconnects to the address & pid of the current BeagleDevice.
	 * 
	 * @exception IllegalStateException When object's state isn't correct.
	 */
	private void startReconnecting() throws IllegalStateException { 
		// check for correct state
		Log.d(TAG, "startReconnecting(): starting connecting thread");
		if(mState != STATE_TRANSFERRING) {
			String state = getStateText();
			Log.e(TAG, "startReconnecting(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}
		if(mBeagle == null) {
			Log.e(TAG, "startReconnecting(): no previous connection");
			throw new IllegalStateException("No previous connection");
		}
		String bdaddr = mBeagle.getAddress();
		String pid = mBeagle.getPartnerID();

		// create and start the thread. Make sure not busy.
		setState(STATE_RECONNECTING);
		// Same thread class with slightly different behavior
		if(mConnectingThread != null)
			mConnectingThread = null;
		mConnectingThread = new ConnectingThread(bdaddr, pid, true);
		mConnectingThread.start();

		Log.d(TAG, "startReconnecting(): connecting started");
	}

	/**
	 * This method returns whether this session will be secure or not with the Beagle
	 * device.  The variable (mConnectionSecurity) selects the connection mode.
	 * 
	 * @return Secure connection or not.
	 */
	public boolean getConnectionSecurity() {
		return mConnectionSecurity;
	}

	/**
	 * This method changes whether this session will be secure or not with the Beagle
	 * device.  The variable (mConnectionSecurity) selects the connection mode.
	 * 
	 * @param secure Secure connection or not.
	 */
	public void setConnectionSecurity(boolean secure) {
		mConnectionSecurity = secure;
	}

	/**
	 * This method connects to the given Bluetooth device.
	 * 
	 * @param bdaddr Bluetooth MAC address (string) to connect to.
	 * @param pid Partner ID (pid) code to connect to Beagle.
	 * @param reconnect Flag to switch between regular "connecting" and
	 *                  "reconnecting".  The later cleans up the device first
	 *                  and skips getting the display type.
	 * @exception IllegalStateException When partnership or display type fails.
	 * @exception IOException When bluetooth stack fails.
	 */
	private void connect(String bdaddr, String pid, boolean reconnect) throws IllegalStateException, IOException {
		Log.d(TAG, "connect(): attempting to connect");

		try { // we need to make sure it's paired
		    // First see if we can get a device
		    BluetoothDevice beagle = mBtAdapter.getRemoteDevice(bdaddr);
		    // Bonding is only requested, not awaited. Connecting goes on at once, and a bonding
		    // failure shows up as a failed connect.
		    if (beagle.getBondState() != BluetoothDevice.BOND_BONDED) {
		        pairBeagle(beagle);
		    }
		    // Replaces any previous BeagleDevice. Test mode and connection security are read only
		    // here, so changing them later affects only the next connection.
		    mBeagle = new BeagleDevice(mBtAdapter.getRemoteDevice(bdaddr), pid);
		    mBeagle.setTestMode(mTestMode);
			
			boolean connected;
			if(mConnectionSecurity) {
				connected = mBeagle.connect(); // secure connection
			} else {
				connected = mBeagle.connectInsecure(); // insecure connection
			}
			
			if (connected) {
				if (reconnect && !mBeagle.cleanupLPC()) {
					mBeagle.disconnect();
				}

				try {
					mBeagle.partner();
				} catch (IOException e) {
					// partnership error
					Log.e(TAG, "connect(): Error with partnership. Disconnecting...");
					mBeagle.disconnect();
					throw new IllegalStateException(e.getMessage());
				}

				// BeaglePage keeps the display type from the first connect; a reconnect skips the
				// query and reuses it.
				if (!reconnect) {
					try {
						BeaglePage.setDisplayType(mBeagle.getDisplayType());
					} catch (IOException e) {
						// display type error
						Log.e(TAG, "connect(): Error getting display type. Disconnecting...");
						mBeagle.disconnect();
						throw new IllegalStateException(e.getMessage());
					}
				}
			}
		} finally {
			// This runs even when an exception leaves connect(). The object enters STATE_CONNECTED
			// only if the device reports this value. A false return from connect() or
			// connectInsecure() leaves the state unchanged.
			if((mBeagle != null) && (mBeagle.getState() == BeagleDevice.STATE_IDLE)) { // device state: ready for use
				setState(STATE_CONNECTED);
				Log.d(TAG, "connect(): connected");
			}
		}
	}

	/**
	 * Disconnects from the Beagle and cancels any pending thread.
	 * */
	public void disconnect() { // can be called from any state
		Log.d(TAG, "disconnect(): disconnecting");
		// there might be scanning, connecting or transferring running.  They have to be canceled
		if(mScanningThread != null && mScanningThread.isAlive()) {
			mScanningThread.cancel();
			mScanningThread = null;
		}
		if(mConnectingThread != null && mConnectingThread.isAlive()) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}
		if(mTransferThread != null && mTransferThread.isAlive()) {
			mTransferThread.cancel();
			mTransferThread = null;
		}
		if(mBeagle != null) {
			mBeagle.disconnect();
			mBeagle = null;
		}
		setState(STATE_DISCONNECTED);
		Log.d(TAG, "disconnect(): disconnected");
	}

	/**
	 * Aborts the connection to the Beagle and cancels any pending thread.
	 * */

	public void abort() { // can be called from any state
		Log.d(TAG,  "abort(): aborting");
		// there might be scanning, connecting or transferring running.  They have to be canceled
		if(mScanningThread != null && mScanningThread.isAlive()) {
			mScanningThread.cancel();
			mScanningThread = null;
		}
		if(mConnectingThread != null && mConnectingThread.isAlive()) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}
		if(mTransferThread != null && mTransferThread.isAlive()) {
			mTransferThread.cancel();
			mTransferThread = null;
		}
		// Same teardown as disconnect(), except that the device is aborted instead of
		// disconnected.
		if(mBeagle != null) {
			mBeagle.abort();
			mBeagle = null;
		}
		setState(STATE_DISCONNECTED);
		Log.d(TAG,  "abort(): aborted");
	}

	/**
	 * Stops a current connection attempt.  Disconnects the device if it is
	 * connected and cancels the connecting thread.
	 * @throws IllegalStateException When object's state isn't correct (not connecting).
	 */
	public void stopConnecting() throws IllegalStateException {
		Log.d(TAG, "stopConnecting(): stop connecting");

		if(mState != STATE_CONNECTING) {
			String state = getStateText();
			Log.e(TAG, "stopConnecting(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		// the device may not have been created yet
		if(mBeagle != null && (mBeagle.getState() & BeagleDevice.STATE_CONNECTED) == BeagleDevice.STATE_CONNECTED) {
			mBeagle.disconnect();
		}

		if(mConnectingThread != null && mConnectingThread.isAlive()) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}

		setState(STATE_DISCONNECTED);

		Log.d(TAG, "stopConnecting(): connecting stopped");
	}

	/**
	 * This method removes the partnership with the connected Beagle and then
	 * disconnects from it.
	 */
	public void dissociate() throws IllegalStateException, IOException {
		Log.d(TAG, "dissociate(): removing partnership");

		if(mState != STATE_CONNECTED) {
			String state = getStateText();
			Log.e(TAG, "stopConnecting(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}
		
		// remove partnership
		mBeagle.dissociate();

		disconnect();
		
		Log.d(TAG, "dissociate(): partnership removed and disconnected");
	}

	// Book Transfer, etc.
	/**
	 * This method returns the current BeagleDevice object handled by BeagleConnector
	 * class to transfer data.  If not connected, then it returns null.
	 * 
	 * @return Beagle device or null.
	 */
	public BeagleDevice getBeagleDevice() {
		BeagleDevice b = null;
		// Same bit test as isConnected(). The device is returned while connected or transferring,
		// and null during a reconnect or scan.
		if((mState & STATE_CONNECTED) == STATE_CONNECTED) {
			b = mBeagle;
		}
		return b;
	}

	/**
	 * This method returns whether a connected Beagle is in test mode or not.
	 * Returns true for test mode, false for service mode.
	 * 
	 * @return Beagle mode (test vs service).
	 */
	public boolean getTestMode() {
		return mTestMode;
	}

	/**
	 * This method changes whether a connected Beagle is in test mode or not.
	 * Change to true for test mode, false for service mode.
	 * 
	 * @param test Beagle mode (test vs service).
	 */
	public void setTestMode(boolean test) {
		mTestMode = test;
	}

	/**
	 * This method prepares the transfer of a book via the already connected
	 * Beagle.  This method doesn't need "the book", it just needs to know its
	 * ID, metadata and its cover page.  It starts a transfer thread.
	 * If transfer thread was already busy, cancels it before starting a new one.
	 * 
	 * @throws IllegalStateException
	 *            when not connected.
	 */
	public void startBookTransfer(String id, String title, String author,
			BeaglePage coverPage) throws IllegalStateException {
		startBookTransfer(id, title, author, coverPage, false);
	}

	/**
	 * This method prepares the transfer of a book via the already connected
	 * Beagle.  This method doesn't need "the book", it just needs to know its
	 * ID, metadata and its cover page.  It starts a transfer thread.
	 * If transfer thread was already busy, cancels it before starting a new one.
	 * This method also takes an argument with the preference of which direction
	 * pages advance.
	 * 
	 * @throws IllegalStateException
	 *            when not connected.
	 */
	public void startBookTransfer(String id, String title, String author,
			BeaglePage coverPage, boolean advanceLeft) throws IllegalStateException {
		Log.d(TAG, "startBookTransfer(): starting transfer thread");

		// Only from STATE_CONNECTED; during a transfer this throws, so a running transfer is never
		// replaced here.
		if(mState != STATE_CONNECTED) {
			String state = getStateText();
			Log.e(TAG, "startBookTransfer(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		setState(STATE_TRANSFERRING);
		// Only a leftover thread can be found here; cancel() joins it before the new one starts.
		if(mTransferThread != null) {
			// cancel to clean
			mTransferThread.cancel();
			mTransferThread = null;
		}
		mTransferThread = new TransferThread(id, title, author, coverPage, advanceLeft);
		mTransferThread.start();

		Log.d(TAG, "startBookTransfer(): transfer of '" + title + "' started");
	}

	/**
	 * This method sends a new page to be transferred via the already connected
	 * Beagle.  This method doesn't need "the book", it just needs to know the
	 * particular page to be sent, which includes its page number and all other
	 * metadata.  A null page signals the end of the book.
	 * 
	 * @throws IllegalStateException
	 *            when no book transfer is in progress.
	 */
	public void submitPage(BeaglePage page) throws IllegalStateException {
		if(page != null) {
			Log.d(TAG, "submitPage(): submitting page " + page.getPageNum());
		} else {
			Log.d(TAG, "submitPage(): submitting end book");
		}

		// Pages are refused while a transfer reconnects (STATE_RECONNECTING), as well as outside a
		// transfer.
		if(mState != STATE_TRANSFERRING) {
			String state = getStateText();
			Log.e(TAG, "submitPage(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		// hand the page over to the pager thread
		mTransferThread.submitPageToPagerThread(page);
		if(page != null) {
			Log.d(TAG, "submitPage(): page " + page.getPageNum() + " submitted");
		} else {
			Log.d(TAG, "submitPage(): end book submitted");
		}
	}

	/**
	 * This method stops the transfer a book via the already connected
	 * Beagle.  Cancels current transfer thread if it's doing it.
	 * This returns the object to connected state if the device is still
	 * ready, to disconnected state otherwise.
	 * 
	 * @throws IllegalStateException
	 *            when not transferring or reconnecting.
	 */
	public void stopBookTransfer() throws IllegalStateException {
		Log.d(TAG, "stopBookTransfer(): stopping transfer");

		if(mState != STATE_TRANSFERRING && mState != STATE_RECONNECTING) {
			String state = getStateText();
			Log.e(TAG, "stopBookTransfer(): illegal state (" + state + ")");
			throw new IllegalStateException(state);
		}

		// cancel transfer thread if needed... forcing it...
		if(mTransferThread != null && mTransferThread.isAlive()) {
			mTransferThread.cancel();
			mTransferThread = null;
		}

		// Same device-state value as connect(): the object stays connected only if the device
		// still reports it.
		if(mBeagle.getState() == BeagleDevice.STATE_IDLE) {
			setState(STATE_CONNECTED);
		} else {
			setState(STATE_DISCONNECTED);
		}

		Log.d(TAG, "stopBookTransfer(): transfer stopped");
	}

	// Threads and runnables...
	private class ScanningThread extends Thread {
		/**
		 * Collects Beagles from discovery results and ends the wait loop when discovery finishes.
		 * It runs on the main thread, so it touches only the locked list and the mDiscovering
		 * flag.
		 */
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// When a device is found
				if(BluetoothDevice.ACTION_FOUND.equals(action)) {
					Log.d(TAG, "ScanningThread.BroadcastReceiver(): received a discovered device...");
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device =
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// Only an exact, case-sensitive match with BEAGLE_NAMES is kept; unnamed
					// devices are skipped.
					String name = device.getName();
					Log.d(TAG, "ScanningThread.BroadcastReceiver(): checking discovered device '" + name + "'");
					// add a new device when sure it's a Beagle
					if(name != null && BEAGLE_NAMES.contains(name)) {
						synchronized(mBeagleDevices) {
							mBeagleDevices.add(device);
						}
						Log.d(TAG, "ScanningThread.BroadcastReceiver(): added Beagle device '" + name + "' from discovered devices");
					}
				}
				// when device discovery finished
				else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					Log.d(TAG, "ScanningThread.BroadcastReceiver(): device discovery finished...");
					mDiscovering = false; // stop scanning: we're done with it...
				}
			}
		};
		private List<BluetoothDevice> mBeagleDevices;
		private boolean mDiscovering;
		private boolean mTerminated;
		private boolean mTimedout;

		/**
		 * Builds the thread needed to scan paired and discovered devices,
		 * which will be accepted or not.
		 */
		public ScanningThread() {
			Log.d(TAG, "ScanningThread(): created");
			mBeagleDevices = new ArrayList<BluetoothDevice>();
			mDiscovering = false; // not yet
			mTerminated = false; // not by default...
			mTimedout = false;
		}

		/**
		 * Executes the “scanning for devices” procedure; for a given stage
		 * of the procedure, we scan for devices using Bluetooth.  A few stages:
		 * 1.  Scan for paired Beagle devices, connect if exactly one is paired
		 * 2.  Scan for discoverable Beagle devices
		 * 3.  Scan for discoverable Beagle devices again
		 * In the discovery stages, each newly found Beagle device is tried
		 * until one of them connects.  Scanning stops as soon as a device
		 * is connected.
		 */
		public void run() {
			int i, lastDiscoveredDevices, beagles;
			BluetoothDevice beagle;
			String bdaddr;
			IntentFilter iFilter;
			long startMillis;
			int pairedStage = SCANNING_STAGE_NONE;

			Log.d(TAG, "ScanningThread.run(): started");
			setName("ScanningThread");

			try { // make sure it's enabled
				mTerminated = !enableBluetooth();
			} catch(IOException ioe) {
				mTerminated = true;
				mTimedout = true;
			}

			// we go up to 3 as we try twice on discovery stage.
			for(pairedStage = SCANNING_STAGE_NONE + 1 ; pairedStage < SCANNING_STAGE_DONE ; pairedStage++) {
				if(mState == STATE_CONNECTED) { // connected: don't need to do anything anymore
					break;
				}

				// A fresh list per stage. The receiver adds to whichever list mBeagleDevices
				// holds, which is why both sides lock on that list.
				mBeagleDevices = new ArrayList<BluetoothDevice>(); // reset devices (each retry should have a new set of devices left)
				switch(pairedStage) {
				case SCANNING_STAGE_PAIRED:
					Log.d(TAG, "ScanningThread.run(): running paired stage...");
					if(!mTerminated) {
						try { // get paired devices
							mBeagleDevices = getPairedBeagles();
						} catch(IOException ioe) {
							mTerminated = true;
						}
					}

					// attempt to connect only if we found only one device
					if(mBeagleDevices != null && mBeagleDevices.size() == 1 && !mTerminated) {
						beagle = mBeagleDevices.get(0);
						bdaddr = beagle.getAddress();
						Log.d(TAG, "ScanningThread.run(): trying to connect to " + bdaddr);
						try { // try to connect (could block for a while)
							connect(bdaddr, null, false);
							Log.d(TAG, "ScanningThread.run(): we are connected");
						} catch(Exception ce) {
							Log.e(TAG, "ScanningThread.run(): error connecting (" + ce.getMessage() + ")");
						}
					}
					break;

				case SCANNING_STAGE_DISCOVERED:
				case SCANNING_STAGE_DISCOVERED_RETRY:
					Log.d(TAG, "ScanningThread.run(): running discovered stage" +
							(pairedStage == SCANNING_STAGE_DISCOVERED_RETRY ? " again" : "") + "...");
					if(!mTerminated) {
						if(mBtAdapter.isDiscovering()) {
							// current discovering, cancel it
							mBtAdapter.cancelDiscovery();
						}
						// register broadcast receiver for messages with found devices and for discovery finished
						iFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
						// The receiver is registered twice, once per action. The single
						// unregisterReceiver() below removes both registrations.
						mContext.registerReceiver(mReceiver, iFilter);
						iFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
						mContext.registerReceiver(mReceiver, iFilter);
	
						// Start discovery
						Log.d(TAG, "ScanningThread.run(): starting device discovery...");
						mDiscovering = true;
						mBtAdapter.startDiscovery();
	
						// wait some time for discovered devices show up
						lastDiscoveredDevices = 0;
						startMillis = SystemClock.elapsedRealtime(); // used for time-out control
						do { // scanning for a while up to SCAN_TIMEOUT
							if(mState == STATE_CONNECTED) { // connected: don't need to do anything anymore
								break;
							}
							if(!mDiscovering || mTerminated) { // finished scanning or cancelled, finishes
								break;
							}
							if(SystemClock.elapsedRealtime() - startMillis > SCAN_TIMEOUT) {
								Log.d(TAG, "ScanningThread.run(): bluetooth device scanning timed out");
								mDiscovering = false;
								// A timeout sets mTimedout but not mTerminated, so the retry stage
								// still runs after the first discovery stage times out.
								mTimedout = true;
								break;
							}
							synchronized(mBeagleDevices) {
								beagles = mBeagleDevices.size();
							}
							if(beagles > lastDiscoveredDevices) { // more devices found, try to connect to them
								// Only devices added since the last pass are tried, in discovery
								// order. lastDiscoveredDevices holds the index of the first
								// untried one.
								for(i = lastDiscoveredDevices ; i < beagles ; i++) {
									synchronized(mBeagleDevices) {
										beagle = mBeagleDevices.get(i);
									}
									bdaddr = beagle.getAddress();
									// try to connect
									Log.d(TAG, "ScanningThread.run(): trying to connect to " + bdaddr);
									try {
										connect(bdaddr, null, false);
										Log.d(TAG, "ScanningThread.run(): we are connected");
									} catch(Exception ce) {
										Log.e(TAG, "ScanningThread.run(): error connecting (" + ce.getMessage() + ")");
									}
									// break if we could connect
									if(mState == STATE_CONNECTED) { // connected: don't need to do anything anymore
										break;
									} else {
										setState(STATE_SCANNING); // unsuccessful...
									}
								}
								lastDiscoveredDevices = beagles;
							}
							if(mState != STATE_CONNECTED) { // connected: don't need to wait for another iteration
								try { // wait a while for device discovery to happen
									Thread.sleep(50);
								} catch(InterruptedException ie) {
									// can't do anything about it, can we?
								}
							}
						} while(true);

						// make sure it finished discovering
						if(mBtAdapter.isDiscovering()) {
							// still discovering, cancel it
							mBtAdapter.cancelDiscovery();
						}

						// unregister broadcast receiver (both to Device_found and Discovery finished)
						mContext.unregisterReceiver(mReceiver);
					}
					break;

				default:
					Log.e(TAG, "ScanningThread.run(): invalid stage " + pairedStage);
					break;
				}
			}

			if(mState != STATE_CONNECTED)
				setState(STATE_DISCONNECTED); // couldn't pair/connect device
			// trigger event when scanning finished: let the object decide what else to do
			if(!mTerminated || mTimedout) {
				if(mState == STATE_CONNECTED) {
					eventOnScanningFinished(STATUS_SCANNING_FOUND,
							mBeagle.getAddress(), mBeagle.getPartnerID(), mBeagle.getName());
				} else {
					if(mBeagleDevices.size() > 1) {
						eventOnScanningFinished(STATUS_SCANNING_FOUND_MULTIPLE, null, null, null);
					} else {
						eventOnScanningFinished(STATUS_SCANNING_FOUND_NONE, null, null, null);
					}
				}
			}

			Log.d(TAG, "ScanningThread.run(): finished");
		}

		/**
		 * Cancels current scanning thread to avoid busyness when not needed...
		 */
		public void cancel() {
			Log.d(TAG, "ScanningThread.cancel(): about to cancel");

			mTerminated = true;
			if(isAlive()) {
				// is alive, kill it?
				switch(getState()) {
				case TIMED_WAITING: // doing a sleep or backoff...
				case WAITING: // sleeping (indefinitely?)
				case BLOCKED: // sleeping somewhere
					Log.d(TAG, "ScanningThread.cancel(): thread blocked, interrupting...");
					interrupt();
				default:
					break;
				}
				try { // wait for running thread to finish
					// join() has no limit, so cancel() returns only once run() has exited. That
					// can take as long as a connect() attempt in progress. Called on this thread
					// itself, it would wait on the current thread and never return.
					join();
				} catch(InterruptedException ie) {
					Log.d(TAG, "ScanningThread.cancel(): thread join was interrupted");
				}
			}

			Log.d(TAG, "ScanningThread.cancel(): cancelled");
		}

	}

	/**
	 * Tries each bonded Beagle without any discovery, stopping at the first connect() that returns
	 * normally.
	 */
	private class ScanningPairedThread extends Thread {
		private List<BluetoothDevice> mBeagleDevices;
		private boolean mTerminated;

		/**
		 * Builds the thread needed to scan for paired devices, which might or
		 * might not still be alive.  This can be useful for a quick reconnect
		 * or to check if any Beagle is connectable.
		 */
		public ScanningPairedThread() {
			Log.d(TAG, "ScanningPairedThread(): created");
			mBeagleDevices = null; // no "known" devices right now
			mTerminated = false; // not by default...
		}

		/**
		 * Executes the “scanning for paired devices” procedure; it gets the
		 * list of paired Beagle devices and tries to connect to each of them
		 * until one connects.
		 * A scan fails when there are no paired devices or connection failed.
		 */
		public void run() {
			String bdaddr;

			Log.d(TAG, "ScanningPairedThread.run(): started");
			setName("ScanningPairedThread");

			try { // make sure it's enabled
				mTerminated = !enableBluetooth();
			} catch(IOException ioe) {
				mTerminated = true;
			}

			// When already connected, run() does nothing and fires no event.
			if(mState != STATE_CONNECTED) { // connected: don't need to do anything anymore
				if(!mTerminated) { // connect only when asked not to cancel
					Log.d(TAG, "ScanningPairedThread.run(): getting paired beagles list...");
					try { // get paired devices
						mBeagleDevices = getPairedBeagles();
					} catch(IOException ioe) {
						mTerminated = true;
					}
					// no points in continuing...
					if(mBeagleDevices == null || mBeagleDevices.isEmpty()) {
						Log.d(TAG, "ScanningPairedThread.run(): no paired beagles found, finishing...");
						mBeagleDevices = null; // reset to null (used later for check)
					}
					// we could have a list, let's go over them and try to connect
					if(mBeagleDevices != null && !mTerminated) {
						for(BluetoothDevice beagle : mBeagleDevices) {
							bdaddr = beagle.getAddress();
							// try to connect
							Log.d(TAG, "ScanningPairedThread.run(): trying to connect to " + bdaddr);
							try {
								connect(bdaddr, null, false);
								Log.d(TAG, "ScanningPairedThread.run(): we are connected");
								break; // this should finish scanning
							} catch(Exception ce) {
								Log.e(TAG, "ScanningPairedThread.run(): error connecting (" + ce.getMessage() + ")");
							}
						}
					}
				}

				if(mState != STATE_CONNECTED)
					setState(STATE_DISCONNECTED); // couldn't pair/connect device
				// trigger event when scanning finished: let the object decide what else to do
				if(!mTerminated) {
					if(mState == STATE_CONNECTED) {
						eventOnScanningFinished(STATUS_SCANNING_FOUND,
								mBeagle.getAddress(), mBeagle.getPartnerID(), mBeagle.getName());
					} else {
						if(mBeagleDevices != null && mBeagleDevices.size() > 1) {
							eventOnScanningFinished(STATUS_SCANNING_FOUND_MULTIPLE, null, null, null);
						} else {
							eventOnScanningFinished(STATUS_SCANNING_FOUND_NONE, null, null, null);
						}
					}
				}

				Log.d(TAG, "ScanningPairedThread.run(): finished");
			}
		}

		/**
		 * Cancels current ScanningPairedThread to avoid busyness when not needed...
		 */
		public void cancel() {
			Log.d(TAG, "ScanningPairedThread.cancel(): about to cancel");

			mTerminated = true;
			if(isAlive()) {
				// is alive, kill it?
				switch(getState()) {
				case TIMED_WAITING: // doing a sleep or backoff...
				case WAITING: // sleeping (indefinitely?)
				case BLOCKED: // sleeping somewhere
					Log.d(TAG, "ScanningPairedThread.cancel(): thread blocked, interrupting...");
					interrupt();
				default:
					break;
				}
				try { // wait for running thread to finish
					join();
				} catch(InterruptedException ie) {
					Log.d(TAG, "ScanningPairedThread.cancel(): thread join was interrupted");
				}
			}

			Log.d(TAG, "ScanningPairedThread.cancel(): cancelled");
		}

	}

	/**
	 * Repeats connect() for one address until connected, failed for good, cancelled or past
	 * CONNECT_TIMEOUT. The reconnect flavour is also used by TransferThread.
	 */
	private class ConnectingThread extends Thread {
		private String mBdaddr;
		private String mPid;
		private boolean mReconnect;
		private boolean mTerminated;
		private boolean mTimedout;
		private boolean mRetrying;
		private boolean mFailed;

		/**
		 * Builds the thread needed to connect to a specified device.
		 * @param bdaddr String with Bluetooth address to specified device
		 * @param pid String with a valid pid code (can be null to indicate none)
		 * @param reconnect Flag to switch between default behavior or special (reconnecting) behavior
		 */
		public ConnectingThread(String bdaddr, String pid, boolean reconnect) {
			Log.d(TAG, "ConnectingThread(): created");
			mBdaddr = bdaddr;
			mPid = pid;
			mReconnect = reconnect;

			mTerminated = false;
			mTimedout = false;
			mFailed = false;
		}

		/**
		 * Builds the thread needed to connect to a specified device.
		 * @param bdaddr String with Bluetooth address to specified device
		 * @param pid String with a valid pid code (can be null to indicate none)
		 */
		public ConnectingThread(String bdaddr, String pid) {
			this(bdaddr, pid, false);
		}

		/**
		 * Executes the “connecting to device” procedure; it keeps trying to
		 * connect until connected, failed, cancelled or timed out.
		 */
		public void run() {
			long startMillis;

			Log.d(TAG, "ConnectingThread.run(): started");
			setName("ConnectingThread");

			try { // make sure it's enabled
				mTerminated = !enableBluetooth();
			} catch(IOException ioe) {
				mTerminated = true;
				mTimedout = true;
			}

			// try to connect...
			startMillis = SystemClock.elapsedRealtime(); // used for time-out control
			mRetrying = false;
			do {
				if(mState == STATE_CONNECTED || mTerminated || mTimedout || mFailed) {
					break;
				}

				if(mBtAdapter.isDiscovering()) // current discovering, cancel it
					mBtAdapter.cancelDiscovery();

				try {
					connect(mBdaddr, mPid, mReconnect);
				} catch(IllegalStateException ise) {
					Log.e(TAG, "ConnectingThread.run(): failed connecting (" + ise.getMessage() + ")");
					mFailed = true; // won't try again
				} catch(Exception ce) {
					Log.e(TAG, "ConnectingThread.run(): error connecting (" + ce.getMessage() + ")");
				}


				// The timeout is checked after the attempt, so an attempt started just before 30 s
				// runs to its end first.
				if(SystemClock.elapsedRealtime() - startMillis > CONNECT_TIMEOUT) { // status check (timeout)
					Log.e(TAG, "ConnectingThread.run(): connection timed out");
					mTimedout = true;
					break;
				}
				// Retries every 500 ms until CONNECT_TIMEOUT. When each attempt fails fast, that
				// is about 30000 / 500 = 60 attempts. The retry event fires only once, on the
				// first retry.
				if(mState != STATE_CONNECTED && !mTerminated && !mFailed) {
					try { // wait a while and check...
						Thread.sleep(500);
					} catch(InterruptedException ie) {
						// do nothing about it...
					}
					if(!mRetrying) {
						mRetrying = true;
						eventOnConnectingRetry();
					}
					Log.d(TAG, "ConnectingThread.run(): retrying to connect");
				}
			} while(true);

			if(mState != STATE_CONNECTED)
				setState(STATE_DISCONNECTED); // couldn't pair/connect device
			// trigger event when connecting finished: let the object decide what else to do
			if(!mTerminated) {
				eventOnConnectingFinished(mState);
			} else {
				eventOnConnectingCanceled();
			}

			Log.d(TAG, "ConnectingThread.run(): finished");
		}

		/**
		 * Cancels current connecting thread to avoid busyness when not needed...
		 */
		public void cancel() {
			Log.d(TAG, "ConnectingThread.cancel(): about to cancel");

			mTerminated = true;
			if(isAlive()) {
				// is alive, kill it?
				switch(getState()) {
				case TIMED_WAITING: // doing a sleep or backoff...
				case WAITING: // sleeping (indefinitely?)
				case BLOCKED: // sleeping somewhere
					Log.d(TAG, "ConnectingThread.cancel(): thread blocked, interrupting...");
					interrupt();
				default:
					break;
				}
				try { // wait for running thread to finish
					join();
				} catch(InterruptedException ie) {
					Log.d(TAG, "ConnectingThread.cancel(): thread join was interrupted");
				}
			}

			Log.d(TAG, "ConnectingThread.cancel(): cancelled");
		}

	}

	/**
	 * Sends one book: starts it on the device, drains pages from PagerThread, and ends or stops
	 * the book. When a send fails on a dropped link, it reconnects and starts the book again.
	 */
	private class TransferThread extends Thread {
		private final PagerThread mPagerThread;
		private final String mId;
		private final String mTitle;
		private final String mAuthor;
		private boolean mAdvanceLeft;
		private int mCurPage;
		private int mCurPhysicalPage;
		private BeaglePage mCoverPage;
		private boolean mTerminated;
		private boolean mFinished;

		/**
		 * Builds the thread needed to transfer a book.  It creates and runs
		 * a second thread to get new pages (or wait for them...), since they
		 * are asynchronous.  It starts the book on the device, sends the
		 * pages as they become available and ends the book when no more
		 * pages are coming.
		 */
		public TransferThread(String id, String title, String author,
				BeaglePage coverPage, boolean advanceLeft) {
			Log.d(TAG, "TransferThread(): created");
			mPagerThread = new PagerThread();
			mId = id;
			mTitle = title;
			mAuthor = author;
			mCoverPage = coverPage;
			mAdvanceLeft = advanceLeft;
			mTerminated = false; // not by default...
			mFinished = false;
		}

		public void submitPageToPagerThread(BeaglePage page) {
			mPagerThread.addPage(page);
		}

		@Override
		public void run() {
			BeaglePage curPage, prevPage;
			boolean sentCover;
			boolean sent;
			boolean exceptionRaised;
			long startMillis;

			Log.d(TAG, "TransferThread.run(): started");
			setName("TransferThread");

			try {
				mBeagle.startBook(mId, mTitle, mAuthor, mAdvanceLeft);
			} catch(Exception e) {
				// stop transferring and return the connection to "connected" if still connected
				Log.e(TAG, "TransferThread.run(): error starting transfer (" + e.getMessage() + ")");
				// This fails before any page is sent, so the finished event carries page 0 and
				// physical page 0.
				if(mState == STATE_TRANSFERRING && (mBeagle.getState() & BeagleDevice.STATE_CONNECTED) == BeagleDevice.STATE_CONNECTED) {
					setState(STATE_CONNECTED);
				} else {
					setState(STATE_DISCONNECTED);
				}
				// trigger event when transfer fails: error reported
				eventOnTransferFinished(false, mCurPage, mCurPhysicalPage);
				Log.d(TAG, "TransferThread.run(): transfer incomplete");
				return;
			}

			// wait for pages and send them, asking for more...
			mPagerThread.start(); // will wait for pages...

			// init stuff
			sentCover = (mCoverPage == null ? true : false); // no cover available: nothing to send
			startMillis = SystemClock.elapsedRealtime(); // used for time-out control
			prevPage = null;
			exceptionRaised = false;
			do { // while not finished
				if(mFinished || mTerminated) {
					break;
				}

				try {
					if(!mPagerThread.isPageAvailable()) {
						// mFinished is set only after endBook() succeeds. The end of the book is taken
						// only when the queue is empty and null was submitted, so every page
						// queued before the null is sent first. The continue lets the loop top
						// exit on mFinished.
						if(mPagerThread.isFinished()) { // no more pages coming => signal end of book and finish
							mBeagle.endBook();
							mFinished = true;
							continue;
						}
						// wait until a new page is available, make sure it's not too long
						if(SystemClock.elapsedRealtime() - startMillis > TRANSFER_TIMEOUT) { // status check (timeout)
							Log.e(TAG, "TransferThread.run(): transfer timed out");
							break; // have to abort: no pages for reading, something is wrong...
						}
						try { // sleep a while as we are waiting for a new page
							Thread.sleep(200);
						} catch(InterruptedException ie) { // awake prematurely: not an error, just a delay
							;
						}
						Log.d(TAG, "TransferThread.run(): retrying to get a page...");
						continue; // try again
					}

					curPage = mPagerThread.getPage();
					mCurPage = curPage.getPageNum();
					mCurPhysicalPage = curPage.getPagePhysicalNum();

					sent = false;
					while(!sent) {
						try {
							// after an error, send the previous page again first
							if(exceptionRaised && prevPage != null) {
								mBeagle.sendPage(prevPage);
							}
							// The cover goes out right after the first content page, never before
							// it. With no cover, sentCover starts true and nothing extra is sent.
							mBeagle.sendPage(curPage);
							if(!sentCover) {
								mBeagle.sendPage(mCoverPage);
								sentCover = true;
							}
							sent = true;
							exceptionRaised = false;
						} catch(IOException ioe) { // error: check the connection and try to reconnect
							exceptionRaised = true;

							// step 1: check if the connection is still there
							boolean disconnected = true;
							try {
								disconnected = !mBeagle.isConnected();
							} catch(IOException ie) {}
							// An IOException on a live link is not retried. It is rethrown to the
							// outer catch, which ends the loop and stops the book.
							if(!disconnected) { // still alive, the error was something else
								Log.d(TAG, "TransferThread.run(): not reconnecting, still connected - error was: " + ioe.getMessage());
								throw ioe;
							}

							// step 2: reconnect
							eventOnTransferReconnecting();

							// This throws IllegalStateException unless the state is still
							// STATE_TRANSFERRING; the outer catch then ends the transfer. It
							// replaces mConnectingThread, which is the thread joined next.
							startReconnecting(); // will start the connecting thread

							try { // wait for ConnectingThread
								mConnectingThread.join();
							} catch(InterruptedException iie) {
								Log.d(TAG, "TransferThread.run(): interrupted while waiting for reconnection");
							}

							// Uses the same device-state value as connect() to judge the
							// reconnect. A successful connect() has meanwhile set STATE_CONNECTED,
							// hence the switch back to STATE_TRANSFERRING below.
							if(mBeagle.getState() != BeagleDevice.STATE_IDLE) { // Not connected? We abort the transfer
								Log.e(TAG, "TransferThread.run(): no luck reconnecting, stopping transfer...");
								throw ioe; // couldn't reconnect, give up...
							}
							setState(STATE_TRANSFERRING); // we're back transferring...

							// step 3: restart book transfer and send the page again
							try {
								// The book is started again on the new link before the page sends
								// are retried.
								mBeagle.startBook(mId, mTitle, mAuthor, mAdvanceLeft);
							} catch(Exception e) {
								Log.e(TAG, "TransferThread.run(): error restarting transfer (" + e.getMessage() + ")");
								throw e;
							}
						}
					}

					// remember the last page sent (the cover, if it was just sent)
					if(sentCover && mCoverPage != null) {
						prevPage = mCoverPage;
					} else {
						prevPage = curPage;
					}
					if(sentCover) {
						mCoverPage = null;
					}
					eventOnTransferProgress(mCurPage, mCurPhysicalPage);
					startMillis = SystemClock.elapsedRealtime();
				} catch(Exception e) { // error reading page or something went wrong restarting the transfer
					Log.e(TAG, "TransferThread.run(): error transferring (" + e.getMessage() + ")");
					break;
				}
			} while(true); // keep going as long as we go...

			// if we didn't finish the book, we need to cancel the book here
			if(!mFinished) {
				mPagerThread.cancel();

				try {
					mBeagle.stopBook();
				} catch(Exception e) {
					// nothing we can do about it
				}
			}

			// A failed reconnect leaves STATE_DISCONNECTED, and that is kept. Only a
			// still-transferring object returns to connected.
			if(mState == STATE_TRANSFERRING) {
				setState(STATE_CONNECTED);
			}

			// trigger event when transfer finished: let the object decide what else to do...
			if(mFinished) {
				eventOnTransferFinished(true, mCurPage, mCurPhysicalPage);
				Log.d(TAG, "TransferThread.run(): transfer complete");
			} else {
				eventOnTransferFinished(false, mCurPage, mCurPhysicalPage);
				Log.d(TAG, "TransferThread.run(): transfer incomplete");
			}
		}

		/**
		 * Cancels current TransferThread thread to avoid busyness when not needed...
		 */
		public void cancel() {
			Log.d(TAG, "TransferThread.cancel(): about to cancel");

			mTerminated = true;
			// cancel connecting and pagerThread, they might be alive...
			if(mConnectingThread != null && mConnectingThread.isAlive()) {
				mConnectingThread.cancel();
			}
			if(mPagerThread != null && mPagerThread.isAlive()) {
				mPagerThread.cancel();
			}

			if(isAlive()) {
				// is alive, kill it?
				switch(getState()) {
				case TIMED_WAITING: // doing a sleep or backoff...
				case WAITING: // sleeping (indefinitely?)
				case BLOCKED: // sleeping somewhere
					Log.d(TAG, "TransferThread.cancel(): thread blocked, interrupting...");
					interrupt();
				default:
					break;
				}
				try { // wait for running thread to finish
					join();
				} catch(InterruptedException ie) {
					Log.d(TAG, "TransferThread.cancel(): thread join was interrupted");
				}
			}

			Log.d(TAG, "TransferThread.cancel(): cancelled");
		}
	}

	/**
	 * Fills a small FIFO by asking the client for pages one at a time, and compresses them in the
	 * background while TransferThread drains the queue.
	 */
	private class PagerThread extends Thread {
		private final int PAGE_CACHE_SIZE = 4; // max number of actual cached pages
		private LinkedList<BeaglePage> mPageCache;
		private boolean mTerminated;
		private boolean mFinished;
		private boolean mNewPage;

		/**
		 * Builds the thread needed to deal with pages provided asynchronously.
		 * It asks for pages when the cache isn't full and compresses them.
		 */
		public PagerThread() {
			Log.d(TAG, "PagerThread(): created");
			// mPageCache is a FIFO of pages waiting to be sent to device.  Might
			// hold processed and unprocessed pages.  Implementation is actually
			// a LinkedList of BeaglePage objects.
			mPageCache = new LinkedList<BeaglePage>();

			mTerminated = false;
			mFinished = false;
			mNewPage = false;
		}

		public boolean isFinished() {
			return mFinished;
		}

		public void addPage(BeaglePage page) {
			synchronized(mPageCache) {
				if(page != null) {
					Log.d(TAG, "PagerThread.addPage(): added page " + page.getPageNum());
					// addPage() never refuses a page, so the FIFO can hold more than
					// PAGE_CACHE_SIZE pages if the client submits pages unasked.
					mPageCache.add(page);
					mNewPage = true;
				} else {
					Log.d(TAG, "PagerThread.addPage(): no more pages... finishing");
					mFinished = true;
				}
			}
		}

		public boolean isPageNeeded() {
			synchronized(mPageCache) {
				return (mPageCache.size() < PAGE_CACHE_SIZE);
			}
		}

		public boolean isPageAvailable() {
			synchronized(mPageCache) {
				return (mPageCache.size() > 0);
			}
		}

		/**
		 * Gets a page for transferring.
		 */
		public BeaglePage getPage() {
			BeaglePage page;

			synchronized(mPageCache) {
				if(mPageCache.isEmpty()) {
					Log.e(TAG, "PagerThread.getPage(): cache empty");
					page = null;
				} else {
					page = mPageCache.poll();
					Log.d(TAG, "PagerThread.getPage(): returning page " + page.getPageNum() + (page.isRaw() ? "" : " processed"));
				}
			}

			return page;
		}

		/**
		 * Returns the first cached page that still needs processing, or null.
		 */
		public BeaglePage getPageForProcessing() {
			BeaglePage page;

			page = null;
			synchronized(mPageCache) {
				Iterator<BeaglePage> ip = mPageCache.iterator();
				while(ip.hasNext()) {
					page = ip.next();
					if(page.isRaw())
						break;
					page = null;
				}
			}

			return page;
		}

		/**
		 * Executes the “getting pages” procedure; it asks for a new page to
		 * be rendered while there are fewer than PAGE_CACHE_SIZE pending pages
		 * and waits for it.  Furthermore, it compresses pages on the fly.
		 */
		public void run() {
			BeaglePage rpage;

			Log.d(TAG, "PagerThread.run(): started");
			setName("PagerThread");

			rpage = null;
			do {
				if(mFinished || mTerminated) // no longer needed...
					break;

				// request more pages while the cache isn't full
				while(isPageNeeded() && !mFinished && !mTerminated) { // needs to fill cache, must keep retrying...
					synchronized(mPageCache) {
						// mNewPage is cleared under the cache lock before the request goes out.
						// The event runs on its own thread, so an addPage() answering it must wait
						// for this lock, and its mNewPage = true cannot be wiped by this reset.
						mNewPage = false;
						eventOnPageNeeded(); // let's request a new page
						Log.d(TAG, "PagerThread.run(): asked for another page");
					}
					Log.d(TAG, "PagerThread.run(): waiting for rendered page...");
					while(!(mNewPage || mFinished || mTerminated)) { // wait a while until a new page is added to the page list
						try { // check every 100 ms if a new page is available
							sleep(100);
						} catch(InterruptedException ie) {
							;
						}
					}
					// we now have a new page, or we finished transferring
				}

				// Process a raw page (the most time consuming step)
				rpage = getPageForProcessing();
				if(rpage != null) {
					Log.d(TAG, "PagerThread.run(): processing page " + rpage.getPageNum());
					rpage.compress(); // compress it...
					// now the page is ready for sending
				} else {
					// Leaves only when the end of the book was signalled and no raw page is left.
					// Raw pages still queued are compressed first.
					if(mFinished)
						break; // finished
					try { // wait for a while before checking again
						sleep(100);
					} catch (InterruptedException ie) {}
				}
			} while(true);

			if(mFinished) {
				Log.d(TAG, "PagerThread.run(): finished");
			} else {
				Log.d(TAG, "PagerThread.run(): cancelled");
			}
		}

		/**
		 * Cancels current pager thread to avoid busyness when not needed...
		 */
		public void cancel() {
			Log.d(TAG, "PagerThread.cancel(): about to cancel");

			mTerminated = true;
			if(isAlive()) {
				// is alive, kill it?
				switch(getState()) {
				case TIMED_WAITING: // doing a sleep or backoff...
				case WAITING: // sleeping (indefinitely?)
				case BLOCKED: // sleeping somewhere
					Log.d(TAG, "PagerThread.cancel(): thread blocked, interrupting...");
					interrupt();
				default:
					break;
				}
				try { // wait for running thread to finish
					join();
				} catch(InterruptedException ie) {
					Log.d(TAG, "PagerThread.cancel(): thread join was interrupted");
				}
			}

			Log.d(TAG, "PagerThread.cancel(): cancelled");
		}

	}

	// Listeners...
	public interface OnScanningFinishedListener {
		/**
		 * Returning true consumes the event; false lets the matching ACTION_* broadcast go out.
		 * Every listener below is called the same way, on a worker thread made for that one event.
		 */
		public boolean onScanningFinished(int status, String bdaddr, String pid, String name);
	}

	public interface OnConnectingRetryListener {
		public boolean onConnectingRetry();
	}

	public interface OnConnectingFinishedListener {
		public boolean onConnectingFinished(int state);
	}

	public interface OnConnectingCanceledListener {
		public boolean onConnectingCanceled();
	}

	public interface OnPageNeededListener {
		public boolean onPageNeeded();
	}

	public interface OnTransferProgressListener {
		public boolean onTransferProgress(int page, int physicalPage);
	}

	public interface OnTransferReconnectingListener {
		public boolean onTransferReconnecting();
	}

	public interface OnTransferFinishedListener {
		public boolean onTransferFinished(boolean completed, int curPage, int curPhysicalPage);
	}

}
