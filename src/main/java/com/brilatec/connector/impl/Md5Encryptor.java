/*
 * Converts a password into the lowercase hexadecimal MD5 digest of its bytes in the platform
 * default charset, 32 characters long.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Encryptor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Encryptor extends Encryptor
{

	@Override
	public String encrypt(final String pwd)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Cannot get MD5 encoding algorithm", e);
		}
		md.update(pwd.getBytes());
		final byte raw[] = md.digest();
		final StringBuffer hexStr = new StringBuffer();
		for (int i = 0; i < raw.length; i++)
		{
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1 to keep
			// zero padding: byte 0x0a gives 0x10a, "10a", then "0a".
			hexStr.append(Integer.toString((raw[i] & 0xff) + 0x100, 16).substring(1));

		}
		return hexStr.toString();
	}
}
