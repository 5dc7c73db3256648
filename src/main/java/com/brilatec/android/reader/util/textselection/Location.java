/*
 * Represents one position in the document through a nonzero native handle. The page position and
 * bookmark string are each fetched from native code on first request and cached. compareTo orders
 * two live locations natively, and compareLocations orders bookmark strings without handles, which
 * TextRange relies on. release frees the handle and zeroes it.
 */
package com.brilatec.android.reader.util.textselection;

import de.akquinet.android.androlog.Log;

public class Location implements Comparable<Location>
{
	private static final String TAG = Location.class.getSimpleName();
    private long mHandle = 0;
    /**
     * -1 marks a page position that has not yet been fetched.
     */
    private double mPagePosition = -1;
    private String mBookmark = null;


    public Location(long handle) throws Exception
    {
    	if (handle == 0)
    	{
    		throw new Exception("No native object to attach to!");
    	}

        mHandle = handle;
    }

    public double getPagePosition()
    {
    	// After release the handle is zero, so a value cached earlier is still returned, and
    	// otherwise -1 is returned.
    	if ((mHandle != 0) && (mPagePosition == -1))
    	{
    		mPagePosition = getPagePositionNative(mHandle);
    	}

    	return mPagePosition;
    }
    
    private native double getPagePositionNative(long handle);

    public String getBookmark()
    {
    	if ((mHandle != 0) && (mBookmark == null))
    	{
    		Log.i( this, "NATIVE: getBookmarkNative() " + Thread.currentThread().getId() );
    		mBookmark = getBookmarkNative(mHandle);
    	}

    	return mBookmark;
    }

    private native String getBookmarkNative(long handle);

    @Override
    public int compareTo( Location location )
    {
    	// -2 stays as a sentinel when either handle is zero, so comparing a released location
    	// throws below. Native results outside -1..1 also throw.
    	int nReturn = -2;

    	if (mHandle != 0)
    	{
    		if (location.getHandle() != 0)
    		{
    			nReturn = compareNative(mHandle, location.getHandle());
    		}
    	}

    	if ((nReturn < -1) || (nReturn > 1))
    	{
    		throw new RuntimeException("compareNative failed");
    	}

    	return nReturn;
    }
    
    public static int compareLocations(String strLeft, String strRight)
    {
    	return compareLocationsNative(strLeft, strRight);
    }

    private native int compareNative(long handle1, long handle2);
    private static native int compareLocationsNative(String strLeftBookmark, String strRightBookmark);

    public long getHandle()
    {
        return mHandle;
    }

    public void release()
    {
    	if (mHandle != 0)
    	{
    		releaseNative(mHandle);
    	}

        mHandle = 0;
    }


    private native void releaseNative(long handle);
}
