/*
 * Stores a paired Beagle device's id, address and pairing time, a reading font-size choice, two
 * shown-once dialog flags and a pairing-block deadline, each under its own key through the
 * inherited Settings getters and setters. The font choice is an index that the CSS and font-size
 * lookups use to pick entries from resource arrays. Pairing counts as present only when both id
 * and address are set. The block deadline is an absolute wall-clock time compared against the
 * current clock on each check.
 */
package com.brilatec.android.beagle.settings;

import android.content.Context;

import com.brilatec.android.beagle.R;
import com.brilatec.android.settings.Settings;

import de.akquinet.android.androlog.Log;

public class BeagleSettings extends Settings {

    private static final String KEY_BEAGLE_ID = "beagle_deviceId";
    private static final String KEY_BEAGLE_ADDRESS = "beagle_deviceAddress";
    public static final String KEY_BEAGLE_FONT_PREFERENCE = "keyBeagleFontPreference";
    public static final String KEY_BEAGLE_FONT_SIZE_DIALOG_PREFERENCE = "keyBeagleFontSizeDialogPreference";
    private static final String KEY_BEAGLE_WAS_UNPAIRED_DIALOG = "beagle_was_unpaired_dialog";
    private static final String KEY_BEAGLE_BLOCKED_PAIRING = "beagle_blocked_pairing";
    private static final String KEY_BEAGLE_PAIRING_TIME = "beagle_pairingTime";

    /**
     * Shared instance created by the first getInstance call; later calls return it whatever
     * context they pass.
     */
    private static BeagleSettings instance;

    /**
     * Synchronized so that threads racing on the first call build only one instance.
     */
    public static synchronized BeagleSettings getInstance(final Context context) {
        if (BeagleSettings.instance == null) {
            BeagleSettings.instance = new BeagleSettings(context);
        }
        return BeagleSettings.instance;
    }

    public BeagleSettings(final Context context) {
        super(context);
    }

    public boolean isBeaglePartnered() {
        // Both values must be non-null, so a stored id without an address still counts as
        // unpartnered.
        return getBeaggleId() != null && getBeaggleAddress() != null;
    }

    public String getBeaggleId() {
        return getString(KEY_BEAGLE_ID);
    }

    public void setBeaggleId(final String beaggleDeviceId) {
        // A null id is logged separately but is still passed on to setString.
        if (beaggleDeviceId == null) {
            Log.d(this, "beagle setBeaggleId(null)");
        } else {
            Log.d(this, "beagle setBeaggleId(" + beaggleDeviceId + ")");
        }
        setString(KEY_BEAGLE_ID, beaggleDeviceId);
    }

    public String getBeaggleAddress() {
        return getString(KEY_BEAGLE_ADDRESS);
    }

    public void setBeaggleAddress(final String beaggleDeviceAddress) {
        if (beaggleDeviceAddress == null) {
            Log.d(this, "beagle setBeaggleAddress(null)");
        } else {
            Log.d(this, "beagle setBeaggleAddress(" + beaggleDeviceAddress + ")");
        }
        setString(KEY_BEAGLE_ADDRESS, beaggleDeviceAddress);
    }

    public Long getBeagglePairingTime() {
        return getLong(KEY_BEAGLE_PAIRING_TIME);
    }

    public void setBeagglePairingTime(final Long millis) {
        if (millis == null) {
            Log.d(this, "beagle setBeagglePairingTime(null)");
        } else {
            Log.d(this, "beagle setBeagglePairingTime(" + millis + ")");
        }
        setLong(KEY_BEAGLE_PAIRING_TIME, millis);
    }

    public int getBeaggleFontPreference() {
        // Falls back to index 1 when nothing is stored; the value is used as an array index by the
        // three lookups below.
        return getInt(KEY_BEAGLE_FONT_PREFERENCE, 1);
    }

    public void setBeaggleFontPreference(final int fontPreference) {
        setInt(KEY_BEAGLE_FONT_PREFERENCE, fontPreference);
    }

    public String getBeagleCSSMediaType() {
        int fontSizePreference = getBeaggleFontPreference();
        // With the default preference of 1, this returns the second entry of CSSMediaTypeNames.
        return context.getResources().getStringArray(R.array.CSSMediaTypeNames)[fontSizePreference];
    }

    public int getBeaglePDFFontSize() {
        int fontSizePreference = getBeaggleFontPreference();
        // If the array holds no integer at that index, the beagle_default_font_size resource is
        // returned instead.
        return context.getResources().obtainTypedArray(R.array.fontSizesForPDFRendering).getInteger(
                fontSizePreference, context.getResources().getInteger(R.integer.beagle_default_font_size));
    }

    public int getBeagleEPUBFontSize() {
        int fontSizePreference = getBeaggleFontPreference();
        // Same lookup as the PDF size, but it reads the EPUB array.
        return context.getResources().obtainTypedArray(R.array.fontSizesForEPUBRendering).getInteger(
                fontSizePreference, context.getResources().getInteger(R.integer.beagle_default_font_size));
    }

    public boolean hasChangeFontPreferenceTipBeenShown() {
        return getBoolean(KEY_BEAGLE_FONT_SIZE_DIALOG_PREFERENCE);
    }

    public void setChangeFontPreferenceTipAsShown(final Boolean hasBeenShown) {
        setBoolean(KEY_BEAGLE_FONT_SIZE_DIALOG_PREFERENCE, hasBeenShown);
    }

    public boolean hasBeagleWasUnpairedDialogBeenShown() {
        return getBoolean(KEY_BEAGLE_WAS_UNPAIRED_DIALOG);
    }

    public void setBeagleWasUnpairedDialogAsShown(final Boolean hasBeenShown) {
        setBoolean(KEY_BEAGLE_WAS_UNPAIRED_DIALOG, hasBeenShown);
    }

    public void setBlockedBeaglePairingEndTime(final int timeframeSeconds) {
        // Stores an absolute end time in milliseconds: for 60 seconds and a current time of
        // 1000000, the stored value is 1060000.
        final long nowInMilliseconds = System.currentTimeMillis();
        setLong(KEY_BEAGLE_BLOCKED_PAIRING, nowInMilliseconds + timeframeSeconds * 1000);
    }

    public boolean isBeaglePairingBlocked() {
        final long nowInMilliseconds = System.currentTimeMillis();
        final long endOfBlockingTimeframeInMilliseconds = getLong(KEY_BEAGLE_BLOCKED_PAIRING);
        // Pairing is blocked only while the clock is strictly before the stored end, so at exactly
        // the end time it is no longer blocked.
        return nowInMilliseconds < endOfBlockingTimeframeInMilliseconds;
    }

}
