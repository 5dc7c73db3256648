package com.brilatec.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Debug;

import de.akquinet.android.androlog.Log;

/**
 * Static helpers for recoloring, memory-checking and downscaling bitmaps.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Gray out a bitmap
     * @param src the source bitmap
     * @return a new bitmap
     */
    public static Bitmap grayOut(Bitmap src) {

        // getConfig returns null for bitmaps in a non-public format. In that case the source
        // itself is returned unchanged, not a grayed copy.
        Bitmap.Config srcConfig = src.getConfig();
        if(srcConfig != null) {
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), srcConfig);
            Canvas c = new Canvas(result);
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // setBrightness replaces the whole matrix, so it must run before the saturation step.
            // postConcat applies saturation 0 after the +100 offset. For example, (50, 50, 50)
            // becomes (150, 150, 150) and then gray.
            setBrightness(cm, 100);
            ColorMatrix saturationMatrix = new ColorMatrix();
            saturationMatrix.setSaturation(0);
            cm.postConcat(saturationMatrix);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            c.drawBitmap(src, 0, 0, p);
            return result;
        } else {
            return src;
        }
    }

    /**
     * Invert a bitmap
     * @param src the source bitmap
     * @return an inverted bitmap
     */
    public static Bitmap invert(Bitmap src) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas c = new Canvas(result);
        Paint p = new Paint();

        // Each color channel becomes 255 - c; for example, red 200 becomes 55. The alpha row
        // computes a + 255, which is clamped to 255, so the result is fully opaque.
        ColorMatrix cm = new ColorMatrix(new float[] { //
                -1, 0, 0, 0, 255, //
                        0, -1, 0, 0, 255, //
                        0, 0, -1, 0, 255, //
                        0, 0, 0, 1, 255, //
                });

        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, p);
        return result;
    }

    /**
     * Adds the same offset to all four channels, alpha included. Any earlier content of cm is
     * discarded.
     */
    private static void setBrightness(ColorMatrix cm, float brightness) {
        float scale = brightness;
        cm.set(new float[] { //
                1, 0, 0, 0, scale, //
                        0, 1, 0, 0, scale, //
                        0, 0, 1, 0, scale, //
                        0, 0, 0, 1, scale, //
                });
    }


    /**
     * A 2 MiB margin kept free on top of the requested size.
     */
    private static final long HEAP_PADDING = 2 * 1024 * 1024;

    /**
     * Checks if the bitmap (given params) fits in memory
     * @param width the bitmap width
     * @param height the bitmap height
     * @param bytesPerPixel the size per pixel in bytes
     * @return true, if a bitmap of dimensions width x height, and 'bytesPerPixel' bytes per pixel fits into memory, false otherwise
     */
    public static boolean checkBitmapFitsInMemory(long width, long height, int bytesPerPixel) {

        // Plain product of the three arguments. For example, 1000 × 1000 × 4 = 4,000,000, and that
        // number is compared as it is below.
        long requestedSize = width * height * bytesPerPixel;

        long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        long nativeHeapSize = Debug.getNativeHeapSize();

        Log.d(TAG, String.format("requested size: %d\nnativeHeapSize: %d\nnativeHeapAllocatedSize: %d\nnativeHeapFreeSize: %d\nheapPadding: %d", requestedSize, nativeHeapSize, nativeHeapAllocatedSize, nativeHeapFreeSize, HEAP_PADDING));


        // The bitmap counts as fitting only if requested size + allocated native heap + padding is
        // strictly below the VM's maxMemory.
        if (requestedSize + nativeHeapAllocatedSize + HEAP_PADDING >= Runtime.getRuntime().maxMemory()) {
            Log.d(TAG, "Bitmap DOES NOT FIT in memory!");
            return false;
        } else {
            Log.d(TAG, "Bitmap fits in memory!");
            return true;
        }
    }

    /**
     * Scales the bitmap down and recycles the original one.
     *
     * @param bitmap the bitmap to scale down
     * @param downsizeSize
     *          factor 2 reduces resulting byte size to ~ half
     * @return the scaled bitmap
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, double downsizeSize) {
        // Byte size scales with area, so each side is divided by the square root. A factor of 2
        // turns 1000×800 into 708×566 (ceil of 707.1 and 565.7), about half the pixels.
        double downsizeFactor = Math.sqrt(downsizeSize);
        double newWidth = bitmap.getWidth() / downsizeFactor;
        double newHeight = bitmap.getHeight() / downsizeFactor;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(newWidth),
                (int) Math.ceil(newHeight), false);
        // The passed bitmap is recycled, so the caller must not draw or read it after this call.
        // createScaledBitmap hands back the same bitmap when the size stays, and that one is kept.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }




}
