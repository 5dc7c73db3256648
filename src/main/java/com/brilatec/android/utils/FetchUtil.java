/*
 * Downloads an image over a URLConnection, rejects it when the announced content length exceeds a
 * byte limit read from integer resources, decodes it as RGB_565 and can shrink it for grid
 * display. The four public entry points only pick the limit and an optional target size, then
 * funnel into fetchBitmap, which calls doFetch and turns IOExceptions into a null result. All
 * entry points are synchronized on the class, so the shared decode buffer is never used by two
 * fetches at once.
 */
package com.brilatec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilatec.android.R;

import de.akquinet.android.androlog.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Utility to fetch and decode bitmaps from a specified URL.
 */
public class FetchUtil {

    /**
     * Handed to BitmapFactory as its scratch buffer; sharing it works only because every path to
     * doFetch holds the class lock.
     */
    private static byte[] tempStorage = new byte[32 * 1024]; // use within one thread only!
  
  /**
   * Returns an image for the given URL. Fails if the image is larger than the large bitmap size limit.
   */
  public synchronized static Bitmap fetchLargeBitmap(URL url, Context context) {
      int bitmapSizeLimit = context.getResources().getInteger(R.integer.bitmap_size_limit_large);
    return fetchBitmap( url, bitmapSizeLimit, null);
  }
  
  /**
   * Returns an image for the given URL. Fails if the image is larger than the small bitmap size limit.
   */
  public synchronized static Bitmap fetchSmallBitmap(URL url, Context context) {
      int bitmapSizeLimit = context.getResources().getInteger(R.integer.bitmap_size_limit_small);
    return fetchBitmap( url, bitmapSizeLimit, null);
  }
  
  public synchronized static Bitmap fetchSmallScaledBitmap(URL url, Context context) {
      int bitmapSizeLimit = context.getResources().getInteger(R.integer.bitmap_size_limit_small);
      // The grid column width is passed as the target size; see doFetch for how it is applied.
      int scaleDownWidth = context.getResources().getDimensionPixelSize(R.dimen.library_activity_grid_column_width);
      return fetchBitmap(url, bitmapSizeLimit, scaleDownWidth);
  }
  
  public synchronized static Bitmap fetchLargeScaledBitmap(URL url, Context context) {
      int bitmapSizeLimit = context.getResources().getInteger(R.integer.bitmap_size_limit_large);
      int scaleDownWidth = context.getResources().getDimensionPixelSize(R.dimen.library_activity_grid_column_width);
      return fetchBitmap(url, bitmapSizeLimit, scaleDownWidth);
  }

  /**
   * Returns an image for the given URL. Fails if the image is larger than the given size limit.
   */
  private synchronized static Bitmap fetchBitmap(URL url, int bitmapSizeLimit, Integer scaleDownWidth) {
    Bitmap result = null;
    
    try {
      result = doFetch(  url, bitmapSizeLimit, scaleDownWidth);
    } catch (java.io.EOFException e) {
        Log.d("ignore EOFException and retry download ");
        try {
            result =  doFetch(  url, bitmapSizeLimit, scaleDownWidth);
        } catch (IOException e2){
            Log.e("FetchUtil", "Unable to fetch bitmap: ", e2);
        }
        
    } catch (IOException e) {
      Log.e("FetchUtil", "Unable to fetch bitmap: ", e);
    }
    
    return result;
  }


private static Bitmap doFetch(final URL imageUrl, int bitmapSizeLimit, Integer scaleDownWidth) throws IOException, java.io.EOFException  {
    Bitmap result = null;
    InputStream is = null;
    
    URLConnection conn = imageUrl.openConnection();
    conn.connect();

    // getContentLength returns -1 when the server sends no length, which passes this check, so
    // images of unknown size are decoded regardless of the limit.
    if(conn.getContentLength() > bitmapSizeLimit) {
      Log.e("Not returning image, it is too big: " + imageUrl.toExternalForm() + " size: " + conn.getContentLength());
    } else {
	  Log.i("Returning fetched image: " + imageUrl.toExternalForm() + " size: " + conn.getContentLength());
      is = conn.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is, 8192);
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inDither = false;
      options.inPurgeable = true;
      options.inInputShareable = false;
      options.inTempStorage = tempStorage;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      result = BitmapFactory.decodeStream(bis, null, options);
      
      if(result != null) {
          if(scaleDownWidth != null) {
              if(scaleDownWidth < result.getWidth()) {
                  Log.i("Scaling fetched image: " + imageUrl.toExternalForm() + " scaledWidth: " + scaleDownWidth);
                  
                  Bitmap og = result;
                  
                  // Aspect ratio as width over height. For an 800x1200 image and a target of 200
                  // this is 0.667, giving a 133x200 result, so the target size becomes the new
                  // height and the width follows the ratio.
                  final float scaleFactor = ((float) og.getWidth()) / ((float) og.getHeight());

                  
                  result = Bitmap.createScaledBitmap(og, (int) (scaleDownWidth * scaleFactor), scaleDownWidth, true);
                  
                  // The original is no longer referenced once the scaled copy exists, so its pixel
                  // memory is released right away.
                  og.recycle();
              }
          }
      }
      
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(is);
      tempStorage = null;
    }
    
    return result;
}
}
