/*
 * Wraps a native content iterator identified by a nonzero handle and steps through document text
 * one string at a time with next and previous, passing ContentIteratorFlags values to native code.
 * The two collapse helpers build short text snippets from those steps, and getCurrentLocation
 * wraps the iterator's position as a Location. Call release when done with the handle.
 */
package com.brilatec.android.reader.util.textselection;

import android.text.TextUtils;

import de.akquinet.android.androlog.Log;

public class ContentIterator
{
	private static final String TAG = ContentIterator.class.getSimpleName();
	private long mHandle = 0;


	public ContentIterator(long handle) throws IllegalArgumentException
	{
		if (handle == 0)
		{
			throw new IllegalArgumentException("No native object to attach to!");
		}

		mHandle = handle;
	}


	public void release()
	{
		releaseNative(mHandle);
	}


	private native void releaseNative(long handle);


	public String next(int flags)
	{
		return nextNative(mHandle, flags);
	}


	private native String nextNative(long handle, int flags);


	/**
	 * Counts steps, not output characters: each non-whitespace unit, or the first unit of a
	 * whitespace run, adds one and later whitespace units in that run are skipped. Stops early on
	 * a null or empty step. For units "a", " ", " ", "b" and charCount 3 it appends "a", " ", "b"
	 * and returns "a b".
	 */
	public String getNextNCharsAndCollapseWhitespace(int charCount)
	{
		Log.d(TAG, "Entered ContentIterator.getNextNChars");

		int nCharCount = 0;
		StringBuilder stringBuilder = new StringBuilder();
		String strLastNext = next(ContentIteratorFlags.NONE);
		String strNext = strLastNext;

		while (nCharCount < charCount)
		{
			if ((strLastNext != null) && (strLastNext.matches("\\s")))
			{
				while ((strNext != null) && (strNext.matches("\\s")))
				{
					strNext = next(ContentIteratorFlags.NONE);
				}
			}

			if (TextUtils.isEmpty(strNext))
			{
				break;
			}

			stringBuilder.append(strNext);
			strLastNext = strNext;
			nCharCount++;
			strNext = next(ContentIteratorFlags.NONE);
		}


		Log.d(TAG, "Leaving ContentIterator.getNextNChars");

		// Collapses any remaining whitespace runs, such as multi-character units, into one space.
		return  stringBuilder.toString().replaceAll("\\s+", " ");
	}


	public String previous(int flags)
	{
		return previousNative(mHandle, flags);
	}


	private native String previousNative(long handle, int flags);


	/**
	 * Mirrors the forward helper but prepends each unit. Because strLastPrevious starts null, a
	 * whitespace unit met first is kept and only trimmed by the final regex.
	 */
	public String getPreviousNCharsAndCollapseWhitespace(int charCount)
	{
		Log.d(TAG, "Entered ContentIterator.getPreviousNChars");

		int nCharCount = 0;
		StringBuilder stringBuilder = new StringBuilder();
		String strLastPrevious = null;
		String strPrevious = previous(ContentIteratorFlags.NONE);

		while (nCharCount < charCount)
		{
			if ((strLastPrevious != null) && (strLastPrevious.matches("\\s")))
			{
				while ((strPrevious != null) && (strPrevious.matches("\\s")))
				{
					strPrevious = previous(ContentIteratorFlags.NONE);
				}
			}

			if (TextUtils.isEmpty(strPrevious))
			{
				break;
			}

			stringBuilder.insert(0, strPrevious);
			strLastPrevious = strPrevious;
			nCharCount++;
			strPrevious = previous(ContentIteratorFlags.NONE);
		}

		Log.d(TAG, "Leaving ContentIterator.getPreviousNChars");

		// The second replace removes one leading whitespace character left after collapsing.
		return  stringBuilder.toString().replaceAll("\\s+", " ").replaceAll("^\\s", "");
	}


	/**
	 * Returns null instead of throwing when native code yields a zero handle, since the Location
	 * constructor throws and the exception is caught and logged.
	 */
	public Location getCurrentLocation()
	{
		Location loc = null;

		try
		{
			loc =  new Location(getCurrentLocationNative(mHandle));
		}
		catch( Exception e )
		{
			Log.e(TAG, e.getMessage());
		}

		return loc;
	}


	private native long getCurrentLocationNative(long handle);
}
