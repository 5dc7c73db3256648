/*
 * Pushes local documents' bookmarks to the server through a DocumentManager fetched once from the
 * ServerConnector in the constructor. Every public sync method checks in the same order. A missing
 * connection throws ConnectivityException first. Failed input checks then return false without
 * contacting the server. Only after that does the DocumentManager call run, inside an
 * IoOperationWithTimeout, while holding the application context's monitor. That shared lock makes
 * the bookmark syncs started here run one at a time, and AdobeDocument instances and documents
 * rejected by isNotEmptyNorProvisioned are never sent.
 */
package com.brilatec.android;

import android.app.Application;
import android.content.Context;

import com.brilatec.android.adobe.AdobeDocument;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.services.BookmarkService;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentManager;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoOperationWithTimeout;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implementation of the {@link BookmarkService}.
 */
public class BookmarkServiceImpl implements BookmarkService {
    private final Application mApplication;
    /**
     * Application-wide context, used both to look up the connector and as the lock object for
     * every sync method in this class.
     */
    private final Context mApplicationContext;

    private Connector connector;
    private DocumentManager documentManager;

    /**
     * Constructor.
     *
     * @param application
     *            Used to get the root {@link Context}
     */
    public BookmarkServiceImpl(Application application) {
        mApplication = application;
        mApplicationContext = mApplication.getApplicationContext();

        // Connector and document manager are looked up once here, so every sync made through this
        // instance reuses the same DocumentManager.
        connector = ServerConnector.getConnector(this.mApplicationContext);
        documentManager = connector.getDocumentManager();
    }

