/*
 * Base list adapter that keeps the local and thumbnail cache services for its subclasses and, on
 * construction, creates a ThumbnailFetchingHandler bound to itself. stopThumbnailFetchingHandler
 * lets the owner stop that handler.
 */
package com.brilatec.android;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.ui.ThumbnailFetchingHandler;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.text.DecimalFormat;
import java.util.List;

/*
 * Holds helper variables and methods.
 */
public abstract class CommonAbsAdapter<T> extends ArrayAdapter<T> {
    public enum StatusContent {
        PRICE, PROGRESS
    }

    protected LocalService localService;
    protected ThumbnailCacheService thumbnailCacheService;
    protected ThumbnailFetchingHandler thumbnailHandler;
    /**
     * Off by default and changed here only through setGreyOutOnlineDocuments.
     */
    protected boolean greyOutOnlineDocuments = false;

    /**
     * Always two decimals, so 3.5 formats as 3.50; one instance is shared by all adapters.
     */
    protected static final DecimalFormat FORMAT = new DecimalFormat("0.00");

    public CommonAbsAdapter(final Activity context, final List<T> documents,
                            LocalService localService, ThumbnailCacheService thumbnailCacheService) {
        // Resource ID 0 gives ArrayAdapter no row layout to inflate, so row views have to come
        // from a subclass's getView.
        super(context, 0, documents);
        this.localService = localService;
        this.thumbnailCacheService = thumbnailCacheService;
        this.thumbnailHandler = new ThumbnailFetchingHandler(context, this, localService, thumbnailCacheService);
        System.gc();
    }

    public void setGreyOutOnlineDocuments(final boolean greyOutOnlineDocuments) {
        this.greyOutOnlineDocuments = greyOutOnlineDocuments;
    }

    public boolean isGreyOutOnlineDocuments() {
        return greyOutOnlineDocuments;
    }

    public void stopThumbnailFetchingHandler() {
        Log.d(this, "stopThumbnailFetchingHandler");
        thumbnailHandler.stopThumbnailHandler();
    }

    public Document getDocument(final Object obj) {
        // A plain cast, so any item that is not a Document throws ClassCastException.
        return (Document) obj;
    }
}
