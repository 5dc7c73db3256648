package com.brilatec.android.beagle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brilatec.android.beagle.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class represents a Beagle device connected by bluetooth. 
 * You can retrieve the underlying BluetoothDevice used to create objects of 
 * this class.
 */
public class BeagleDevice {
	private static final String TAG = "BeagleDevice";
	/*
	 * Bluetooth Serial Port Profile for slave device (the beagle)
	 */
	private static final UUID UUID_SPP =
		UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/*
	 * Maximum time to wait for a reply line from the beagle, in milliseconds
	 */
	private static final int READ_TIMEOUT = 60000;
	

	/*
	 * Constants to indicate the state of the beagle
	 */
	// ==============================================
	// ALL POSSIBLE STATES
	// ==============================================
	/*
	 * DISCONNECTED
	 */
	public static final int STATE_DISCONNECTED = 0x00;
	
	/*
	 * CONNECTED
	 */
	public static final int STATE_CONNECTED = 0x10;
	
	/*
	 * PARTNERED
	 */
	public static final int STATE_PARTNERED = 0x110;
	
	/*
	 * IDLE, same as PARTNERED
	 */
	public static final int STATE_IDLE = 0x110;
	
	/*
	 * IN TRANSFER
	 */
	public static final int STATE_INTRANSFER = 0x1110;

	/*
	 * ALTERNATIVES, TEMPORAL STATES
	 */
	/*
	 * CONNECTING, connecting
	 */
	public static final int STATE_CONNECTING = 0x01;
	/*
	 * PARTNERING, doing partnership
	 */
	public static final int STATE_PARTNERING = 0x11;
	
	/*
	 * WORKING, executing some command(s)
	 */
	public static final int STATE_WORKING = 0x111;
		
	/*
	 * TRANSFERRING, writing a page, ending a book, etc
	 */
	public static final int STATE_TRANSFERRING = 0x1111;
	
	// ==========================================================
	
	/*
	 * Constants to indicate screen type
	 */
	/*
	 * DISPLAY_UNKNOWN
	 */
	public static final int DISPLAY_UNKNOWN = 0x00;
	/*
	 * DISPLAY_V110
	 */
	public static final int DISPLAY_V110 = 0x01;
	/*
	 * DISPLAY_V220
	 */
	public static final int DISPLAY_V220 = 0x10;
	
	// Beagle's bluetooth device
	private final BluetoothDevice mDevice;
	// Partner ID
	private final String mPID;
	// Beagle info
	private Map<String, String>	mInfo;
	// Beagle Digital Library device and data transfer state
	private int mState;
	// mTestMode skips the partnership
	private boolean mTestMode;
	// Receiver buffer for bluetooth socket
	private InputStream mCommIn;
	// Transmitting buffer for bluetooth socket
	private OutputStream mCommOut;
	// Bluetooth socket
	private BluetoothSocket	mSocket;
	// Default encoding is UTF-8
	private String mEncoding;
	// True if a new PID was generated for the connection, it changes the
	// partnering process
	private boolean	mGeneratedPID = false;

	
	/**
	 *  Create a new Beagle device.
	 *  
	 *  @param device An instance of {@link android.bluetooth.BluetoothDevice} 
	 *  	that represents the Beagle bluetooth device.
	 *  @param pid A 16 hexadecimal character String that represents the 
	 *  	Partner-Id. If null is given, a new PID is generated and you will
	 *  need to pair with the Beagle device using the new PID .
	 *  @throws IllegalArgumentException if pid is not null and its not a
	 *  16 hexadecimal string.
	 */
	public BeagleDevice(BluetoothDevice device, String pid) throws IllegalArgumentException {
		String newPid;

		// If no PID was given, generate a new PID
		if (pid == null || pid.equals("")) {
			// An empty string is treated like null: a new PID is generated, and partner() creates
			// a new partnership instead of verifying one.
			newPid = genPartnerId();
			
			this.mGeneratedPID = true;
			
			Log.d(TAG, "BeagleDevice(): created for " +
					device.getAddress() + "[" + device.getName() + 
					"] " +
					"Generated PID[" + newPid + "]");
		}
		// If PID was given, it must be a 16 hexadecimal character string
		else {
			newPid = pid.toUpperCase();
			// The PID is upper-cased before the check, so lower-case hex is accepted and stored
			// upper-case.
			if ( ! newPid.matches("^[0-9A-F]{16}$") ) 
				throw new IllegalArgumentException("Partner ID must be a" +
						" 16 hexadecimal character string");
		
			Log.d(TAG, "BeagleDevice(): created for " +
					device.getAddress() + "[" + device.getName() + 
					"] " +
					"PID[" + newPid + "]");
		}
		
		this.mDevice = device;
		this.mPID = newPid;
		this.mEncoding = "UTF-8";
		this.mTestMode = false;		
		this.mInfo = null;
		this.mState = STATE_DISCONNECTED;
	}
	
	/**
	 *  Create a new Beagle device and generates a new PID.
	 *  
	 *  @param device An instance of {@link android.bluetooth.BluetoothDevice} 
	 *  	that represents the Beagle bluetooth device.
	 */
	public BeagleDevice(BluetoothDevice device) throws IllegalArgumentException {
		this(device, null);
	}
	
	/**
	 * Wether the test mode is enabled or not
	 */
	public synchronized boolean getTestMode() {
		return this.mTestMode;
	}
	
	/**
	 * Enable test mode if true is passed
	 * @param enable True to enable test mode
	 */
	public synchronized void setTestMode(boolean enable) {
		this.mTestMode = enable;
	}
	
	/**
	 * Set the current beagle state. This method isn't public
	 * @param state 
	 */
	private synchronized void setState(int state) {
		Log.d(TAG, "setState(): " + this.mState + " = " + state);
		
		this.mState = state;
	}
	
	/**
	 * Get the current beagle state
	 */
	public synchronized int getState() {
		return this.mState;
	}
	
