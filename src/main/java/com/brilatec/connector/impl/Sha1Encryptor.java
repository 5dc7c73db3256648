/*
 * Hashes a password with SHA-1 and returns the 20-byte digest as 40 lowercase hex digits; a
 * missing SHA1 algorithm is rethrown as an unchecked exception.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Encryptor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implementation of the {@link Encryptor} using the SHA1 algorithm.
 * 
 */
public class Sha1Encryptor extends Encryptor {

  /**
   * {@inheritDoc}
   */
  @Override
  public String encrypt(final String pwd) {
    final MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Cannot get SHA1 encoding algorithm", e);
    }
    // The bytes come from the platform default charset.
    md.update(pwd.getBytes());
    byte[] raw = md.digest();
    StringBuffer hexStr = new StringBuffer();
    for (int i = 0; i < raw.length; i++) {
      // Adding 0x100 forces three hex digits and the first is dropped: byte -1 gives 511, "1ff",
      // then "ff"; byte 5 gives "105", then "05".
      hexStr.append(Integer.toString((raw[i] & 0x000000FF) + 0x100, 16).substring(1));
    }
    return hexStr.toString();
  }

}
