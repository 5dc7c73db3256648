package com.brilatec.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.util.ui.DrawableHelper;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Loads document thumbnails on a background looper thread and applies them to ImageViews on the UI
 * thread. It keeps a small in-memory cache, so repeated shelf refreshes can show known covers
 * without calling the thumbnail service again.
 */
public class ThumbnailFetchingHandler extends ArrayAdapter<Document> {

  private LocalService localService; // for accessing the thumbnails downloaded from server
  private ThumbnailCacheService thumbnailCacheService; // for accessing the cached thumbnails on local storage
  private ThumbnailCache thumbnailCache; // to access the recently fetched thumnails from cache

  private TxtrDocument.IconSize iconSize; // defines the size - which of the icon available on the server

  private Activity activity;

  private CommonAbsAdapter<?> adapter;

  private Handler thumbnailHandler;
  /**
   * Maps each ImageView to the item it currently displays. The background thread reads this map,
   * so every access holds its lock. requestedDocIds is also guarded by this same lock.
   */
  private HashMap<View, Object> objects = new HashMap<View, Object>();

  // pending requests, keyed by image view hash code plus document id
  private HashSet<String> requestedDocIds = new HashSet<String>();

  private static final int WHAT_DUMMY_VALUE = 0x00;

  /**
   * @param localService
   *          the LocalService used to retrieve thumbnails from servers
   * @param thumbnailCacheService
   *          the ThumbnailCacheService used to retrieve thumbnails from local storage
   */
  public ThumbnailFetchingHandler(Activity activity, CommonAbsAdapter<?> adapter, LocalService localService,
      ThumbnailCacheService thumbnailCacheService) {
    super(activity, 0);
    this.activity = activity;
    this.adapter = adapter;
    this.localService = localService;
    this.thumbnailCacheService = thumbnailCacheService;
    this.iconSize = AppConfig.getCoverSize(activity, R.string.medium_size_of_downloaded_cover);

    // to execute thumbnail-retrieval in background thread
    thumbnailHandler = initThumbnailHandler();

    thumbnailCache = new ThumbnailCache();
  }

  /**
   * Sets the icon size. Will be propagated to all further thumbnail requests.
   * 
   * @param iconSize
   */
  public void setIconSize(TxtrDocument.IconSize iconSize) {
    this.iconSize = iconSize;
  }

