/*
 * Loads document cover bitmaps into ImageViews, first from a 30-entry in-memory cache and
 * otherwise through tasks on a 10-thread pool. A pool task resolves the bitmap through getBitmap.
 * For a remote URL, getBitmap checks a disk cache folder and then fetches small and large
 * variants. For a local document, it reads files from the documents or SD card folder, and it
 * falls back to a placeholder. Results are scaled down if oversized, stored in the memory cache,
 * and posted to the UI thread, where the view's tag must still match the document id. The disk
 * cache is trimmed, oldest modification first, once its tracked size passes a limit.
 */
package com.brilatec.android.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.widget.ImageView;

import com.brilatec.android.R;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.utils.FetchUtil;
import com.brilatec.connector.impl.TxtrDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class CoverImageLoader {

    private Context mContext;
    private BitmapCache mCoverImagesCache;
    private ExecutorService mExecutorService;
    private CoverImageLoaderListener mCoverImageLoaderListener;
    /**
     * Byte threshold for the cover disk cache: once the tracked size exceeds 2,000,000, cleanCache
     * deletes files until the total drops below CLEANTOCACHEFOLDERSIZE (1,000,000).
     */
    private int MAXCACHEFOLDERSIZE = 2000000;
    private int CLEANTOCACHEFOLDERSIZE = 1000000;
    /**
     * Running byte total of the disk cache folder; zero means it has not been measured yet, so the
     * next save sums the folder's files first.
     */
    private int cacheDirSize = 0;
    private static final String CACHEFOLDER = "/covers";
    /**
     * Shared 32 KB decode buffer; decodeFile is synchronized, so only one decode uses it at a
     * time.
     */
    private static byte[] tempStorage = new byte[32768];

    /**
     * The context must be an Activity, because finished tasks post their result with
     * Activity.runOnUiThread.
     */
    public CoverImageLoader(Context context) {
        mContext = context;
        mExecutorService = Executors.newFixedThreadPool(10);
        mCoverImagesCache = new BitmapCache(30);

    }

    public void setCoverImageLoaderListener(CoverImageLoaderListener coverImageLoaderListener) {
        mCoverImageLoaderListener = coverImageLoaderListener;
    }

    /**
     * Loads cover image for specified document
     *
     * @param coverImageView ImageView where cover image should be set
     * @param docId          Document Id
     * @param iconUrl        document image URL from metadata
     */
    public void loadCoverImage(ImageView coverImageView, String docId, URL iconUrl, TxtrDocument.IconSize iconDimensions) {
        // A memory-cache hit is applied right away on the calling thread; a miss is resolved on
        // the pool and applied later.
        Bitmap coverImage = mCoverImagesCache.getBitmapFromCache(docId);

        if (coverImage != null) {
            if (mCoverImageLoaderListener != null) {
                mCoverImageLoaderListener.onCoverImageLoaded(coverImage, coverImageView);
            }
            coverImageView.setImageBitmap(coverImage);
        } else {
            submit(new CoverImageLoadingTask(coverImageView, docId, iconUrl, iconDimensions));
        }
    }

    private void submit(Runnable imageLoadingRunnable) {
        mExecutorService.submit(imageLoadingRunnable);
    }

    private void stop() {
        mExecutorService.shutdown();
    }


    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    /**
     * Loads bitmap image for the specified docId
     *
     * @param docId
     * @param imageURL image URL from metadata
     * @return
     */
    private synchronized Bitmap getBitmap(String docId, URL imageURL, TxtrDocument.IconSize iconDimensions) {
        Bitmap coverBitmap = null;

        if (imageURL != null) {
            File cacheDirectory = new File(mContext.getCacheDir(), CACHEFOLDER);
            try {
                // mkdir returns false if the folder already exists; the result is ignored, and if
                // creation failed the lookup below simply misses.
                cacheDirectory.mkdir();
            } catch (SecurityException e) {
                Log.e(this, "SecurityException while creating cache folder" + e.getMessage());
            }

            coverBitmap = getBitmapFromCacheDir(cacheDirectory, docId, iconDimensions);

            if (coverBitmap != null) {
                return coverBitmap;
            }
            // Only a bitmap fetched from the network is written to the disk cache, under the same
            // docId-size file name that the lookup above uses.
            coverBitmap = FetchUtil.fetchSmallBitmap(imageURL, mContext);
            if (coverBitmap != null) {
                saveBitmapToCacheDir(cacheDirectory, docId, iconDimensions, coverBitmap);
                return coverBitmap;
            }

            // Tried only when the small fetch returns null; a result is cached under the same
            // name.
            coverBitmap = FetchUtil.fetchLargeBitmap(imageURL, mContext);
            if (coverBitmap != null) {
                saveBitmapToCacheDir(cacheDirectory, docId, iconDimensions, coverBitmap);
                return coverBitmap;
            }

        } else {
            // load local image
            File directory = mContext.getDir("documents", Context.MODE_PRIVATE);

            // The SD card folder replaces the private documents folder only when the setting is on
            // and external storage is writable.
            if (Settings.getInstance(mContext).isUseSdCard()) {
                File sdCard = Environment.getExternalStorageDirectory();
                if (sdCard.canWrite()) {
                    directory = new File(sdCard,
                            mContext.getString(R.string.sdcard_cache_directory));
                }
            }

            coverBitmap = getBitmapFromLocalDir(directory, docId, iconDimensions);
            if (coverBitmap != null) {
                return coverBitmap;
            }
        }
        // no bitmap returned, return default placeholder bitmap
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.document_placeholder_plain);
    }

    /**
     * For id 42 this tries 42-<size>-cover.jpg, then 42-cover.jpg, then 42-cover.png. It returns
     * null when none of these exists, but returns the placeholder when the folder itself is
     * missing.
     */
    private Bitmap getBitmapFromLocalDir(File directory, String docId, TxtrDocument.IconSize iconDimensions) {
        Bitmap coverBitmap;
        if (directory != null && directory.exists()) {
            String imageFilePath;
            File imageFile = new File(directory, docId + "-" + iconDimensions.name() + "-cover.jpg");
            if (imageFile.exists()) {
                imageFilePath = imageFile.getAbsolutePath();
                coverBitmap = decodeFile(imageFilePath);
            } else {
                imageFile = new File(directory, docId + "-cover.jpg");
                if (!imageFile.exists()) { // must be a PNG
                    imageFile = new File(directory, docId + "-cover.png");
                }

                if (imageFile.exists()) {
                    imageFilePath = imageFile.getAbsolutePath();
                    coverBitmap = decodeFile(imageFilePath);
                } else {
                    coverBitmap = null;
                    Log.d(this, "Cannot find local cover for " + docId);
                }
            }
        } else {
            coverBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.document_placeholder_plain);

        }
        return coverBitmap;
    }

    /**
     * Checks for thumbnail in cacheDir and return bitmap if image file is found
     *
     * @param cacheDir
     * @param docId
     * @return null if thumbnail bitmap isn't cached yet
     */
    private Bitmap getBitmapFromCacheDir(File cacheDir, String docId, TxtrDocument.IconSize mIconSize) {
        // A hit updates the file's last-modified time, so cleanCache, which deletes the
        // oldest-modified files first, treats recently shown covers as recently used.
        File cachedFiled = new File(cacheDir, docId + "-" + mIconSize.name() + "-cover.jpg");
        if (cachedFiled.exists()) {
            Bitmap bitmap = decodeFile(cacheDir + "/" + docId + "-" + mIconSize.name() + "-cover.jpg");
            cachedFiled.setLastModified(System.currentTimeMillis());
            return bitmap;
        }
        return null;
    }

    /**
     * Writes the bitmap as JPEG at quality 80, then updates the size counter and trims the folder
     * if the limit is passed.
     */
    private void saveBitmapToCacheDir(File cacheDirectory, String docId, TxtrDocument.IconSize mIconSize, Bitmap coverBitmap) {
        File imgFile = new File(cacheDirectory + "/" + docId + "-" + mIconSize.name() + "-cover.jpg");
        FileOutputStream outStream = null;

        if (coverBitmap != null) {
            try {
                outStream = new FileOutputStream(imgFile);
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            } catch (FileNotFoundException e) {
                Log.e(this, "FileNotFoundException while writing cover bitmap to cache folder " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(outStream);
            }
        }
        // determine size of cacheDirectory
        if (cacheDirSize == 0) {
            File[] cacheDirectoryEntries = cacheDirectory.listFiles();
            if (cacheDirectoryEntries != null) {
                for (File f : cacheDirectoryEntries) {
                    cacheDirSize += f.length();
                }
            }
        }
        cacheDirSize += imgFile.length();

        cleanCache(cacheDirectory, MAXCACHEFOLDERSIZE, CLEANTOCACHEFOLDERSIZE);
    }

    /**
     * This method checks the size of the folderToClean.
     * If the size is bigger than maxCacheDirSize
     * it will delete the Files
     * 
     * @param folderToCleanUp
     */
    private void cleanCache(File folderToCleanUp, int maxCacheDirSize, int minCacheDirSize) {
        if (cacheDirSize > maxCacheDirSize) {
            Log.d(this, "Cleaning thumbnail cache folder due to size " + cacheDirSize + " > " + maxCacheDirSize);
            File[] files = folderToCleanUp.listFiles();

            // Files are deleted in this order, least recently modified first.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

            // Delete Files from the folderToCleanUp until cacheDirSize is smaller than
            // minCacheDirSize
            for (File file : files) {
                cacheDirSize -= file.length();

                file.delete();
                // Checked after each deletion, so the loop stops at the first file that brings the
                // total under minCacheDirSize.
                if (cacheDirSize < minCacheDirSize) {
                    break;
                }
            }
            Log.i(this, "Cache cleaned! Actual size: " + cacheDirSize);
        }
    }


    /**
     * RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of alpha. Returns null if
     * the file cannot be opened or decoded.
     */
    private synchronized Bitmap decodeFile(String coverImagePath) {
        Bitmap b = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = tempStorage;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        File file = new File(coverImagePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException e) {
            Log.e(this, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        // CHECKSTYLE:OFF custom Optimization
        tempStorage = null;
        // CHECKSTYLE:ON
        return b;
    }


    /**
     * Invoked just before the bitmap is set on the view, on the UI thread for pool results or on
     * the caller's thread for memory-cache hits.
     */
    public interface CoverImageLoaderListener {
        public void onCoverImageLoaded(Bitmap coverBitmap, ImageView coverImageView);
    }

    /**
     * Runs on the pool: it resolves the bitmap, scales it, caches it in memory, then hands it to
     * the UI thread.
     */
    private class CoverImageLoadingTask implements Runnable {

        ImageView mImageView;
        String mDocumentId;
        URL mImageUrl;
        TxtrDocument.IconSize mIconSize;

        public CoverImageLoadingTask(ImageView imageView, String docId, URL imageUrl, TxtrDocument.IconSize iconSize) {
            mImageView = imageView;
            mDocumentId = docId;
            mImageUrl = imageUrl;
            mIconSize = iconSize;
            // The tag is set on the submitting thread, so a later request for another document on
            // the same recycled view replaces it before this task finishes.
            imageView.setTag(mDocumentId); // for view recycling check in the
            // UI thread later
        }

        @Override
        public void run() {

            Bitmap coverImageBitmap = getBitmap(mDocumentId, mImageUrl, mIconSize);


            // BitmapFactory doesn't scale images after decoding if the drawing canvas is smaller than the
            // bitmap size. Thus we need to scale too large images ourself.
            if (coverImageBitmap.getHeight() > 800 && coverImageBitmap.getWidth() > 600) {
                int width = coverImageBitmap.getWidth();
                int height = coverImageBitmap.getHeight();
                float scaleWidth = ((float) 428) / width;
                float scaleHeight = ((float) 600) / height;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);

                coverImageBitmap = Bitmap.createBitmap(coverImageBitmap, 0, 0, width, height, matrix, true);
            }

            if (coverImageBitmap != null) {
                // cache bitmap
                mCoverImagesCache.addBitmapToCache(coverImageBitmap, mDocumentId);

                final Bitmap bitmapForUi = coverImageBitmap;

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // Skips the update if the view has since been reused for another document,
                        // because its tag no longer matches.
                        if (mImageView.getTag().toString().equals(mDocumentId)) {
                            if (mCoverImageLoaderListener != null) {
                                mCoverImageLoaderListener.onCoverImageLoaded(bitmapForUi, mImageView);
                            }

                            mImageView.setImageBitmap(bitmapForUi);
                        }
                    }
                });
            }
        }

    }

    /**
     * In-memory bitmap store that evicts in insertion order: re-adding a key moves it to the end
     * of mKeys, while reads leave the order unchanged.
     */
    private class BitmapCache {

        private static final int DEFAULT_MAX_CACHE_SIZE = 30;
        private HashMap<String, Bitmap> mCache;
        private LinkedList<String> mKeys;
        private final int mMaxCacheSize;

        public BitmapCache(int maxCacheSize) {
            mCache = new HashMap<String, Bitmap>();
            mKeys = new LinkedList<String>();

            // A non-positive size falls back to DEFAULT_MAX_CACHE_SIZE.
            if (maxCacheSize > 0) {
                mMaxCacheSize = maxCacheSize;
            } else {
                mMaxCacheSize = DEFAULT_MAX_CACHE_SIZE;
            }
        }

        public synchronized void addBitmapToCache(Bitmap bitmapToCache, String documentIdForBitmap) {
            // Removing and then appending keeps each id in mKeys once, so mKeys and mCache hold
            // the same keys and have the same size.
            mKeys.remove(documentIdForBitmap);
            mKeys.add(documentIdForBitmap);
            mCache.put(documentIdForBitmap, bitmapToCache);

            // With a limit of 30, adding a 31st distinct id removes the oldest-added id from both
            // structures.
            if (mKeys.size() > mMaxCacheSize) {
                String keyToRemove = mKeys.removeFirst();
                if (mCache.size() > mMaxCacheSize) {
                    mCache.remove(keyToRemove);
                }
            }
        }

        public synchronized Bitmap getBitmapFromCache(String documentId) {
            return mCache.get(documentId);
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                mCache.clear();
                mKeys.clear();
            } finally {
                super.finalize();
            }
        }
    }
}
