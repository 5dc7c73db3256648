package com.brilatec.android.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;

import java.io.File;
import java.net.URL;

/**
 * Loads document thumbnails as Drawable or Bitmap and keeps them in a cache folder bounded by the
 * sizes set below.
 */
public interface ThumbnailCacheService {

    /**
     * Set the maximum size to store in the cache
     * 
     * @param size
     */
    public abstract void setMaxCacheFolderSize(int size);

    /**
     * Set the size to clean to the cache folder
     * 
     * @param size
     */
    public abstract void setCleanToCacheFolderSize(int size);

    /**
     * Retrieve the Drawable
     * 
     * @param file
     *            the file where store/retrieve the image
     * @param url
     *            the URL where eventually fetch the image
     * @param iconSize
     * @param localService
     */
    public abstract Drawable retrieveDrawableThumbnail(final String file, final URL url,
            final TxtrDocument.IconSize iconSize, LocalService localService);

    /**
     * Retrieve the thumbnail
     * 
     * @param context
     * @param service
     * @param document
     */
    public abstract Drawable retrieveDrawableThumbnail(Context context, LocalService service,
            Document document);

    /**
     * Same as the overload above, but with an explicit icon size.
     */
    public abstract Drawable retrieveDrawableThumbnail(Context context, LocalService service,
            Document document, TxtrDocument.IconSize iconSize);

    /**
     * The key names the cache entry. The URL is where the image is fetched when it is not cached.
     */
    public abstract Drawable retrieveDrawableThumbnail(Context context,
            final String key, final URL url, LocalService localService);

    /**
     * Retrieve the thumbnail
     * 
     * @param context
     * @param service
     * @param document
     */
    public abstract Bitmap retrieveThumbnail(Context context, LocalService service,
            Document document);

    public abstract Bitmap retrieveThumbnail(Context context, LocalService service,
            Document document, TxtrDocument.IconSize iconSize);

    /**
     * Bitmap form of the key and URL lookup, with an explicit icon size.
     */
    public abstract Bitmap retrieveThumbnail(final String key, final URL url,
            final TxtrDocument.IconSize iconSize);

    /**
     * Clean the given cache folder
     * 
     * @param cacheFolder
     * @param sizeToReach
     * @param sizeToClean
     */
    public abstract void cleanCache(File cacheFolder, int sizeToReach, int sizeToClean);

    /**
     * Clean the cache
     */
    public abstract void cleanCache();

    /**
     * Bitmap form of the key and URL lookup using a Context.
     */
    public abstract Bitmap retrieveThumbnail(Context context, final String key, final URL url);

}