  /**
   * Creates a handler on a background thread which fetches the requested thumbnails and sets them on the UI thread.
   */
  public Handler initThumbnailHandler() {
    // The thread must be started before getLooper(), because the looper only exists once the
    // thread runs.
    HandlerThread handlerThread = new HandlerThread("ThumbnailFetchingHandlerThread"); // arbitrary name
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    Handler handler = new Handler(looper) {

      @Override
      public void handleMessage(Message msg) {
        // Runs on the handler thread, so a slow retrieveThumbnail does not block the UI. Views are
        // only touched inside the runOnUiThread blocks.
        super.handleMessage(msg);
        final ImageView view = (ImageView) msg.obj;
        Object obj = null;
        synchronized (objects) {
          obj = objects.get(view);
        }
        if (obj == null) {
          return;
        }

        final Document doc = adapter.getDocument(obj);
        final Bitmap fetchedBitmap = thumbnailCacheService.retrieveThumbnail(activity, localService, doc, iconSize);
        
        // support faster access if there are many library or other shelf view updates with the same set of thumbnails
        thumbnailCache.addBitmapToCache(fetchedBitmap, doc.getDocumentID());

        // The view's parent must be a ViewGroup; the title and author views are looked up inside
        // it.
        ViewGroup parentLayout = (ViewGroup) view.getParent();
        final TextView title = (TextView) parentLayout.findViewById(R.id.empty_cover_book_title);
        final TextView author = (TextView) parentLayout.findViewById(R.id.empty_cover_book_author);

        if (fetchedBitmap != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              synchronized (objects) {

                // the new requested bitmap is identified by the hashcode of the imageview and the
                // document it shall display - since the imagview gets reused, the hashcode stays the same,
                // but not the document

                if (!requestedDocIds.contains(String.valueOf(view.hashCode()) + doc.getDocumentID())) {
                  return;
                }

                requestedDocIds.remove(String.valueOf(view.hashCode()) + doc.getDocumentID());
              }
              if (title != null) {
                title.setVisibility(View.GONE);
              }
              if (author != null) {
                author.setVisibility(View.GONE);
              }
              view.setImageBitmap(fetchedBitmap);
              view.setVisibility(View.VISIBLE);
            }
          });
        } else {
          final Drawable standardCover = DrawableHelper.newDrawble(doc.getTitle(), activity, R.drawable.document_placeholder_plain);
          // Layouts with a title or author view keep the text placeholder that requestThumbnail
          // made visible. Only layouts without them get the drawable cover.
          if (title != null || author != null)
            return;
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              synchronized (objects) {
                if (!requestedDocIds.contains(String.valueOf(view.hashCode()) + doc.getDocumentID())) {
                  return;
                }

                requestedDocIds.remove(String.valueOf(view.hashCode()) + doc.getDocumentID());
              }

              view.setImageDrawable(standardCover);
              view.setVisibility(View.VISIBLE);
            }
          });
        }
      }
    };

    return handler;
  }

  /**
   * Stops the thumbnail handler which queries the thumbnails from the service. If not stopped the looper thread will not terminate
   */
  public void stopThumbnailHandler() {
    if (thumbnailHandler != null) {
      // Quitting the looper discards queued requests and lets the thread end. After this,
      // requestThumbnail does nothing and returns false.
      thumbnailHandler.getLooper().quit();
      thumbnailHandler = null;
    }
  }

  /**
   * Sends a thumbnail request to underlying thumbnail handler which fetches the thumbnail via thumbnail service
   * 
   * @param obj
   *          the Document
   * @param view
   *          the ImageView where the thumbnail shall be added
   * @return true if the thumbnail was taken from the cache or the request was sent.
   */
  public boolean requestThumbnail(Object obj, ImageView view) {
    boolean success = false;
    if (thumbnailHandler != null) {
      // if anything is wrong - when saving new data into the same view without removing it
      removeThumbnailRequest(view);

      ViewGroup parentLayout = (ViewGroup) view.getParent();

      final TextView title = (TextView) parentLayout.findViewById(R.id.empty_cover_book_title);
      final TextView author = (TextView) parentLayout.findViewById(R.id.empty_cover_book_author);

      Document doc = adapter.getDocument(obj);

      Bitmap cachedBitmap = thumbnailCache.getBitmapFromCache(doc.getDocumentID());

      // A cache hit is applied right away on the calling thread; only a miss goes to the
      // background thread.
      if (cachedBitmap != null) {
        if (title!=null) {
          title.setVisibility(View.GONE);
        }
        if (author!=null) {
          author.setVisibility(View.GONE);
        }
        view.setImageBitmap(cachedBitmap);
        view.setVisibility(View.VISIBLE);
        success = true;
      } else {
        if (title!=null) {
          title.setVisibility(View.VISIBLE);
        }
        if (author!=null) {
          author.setVisibility(View.VISIBLE);
        }
        // Registers the view's key before sending the message, so the UI-thread check finds it
        // when the result arrives.
        synchronized (objects) {
          objects.put(view, obj);
          requestedDocIds.add(String.valueOf(view.hashCode()) + doc.getDocumentID());
        }

        Message msg = thumbnailHandler.obtainMessage();
        msg.obj = view;
        msg.what = WHAT_DUMMY_VALUE;
        // sendMessage returns false once the looper has quit.
        success = thumbnailHandler.sendMessage(msg);
      }
    }
    return success;
  }

  /**
   * Remove all thumbnail request for the view.
   * 
   * @param view
   *          View to be excluded from further thumbnail requests.
   */
  public void removeThumbnailRequest(ImageView view) {
    if (thumbnailHandler != null) {
      // Messages carry the view as obj, so this removes only the queued requests for this view.
      thumbnailHandler.removeMessages(WHAT_DUMMY_VALUE, view); // no WHAT ids for now...
      synchronized (objects) {
        Object obj = objects.remove(view);
        if (obj != null) {
          Document doc = adapter.getDocument(obj);
          requestedDocIds.remove(String.valueOf(view.hashCode()) + doc.getDocumentID());
        }
      }
    }
  }

  /**
   * Stops the thumbnail handler when this object is collected.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      stopThumbnailHandler();
    } finally {
      super.finalize();
    }
  }

  /**
   * Evicts in insertion order, not by last access. With the default size of 20, the 21st add
   * removes the first docId added.
   */
  private static class ThumbnailCache {
    // simple fixed-size cache, the oldest entries are removed first

    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private LinkedList<String> docIdList = new LinkedList<String>();
    private static final int DEFAULT_MAX_CACHE_SIZE = 20;

    private final int max_cache_size;

    public ThumbnailCache() {
      max_cache_size = DEFAULT_MAX_CACHE_SIZE;
    }

    public ThumbnailCache(int cache_size) {
      max_cache_size = cache_size;
    }

    /**
     * bitmap is added to cache, if it holds more than max_cache_size elements, the oldest entry of the docIdList is removed
     * 
     * @param bitmap
     * @param docId
     */
    public synchronized void addBitmapToCache(Bitmap bitmap, String docId) {
      docIdList.add(docId);
      cache.put(docId, bitmap);
      if (docIdList.size() > max_cache_size) {
        String removedDocId = docIdList.removeFirst();
        cache.remove(removedDocId);
      }

    }

    // returns null if it is not cached
    public synchronized Bitmap getBitmapFromCache(String docId) {
      return cache.get(docId);
    }

    @Override
    protected void finalize() throws Throwable {
      try {
        cache.clear();
        docIdList.clear();
      } finally {
        super.finalize();
      }
    }

  }

}