	/**
	 * Get the current beagle state as a String
	 */
	private synchronized String getStateText() {
		String state;
		
		switch(this.mState) {
			case STATE_DISCONNECTED: state = "DISCONNECTED"; break;
			// STATE_PARTNERED equals STATE_IDLE (0x110), so this one case covers both. A separate
			// PARTNERED case would not compile.
			case STATE_IDLE:  state = "IDLE"; break;
			case STATE_WORKING: state = "WORKING"; break;
			case STATE_INTRANSFER: state = "INTRANSFER"; break;
			case STATE_TRANSFERRING: state = "TRANSFERRING"; break;
			case STATE_CONNECTED: state = "CONNECTED"; break;
			case STATE_PARTNERING: state = "PARTNERING"; break;
			case STATE_CONNECTING: state = "CONNECTING"; break;
			default: state = "UNKNOWN";
		}
		
		return state;
	}
	
	/**
	 * Generate a random Partner ID
	 */
	private static String genPartnerId() {
		UUID random = UUID.randomUUID();
		long bits = random.getLeastSignificantBits();
		// The low 64 bits of a random UUID begin with the variant bits 10, so the top hex digit is
		// always 8, 9, A or B. toHexString therefore yields exactly 16 digits, the same form the
		// constructor demands of a given PID.
		String partnerid = Long.toHexString(bits).toUpperCase();
		
		return partnerid;
	}
	
	/**
	 * Set encoding in which the beagle data is saved. Default is UTF-8.
	 */
	public synchronized void setEncoding(String encoding) {
		Log.d(TAG, "Setting encoding to " + encoding);
		this.mEncoding = encoding;
	}
	
	/**
	 * Get the device name, a String retrieved from the underlying 
	 * android.bluetooth.BluetoothDevice object
	 */
	public synchronized String getName() {
		return mDevice.getName();
	}
	
	/**
	 * Get the device address, a String retrieved from the underlying
	 * android.bluetooth.BluetoothDevice object
	 */
	public synchronized String getAddress() {
		return mDevice.getAddress();
	}
	
	/**
	 * Get the device Partner ID
	 */
	public synchronized String getPartnerID() {
		return mPID;
	}
	
