/*
 * Supplies cover images for documents, as Bitmaps or Drawables, from a disk cache in the app cache
 * directory's covers folder, from the network through FetchUtil, or from bundled placeholders.
 * Online covers are cached as JPEG files named from the document ID and icon size. Each cache read
 * refreshes the file's modification time, and each write adds to the tracked cacheFolderSize and
 * may delete the oldest-modified files until the total drops under the clean-to size. Local
 * documents are read from the LocalService destination directory, and Adobe documents get a
 * placeholder. When no cover is found, the Drawable paths draw the document title onto the
 * placeholder, caching the document's metadata as JSON beside the covers.
 */
package com.brilatec.android.caching;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brilatec.android.R;
import com.brilatec.android.adobe.AdobeDocument;
import com.brilatec.android.adobe.AdobeDocumentsReader;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.util.ui.DrawableHelper;
import com.brilatec.android.utils.FetchUtil;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.connector.impl.TxtrDocument.IconSize;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.json.DocumentFactory;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * 
 * Service to deliver thumbnails from the thumbnail cache, cleaning of the cache
 * and more
 * 
 */
public class ThumbnailCacheServiceImpl implements ThumbnailCacheService {

	/**
	 * Byte total above which a save triggers trimming. setMaxCacheFolderSize changes it for later
	 * saves.
	 */
	private int MAXCACHEFOLDERSIZE = 2000000; // 2MB
	/**
	 * Trimming stops once the tracked total drops below this many bytes.
	 */
	private int CLEANTOCACHEFOLDERSIZE = 1 * 1000 * 1000; // 1MB

	private static final String THUMBNAILCACHEFOLDER = "/covers";

	/**
	 * Running byte total of the covers folder, shared by saves and cleaning. A value of 0 means
	 * not yet measured, so the folder is listed again whenever it is 0, including when the folder
	 * is in fact empty.
	 */
	private long cacheFolderSize = 0;

	/**
	 * Application context, used for the cache directory and resources by the methods without a
	 * Context parameter. The Document overloads use their own Context parameter instead.
	 */
	private Context context;

	public ThumbnailCacheServiceImpl(final Application application) {
		context = application.getApplicationContext();
	}

	@Override
	public Bitmap retrieveThumbnail(final Context context, final String documentId, final URL documentCover) {
		return retrieveThumbnail(documentId, documentCover, AppConfig.getCoverSize(context));
	}

	/**
	 * Tries the cache first, then the network, then the placeholder. On a cache miss with a URL,
	 * the cover is fetched and stored under this ID and size; a missing URL or a failed fetch
	 * returns the plain placeholder without caching it. Synchronized on the instance, like the
	 * Document overload below, so those two never run at the same time.
	 */
	@Override
	public synchronized Bitmap retrieveThumbnail(final String documentID, final URL documentCover,
                                                 final IconSize iconSize) {

		final File thumbnailCacheFolder = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER);
		try {
			// mkdir returns false when the folder already exists, and that result is ignored; only
			// a SecurityException is caught and logged.
			thumbnailCacheFolder.mkdir();
		} catch (final SecurityException e) {
			Log.e(this, "SecurityException while creating Thumbnail Cache Folder" + e.getMessage());
		}

		Bitmap bit = null;

		bit = getBitmapFromCache(thumbnailCacheFolder, documentID, iconSize);

