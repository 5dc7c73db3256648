/*
 * Activates the device for Adobe DRM, keeps the resulting activation data in app-private storage
 * and mirrors it into the ADE activation file. Both activation paths follow the same steps: make
 * sure a user key exists, write the device fingerprint, ask a DRMManagerImpl for an activation
 * string, then store it with setActivation and copy it to the ADE file. The Adobe preference file
 * is the shared state: it holds "drm_adobe_id", "drm_adobe_password" and one "KEY_" + id entry per
 * DRM ID, so the DRM ID must be set before generateUserKey runs. On any failure,
 * handleActivationError removes the activation file and the stored ID, and the error is rethrown
 * as a DRMException.
 */
package com.brilatec.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.brilatec.android.adobe.AdobeDocumentsReader;
import com.brilatec.android.base.AdobeUtils;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.renderer.DRMManager.DRMException;
import com.brilatec.android.services.DrmService;
import biz.source_code.base64Coder.Base64Coder;
import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.Connector;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import renderer.impl.DRMManagerImpl;

public class DrmServiceImpl implements DrmService {

	public static final String TAG = DrmServiceImpl.class.getName();
	/**
	 * Application context used for every preference, private file and string resource access in
	 * this class.
	 */
	private Context mApplicationContext;
	/**
	 * Starts as the internal cache directory; the activation methods replace it with a folder on
	 * external storage only when it is null.
	 */
	private File defaultCacheLocation;
	/**
	 * Used only by vendor-ID activation, to authenticate the user and obtain a server token.
	 */
	private Connector connector;

	public DrmServiceImpl(Application application) {
		mApplicationContext = application.getApplicationContext();
		defaultCacheLocation = mApplicationContext.getCacheDir();
		connector = ServerConnector.getConnector(mApplicationContext);
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the DRM ID, the DRM password and the user keys all live in this one
	 * preference file.
	 */
	private SharedPreferences getAdobePreferences() {
		return mApplicationContext.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, 0);
	}

	/**
	 * Return the document folder to use.
	 *
	 * @param context
	 * @see Context#getDir(String, int) where the type is MODE_PRIVATE.
	 */
	public static File getResourceDir(Context context) {
		// If the directory still does not exist after getDir, it is logged and created with
		// mkdirs; the result of mkdirs is not checked.
		File resource = context.getDir("resources", Context.MODE_PRIVATE);
		if (!resource.exists()) {
			Log.e(context, "FATAL - The resource folder cannot be found. Creating it...");
			resource.mkdirs();
		}
		return resource;
	}

	/**
	 * Return a private document folder to use.
	 *
	 * @param context
	 * @param postfix
	 * @see Context#getDir(String, int) where the type is MODE_PRIVATE.
	 */
	public static File getResourceDir(Context context, String postfix) {
		File resource;
		// A null postfix falls back to the plain "resources" folder; otherwise the postfix is
		// appended, so "_2" asks for a folder named "resources_2".
		if (postfix == null) {
			resource = getResourceDir(context);
		} else {
			resource = context.getDir("resources" + postfix, Context.MODE_PRIVATE);
			if (!resource.exists()) {
				Log.e(context, "FATAL - The resource folder cannot be found. Creating it...");
				resource.mkdirs();
			}
		}
		return resource;
	}

	@Override
	public void setActivation(byte[] activation) throws IOException {
		// A null filename means there is no activation location, so nothing is written and no
		// error is raised; an existing file is replaced, not appended to.
		final String filename = AdobeUtils.getActivationFilename(mApplicationContext);
		if (filename != null) {
			final OutputStream output = mApplicationContext.openFileOutput(filename, Context.MODE_PRIVATE);
			output.write(activation);
			output.close();
		}
	}