    /**
     * Syncs the bookmarks of all non-Adobe documents in one batch call. It returns false for a
     * null collection and otherwise returns whatever the batch sync reports.
     */
    @Override
    public Boolean syncAll(final Collection<LocalDocument> localDocuments) throws IOException {
        Boolean result;
        if (!ConnectivityHelper.getInstance().isConnected(this.mApplicationContext)) {
            Log.e("BookmarkService", "syncAll(): No Connection");
            throw new ConnectivityException();
        } else if (localDocuments == null) {
            Log.e("BookmarkService", "syncAll(): Activity or documents null");
            result = false;
        } else {
            // Locking on the application context serializes this batch with the single-document
            // syncs below, so two bookmark uploads started through this class never overlap.
            synchronized (this.mApplicationContext) {
                result = new IoOperationWithTimeout<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Filtering into a fresh list leaves the caller's collection untouched,
                        // because deleteStandardDocumentsWorkaround removes entries from the
                        // collection it receives. For example, three documents, one an
                        // AdobeDocument and one with an empty ID, end up as a one-element array.
                        final List<LocalDocument> locals = new ArrayList<LocalDocument>();
                        for (final LocalDocument ld : localDocuments) {
                            if (!(ld instanceof AdobeDocument)) {
                                locals.add(ld);
                            }
                        }
                        return documentManager.syncBookmarks(deleteStandardDocumentsWorkaround(locals));
                    }
                }).withName("BookmarkService - syncAll()").perform();
            }
        }
        return result;
    }

    /**
     * Removes the documents with an empty or provisioned docID.
     *
     * @param docs
     *            the docs of which the empty and provisioned books should be deleted
     * @return the docs array without the empty and provisioned book references
     */
    private LocalDocument[] deleteStandardDocumentsWorkaround(final Collection<LocalDocument> docs) {
        // Matches are gathered first and removed in a second loop, because removing from a
        // collection while a for-each loop walks it would throw ConcurrentModificationException.
        final List<LocalDocument> documentsToRemove = new ArrayList<LocalDocument>();
        for (final LocalDocument doc : docs) {
            if (!isNotEmptyNorProvisioned(doc)) {
                documentsToRemove.add(doc);
            }
        }
        for (final LocalDocument doc : documentsToRemove) {
            docs.remove(doc);
        }
        // The passed collection itself has been changed by this point; an empty input yields an
        // empty array.
        return docs.toArray(new LocalDocument[docs.size()]);
    }

    /**
     * 
     * @param doc
     *            : the local document of which the docID should be checked
     * @return true if the docID is not {@code null} or empty nor provisioned.
     */
    @Override
    public boolean isNotEmptyNorProvisioned(final LocalDocument doc) {
        // A document passes only if its ID is non-null, not blank after trimming, equal to neither
        // of the two fixed IDs, and not prefixed with preinstallbook. For example, an ID of "  "
        // fails at the trim check and "preinstallbook_01" fails at the prefix check. The null
        // check comes first so the later calls never run on a null ID.
        return doc.getDocumentID() != null && !doc.getDocumentID().trim().equals("") && !doc.getDocumentID().equals("ap8dz9")
                && !doc.getDocumentID().equals("at6d89") && !doc.getDocumentID().startsWith("preinstallbook");
    }

    /**
     * Unlike syncAll, a null document is rejected explicitly here, and the ID check stops the call
     * before any server contact instead of filtering.
     */
    @Override
    public Boolean syncBookmarksForDocument(final LocalDocument localDoc) throws IOException {
        Boolean result;
        if (!ConnectivityHelper.getInstance().isConnected(this.mApplicationContext)) {
            Log.e("BookmarkService", "syncBookmarksForDocument(): No Connection");
            throw new ConnectivityException();
        } else if (localDoc == null) {
            Log.e("BookmarkService", "syncBookmarksForDocument(): document is null");
            result = false;
        } else if (localDoc instanceof AdobeDocument) {
            Log.i("BookmarkService", "syncBookmarksForDocument(): Do not sync bookmark for ADE document");
            result = false;
        } else if (!isNotEmptyNorProvisioned(localDoc)) {
            Log.e("BookmarkServiceImpl", "syncBookmarksForDocument(): DocID empty or provisioned book");
            result = false;
        } else {
            synchronized (this.mApplicationContext) {
                result = new IoOperationWithTimeout<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return documentManager.syncBookmarks(localDoc);
                    }
                }).withName("BookmarkService - syncBookmarksForDocument()").perform();
            }
        }
        return result;
    }

    /**
     * Sends only the last reading position, after the same connection, Adobe and ID checks that
     * the full bookmark sync applies.
     */
    @Override
    public Boolean syncLastPositionBookmarkForDocument(final LocalDocument localDoc) throws IOException {
        Boolean result;
        if (!ConnectivityHelper.getInstance().isConnected(this.mApplicationContext)) {
            Log.e("BookmarkService", "syncLastPositionBookmarkForDocument(): No Connection");
            throw new ConnectivityException();
        } else if (localDoc instanceof AdobeDocument) {
            Log.i("BookmarkService", "syncLastPositionBookmarkForDocument(): Do not sync ADE document bookmark");
            result = false;
        } else if (!isNotEmptyNorProvisioned(localDoc)) {
            Log.e("BookmarkService", "syncLastPositionBookmarkForDocument(): docID empty or provisioned book");
            result = false;
        } else {
            synchronized (this.mApplicationContext) {
                result = new IoOperationWithTimeout<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return documentManager.syncLastPositionBookmark(localDoc);
                    }
                }).withName("BookmarkService - syncLastPositionBookmarkForDocument()").perform();

            }
        }
        return result;
    }

    /**
     * Syncs the single bookmark named by bookmarkIdentifier, which is passed to the
     * DocumentManager as is.
     */
    @Override
    public Boolean syncBookmarkForDocument(final LocalDocument localDoc, final String bookmarkIdentifier) throws IOException {
        Boolean result;
        if (!ConnectivityHelper.getInstance().isConnected(this.mApplicationContext)) {
            Log.e("BookmarkService", "syncBookmarkForDocument(): No Connection");
            throw new ConnectivityException();
        } else if (localDoc instanceof AdobeDocument) {
            Log.i("BookmarkService", "syncBookmarkForDocument(): Do not sync ADE document bookmark");
            result = false;
        } else if (!isNotEmptyNorProvisioned(localDoc)) {
            // For provisioned or ID-less books this returns false without a server call, with the
            // log message saying the bookmark is updated locally only.
            Log.d("BookmarkService", "syncBookmarkForDocument(): Do not sync provisioned books. Update local only.");
            result = false;
        } else {
            synchronized (this.mApplicationContext) {
                result = new IoOperationWithTimeout<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return documentManager.syncBookmark(localDoc, bookmarkIdentifier);
                    }
                }).withName("BookmarkService - syncBookmarkForDocument()").perform();
            }
        }
        return result;
    }
}
