/*
 * Exposes the boxes of a native range handle, for example the rectangles covering the text, as a
 * count plus RectF values fetched by index. The transform flag is passed straight to native code.
 * getBox returns null and getBoxCount returns 0 when the handle is zero.
 */
package com.brilatec.android.reader.util.textselection;

import android.graphics.RectF;

public class RangeInfo
{
	private long mHandle = 0;

	public RangeInfo( long handle ) throws IllegalArgumentException
	{
		if (handle == 0)
		{
			throw new IllegalArgumentException("No native object to attach to!");
		}

		mHandle = handle;
	}


	public int getBoxCount()
	{
		return mHandle != 0? getBoxCountNative(mHandle) : 0;
	}

	private native int getBoxCountNative(long handle);


	public RectF getBox(int nIndex, boolean isWithTransform)
	{
		return mHandle != 0? (RectF)getBoxNative(mHandle, nIndex, isWithTransform) : null;

	}

	private native Object getBoxNative(long handle, int nIndex, boolean isWithTransform);

	public void release()
	{
		if (mHandle != 0)
		{
			releaseNative(mHandle);
		}
	}

	private native void releaseNative(long handle);
}
