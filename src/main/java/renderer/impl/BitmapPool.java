package renderer.impl;

import android.graphics.Bitmap;

import com.brilatec.android.utils.BitmapUtil;

import de.akquinet.android.androlog.Log;

/**
 * Encapsulates a pool of {@link Bitmap}s. The pool consists of a circular
 * array of size <em>size</em>; {@link #previous()} and {@link #next()} move
 * the current slot, and {@link #getBitmap(int, int)} replaces the bitmap in
 * the current slot with a new one.
 */
class BitmapPool {

  /** Tag of this class for logging purposes. */
  private static final String TAG = BitmapPool.class.getSimpleName();

  private Bitmap[] pool;

  private int currentIndex = 0;

  /**
   * Constructor that creates a pool of the given size. The bitmaps themselves
   * are created on demand.
   *
   * @param size number of slots, must be greater than 0
   */
  BitmapPool(int size) {
    if (size < 1) {
      throw new IllegalArgumentException("Expecting size > 0");
    }

    pool = new Bitmap[size];
  }

  /**
   * Recycles the bitmap in the current slot and puts a new one of the given
   * width and height there. Getting a bitmap from this method and caching it
   * somewhere is bad practice, this can result in your Bitmap being recycled
   * underneath you.
   * @param width width of the bitmap
   * @param height height of the bitmap
   * @return the new bitmap, or null if none could be created
   */
  Bitmap getBitmap(int width, int height) {
    Bitmap result = null;
    // The slot always gets a newly created bitmap or stays with its old one recycled. Callers must
    // use only the returned reference.
    Bitmap oldBitmap = pool[currentIndex];

    if (oldBitmap != null && oldBitmap.getWidth() == width &&
        oldBitmap.getHeight() == height) {
      // Same size: recycle the old bitmap and create a fresh one
      oldBitmap.recycle();
      // Even at the same size a fresh bitmap is allocated, so the old reference is invalid.
      pool[currentIndex] = Bitmap
          .createBitmap(width, height, Bitmap.Config.ARGB_8888);
      result = pool[currentIndex];
    } else {
      // Create a new bitmap, recycle the currently used one first
      if (oldBitmap != null) {
        oldBitmap.recycle();
      }

      // The memory check runs before the size check. On either failure null is returned, and the
      // old bitmap has already been recycled.
      if (!BitmapUtil.checkBitmapFitsInMemory(width, height, 2)) {
        Log.e(this, "Not creating a new Bitmap to avoid out-of-memory crash!");
        return result;
      } else if (width <= 0 || height <= 0) {
        Log.e(this, "Not creating a new Bitmap, width and height must be > 0!");
        return result;
      }

      pool[currentIndex] = Bitmap
          .createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Log.i(this, "New bitmap created.");
      result = pool[currentIndex];
      // After this call, the old reference is invalid and the user should ALWAYS
      // use the result from this call!
    }

    return result;
  }

  void previous() {
    // Wraps backwards: with 3 slots, previous from 0 goes to 2.
    currentIndex--;
    if (currentIndex < 0) {
      currentIndex = pool.length - 1;
    }
  }

  void next() {
    // Wraps forwards: with 3 slots, next from 2 goes to 0.
    currentIndex = (currentIndex + 1) % pool.length;
  }

  void shutdown() {
    for (int i = 0; i < pool.length; i++) {
      Bitmap bitmap = pool[i];

      if (bitmap != null) {
        bitmap.recycle();
        pool[i] = null;
      }
    }

    // After shutdown every other method throws, because pool is null.
    pool = null;
  }

}
