/*
 * Wraps a native text range handle. Each call to getStartLocation or getEndLocation creates a new
 * Location around a native handle, and that Location throws if native code returns zero. release
 * frees the range and zeroes its handle.
 */
package com.brilatec.android.reader.util.textselection;

import de.akquinet.android.androlog.Log;

public class Range
{
	private static final String TAG = Range.class.getSimpleName();
	private long mHandle = 0;

	public Range(long handle) throws IllegalArgumentException
	{
		if (handle == 0)
		{
			throw new IllegalArgumentException("No native object to attach to!");
		}

		mHandle = handle;
	}


	public void release()
	{
		Log.d(TAG, "Range.release() called!");

		if (mHandle != 0)
		{
			releaseNative(mHandle);
		}

		mHandle = 0;
	}


	private native void releaseNative(long handle);


	public Location getStartLocation() throws Exception
	{
		return new Location(getStartLocationHandle(mHandle));
	}


	private native long getStartLocationHandle(long handle);


	public Location getEndLocation() throws Exception
	{
		return new Location(getEndLocationHandle(mHandle));
	}


	private native long getEndLocationHandle(long handle);
}
