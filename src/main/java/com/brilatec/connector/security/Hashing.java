package com.brilatec.connector.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Static helpers only. The protected constructor stops plain instantiation outside the package and
 * subclasses.
 */
public class Hashing {
	protected Hashing() {
	}

	/**
	 * Tries to calculate the md5 sum of a file
	 * 
	 * @param inputFile
	 *            file to calculate the md5sum from
	 * @return a string representing the md5sum or an empty string if it could
	 *         not be calculated
	 */
	public static String calculateMd5From(File inputFile) {
		MessageDigest digest;
		FileInputStream fis = null;
		String output = "";

		try {
			byte[] buffer = new byte[8192];
			int len;

			digest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(inputFile);
			// read returns -1 at end of file, which ends the loop.
			while ((len = fis.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 keeps a digest whose top bit is set positive.
			BigInteger bigInt = new BigInteger(1, md5sum);
			output = bigInt.toString(16);
			// toString drops leading zeros. For example, a digest starting 0x0a gives 31 hex
			// digits, and padding restores 32.
			output = String.format("%32s", output).replace(' ', '0');
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return output;
	}

	/**
	 * Verifies if an hash is valid md5 hash (32 chars)
	 */
	public static boolean isValidMd5Hash(String hash) {
		// Only the length is checked, not that the characters are hex digits.
		return hash != null && hash.length() == 32;
	}
}
