package com.brilatec.android.services;

import android.content.Context;

import com.brilatec.android.renderer.DRMManager;

import java.io.File;
import java.io.IOException;

/**
 * Adobe DRM device activation and the stored account credentials; methods declaring
 * DRMManager.DRMException report activation failures through it.
 */
public interface DrmService {

    /**
     * As an interface field this key string is implicitly public static final, shared by every
     * implementation.
     */
    String DRM_ADOBE_ID = "drm_adobe_id";

    /**
     * Reactivates adobe DRM.
     * Calling this clears the activation data from preferences.
     * Also delete the activation.xml file from the device.
     */
    void deActivateDevice();

    /**
     * Returns the last Adobe account user name
     *
     * @return Adobe account user name
     */
    String getAdobeDRMID();

    /**
     * saves Adobe account user name
     *
     * @param drmId
     */
    void setAdobeDRMID(String drmId);

    /**
     * Returns account password
     *
     * @return The previously saved password
     */
    String getAdobeDRMPassword();

    /**
     * sets a new Adobe account password
     *
     * @param drmPw
     */
    void setAdobeDRMPassword(String drmPw);

    /**
     * Returns boolean value whether adobe DRM is activated or not
     */
    boolean isDeviceActivated();

    /**
     * Activate the device for the given user.
     * If there is no activation for a vendor user, we will use default vendor
     * details.
     *
     * @throws DRMManager.DRMException
     */
    void activateDeviceForUser() throws DRMManager.DRMException;

    /**
     * Activation.xml goes through several steps.
     * At first when the ADE is not linked to user AccountID, we initially
     * activate with Default VendorID and VendorSecret. We keep this activation
     * data and mark it as ADE activation data. After OTA restore, if same
     * VendorId, VendorSecret, and UUID used, a new activation file would be
     * generated which also contains user AccountID. Here in second step, We
     * first run DeActivation wizard, then generate a new activation.xml again
     * using saved VendorId and VendorSecret. At this time we have two
     * activation.XML. One form first step and one from second step. we then
     * replace this activation.xml with what we retrieved from activation
     * server. This method returns the current activation data.
     */
    String getCurrentActivationData();

    /**
     * Returns the Current activation.xml data in base64 encoding
     *
     * @param context
     * @return Activation.xml data in base64 format
     */
    String getCurrentActivationData(Context context);

    /**
     * Returns the AdobeId form Current activation.xml
     *
     * @return Current AdobeID from activation.xml
     */
    String getCurrentAdobeId();

    /**
     * Returns the UserKey from Current activation.xml data
     */
    String getCurrentUserKey();


    /**
     * Returns the UserKey from Current activation.xml data
     *
     * @param context
     * @return Current activation.xml UserKey
     */
    String getCurrentUserKey(Context context);

    /**
     * Replaces the activation file with the new data.
     *
     * @param encodedData Base64 encoded activation data
     * @throws IOException
     */
    void setActivation(byte[] encodedData) throws IOException;

    /**
     * This method activates ADE app using VendorId and VendorSecret. Note: This
     * method does not activate user for the app
     *
     * @param vendorId
     * @param vendorSecret
     * @throws DRMManager.DRMException
     */
    void activateDeviceUsingVendorId(String vendorId, String vendorSecret) throws DRMManager.DRMException;


    /**
     * @return The current activation data as base64
     */
    String getActivationData();

    /**
     * Returns the user activation data separately
     *
     * @return User activation data
     */
    String getADEActivationData();

    /**
     * If this function retrieves "true", then the app has logged in and out
     * before OTA and ADE has VPN info.
     */
    boolean isAdeActivatedButNotOTA();

    /**
     * Declared next to getCurrentUserKey; this interface does not itself define how the two
     * differ.
     */
    String getUserKey();

    /**
     * @return Returns the activation.xml file if available
     */
    public File getActivationFile();

}