		if (bit == null) {
			if (documentCover != null) {
				bit = FetchUtil.fetchSmallBitmap(documentCover, context);
				if (bit != null) {

					// write image to local cache:

					saveBitmapToCache(thumbnailCacheFolder, documentID, iconSize, bit);
				} else {
					bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_placeholder_plain);
				}

			} else {
				bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_placeholder_plain);
			}
		}

		return bit;

	}

	@Override
	public Bitmap retrieveThumbnail(final Context context, final LocalService localService, final Document document) {
		return retrieveThumbnail(context, localService, document, AppConfig.getCoverSize(context));
	}

	/**
	 * Unlike the URL overload, this can return null. That happens when an online document has no
	 * cover, has no cover URL, or its fetch fails, and when getIconFromLocalFolder finds nothing
	 * for a local document; only a log line is written in those cases.
	 */
	@Override
	public synchronized Bitmap retrieveThumbnail(final Context context, final LocalService localService,
                                                 final Document document, final IconSize iconSize) {
		if (document == null) {
			throw new IllegalArgumentException("document was null");
		}
		Bitmap result;
		if (document instanceof AdobeDocument) {
			result = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_placeholder_plain);
		}
		// get local data:
		else if (document instanceof LocalDocument) {
			result = getIconFromLocalFolder(context, localService, document, iconSize);
		} else {
			// get online data:

			Bitmap bit = null;

			final File thumbnailCacheFolder = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER);
			try {
				thumbnailCacheFolder.mkdir();
			} catch (final SecurityException e) {
				Log.e(this, "SecurityException while creating Thumbnail Cache Folder" + e.getMessage());
			}

			if (document.hasCover()) {
				// retrieve from local cache if available:
				bit = getBitmapFromCache(thumbnailCacheFolder, document.getDocumentID(), iconSize);

				// if we got it from cache, we can return it:
				if (bit != null) {
					return bit;
				}

				URL url = null;
				// TxtrDocument supplies a URL for the requested size, while other documents use
				// their single cover URL. Either way, the fetched image is cached under the
				// requested size.
				if (document instanceof TxtrDocument) {
					url = ((TxtrDocument) document).getIconURL(iconSize);
				} else {
					url = document.getCover();
				}

				if (url == null) {
					Log.i(this, "No cover URL for document " + document);
				}

				if (url != null) {

					bit = FetchUtil.fetchSmallBitmap(url, context);
					if (bit != null) {

						// write image to local cache:

						saveBitmapToCache(thumbnailCacheFolder, document.getDocumentID(), iconSize, bit);
					}
				}
			}
			if (bit == null) {
				Log.i(this, "Cannot Fetch cover for document! use the default empty one " + document);
			}

			result = bit;
		}
		return result;
	}

	@Override
	public void cleanCache() {
		final File cacheFolder = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER);
		// With a limit of 0 and a target of Integer.MIN_VALUE the loop never breaks early, so
		// every file is deleted. An unmeasured total is measured from the folder first.
		if (cacheFolderSize == 0) {
			File[] innerContents = cacheFolder.listFiles();
			if (innerContents != null) {
				for (File contentFile : innerContents) {
					cacheFolderSize += contentFile.length();
				}
			}
		}
		cleanCache(cacheFolder, 0, Integer.MIN_VALUE);
	}

	@Override
	public void cleanCache(final File cacheFolder, final int maxCacheFolderSize, final int cleanToCacheFolderSize) {
		int j;
		int sortedLength;

		// The total drops by each file's length before the delete, whether or not the delete
		// succeeds. With the defaults, a tracked total of 2,100,000 bytes starts cleaning, and
		// deletion stops once the total falls below 1,000,000. Files are taken in
		// LASTMODIFIED_COMPARATOR order, oldest modification first.
		if (cacheFolderSize > maxCacheFolderSize) {
			Log.d(this, "Cleaning thumbnail cache folder due to size " + cacheFolderSize + " > " + maxCacheFolderSize);
			File[] innerContents = cacheFolder.listFiles();
			j = 0;
			sortedLength = innerContents.length;
			// getBitmapFromCache refreshes the modification time on every hit, so recently read
			// covers are deleted last. The .json metadata files written by getDocumentMetadata
			// share this folder and are counted and deleted in the same order.
			Arrays.sort(innerContents, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

			for (j = 0; j < sortedLength; j++) {
				cacheFolderSize -= innerContents[j].length();
				innerContents[j].delete();
				if (cacheFolderSize < cleanToCacheFolderSize) {
					break;
				}
			}
			Log.i(this, "Cache cleaned! Size: " + cacheFolderSize);
		}
	}

	@Override
	public void setMaxCacheFolderSize(final int max) {
		// Read by saveBitmapToCache on each save; cleanCache() ignores it.
		MAXCACHEFOLDERSIZE = max;
	}

	@Override
	public void setCleanToCacheFolderSize(final int cleanTo) {
		// Like the maximum, only saves read this; cleanCache() always empties the folder.
		CLEANTOCACHEFOLDERSIZE = cleanTo;
	}

	/**
	 * Looks in the destination directory for, in order, <id>-<size name>-cover.jpg, then .png,
	 * then the size-less <id>-cover.jpg and .png. For docId 42 the first candidate is 42-<size
	 * name>-cover.jpg. Returns null when the ID is null or none of the four files exists, and the
	 * plain placeholder when the directory is null or missing.
	 */
	private Bitmap getIconFromLocalFolder(final Context context, final LocalService localService, final Document document,
                                          final IconSize iconSize) {

		Bitmap result = null;

		String docId = document.getDocumentID();

		if (docId != null) {
			// Two reserved IDs skip the file lookup entirely and return a bundled image or a 1x1
			// ALPHA_8 bitmap.
			if (docId.equals("-1")) {
				// TXTR FETCH BOOK
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_getbooks);
			} else if (docId.equals("-3")) {
				// NO COVER, make it invisible
				result = Bitmap.createBitmap(1, 1, Config.ALPHA_8);
			} else {
				File saveDir = localService.getDestinationDirectory();

				if (saveDir != null && saveDir.exists()) {
					File coverFile = new File(saveDir, docId + "-" + iconSize.name() + "-cover.jpg");

					if (!coverFile.exists()) {
						// fall back to a png cover
						coverFile = new File(saveDir, docId + "-" + iconSize.name() + "-cover.png");
					}
					if (coverFile.exists()) {

						result = decodeFile(coverFile.getAbsolutePath());
					} else {
						File coverFile2 = new File(saveDir, docId + "-cover.jpg");

						if (!coverFile2.exists()) {
							// fall back to a png cover
							coverFile2 = new File(saveDir, docId + "-cover.png");
						}
						if (coverFile2.exists()) {
							result = decodeFile(coverFile2.getAbsolutePath());
						} else {
							Log.d(this, "Cannot find local cover for " + docId);
						}
					}
				} else {
					result = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_placeholder_plain);

				}
			}
		}

		return result;
	}

	/**
	 * Looks up only the JPEG name, which is the name saveBitmapToCache writes, and returns null on
	 * a miss. A hit is decoded through decodeFile as RGB_565, and the timestamp is refreshed even
	 * if decoding yields null.
	 */
	private Bitmap getBitmapFromCache(final File cacheFolder, final String documentId, final IconSize iconSize) {
		File cachedFile = new File(cacheFolder, documentId + "-" + iconSize.name() + "-cover.jpg");
		Bitmap bit;
		if (!cachedFile.exists()) {
			bit = null;
		} else {
			bit = decodeFile(cacheFolder + "/" + documentId + "-" + iconSize.name() + "-cover.jpg");

			// as a last effect, we "touch" the file to update the last modified
			// date:
			cachedFile.setLastModified(System.currentTimeMillis());
		}
		return bit;
	}

	/**
	 * Writes the bitmap as JPEG at quality 80. A FileNotFoundException is logged and the stream
	 * closed quietly, and the size bookkeeping and trimming below still run.
	 */
	private void saveBitmapToCache(final File cacheFolder, final String documentId, final IconSize iconSize, final Bitmap bitmap) {
		// write image to local cache:

		FileOutputStream fout = null;
		File coverCacheFile = new File(cacheFolder + "/" + documentId + "-" + iconSize.name() + "-cover.jpg");

		// without a bitmap, nothing is written
		if (bitmap != null) {
			try {
				fout = new FileOutputStream(coverCacheFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
			} catch (FileNotFoundException e) {
				Log.e(this, "FileNotFoundException while writing cover bitmap to cache folder " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(fout);
			}
		}

		// Now we keep track of the size of the folder ...

		if (cacheFolderSize == 0) {
			File[] innerContents = cacheFolder.listFiles();
			if (innerContents != null) {
				for (File contentFile : innerContents) {
					cacheFolderSize += contentFile.length();
				}
			}
		}
		// File.length() is 0 for a file that was never created, so a failed write adds nothing
		// here.
		cacheFolderSize += coverCacheFile.length();

		// We check, if the Cache Folder is to large now, and thin out:

		cleanCache(cacheFolder, MAXCACHEFOLDERSIZE, CLEANTOCACHEFOLDERSIZE);

	}

	@Override
	public Drawable retrieveDrawableThumbnail(Context context, String documentId, URL documentCover, LocalService localService) {
		return retrieveDrawableThumbnail(documentId, documentCover, AppConfig.getCoverSize(context), localService);
	}

	/**
	 * Tries the cache first, then the network. Only when both fail is localService used, to look
	 * up the title for the placeholder through getDocumentMetadata. This method is not
	 * synchronized, yet it reads and writes the same cache folder and cacheFolderSize as the
	 * Bitmap methods.
	 */
	@Override
	public Drawable retrieveDrawableThumbnail(final String documentID, final URL documentCover,
			final IconSize iconSize, LocalService localService) {

		Drawable result = null;

		final File thumbnailCacheFolder = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER);
		try {
			thumbnailCacheFolder.mkdir();
		} catch (final SecurityException e) {
			Log.e(this, "SecurityException while creating Thumbnail Cache Folder" + e.getMessage());
		}

		Bitmap bit = getBitmapFromCache(thumbnailCacheFolder, documentID, iconSize);

		if (bit != null) {
			result = new BitmapDrawable(bit);
		} else {
			if (documentCover != null) {
				bit = FetchUtil.fetchSmallBitmap(documentCover, context);
				if (bit != null) {

					// write image to local cache:

					saveBitmapToCache(thumbnailCacheFolder, documentID, iconSize, bit);

					result = new BitmapDrawable(bit);
				}
			}
			if (result == null) {
				Document aDoc = null;
                aDoc = getDocumentMetadata(localService, documentID);
				result = DrawableHelper.newDrawble(aDoc.getTitle(), context.getResources().getDrawable(R.drawable.document_placeholder_plain));
			}
		}

		return result;
	}

    /**
     * Reads <documentID>.json from the covers folder first. If that fails, the error is ignored,
     * the document is requested from localService, and the result is written back to the file,
     * ignoring write errors as well. Returns null when neither source has the document. A JSON
     * file removed by cleanCache is rebuilt from localService on a later call.
     */
    private Document getDocumentMetadata(LocalService localService, String documentID) {
        File documentMetaDataFile = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER + "/" + documentID + ".json");
        Document aDoc = null;
        if (documentMetaDataFile.exists()) {
            try {
                aDoc = DocumentFactory.getLocalDocumentFromJSONFile(documentMetaDataFile);
            } catch (IOException e) {
                // ignore
            }
        }
        if (aDoc == null) {
            aDoc = localService.getDocumentById(documentID, false);
            if (aDoc != null) {
                try {
                    documentMetaDataFile.createNewFile();
                    DocumentFactory.writeDocumentToJSONFile(aDoc, documentMetaDataFile);
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return aDoc;
    }

    @Override
	public Drawable retrieveDrawableThumbnail(final Context context, final LocalService localService, final Document document) {
		return retrieveDrawableThumbnail(context, localService, document, AppConfig.getCoverSize(context));
	}

	/**
	 * Adobe documents get a titled placeholder without any cache or network access. An online
	 * document with no cached or fetched cover gets a placeholder titled with document.getTitle().
	 * A LocalDocument's bitmap is wrapped as-is, even when getIconFromLocalFolder returned null.
	 */
	@Override
	public Drawable retrieveDrawableThumbnail(final Context context, final LocalService localService,
                                              final Document document, final IconSize iconSize) {
		Drawable result = null;
		Bitmap bit = null;
		if (document == null) {
			throw new IllegalArgumentException("document was null");
		}
		if (document instanceof AdobeDocument) {
			String title = document.getTitle();
			// The title is taken from the document, then from the name of the file
			// AdobeDocumentsReader finds if that file exists, then from the document ID.
			if (title == null) {
				File file = AdobeDocumentsReader.getFileForDocument((AdobeDocument) document);
				if (file != null && file.exists()) {
					title = file.getName();
				} else {
					title = document.getDocumentID();
				}
			}
			result = DrawableHelper.newDrawble(title, context.getResources().getDrawable(R.drawable.document_placeholder_plain));
		}
		// get local data:
		else if (document instanceof LocalDocument) {
			bit = getIconFromLocalFolder(context, localService, document, iconSize);
			result = new BitmapDrawable(bit);
		}
		// get online data:
		else {

			final File thumbnailCacheFolder = new File(context.getCacheDir(), THUMBNAILCACHEFOLDER);
			try {
				thumbnailCacheFolder.mkdir();
			} catch (final SecurityException e) {
				Log.e(this, "SecurityException while creating Thumbnail Cache Folder" + e.getMessage());
			}

			if (document.hasCover()) {
				// retrieve from local cache if available:
				bit = getBitmapFromCache(thumbnailCacheFolder, document.getDocumentID(), iconSize);

				// if we got it from cache, we can return it:
				if (bit != null) {
					result = new BitmapDrawable(bit);
					return result;
				}

				URL url = null;
				if (document instanceof TxtrDocument) {
					url = ((TxtrDocument) document).getIconURL(iconSize);
				} else {
					url = document.getCover();
				}

				if (url == null) {
					Log.i(this, "No cover URL for document " + document);
				}

				if (url != null) {

					bit = FetchUtil.fetchSmallBitmap(url, context);
					if (bit != null) {

						// write image to local cache:

						saveBitmapToCache(thumbnailCacheFolder, document.getDocumentID(), iconSize, bit);

						result = new BitmapDrawable(bit);
						return result;
					}
				}
			}
			if (bit == null) {
				Log.i(this, "Cannot Fetch cover for document " + document);
				result = DrawableHelper.newDrawble(document.getTitle(),
						context.getResources().getDrawable(R.drawable.document_placeholder_plain));
			}
		}
		return result;
	}

	// decodes image with options that reduce memory consumption
	private static byte[] tempStorage = new byte[32768];

	/**
	 * Decodes as RGB_565, two bytes per pixel instead of ARGB_8888's four, with inPurgeable and
	 * inInputShareable so older Android versions may drop pixel data and decode again. It is
	 * synchronized on the instance and passes the static tempStorage field as inTempStorage.
	 * Returns null when the file is missing, which is logged, or when BitmapFactory cannot decode
	 * it.
	 */
	private synchronized Bitmap decodeFile(final String filePath) {

		Bitmap result = null;
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inDither = false;
		bmpOptions.inPurgeable = true;
		bmpOptions.inInputShareable = true;
		bmpOptions.inTempStorage = tempStorage;
		bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		File file = new File(filePath);

		FileInputStream fs = null;

		try {
			fs = new FileInputStream(file);
			result = BitmapFactory.decodeStream(fs, null, bmpOptions);

		} catch (FileNotFoundException e) {
			Log.e(this, e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(fs);

			// the temp storage is dropped so that it is not reused later
			tempStorage = null;

		}
		return result;
	}

}
