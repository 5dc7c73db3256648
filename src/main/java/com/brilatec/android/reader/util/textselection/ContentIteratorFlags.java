/*
 * Holds the iterator flag values passed to ContentIterator.next and previous. NONE is fixed at
 * zero and the other values are read from native code once, during class initialization, so the
 * native library must already be loaded before this class is first touched. The fields are plain
 * static ints.
 */
package com.brilatec.android.reader.util.textselection;

public final class ContentIteratorFlags
{
	public static int NONE, JOIN_ALPHA, JOIN_NUMERIC, IGNORE_TRAILING_SPACE, IGNORE_TRAILING_PUNCTUATION, IGNORE_SOFT_HYPHEN;
	static
	{
		NONE = 0;
		JOIN_ALPHA = initializeJoinAlpha();
		JOIN_NUMERIC = initializeJoinNumeric();
		IGNORE_TRAILING_SPACE = initializeIgnoreTrailingSpace();
		IGNORE_TRAILING_PUNCTUATION = initializeIgnoreTrailingPunctuation();
		IGNORE_SOFT_HYPHEN = initializeIgnoreSoftHyphen();
	}


	protected static final int initializeJoinAlpha()
	{
		return initializeJoinAlphaNative();
	}


	private static native int initializeJoinAlphaNative();

	protected static final int initializeJoinNumeric()
	{
		return initializeJoinNumericNative();
	}


	private static native int initializeJoinNumericNative();


	protected static final int initializeIgnoreTrailingSpace()
	{
		return initializeIgnoreTrailingSpaceNative();
	}


	private static native int initializeIgnoreTrailingSpaceNative();


	protected static final int initializeIgnoreTrailingPunctuation()
	{
		return initializeIgnoreTrailingPunctuationNative();
	}


	private static native int initializeIgnoreTrailingPunctuationNative();


	protected static final int initializeIgnoreSoftHyphen()
	{
		return initializeIgnoreSoftHyphenNative();
	}


	private static native int initializeIgnoreSoftHyphenNative();
}
