/*
 * Keeps a fixed-length window of bitmaps in an array. addFirst and addLast rotate it one step and
 * overwrite the slot that wrapped around, recycling the bitmap it held. The clear, replace and
 * shutdown methods recycle whatever they drop. The ForReuse getters blank an end slot to white so
 * it can be drawn into again.
 */
package renderer.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapCache {

    private Bitmap[] mBitmaps;

    /**
     * Slots start empty, and the size stays fixed for the cache's lifetime.
     */
    BitmapCache(int size) {
        mBitmaps = new Bitmap[size];
    }

    Bitmap getBitmap(int position) {
        return mBitmaps[position];
    }

    int getSize() {
        return mBitmaps.length;
    }

    void shutdown() {
        // After this the array is gone; addFirst and rotateLeft check for that and then do
        // nothing.
        for (int i = 0; i < mBitmaps.length; i++) {
            final Bitmap bitmap = mBitmaps[i];
            if (bitmap != null) {
                bitmap.recycle();
                mBitmaps[i] = null;
            }
        }
        mBitmaps = null;
    }

    /*
	 * add has to be called BEFORE the bitmap is drawn with the according render
	 * methods!
	 */
    void addFirst(Bitmap bitmap) {
        // Example with [A, B, C]: rotateLeft gives [C, A, B], then C in slot 0 is recycled and
        // replaced, giving [new, A, B].
        rotateLeft();
        if (mBitmaps != null) {
            if (mBitmaps[0] == null) {
                setFirst(bitmap);
            } else {
                Bitmap old = mBitmaps[0];
                setFirst(bitmap);
                old.recycle();
            }
        }
    }

    void addLast(Bitmap bitmap) {
        // Mirror of addFirst: [A, B, C] rotates to [B, C, A], then A is recycled, giving [B, C,
        // new].
        rotateRight();
        if (mBitmaps[mBitmaps.length - 1] == null) {
            setLast(bitmap);
        } else {
            Bitmap old = mBitmaps[mBitmaps.length - 1];

            setLast(bitmap);
            old.recycle();
        }
    }

    void clearLast() {
        Bitmap old = mBitmaps[mBitmaps.length - 1];
        mBitmaps[mBitmaps.length - 1] = null;
        if (old != null) {
            old.recycle();
        }
    }

    void setFirst(Bitmap bitmap) {
        mBitmaps[0] = bitmap;
    }

    void clearFirst() {
        Bitmap old = mBitmaps[0];
        mBitmaps[0] = null;
        if (old != null) {
            old.recycle();
        }
    }

    void setLast(Bitmap bitmap) {
        mBitmaps[mBitmaps.length - 1] = bitmap;
    }

    /**
     * The slot must hold a bitmap, because the one being replaced is recycled.
     */
    void replaceBitmap(int position, Bitmap dst) {
        Bitmap swap;
        swap = mBitmaps[position];
        mBitmaps[position] = dst;
        swap.recycle();
    }

    void rotateLeft() {
        if (mBitmaps != null) {
            Bitmap last = mBitmaps[mBitmaps.length - 1];
            for (int i = mBitmaps.length - 1; i > 0; i--) {
                mBitmaps[i] = mBitmaps[i - 1];
            }
            mBitmaps[0] = last;
        }
    }

    void rotateRight() {
        Bitmap first = mBitmaps[0];
        for (int i = 0; i < mBitmaps.length - 1; i++) {
            mBitmaps[i] = mBitmaps[i + 1];
        }
        mBitmaps[getSize() - 1] = first;
    }

    /**
     * The last slot must hold a bitmap; it is cleared to white in place, and that same object is
     * returned.
     */
    Bitmap getLastForReuse() {
        // if you change this, you have to change it in getFirstForReuse too
        mBitmaps[getSize() - 1].eraseColor(Color.WHITE);
        return mBitmaps[getSize() - 1];
    }

    Bitmap getFirstForReuse() {
        // if you change this, you have to change it in getLastForReuse too
        mBitmaps[0].eraseColor(Color.WHITE);
        return mBitmaps[0];
    }

}
