/*
 * Converts between two forms of a book identifier. The first form is a 16-character upper-case hex
 * id starting with "8". The second is a short string written in the 32-symbol alphabet as a
 * bijective base-32 numeral. Ids that do not start with "8" are instead decoded as hex-encoded
 * ASCII text. The class also compares the device's BeagleSettings pairing with the pairing stored
 * in the user's account through UserService, and pushes the local values when the account has none
 * or holds older ones.
 */
package com.brilatec.android.beagle;

import android.content.Context;

import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.services.UserService;
import com.brilatec.connector.BeagleResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BeagleUtils {

    /**
     * The 32 symbols are the digits 1 to 32 of a numeral with no zero digit, so index i stands for
     * value i+1; both conversion methods depend on this order, and reordering it changes every
     * converted id.
     */
    private static final char[] ALPHA_NUMERIC_ALPHABET = "abcdefghkmnopqrstuvwxyz123456789".toCharArray();

    /**
     * Linear search returning the 0-based position; any character outside the alphabet, upper-case
     * letters included, raises IllegalArgumentException.
     */
    private static int indexInAlphabet(char character) throws IllegalArgumentException {
        for (int i = 0; i < ALPHA_NUMERIC_ALPHABET.length; i++) {
            if (character == ALPHA_NUMERIC_ALPHABET[i]) {
                return i;
            }
        }

        throw new IllegalArgumentException("Character not in alphabet: " + character);
    }

    public static String convertBeagleBookIdToReaktorDocId(String bookId) {
        String retVal;
        // Only ids whose first character is "8" carry a number in their remaining hex digits;
        // every other id is decoded as hex text, and an empty id throws at substring.
        if (bookId.substring(0,1).equals("8")) {

            long decimal = Long.parseLong(bookId.substring(1), 16);
            StringBuilder buf = new StringBuilder();

            while (decimal != 0) {
                // Digit step: p is (n-1) mod 32 and the next n is (n-p)/32, which with integer
                // division equals (n-1-p)/32. Example: "8000000000000021" gives n=33, then p=0
                // ('a'), n=1, then p=0 ('a'), n=0, so the result is "aa"; n=0 yields an empty
                // string.
                int p = (int) ((decimal - 1) % ALPHA_NUMERIC_ALPHABET.length);
                buf.append(ALPHA_NUMERIC_ALPHABET[p]);
                decimal = (decimal - p) / ALPHA_NUMERIC_ALPHABET.length;
            }

            // Digits were appended least significant first, so the buffer is reversed.
            retVal = buf.reverse().toString();
        } else {
            retVal = hexToString(bookId);
        }
        return retVal;

    }

    public static String convertReaktorDocIdToBeagleBookId(String documentId)
            throws IllegalArgumentException {

        long result = 0;
        char[] c = documentId.toCharArray();

        // Reads characters right to left and weights the one at position i by 32^i times its digit
        // value (index+1); "aa" gives 1 + 32 = 33.
        for (int i = 0; i < c.length; i++) {
            char toProcess = c[c.length - 1 - i];
            result += (long) Math.pow(ALPHA_NUMERIC_ALPHABET.length, i)
                    * (indexInAlphabet(toProcess) + 1);
        }

        String hexResult = Long.toHexString(result);
        System.out.println(hexResult);

        // Above 15 hex digits only a message is printed; the padding loop then adds nothing and
        // the returned id is longer than 16 characters.
        if (hexResult.length() > 15) {
            System.out.println("documentId to large");
        }

        // Zeros fill the space between the "8" and the digits so the id totals 16 characters: 33
        // is hex "21", giving "8", thirteen zeros and "21". An empty documentId sums to 0 and
        // gives "8000000000000000".
        StringBuilder bookId = new StringBuilder("8");
        while (bookId.length() < 16 - hexResult.length()) {
            bookId.append("0");
        }
        bookId.append(hexResult);

        return bookId.toString().toUpperCase();
    }

    /**
     * Writes each upper-cased ASCII byte as two hex digits and right-pads with '0' to at least 16
     * characters, so "ab" becomes "4142000000000000". The catch branch returns an empty string.
     */
    private static String stringToHex(String inputString) {
        StringBuffer hexString = new StringBuffer();
        String retVal;
        try {
            byte[] bytes = (inputString.toUpperCase()).getBytes("US-ASCII");

            for (byte b : bytes) {
                int intVal = b & 0xff;
                if (intVal < 0x10)
                    hexString.append("0");
                hexString.append(Integer.toHexString(intVal));
            }

            while (hexString.length() < 16) {
                hexString.append("0");
            }

            String str = hexString.toString();
            retVal = str.toUpperCase();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            retVal = "";
        }

        return retVal;
    }

    private static String hexToString(final String scannedString) {
        StringBuilder result = new StringBuilder();

        // Takes two hex digits at a time as one char and ends at the first "00" pair by moving i
        // past the end, which drops zero padding; an odd length makes the last substring throw.
        for (int i = 0; i < scannedString.length(); i += 2) {
            String str = scannedString.substring(i, i + 2);
            if (str.compareTo("00") != 0) {
                result.append((char) Integer.parseInt(str, 16));
            } else {
                i = scannedString.length();
            }
        }

        String str = result.toString();
        return str.toLowerCase();
    }

    /**
     * If the user is logged into reaktor and this device is paired, the local
     * pairing information is pushed to the reaktor account when the account
     * has none, or when it differs and the local pairing time is newer.
     */
    public void syncBeagleSettings(Context context, UserService userService) throws IOException {
        if (userService.isAuthentified()) {
            BeagleSettings bs = BeagleSettings.getInstance(context);
            if (bs.isBeaglePartnered()) {
                String settingsPairiginID = bs.getBeaggleId();
                String settingsBluetoothID = bs.getBeaggleAddress();
                long settingsTimestamp = bs.getBeagglePairingTime();
                // A null result is treated as the account having no pairing data, and the local
                // values are then pushed without any time check.
                BeagleResult beagleReaktorSettings = userService.getBeaglePairingData();
                if (beagleReaktorSettings != null) {
                    String reacktorBluetoothId = beagleReaktorSettings.getBluetoothId();
                    String reacktorPairingId = beagleReaktorSettings.getPairingId();
                    // When the ids differ, the account is updated only if the local pairing time
                    // is strictly newer; an equal or older local time leaves both sides as they
                    // are.
                    long reacktorPairingTime = beagleReaktorSettings.getPairingTime();
                    // differences
                    if (!reacktorPairingId.equals(settingsPairiginID)
                            || !reacktorBluetoothId.equals(settingsBluetoothID)) {
                        // who is most recent?
                        if (settingsTimestamp > reacktorPairingTime) {
                            // update in reaktor
                            userService.setBeaglePairingData(settingsBluetoothID, settingsPairiginID);
                        }
                    }

                } else {
                    // rekator doesn't have this data
                    userService.setBeaglePairingData(settingsBluetoothID, settingsPairiginID);
                }
            } else {
                // this device is not paired for beagle
                BeagleResult beagleReaktorSettings = userService.getBeaglePairingData();
                if (beagleReaktorSettings != null) {
                    String reacktorBluetoothId = beagleReaktorSettings.getBluetoothId();
                    String reacktorPairingId = beagleReaktorSettings.getPairingId();
                    long reacktorPairingTime = beagleReaktorSettings.getPairingTime();
                }
            }
        }
    }

    /**
     * Writes the three pairing values into the shared BeagleSettings instance.
     */
    private void updateLocalBeaglePairingInfo(Context context, String bluetoothId, String beaglePairingId, Long pairingTime) {
        BeagleSettings.getInstance(context).setBeaggleAddress(bluetoothId);
        BeagleSettings.getInstance(context).setBeaggleId(beaglePairingId);
        BeagleSettings.getInstance(context).setBeagglePairingTime(pairingTime);        
    }

}