	/**
	 * Get the Beagle's display type
	 * @return The Beagle's display type
	 * @throws IllegalStateException The correspondent exception message
	 * 	is the state when the exception was thrown
	 */
	public synchronized int getDisplayType() 
		throws IllegalStateException, IOException {
		
		int display = DISPLAY_UNKNOWN;
		
		// States nest by bits: CONNECTED 0x10, IDLE 0x110, INTRANSFER 0x1110, and each busy state
		// adds 0x1 (CONNECTING 0x01, PARTNERING 0x11, WORKING 0x111, TRANSFERRING 0x1111). Masking
		// with STATE_IDLE passes for IDLE, WORKING, INTRANSFER and TRANSFERRING, e.g. 0x111 &
		// 0x110 = 0x110. It fails for CONNECTED and PARTNERING.
		if((mState & STATE_IDLE) != STATE_IDLE) {
			String error = getStateText();
			Log.e(TAG, "getDisplayType(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		if(null == mInfo) {
			Log.e(TAG, "getDisplayType(): no info from beagle");
			throw new IOException("No info from beagle");
		}
		
		String display_s = (String) mInfo.get("DEVICE_DISPLAY");
		
		// A missing DEVICE_DISPLAY key counts as V110. Any value other than exactly "V110" counts
		// as V220.
		if(null == display_s) {
			display = DISPLAY_V110;
		}
		else if(display_s.equals("V110"))
		{	
			display = DISPLAY_V110;
		}
		else {
			display = DISPLAY_V220;
		}
		
		return(display);
	}
	
	/**
	 * Get the Beagle's protocol version
	 * @return The Beagle's protocol version supported by the Beagle device
	 * @throws IllegalStateException The correspondent exception message
	 * 	is the state when the exception was thrown
	 */
	public synchronized int getProtocolVersion() throws IllegalStateException,
			IOException {
		
		if(( this.mState & STATE_IDLE) != STATE_IDLE ) {
			String error = getStateText();
			Log.e(TAG, "getProtocolVersion(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		int protocol = 0;
		
		if(null == mInfo) {
			Log.e(TAG, "getProtocolVersion(): no info from beagle");
			throw new IOException("No info from beagle");
		}
		
		String version = (String) mInfo.get("PROTOCOL_VERSION");
		
		if(null != version) {
			// A missing key gives 0; a non-numeric value throws NumberFormatException.
			protocol = Integer.parseInt(version);
		}
		
		return protocol;
	}
	
	/**
	 * Connects to Beagle device using bluetooth. No parameters are needed
	 * after successfully connecting.
	 * 
	 * @return True if connected successfully
	 * @throws IllegalStateException The correspondent exception message
	 * 	is the state when the exception was thrown
	 */
	public synchronized boolean connect() 
			throws IllegalStateException, IOException {
		return connectMethod(false);
	}
	
	/**
	 * Connects to Beagle device using an insecure bluetooth method (without 
	 * PIN). No parameters are needed after successfully connecting.
	 * 
	 * @return True if connected successfully
	 * @throws IllegalStateException The correspondent exception message
	 * 	is the state when the exception was thrown
	 */
	public synchronized boolean connectInsecure() 
			throws IllegalStateException, IOException {
		return connectMethod(true);
	}
	
	
	/**
	 * Connect primitive, that uses different methods according to insecure flag
	 */
	private synchronized boolean connectMethod(boolean insecure) 
			throws IllegalStateException, IOException {

		Log.d(TAG, "connect(): connecting");
		
		// Validate state
		if(mState != STATE_DISCONNECTED ) {
			String error = getStateText();
			Log.e(TAG, "connect(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		// Set connecting state
    	setState(STATE_CONNECTING);
    	
		// Connect socket (block)
    	try {
    		if(insecure) {
    			// The insecure socket factory is not public, reach it by reflection
    		    Method m = mDevice.getClass().
    		    	getDeclaredMethod("createInsecureRfcommSocket", Integer.TYPE);	
    		    m.setAccessible(true);
    		    mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
    		}
    		else {
	    		mSocket = mDevice.createRfcommSocketToServiceRecord(
	    				UUID_SPP);
    		}
    		
    		if(null == mSocket) {
    			// Cleared so the finally block below treats this as a failed connect.
    			mCommIn = null;
        		mCommOut = null;
        		throw new IOException("Couldn't open socket");
    		}
    		
    		mSocket.connect();
    		
    	    mCommIn  = mSocket.getInputStream();
    		mCommOut = mSocket.getOutputStream();
    	}
    	catch(IOException e) {
    		Log.e(TAG, "connect(): Couldn't connect to device (" +
    				e.getMessage() + ")");
    		throw e;
    	}
    	catch (Exception e) {
    		// Every non-IO failure lands here, including runtime errors from the secure branch,
    		// and all are reported with this same message.
    		Log.e(TAG, "connect(): Insecure connection not allowed (" +
    				e.getMessage() + ")");
    		throw new IOException("Insecure connection not allowed");
    	}
    	// If something goes wrong, disconnect
    	finally {
    		// Both streams are set only after connect() succeeds, so any failure above (null
    		// socket, connect error, reflection error) lands here. The state is then CONNECTING,
    		// which has neither the INTRANSFER nor the CONNECTED bit. disconnect() therefore sends
    		// no QUIT; it just closes the socket and resets to DISCONNECTED before the exception
    		// propagates.
    		if(null == mCommIn || null == mCommOut) {
           		disconnect();
    		}
    		else {
    			Log.d(TAG, "connect(): connected");
        		setState(STATE_CONNECTED);
    		}
    	}
    	
    	return ( (mState == STATE_CONNECTED) );
	}

	
	/**
	 * Sets to disconnected state. Used only internally
	 */
	private synchronized void setDisconnected() {
		mCommIn = null;
		mCommOut = null;
		
		if(null != mSocket) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.d(TAG, "disconnect(): Ignored exception closing socket " +
						"(" + e.getMessage() + ")");
			}
			
			mSocket = null;
		}
		
		setState(STATE_DISCONNECTED);
	}
	
	/**
	 * Disconnect bluetooth and sends QUIT command if connected
	 */
	public synchronized void disconnect() {
		Log.d(TAG, "disconnect(): disconnecting");
		
		// Only INTRANSFER and TRANSFERRING contain all bits of 0x1110. In those states nothing is
		// sent or closed and the connection stays up. Call endBook or stopBook first, or use
		// abort().
		if((mState & STATE_INTRANSFER) == STATE_INTRANSFER) {
			Log.e(TAG, "disconnect(): Disconnect while in transfer is not allowed");
		}
		else {
			// The CONNECTED bit is set in CONNECTED, PARTNERING, IDLE and WORKING, so QUIT goes
			// out whenever a socket is up. A failed QUIT is only logged, and the socket is closed
			// anyway.
			if((mState & STATE_CONNECTED) == STATE_CONNECTED) {
				try {
					sendCommandNoReply("QUIT");
				} catch (IOException e) {
					Log.e(TAG, "disconnect(): Error sending quit command");
				}
			}
			
			setDisconnected();
			
			Log.d(TAG, "disconnect(): disconnected");
		}
	}

	/**
	 * Abort connection from device forcing Bluetooth abort. Sends ABORT if
	 * connected, then closes the socket regardless of the transfer state.
	 */
	public synchronized void abort() {
		Log.d(TAG, "abort(): aborting connection");
				
		if((mState & STATE_CONNECTED) == STATE_CONNECTED) {
			try {
				sendCommandNoReply("ABORT");
			} catch (IOException e) {
				Log.e(TAG, "abort(): Error sending abort command");
			}
		}
		
		try {
			// The one-second pause sits between ABORT and closing the socket. An interrupt only
			// shortens it and is swallowed.
			Thread.sleep(1000);
		} 
		catch (Exception e) {}
		
		// Unlike disconnect(), this runs in any state, transfer included, and always ends at
		// DISCONNECTED.
		mCommIn = null;
		mCommOut = null;
		
		if(null != mSocket) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.d(TAG, "abort(): Ignored exception closing socket " +
						"(" + e.getMessage() + ")");
			}
			
			mSocket = null;
		}

		setState(STATE_DISCONNECTED);

		Log.d(TAG, "abort(): connection aborted");
	}
	
	/**
	 * Try to partner to the Beagle device. With a generated PID a new
	 * partnership is established, otherwise the given PID is verified.
	 * @return True if partnered successfully
	 * @throws IllegalStateException Thrown if no connection established
	 */
	public synchronized boolean partner() 
			throws IllegalStateException, IOException {
		boolean	partnered = true;
		Log.d(TAG, "partner(): partnering");
		
		// Validate state
		checkConnection();
		
		// Check if in connected state
		if(mState != STATE_CONNECTED) { 
			String error = getStateText();
			Log.e(TAG, "partner(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		// In test mode, bypass partnership
		if(mTestMode) {
			// Test mode goes straight to IDLE without GETPARTNER or INFO. mInfo stays as it was
			// (null on a fresh object), so getDisplayType and getProtocolVersion then throw
			// IOException.
			setState(STATE_IDLE);
			Log.d(TAG, "partner(): in test mode, ignoring partnership " +
					"stuff...");	
		}			
		else {
			// Set partnering state
	    	setState(STATE_PARTNERING);
	    	
	    	String reply, beaglePID = null;
	    	
	    	try 
	    	{
	    		// Send command
	    		reply = sendCommand("GETPARTNER");
	    		// NOPARTNER means the beagle has no partner
	    		if(!reply.equals("NOPARTNER")) {
		    		// Any reply other than NOPARTNER is parsed; "PARTNER ID=X" yields the key
		    		// PARTNER_ID.
		    		Map<String, String> args = parseReply(reply);
		    		beaglePID = args.get("PARTNER_ID");
	    		}	    			    		
	    		
	    		// If its a new partnership
		    	if(mGeneratedPID) {
		    		// With a generated PID the beagle must report no partner. An existing partner
		    		// causes IOException instead of being overwritten, and the state returns to
		    		// CONNECTED.
		    		Log.d(TAG, "partner(): new partnership");
		    		
		    		// Check if beagle is partnered, before overwriting, throw
		    		// exception
		    		if(null != beaglePID) {
	            		Log.e(TAG, "partner(): Beagle already has a PID");
	            		throw new IOException("Beagle partnered with another "
	            				+ "device");
	            	}
		    		// Send new PID
		    		reply = sendCommand("PARTNER ID=" + mPID);
		    		
		    		if(!reply.equals("PARTNEROK")) {
		    			Log.e(TAG, "partner(): Error with Beagle partnership");
	            		throw new IOException("Error in patnership");       
		    		}
		    	}
		    	else {
		    		Log.d(TAG, "partner(): verifying PID");
		    				    		
		            // With a given PID the beagle must already hold exactly that PID. The
		            // comparison is case-sensitive against the upper-cased mPID.
		            if(null == beaglePID) {
		            	Log.e(TAG, "partner(): Beagle is not partnered. Need" +
		            							" to establish a new " +
		            							"partnership");
	            		throw new IOException("Beagle not partnered");
		            }
		            else if(!beaglePID.equals(mPID)) {
		            	Log.e(TAG, "partner(): PID doesn't match");
	            		throw new IOException("Beagle partnered with another "
	            				+ "device");
		            }	    			
		            
		            Log.d(TAG, "partner(): PID matches");
		    	}
		    	
		    	// We are now partnered
	    		setState(STATE_IDLE);
	    		
	    		// Get device info, to know beagle display and supported protocol
	    		mInfo = getDeviceInfo();
	    	}
	    	// Only remove state if not partnered
	    	finally {
	    		// getDeviceInfo requires IDLE, which is why IDLE is set before calling it. If INFO
	    		// then fails, getDeviceInfo has already put the state back to IDLE and this check
	    		// leaves it there. The exception still propagates and mInfo keeps its old value.
	    		if(mState == STATE_PARTNERING) {
	    			setState(STATE_CONNECTED);
	    		}
	    	}
    	
	    	Log.d(TAG, "partner(): partnered correctly");
	    	
	    	partnered = (mState == STATE_IDLE);
		}
		
		return partnered;
	}

	/**
	 * Removes the partnership and disconnects.
	 * @throws IllegalStateException Thrown in case the device is 
	 * 	already dissociated or partnering
	 */
	public synchronized void dissociate() 
			throws IllegalStateException, IOException {
		Log.d(TAG, "dissociate(): removing partnership");
		
		// Validate state
		checkConnection();
		
		// Check if in connected state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "dissociate(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		// Send command
		setState(STATE_WORKING);
		
		String reply = sendCommand("VIRGIN");
		
		if(!reply.equals("VIRGINOK")) {
			Log.e(TAG, "dissociate(): error removing partnership");
    		throw new IOException("Error removing partnership");
		}
		
		// The state is WORKING here, which carries the CONNECTED bit, so disconnect() sends QUIT
		// before closing and ends at DISCONNECTED.
		disconnect();
		
		Log.d(TAG, "dissociate(): partnership removed and disconnected");
	}

	/**
	 * Get information from the device
	 * @return A map with all the device info
	 * @throws IllegalStateException
	 */
	public synchronized Map<String, String> getDeviceInfo() 
			throws IllegalStateException, IOException {
		Log.d(TAG, "getDeviceInfo(): getting device info");
		
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "getDeviceInfo(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		Map<String, String> ret = new HashMap<String, String>();
    	String reply;
    	Map<String, String> args;

    	try {
    		// Send command
    		reply = sendCommand("INFO");
    		
			// INFO command sends more then one line, keep getting replies
			// until INFOOK is received
			while(!reply.equals("INFOOK")) {
				// Parse reply and append result
				args = parseReply(reply);
				// All lines merge into one map, so a key repeated on a later line replaces the
				// earlier value.
				ret.putAll(args);
				// Read next line if any
				reply = getReplyLine();
			}
    	}
    	finally {
    		// Restore status from working only
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
    	}
    	
		Log.d(TAG, "getDeviceInfo(): got the device info");
		
		return ret;
	}
	
	/**
	 * Get device memory information
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized Map<String, String> getDeviceMemory() 
			throws IllegalStateException, IOException {
		Log.d(TAG, "getDeviceMemory(): getting device memory info");
		
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "getDeviceMemory(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		Map<String, String> ret = new HashMap<String, String>();
    	String reply;
    	Map<String, String> args;
    	
    	try {
    		// Send command
    		reply = sendCommand("MEMORY");
    		
			// MEMORY command sends more then one line, keep getting 
    		// replies until MEMORYOK is received
			while(!reply.equals("MEMORYOK")) {
				// Parse reply and append result
				args = parseReply(reply);
				ret.putAll(args);
				// Read next line
				reply = getReplyLine();
			}
    	}
    	finally {
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
    	}
    	
		Log.d(TAG, "getDeviceMemory(): got the device memory info");
		
		return ret;
	}
	
	/**
	 * Set low flash interval. 
	 * @param num Number of fast screen updates between every normal 
	 * 			screen update.
	 * @throws IllegalStateException Thrown if no connection established
	 */
	public synchronized void setLowFlash(int num) 
			throws IllegalStateException, IOException {
		
		Log.d(TAG, "setLowFlash(): setting low flash updates to " + num);
		
		// Validate state
		checkConnection();
		
		//Check state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "setLowFlash(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		String reply;
		
		try {
			// Send command
			reply = sendCommand("OPTION LOWFLASH=" + num);
			
			if(!reply.equals("OPTIONOK")) {
				Log.e(TAG, "setLowFlash(): error " +
						"setting low flash interval, maybe " +
						"num updates out of bounds");
	    		throw new IOException("Error setting " +
	    				"low flash interval");
			}
		}
		finally {
			// Restore status from working only
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
		}
		
		Log.d(TAG, "setLowFlash(): finished");
	}
	
	/**
	 * Set VCOM value.
	 * 
	 * @param vcom VCOM value to set
	 */
	public synchronized void setVcom(int vcom) 
			throws IllegalStateException, IOException {
		
		Log.d(TAG, "setVcom(): setting VCOM to " + vcom);
		
		// Validate state
		checkConnection();
		
		// Check state
		if(mState != STATE_IDLE) {
			String error = getStateText();
			Log.e(TAG, "setVcom(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		String reply;
		
		try {
			reply = sendCommand("VCOM " + vcom);
			
			// Check reply
			if(!reply.equals("VCOMOK")) {
				Log.e(TAG, "setVcom(): error setting VCOM");
	    		throw new IOException("Error setting VCOM");
			}
		}
		finally {
			// Restore status from working only
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
		}
		
		Log.d(TAG, "setVcom(): finished");
	}
	
	/**
	 * Get all available's books in the device
	 * @return A list of maps, every map represents a book
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized List<Map<String, String>> getBooks()
			throws IllegalStateException, IOException {
		
		Log.d(TAG, "getBooks(): getting books");
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "getBooks(): illegal state (" + 
    				error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
    	String reply;
    	Map<String, String> args;
    	    	
    	try {
    		// Send command
    		reply = sendCommand("GETBOOKS");
    		
			// GETBOOKS is like INFO, keeps sending books details and finally
			// GETBOOKSOK
			while(!reply.equals("GETBOOKSOK")) {
				args = parseReply(reply);
				
				if(args.containsKey("BOOK_TITLE")) {
					// Title and author arrive Base64-URL encoded, as startBook sends them; other
					// values are kept raw. Each line before GETBOOKSOK adds one map.
					args.put("BOOK_TITLE", Base64.decodeURL(
						args.get("BOOK_TITLE")));
				}
				
				if(args.containsKey("BOOK_AUTHOR")) {
					args.put(
						"BOOK_AUTHOR", 
						Base64.decodeURL(args.get(
							"BOOK_AUTHOR"))
						);
				}
				
				ret.add(args);
				
				// Read next line if any
				reply = getReplyLine();
			}
    	}
    	finally {
    		// Restore status from working only
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
    	}
		
		Log.d(TAG, "getBooks(): got " + ret.size() + " books");
		
		return ret;
	}

	
	/**
	 * Delete book from device given its id
	 * @param id Book id
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void deleteBook(String id)
			throws IllegalArgumentException, IllegalStateException, 
				IOException {
		String bookid = id.toUpperCase();

		if(! bookid.matches("^[0-9A-F]{16}$") ) {
			Log.e(TAG, "deleteBook(): Invalid book id " + bookid);
			throw new IllegalArgumentException("Invalid book id");
		}
			
		Log.d(TAG, "deleteBook(): deleting book " + bookid);
		
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "deleteBook(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
				
		String reply;
		
    	try {
    		// Send command
    		reply = sendCommand("DELETEBOOK ID=" + bookid);
			
			// Check reply
			if(!reply.equals("DELETEBOOKOK")) {
				Log.e(TAG, "deleteBook(): error deleting book, " +
						"maybe invalid id");
	    		throw new IOException("Error deleting book");
			}
		}
		finally {
			// Restore status from working only
    		if(mState == STATE_WORKING) {
    			setState(STATE_IDLE);
    		}
		}
		
		Log.d(TAG, "deleteBook(): book " + bookid + " deleted");
	}
	
	/**
	 * Start book transfer
	 * @param id Book id
	 * @param title Book name
	 * @param author Book author
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void startBook(String id, String title, String author)
			throws IllegalArgumentException, IllegalStateException, 
				IOException {
		startBook(id, title, author, false);
	}
	
	/**
	 * Start book transfer
	 * @param id Book id
	 * @param title Book name
	 * @param author Book author
	 * @param advanceLeft PageFlip is enabled
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void startBook(String id, String title, String author,
			boolean advanceLeft) throws IllegalArgumentException, 
				IllegalStateException, IOException {
		String bookid = id.toUpperCase();
		
		if(! bookid.matches("^[0-9A-F]{16}$") ) {
			Log.e(TAG, "startBook(): Invalid book id " + bookid);
			throw new IllegalArgumentException("Invalid book id");
		}
		
		Log.d(TAG, "startBook(): sending book " + bookid);
		
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "startBook(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
	
		setState(STATE_WORKING);
		
		String reply;
    	
    	try {
    		// Send command to start book
    		reply = sendCommand("BOOK ID=" + bookid);
			
			if(!reply.equals("BOOKOK")) {
				Log.e(TAG, "startBook(): error starting sending " +
						"book, maybe memory full");
	    		throw new IOException("Error starting sending book");
			}
			
	    	// Send title
	    	if(title.length() > 96) {
	    		// Titles over 96 chars become the first 92 plus "...", 95 chars in all; e.g. 120
	    		// chars become 95. Exactly 96 chars are kept. Length is counted in chars before
	    		// Base64 encoding.
	    		title = title.substring(0, 92) + "...";
	    	}

	    	title = Base64.encodeURL(title);
	    	
	    	// When encodeURL returns null, the TITLE command is skipped and the book is started
	    	// without a title.
	    	if(title != null) {
		    	reply = sendCommand("TITLE " + title);

		    	if(!reply.equals("TITLEOK")) {
		    		Log.e(TAG, "startBook(): error sending book title, " +
							"maybe memory full");
		    		throw new IOException("Error starting sending book");
		    	}
	    	}
	    	
	    	// Send author
	    	if(author.length() > 96) {
	    		author = author.substring(0, 92) + "...";
	    	}
	    	
	    	author = Base64.encodeURL(author);

	    	if(author != null) {
		    	reply = sendCommand("AUTHOR " + author);

		    	if(!reply.equals("AUTHOROK")) {
		    		Log.e(TAG, "startBook(): error sending book author, " +
							"maybe memory full");
		    		throw new IOException("Error starting sending book");
		    	}
	    	}
	    	
			// getProtocolVersion runs while the state is WORKING. It still passes its check
			// because 0x111 & 0x110 = 0x110. It reads the cached mInfo, so a missing
			// PROTOCOL_VERSION counts as 0 and ADVANCE LEFT is not sent. While mInfo is null it
			// throws IOException instead.
			if(advanceLeft && getProtocolVersion() >= 8) {
				
				reply = sendCommand("ADVANCE LEFT");

				if(!reply.equals("ADVANCEOK")) {
		    		Log.e(TAG, "startBook(): error sending advance left");
		    		throw new IOException("Error starting sending book");
				}
			}
			
			// Reached only when every command above succeeded. advanceLeft is passed as given,
			// even when the protocol is below 8 and ADVANCE LEFT was not sent.
			BeaglePage.setAdvanceLeft(advanceLeft);
    	} 
    	finally {
    		// Move to transfer state from working only
    		if(mState == STATE_WORKING) {
    			// This also runs on failure. If BOOK, TITLE, AUTHOR or ADVANCE LEFT was rejected,
    			// the state still becomes INTRANSFER, so disconnect() refuses until endBook,
    			// stopBook or abort is called.
    			setState(STATE_INTRANSFER);
    		}
    	}
    	
		Log.d(TAG, "startBook(): sending book " + bookid + " started");
	}
	
	/**
	 * End sending book and form a new book by processing the pages sent
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void endBook() 
			throws IllegalStateException, IOException {
		Log.d(TAG, "endBook(): ending book transfer ");
		
		// Validate state
		checkConnection();
		
		// Check if in transfer state
		if(mState != STATE_INTRANSFER) { 
			String error = getStateText();
			Log.e(TAG, "endBook(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_TRANSFERRING);
		
		String reply;
    	
    	try {
    		// Send command
    		reply = sendCommand("ENDBOOK");
			
    		// Check reply
			if(!reply.equals("ENDBOOKOK")) {
				Log.e(TAG, "endBook(): error ending book transfer, " +
						"maybe no book selected");
	    		throw new IOException("Error ending book transfer");
			}
		}   	
		finally {
	    	// Restore status to IDLE only
	    	if(mState == STATE_TRANSFERRING) {
	    		// A transfer ends at IDLE whether ENDBOOK succeeds or not; a rejected ENDBOOK does
	    		// not return to INTRANSFER.
	    		setState(STATE_IDLE);
	    	}
		}

		Log.d(TAG, "endBook(): book transfer ended");
	}
	
	/**
	 * Stops sending book. Only the local state goes back to idle, nothing
	 * is sent to the device.
	 * @throws IllegalStateException Thrown if not in transfer state
	 */
	public synchronized void stopBook() 
			throws IllegalStateException, IOException {
		Log.d(TAG, "stopBook(): stopping book transfer ");
		
		// Check if in transfer state
		if(mState != STATE_INTRANSFER) { 
			String error = getStateText();
			Log.e(TAG, "stopBook(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
	
		setState(STATE_IDLE);

		Log.d(TAG, "stopBook(): book transfer stoped");
	}

	/**
	 * Send a page to preopened book
	 * @param page Page to send
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void sendPage(BeaglePage page) 
			throws IllegalStateException, IOException {
		Log.d(TAG, "sendPage(): sending page " + page.getPageNum());
		
		// Validate state
		checkConnection();
		
		// Check if in transfer state
		if(mState != STATE_INTRANSFER) { 
			String error = getStateText();
			Log.e(TAG, "sendPage(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
    	
		setState(STATE_TRANSFERRING);
		
		String reply;
		
		byte[] data = page.getCompressedBytes();

    	try {
    		// Send command
    		reply = sendCommand("PAGE " + page.getPageNum(), data);
			
			// Validate reply
			if(!reply.equals("PAGEOK")) {
				Log.e(TAG, "sendPage(): error sending page, " +
						"maybe memory full");
	    		throw new IOException("Error sending page");
			}		
		}   	
    	finally {
	    	// Restore status to INTRANSFER only
	    	if(mState == STATE_TRANSFERRING) {
	    		// A rejected or failed page goes back to INTRANSFER, so more pages can be sent or
	    		// the book can be ended.
	    		setState(STATE_INTRANSFER);
	    	}
    	}
		
		Log.d(TAG, "sendPage(): sending page " + page.getPageNum() + 
				" finished");
	}
	
	/**
	 * Send utility screen. Utility screens are shown to use some function, 
	 * like inserting book(s) to use bluetooth transfer.
	 * @throws IllegalStateException Thrown if device not connected
	 */
	public synchronized void sendUtilityScreen(BeaglePage page) 
			throws IllegalStateException, IOException {
		Log.d(TAG, "sendUtilityScreen(): sending utility screen " +
				page.getPageNum());
		
		// Validate state
		checkConnection();
		
		// Check if in idle state
		if(mState != STATE_IDLE) { 
			String error = getStateText();
			Log.e(TAG, "sendUtilityScreen(): illegal state (" + 
					error + ")");
			throw new IllegalStateException(error);
		}
		
		setState(STATE_WORKING);
		
		String reply;
		byte[] data = page.getCompressedBytes();
    	
    	try {
    		// Send command
    		reply = sendCommand("UTILITYPAGE " + page.getPageNum(), data);
			
			// Validate reply
			if(!reply.equals("PAGEOK")) {
				Log.e(TAG, "sendUtilityScreen(): error sending " +
						"utility screen");
	    		throw new IOException("Error sending utility screen");
			}
		}	
		finally {
			// Restore status to IDLE from working only
			if(mState == STATE_WORKING)
				setState(STATE_IDLE);
		}
		
		Log.d(TAG, "sendUtilityScreen(): sending utility screen " +
				page.getPageNum() + " finished");
	}

	/**
	 * Force the LPC to get out of reading state by sending a binary packet
	 * of 100 bytes of 0xff followed by a GETPARTNER command.
	 * @return True if cleaned successfully
	 */
	public synchronized boolean cleanupLPC() {
		// 100 bytes of 0xFF and a newline go out first, then GETPARTNER. This method neither
		// checks nor changes mState.
		byte[] cleanupcmd = new byte[100];
		int cleanupsize = 10;
		
		// Fill cleanup command with 0xFF's
		Arrays.fill(cleanupcmd, (byte)0xFF);
		
		// Try cleanupsize times until getting a correct response
		for(int i = 0; i < cleanupsize; ++i) {
			// An IOException, including one from a null out stream, only ends this try. After 10
			// tries the method returns false.
			try {
				// Write 0xFF's
				write(cleanupcmd);
				
				// Write command-end
				write("\n");
				
				// Flush out buffer just to truck the 0xFF's and hope
				// for an answer
				mCommOut.flush();
				
				// Write the GETPARTNER command and hope for a response
				write("GETPARTNER\n");
				
				// Since we are at binary mode, there is no garantee
				// that this was send but this is what we expect
				mCommOut.flush();
				
				// Allow the LPC to recieve the command ands respond
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException e) {}
				
				// Try to read the response
				String reply = "";
				// Only the bytes available() reports after the 200 ms pause are read. A later
				// reply is left for the next try. Ten tries without an answer take at least 2
				// seconds.
				int n = mCommIn.available();
				
				// In case there is nothing to read, do continue
				if(n > 0) {
					
					for(int j = 0; j < n; ++j) {		
						int c;
					    if((c = mCommIn.read()) != -1) {
					    	reply += (char) c;
					    }		
					}
					
					// The correct answer must contain PARTNER
					if(reply.contains("PARTNER")) {
						// "PARTNER" matches both a PARTNER reply and NOPARTNER, so any GETPARTNER
						// answer counts as success.
						return true;
					}
				}
			}
			catch (IOException e) {}
		}
		
		return false;
	}
	
	/**
	 * Parse response String
	 * @param reply Response string
	 * @return null if nothing to process or Map containing fields
	 * 	of response String
	 */
	private Map<String, String> parseReply(String reply) {
		// Returns null, not an empty map, for null or blank input.
		Map<String, String> output = null;
		
		Log.d(TAG, "parseReply(): parsing reply '" + reply + "'");
		
		if(reply != null) {
			reply = reply.trim();

			if(!reply.equals("")) {
				output = new HashMap<String, String>();
				// The first word becomes a key prefix, and later words must be KEY=VALUE. For
				// example, "PARTNER ID=0123456789ABCDEF" gives {PARTNER_ID=0123456789ABCDEF}. Keys
				// are upper-cased; values keep their case.
				String[] parameters = reply.split(" ");
				String replyWord = "";

				for(int i = 0; i < parameters.length; ++i) {
					if(i == 0) {
						replyWord = parameters[0].toUpperCase() + "_";
					}
					else {
						String[] paramValue = parameters[i].split("=");
						
						// A word that does not split into exactly two parts at '=' is logged and
						// dropped, e.g. "FLAG". Empty words from doubled spaces are dropped too. A
						// one-word reply gives an empty map.
						if(paramValue.length == 2) {
							output.put(replyWord + paramValue[0].toUpperCase(), 
								paramValue[1]);
						}
						else {
							Log.e(TAG, "parseReply(): Couldn't parse reply " +
								"argument " + i + ": " + parameters[i]);
						}
					}
				}
			}
		}
		
		return output;
	}

	/**
	 * Send command String without waiting for a response.
	 * @param cmd The command String to send
	 * @throws IOException If there is an error in write
	 */
	private synchronized void sendCommandNoReply(String cmd) 
			throws IOException {
		sendCommandNoReply(cmd, null);
	}
	
	private synchronized void sendCommandNoReply(String cmd, byte[] data) 
			throws IOException {
		Log.d(TAG, "sendCommand(): sending command");
		
		// A trailing newline is added only if missing. Data, if any, follows directly after that
		// line with no separator.
		if(!cmd.endsWith("\n")) {
			cmd += "\n";
		}
			
		write(cmd);

		if(data != null) {
			Log.d(TAG, "sendCommand(): sending data");
			write(data);
		}
	}
	
	/**
	 * Send command String and receive response String.
	 * @param cmd The command String to send
	 * @return The response String from the device
	 * @throws IOException If there is an error in write or read
	 */
	private synchronized String sendCommand(String cmd) 
			throws IOException {
		return sendCommand(cmd, null);
	}
	
	private synchronized String sendCommand(String cmd, byte[] data) 
			throws IOException {
		sendCommandNoReply(cmd, data);
		
		String reply;
			
		Log.d(TAG, "sendCommand(): receiving reply");
		reply = read();
		
		Log.d(TAG, "sendCommand(): done");
		return reply;
	}
	
	/**
	 * Get next reply line
	 * @return String containing the next response line
	 * @throws IOException If no input data is available
	 */
	private synchronized String getReplyLine() throws IOException {
		String reply;
		
		// Follow-up lines must already be buffered. If nothing is available at this instant, the
		// multi-line loops in getDeviceInfo, getDeviceMemory and getBooks end with IOException
		// rather than waiting.
		if(mCommIn.available() == 0) {
			Log.e(TAG, "getReplyLine(): no other line to be read");
			throw new IOException("No input data");
		}
		else {
			Log.d(TAG, "getReplyLine(): receiving next reply line");
			reply = read();
			
			Log.d(TAG, "getReplyLine(): returning " + reply.length() + 
				" chars");
		}
		
		return reply;
	}
	
	/**
	 * Check if beagle is connected
	 * @return true if the device is connected 
	 * @throws IOException If connection is lost
	 */
	public synchronized boolean isConnected() throws IOException {
		
		// Check if connection got lost
		checkConnection();
		
		// Check if in connected state
		return (mState & STATE_CONNECTED) == STATE_CONNECTED;
	}
	
	/**
	 * Check if beagle is in transfer state which disallows disconnecting
	 * @return true if the device is in transfer state 
	 * @throws IOException If connection gets lost
	 */
	public synchronized boolean isInTransfer() throws IOException {
	
		// Check if connection got lost
		checkConnection();
		
		// Check if in transfer state
		return (mState & STATE_INTRANSFER) == STATE_INTRANSFER; 
	}
	
	/**
	 * Check if the beagle connection got lost
	 */
	private synchronized void checkConnection() throws IOException {			
		// We can only check if the device has disconnected if its connected
		if((mState & STATE_CONNECTED) == STATE_CONNECTED) {
			
			// This is reached only with the CONNECTED bit set, i.e. CONNECTED through
			// TRANSFERRING. In other states the method does nothing and the caller's own state
			// test throws.
			try {
				int lostn;
				
				// Clean remaining input in case there is
				while( (lostn = mCommIn.available()) > 0) {
					// Stale bytes, such as lines left over from an earlier exchange, are thrown
					// away before PING. The reply to PING is not read here.
					mCommIn.skip(lostn);
					
					Log.d(TAG, "checkConnection(): lost " + lostn + 
							" bytes on input stream");
				}
				
				// Send ping to check the connection is still alive
				sendCommandNoReply("PING");
			} 
			catch (IOException e) {
				Log.e(TAG, "checkConnection(): connection lost");
				// A failed drain or PING drops to DISCONNECTED without sending QUIT, then reports
				// "Connection lost".
				setDisconnected();
				throw new IOException("Connection lost");
			}
		}
	}
	
	/** 
	 * Send string data through output stream (bluetooth)
	 */
	private synchronized void write(String data) throws IOException {
		Log.d(TAG, "write(): " + data);
		
		if(mCommOut != null) {
			try {
				// The string is encoded with mEncoding. An unknown charset name surfaces as
				// IOException "Unsupported encoding". Every call flushes.
				mCommOut.write(data.getBytes(mEncoding));
			} 
			catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unsupported encoding " + mEncoding);
				throw new IOException("Unsupported encoding");
			}
			
			mCommOut.flush();
		}
		else {
			Log.e(TAG, "write(): out stream is null");
			throw new IOException("Invalid out stream");
		}
	}
	
	/**
	 * Send binary data through output stream (bluetooth)
	 */
	private synchronized void write(byte[] data) throws IOException {
		Log.d(TAG, "write(): BYTES[" + data.length + "]");

		if(mCommOut != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// Data is copied in 8192-byte chunks. An empty array writes nothing but still flushes.
			int BUFFER_SIZE = 8192;
			BufferedInputStream bbis = 
				new BufferedInputStream(bis, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;

			// Write data in chunks until EOF
        	while((n = bbis.read(buffer)) != -1) {
        		mCommOut.write(buffer, 0, n);
			}
			
			mCommOut.flush();

			bbis.close();
			bis.close();
		}
		else {
			Log.e(TAG, "write(): out stream is null");
			throw new IOException("Invalid out stream");
		}
	}
	
	/**
	 * Read from InputStream (bluetooth) until end of line or -1 are found or 
	 * READ_TIMEOUT is reached
	 */
	private String read() throws IOException {
		// This method is not synchronized itself. It is only called from sendCommand and
		// getReplyLine, which are synchronized and hold the monitor for the whole read.
		String reply = "";

		// No input stream to read from
		if(null == mCommIn) {
			Log.e(TAG, "write(): invalid in stream");
			throw new IOException("Invalid in stream");
		}
				
		Log.d(TAG, "read(): reading...");

		// Prepare read task to be executed with timeout (READ_TIMEOUT)
    	Callable<String> readTask = new ReadTask();
    	// A fresh single-thread executor per call runs the blocking read. The caller waits at most
    	// READ_TIMEOUT (60000 ms, one minute) while holding this object's monitor.
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	Future<String> result = executor.submit(readTask);
    	
    	// shutdown() only stops new submissions; the read already submitted still runs.
    	executor.shutdown();

    	try {
    		// Read from device
			reply = result.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
		} 
    	catch (TimeoutException e) {
    		Log.e(TAG, "read(): read timed out");
    		
    		if(!executor.isShutdown()) {
    			executor.shutdownNow();
    		}
    		
    		throw new IOException("Read timed out");
    	}
    	catch (ExecutionException e) {
			Log.e(TAG, "read(): error reading");
    		throw new IOException("Read error");
		} 
    	catch (Exception e) { }
    	
		// Any other failure, such as an interrupt of the waiting thread, is swallowed and an empty
		// reply is returned. Every "...OK" comparison then rejects it.
		Log.d(TAG, "read(): read returning '" + reply + "'");
		
    	return reply;
	}
	
	/**
	 * Task to read from buffer until end of line, skipping lines
	 * starting with #
	 */
	private class ReadTask implements Callable<String> {
		public String call() throws Exception {
			StringBuffer output = new StringBuffer();
			boolean endOfLine = false;
			
			while (null != mCommIn && !endOfLine) {
				int c = mCommIn.read();

				// No more data to be read, consider end of line
				if (-1 == c) {
					Log.d(TAG, "read(): end of input...");
					// At end of stream whatever was collected is returned without a newline,
					// possibly an empty string.
					break;
				}
				// Check for end-of-line
				else if ('\n' == (char) c) {
					// If reply starts with #, continue reading
					if(output.toString().trim().startsWith("#")) {
						// Lines starting with '#' after trimming are discarded and reading goes
						// on, e.g. "# busy\nPAGEOK\n" yields "PAGEOK".
						output.setLength(0);
					}
					else {
						break;
					}
				}
				// Append string
				else {
					// Each byte is appended as one char, regardless of mEncoding. A '\r' is kept
					// in the line.
					output.append((char) c);
				}
			}

			return output.toString();
		}
	}
}
