package com.brilatec.android.beagle.util;

/**
 * Class providing Base64 utility methods.
 */
public final class Base64 {
	
	/**
	 * Maximal size of a string which can be {@link #encode(String)}d or {@link #decode(String)}d.
	 */
	public static final int MAX_STRING_SIZE = 96;
	
	/**
	 * Each 3 input bytes become 4 Base64 characters, so 96 bytes give 4 * (96 / 3) = 128
	 * characters.
	 */
	public static final int MAX_BASE64_SIZE = 4 * (MAX_STRING_SIZE / 3);

	static {
		// The native methods below are bound from this library when the class is first
		// initialised.
		System.loadLibrary("beagle");
	}

	/**
	 * Encodes a given string. The string should have less than {@link #MAX_STRING_SIZE} bytes.
	 * @param str string to encode
	 * @return encoded string
	 */
	public static native String encode(String str);

	/**
	 * Decodes a given string. The string should have less than {@link #MAX_BASE64_SIZE} bytes.
	 * @param str string to decode
	 * @return decoded string
	 */
	public static native String decode(String str);

	/**
	 * Encodes a given string for URLs.
	 * @param str string to encode
	 * @return encoded string
	 */	
	public static native String encodeURL(String str);

	/**
	 * Decodes a given string from an URL.
	 * @param str string to decode
	 * @return decoded string
	 */	
	public static native String decodeURL(String str);
	
}