	@Override
	public void activateDeviceUsingVendorId(String user, String password) throws DRMException {

		final String vendorIdProvider = mApplicationContext.getString(R.string.vendorID_authProvider);
		Log.i(this, "Vendor ID enabled with provider " + vendorIdProvider);

		if (defaultCacheLocation == null) {
			defaultCacheLocation = new File(Environment.getExternalStorageDirectory(), mApplicationContext.getString(R.string.sdcard_cache_directory));
		}

		final DRMManagerImpl manager = new DRMManagerImpl(null);
		try {
			// An existing activation is removed first, so the new one starts from a state with no
			// activation.
			if (this.isDeviceActivated()) {
				deActivateDevice();
				Log.i(this, "Device was already activated - deactivated it");
			}

			// Tries a name and password login first; if it yields no token, it retries as an
			// external "FACEBOOK" user with the current user's nature, and if that also fails, a
			// DRMException is thrown.
			AuthentificationResult result = connector.getAuthentificationManager().authenticateUserByName(user, password, false);
			if (result.getToken() == null) {
				result = connector.getAuthentificationManager().authenticateExternalUser(connector.getUserManager().getUser().getUserNature(), "FACEBOOK", user, password, false);
				if (result.getToken() == null) {
					throw new DRMException("Can't activate the device - cannot get a non sticky token from the server");
				}
			}

			final String token = result.getToken();

			Log.i(this, "Set the adobe drm id to " + user);
			// Must come before generateUserKey, because the key is stored under "KEY_" plus the
			// current DRM ID.
			this.setAdobeDRMID(user);
			this.generateUserKey();

			final String id = AdobeUtils.getFingerPrint(mApplicationContext);
			final String idFileName = "fingerprint";
			// The fingerprint is written as ISO-8859-1 bytes to the private file "fingerprint"; a
			// failed write is only logged and activation goes on.
			FileOutputStream fos = mApplicationContext.openFileOutput(idFileName, Context.MODE_PRIVATE);
			File idFile = mApplicationContext.getFileStreamPath(idFileName);
			try {
				fos.write(id.getBytes("ISO-8859-1"));
				fos.close();
				Log.i(TAG, "ID written into " + idFile.getAbsolutePath());
			} catch (Exception e) {
				Log.e(TAG, "Cannot write " + idFile, e);
			}

			// The key is stored Base64-encoded and is decoded before it is handed to the manager.
			final String userKey = this.getUserKey();
			if (userKey == null) {
				throw new IllegalStateException("User key not found");
			} else {
				Log.i(TAG, "User Key found");
				Log.i(TAG, "----ActivateWithAuth: AdobeDRMID: " + this.getAdobeDRMID() + " fingerprint: " + id + " vendorIdProvider: " + vendorIdProvider);
				String activation = manager.activateWithAuth(this.getAdobeDRMID(), token, id, Base64Coder.decodeString(userKey), null, vendorIdProvider);
				// The manager reports failure through getError rather than by throwing, so the
				// error is cleared before it is rethrown as a DRMException.
				if (manager.getError() != null) {
					final String s = manager.getError();
					Log.e("Error during activation", s);
					manager.clearError();
					throw new DRMException(s);
				}

				// Stores the activation using the platform default charset bytes; the ADE copy
				// below is written the same way.
				this.setActivation(activation.getBytes());

				/*
				 * try to create the ADE activation file
				 */

				try {

					// ensure that the ADE path exists
					if(!AdobeUtils.getADE().exists()){
						AdobeUtils.getADE().createNewFile();
					}

					final File file = AdobeUtils.getADEActivationFile();

					// When an ADE activation file already exists, the loan token string is
					// inserted before the closing tag so it survives the rewrite; for example,
					// "…</activationInfo>" becomes "…" + token + "</activationInfo>".
					if(file.exists()){
						activation = activation.replace("</activationInfo>", AdobeDocumentsReader.getLoanTokenString() + "</activationInfo>");
					}

					Log.i(TAG, "write the ADE activation.xml file");
					final FileOutputStream fout = new FileOutputStream(file);
					fout.write(activation.getBytes());
					fout.close();

					AdobeUtils.assertAdobeActivationPresence(mApplicationContext);

				}catch (Exception e) {
					Log.e(TAG, "Cannot write the ADE activation file " + e.getMessage(), e);
				}
			}
		} catch (Throwable e) {
			// Every Throwable, including the IllegalStateException for a missing user key, goes
			// through cleanup first; anything that is not a DRMException is wrapped in one and
			// keeps only its message.
			this.handleActivationError(e);
			if (e instanceof DRMException) {
				throw (DRMException) e;
			} else {
				throw new DRMException(e.getMessage());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getCurrentUserKey()
	 */
	@Override
	public String getCurrentUserKey() {
		// Looks up "KEY_" + DRM ID directly in the preferences; when no DRM ID is stored, it
		// returns null without a second lookup.
		SharedPreferences p = mApplicationContext.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE);
		String drmId = p.getString("drm_adobe_id", null);
		return  drmId != null ?  p.getString("KEY_" + drmId, null) : null;
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getCurrentActivationData()
	 */
	@Override
	public String getCurrentActivationData() {
		String s = null;
		String filename = AdobeUtils.getActivationFilename(mApplicationContext);
		if (filename != null) {
			try {
				final InputStream is = mApplicationContext.openFileInput(filename);
				if (is == null) {
					Log.e(this, "Cannot read the activation data, the file does not exist");
				} else {
					StringBuilder builder = new StringBuilder();
					// Reads one byte at a time and casts each byte to a char, so each byte becomes
					// one character and multi-byte sequences are not decoded.
					for (int i = is.read(); i != -1; i = is.read()) {
						builder.append((char) i);
					}
					is.close();
					Log.i(this, "Activation data read");
					s = builder.toString();
				}

			} catch (Throwable e) {
				Log.e(this, "Cannot read the activation data", e);
			}
		}
		return s;
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getCurrentAdobeId()
	 */
	@Override
	public String getCurrentAdobeId() {
		return mApplicationContext.getSharedPreferences(TxtrApplication.ADOBE_PREFERENCES, Context.MODE_PRIVATE).getString("drm_adobe_id", null);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getActivationFile()
	 */
	@Override
	public File getActivationFile() {
		String filename = AdobeUtils.getActivationFilename(mApplicationContext);
		return filename == null ? null : mApplicationContext.getFileStreamPath(filename);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getADEActivationData()
	 */
	@Override
	public String getADEActivationData() {
		String s = null;
		try {
			final File activation = AdobeUtils.getADEActivationFile();
			if (activation.exists()) {
				// The buffer is sized to the file length and filled by a single read, then decoded
				// as UTF-8; if anything fails, null is returned.
				byte[] buffer = new byte[(int) activation.length()];
				FileInputStream f = new FileInputStream(activation);
				f.read(buffer);
				s = new String(buffer, "UTF-8");
				Log.i(this, "ADE Activation data read");
			}

		} catch (Throwable e) {
			Log.e(this, "Cannot read the ADE activation data", e);
			s = null;
		}
		return s;
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#isDeviceActivated()
	 */
	@Override
	public boolean isDeviceActivated() {
		return AdobeUtils.isDeviceActivated(mApplicationContext);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#isAdeActivatedButNotOTA()
	 */
	@Override
	public boolean isAdeActivatedButNotOTA() {
		return AdobeUtils.isADEActivatedButNotInternally(mApplicationContext);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#activateDeviceForUser()
	 */
	@Override
	public void activateDeviceForUser() throws DRMException {
		if (defaultCacheLocation == null) {
			defaultCacheLocation = new File(Environment.getExternalStorageDirectory(), mApplicationContext.getString(R.string.sdcard_cache_directory));
		}

		final DRMManager manager = new DRMManagerImpl(null);
		try {
			// Unlike vendor-ID activation, an already activated device is left as it is, and the
			// stored DRM ID and password are used instead of a server token.
			if (!this.isDeviceActivated()) {

				this.generateUserKey();
				final String id = AdobeUtils.getFingerPrint(mApplicationContext);
				final String idFileName = "fingerprint";
				FileOutputStream fos = mApplicationContext.openFileOutput(idFileName, Context.MODE_PRIVATE);
				File idFile = mApplicationContext.getFileStreamPath(idFileName);
				try {
					fos.write(id.getBytes("ISO-8859-1"));
					fos.close();
					Log.i(TAG, "ID written into " + idFile.getAbsolutePath());
				} catch (Exception e) {
					Log.e(TAG, "Cannot write " + idFile, e);
				}

				final String user = this.getUserKey();
				if (user == null) {
					throw new IllegalStateException("User key not found");
				} else {
					Log.i(TAG, "User Key found");
					// The user key is decoded from Base64 here, as in the vendor-ID path.
					String activation = manager.activateDevice(this.getAdobeDRMID(), this.getAdobeDRMPassword(), id, Base64Coder.decodeString(user));
					this.setActivation(activation.getBytes());

					/*
					 * try to create the ADE activation file
					 */

					try {

						// ensure that the ADE path exists
						if(!AdobeUtils.getADE().exists()){
							AdobeUtils.getADE().createNewFile();
						}

						final File file = AdobeUtils.getADEActivationFile();

						if(file.exists()){
							activation = activation.replace("</activationInfo>", AdobeDocumentsReader.getLoanTokenString() + "</activationInfo>");
						}

						Log.i(TAG, "write the ADE activation.xml file");
						final FileOutputStream fout = new FileOutputStream(file);
						fout.write(activation.getBytes());
						fout.close();

						AdobeUtils.assertAdobeActivationPresence(mApplicationContext);

					}catch (Exception e) {
						Log.e(TAG, "Cannot write the ADE activation file " + e.getMessage(), e);
					}

				}
			}
		} catch (Throwable e) {
			this.handleActivationError(e);
			if (e instanceof DRMException) {
				throw (DRMException) e;
			} else {
				throw new DRMException(e.getMessage());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getUserKey()
	 */
	@Override
	public String getUserKey() {
		return this.getCurrentUserKey(mApplicationContext);
	}

	/**
	 * Deletes the internal activation file and clears the stored DRM ID; the "KEY_" entry and the
	 * fingerprint file are left in place.
	 */
	private void handleActivationError(Throwable e) {
		if (e != null) {
			Log.e(TAG, "Error during activation", e);
		} else {
			Log.e(TAG, "Error during activation");
		}

		final File file = AdobeUtils.getActivationFile(mApplicationContext);
		if (file != null && file.exists()) {
			file.delete();
		}

		this.setAdobeDRMID(null);
	};

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#setAdobeDRMID(java.lang.String)
	 */
	@Override
	public void setAdobeDRMID(String id) {
		// Null removes the entry so that getAdobeDRMID returns null rather than an old value;
		// commit writes synchronously.
		if (id == null) {
			this.getAdobePreferences().edit().remove("drm_adobe_id").commit();
		} else {
			this.getAdobePreferences().edit().putString("drm_adobe_id", id).commit();
		}
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#setAdobeDRMPassword(java.lang.String)
	 */
	@Override
	public void setAdobeDRMPassword(String id) {
		// Same remove-or-store rule as setAdobeDRMID, applied to the password entry.
		if (id == null) {
			this.getAdobePreferences().edit().remove("drm_adobe_password").commit();
		} else {
			this.getAdobePreferences().edit().putString("drm_adobe_password", id).commit();
		}
	}

	private void generateUserKey() {
		// A key is generated only when none exists for the current DRM ID; if no ID is set, the
		// entry name becomes "KEY_null".
		if (this.getUserKey() == null) {
			StringBuffer key = new StringBuffer();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 16; i++) {
				// random lowercase letter a-z
				char c = (char) ('a' + random.nextInt(26));
				key.append(c);
			}
			if (key.length() != 16) {
				throw new IllegalStateException("Bad generated key : " + key);
			} else {
				this.getAdobePreferences().edit().putString("KEY_" + this.getAdobeDRMID(), Base64Coder.encodeString(key.toString())).commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getCurrentUserKey(android.content.Context)
	 */
	@Override
	public String getCurrentUserKey(Context ctxt) {
		// getUserKey comes through here, so it reads the key via AdobeUtils rather than from the
		// preference lookup in getCurrentUserKey().
		return AdobeUtils.getCurrentUserKey(ctxt);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getCurrentActivationData(android.content.Context)
	 */
	@Override
	public String getCurrentActivationData(Context ctxt) {
		return AdobeUtils.getCurrentActivationData(ctxt);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getActivationData()
	 */
	@Override
	public String getActivationData() {
		// Reads the activation data via AdobeUtils rather than through the stream read in
		// getCurrentActivationData().
		return this.getCurrentActivationData(mApplicationContext);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getAdobeDRMID()
	 */
	@Override
	public String getAdobeDRMID() {
		return this.getAdobePreferences().getString("drm_adobe_id", null);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#getAdobeDRMPassword()
	 */
	@Override
	public String getAdobeDRMPassword() {
		return this.getAdobePreferences().getString("drm_adobe_password", null);
	}

	/* (non-Javadoc)
	 * @see com.brilatec.android.services.DrmService#deActivateDevice()
	 */
	@Override
	public void deActivateDevice() {
		// Delegates entirely to AdobeUtils, always passing true as the second argument.
		AdobeUtils.deActivateDevice(mApplicationContext, true);
	}

}
