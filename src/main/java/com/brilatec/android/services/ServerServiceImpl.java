/*
 * Client-side service that fetches the signed-in user's document lists, inbox and list contents
 * from the server connector and keeps them in memory. Each read first passes checkConsistency,
 * which requires a current user token. It then checks the in-memory fields or the per-list map
 * before calling the connector, so a second read of the same list needs no server call. Uploads
 * run on a single background thread and post progress notifications, and a successful upload drops
 * the cached inbox documents. invalidateCache and fillCache let callers empty and re-prime these
 * caches, and the inbox ID is also saved in Settings so it outlives the instance.
 */
package com.brilatec.android.services;

import android.content.Context;
import android.content.Intent;

import com.brilatec.android.TxtrIntroActivity;
import com.brilatec.android.R;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.user.UserServiceUtils;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentList;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoOperationWithTimeout;
import de.sellero.android.util.notification.NotificationConfigurationProvider;
import de.sellero.android.util.notification.UploadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerServiceImpl implements ServerService {

    /**
     * Milliseconds passed to IoOperationWithTimeout for the list and inbox lookups; the inbox
     * document fetch uses the longer 45000 ms value below.
     */
    public static final int TIMEOUT_SHORT_DEFAULT = 7000;
    public static final int TIMEOUT_FOR_ONLINE_DOCUMENTS = 45000;

    protected Connector mConnector;
    private ScheduledExecutorService mScheduledExecutorService;
    private final UploadNotificationHelper mNotificationHelper = new UploadNotificationHelper();
    /**
     * Cache of fetched documents keyed by list ID; an entry is added on first read, removed after
     * a finished upload and emptied by invalidateCache.
     */
    private Map<String, List<OnlineDocument>> mDocumentsByList = new HashMap<String, List<OnlineDocument>>();
    private Context mApplicationContext;

    /**
     * Both stay null until first fetched, and only a hard invalidateCache resets them.
     */
    private List<DocumentList> mMyDocumentLists;
    private DocumentList mInbox;

    public ServerServiceImpl(Context applicationContext) {
        mApplicationContext = applicationContext;
        init();
    }

    /**
     * Init member objects
     */
    protected void init() {
        // Runs from the constructor, so a subclass override sees mApplicationContext already set
        // but its own field initialisers not yet run.
        mConnector = ServerConnector.getConnector(mApplicationContext);

        // One worker thread, so queued uploads run one after another in submission order.
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public List<Document> getDocumentsFromList(DocumentList list) throws IOException {
        String listId = list.getID();
        return getDocumentsFromList(listId);
    }

    @Override
    public List<Document> getDocumentsFromList(String listId) throws IOException {
        checkConsistency();
        List<OnlineDocument> documents = mDocumentsByList.get(listId);
        if (documents == null) {
            // A cache miss calls the connector on the calling thread; getDocumentsFromInbox wraps
            // this call in its own timeout.
            documents = mConnector.getDocumentManager().getDocumentsInList(listId);

            // Cache the documents of the list
            mDocumentsByList.put(listId, documents);
        }
        // Returns a new list on every call so callers can change it without touching the cached
        // one; the document objects themselves are shared.
        return new ArrayList<Document>(documents);
    }

    @Override
    public List<Document> getDocumentsFromInbox() throws IOException {
        checkConsistency();
        // May read Settings and fetch the inbox; null means no inbox was found, and an empty list
        // is returned instead of an error.
        final String inboxId = getInboxId();
        if (inboxId == null) {
            return new ArrayList<Document>(0);
        }
        List<Document> result = new IoOperationWithTimeout<List<Document>>(
            new Callable<List<Document>>() {

                @Override
                public List<Document> call() throws Exception {
                    return getDocumentsFromList(inboxId);
                }
            }, TIMEOUT_FOR_ONLINE_DOCUMENTS).perform();

        return result;
    }

    @Override
    public List<DocumentList> getLists() throws IOException {
        checkConsistency();
        // The callable stores the fetched lists as it returns them, so later calls reuse
        // mMyDocumentLists until a hard invalidation.
        List<DocumentList> result = mMyDocumentLists != null ? mMyDocumentLists
            : new IoOperationWithTimeout<List<DocumentList>>(new Callable<List<DocumentList>>() {

                @Override
                public List<DocumentList> call() throws Exception {
                    mMyDocumentLists = mConnector.getDocumentListManager().getListsForUser();
                    return mMyDocumentLists;
                }
            }, TIMEOUT_SHORT_DEFAULT).perform();
        return result;
    }

    @Override
    public void uploadDocument(final String url, final Document.Format format) {
        checkConsistency();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String fileName = url.replaceAll("file://", "");
                File file = new File(fileName);
                try {
                    notifyStartUpload(file.getName());
                    mConnector.getDocumentManager().uploadDocument(getInboxId(), file, format);
                    // Completion is reported before the inbox entry is dropped, so the next
                    // getDocumentsFromInbox refetches it; on any exception the notification is
                    // cancelled instead and the cache is left as is.
                    notifyUploadComplete(file.getName());

                    // Clean the cache
                    mDocumentsByList.remove(getInboxId());
                } catch (Exception e) {
                    Log.e(e.toString());
                    notifyCancelUpload(file.getName());
                }
            }
        };
        // Zero delay queues the upload at once; uploadDocument returns without waiting, and
        // failures reach the user only through the notification.
        mScheduledExecutorService.schedule(r, 0, TimeUnit.SECONDS);
    }

    @Override
    public void invalidateCache(boolean hard) {
        // Soft invalidation drops only the cached document contents; hard also forgets the lists
        // and inbox, while the inbox ID saved in Settings is kept either way.
        mDocumentsByList.clear();
        if (hard) {
            mMyDocumentLists = null;
            mInbox = null;
        }
    }

    @Override
    public void fillCache() {
        // Each step fills the field or map entry that later reads reuse; the first exception,
        // including IllegalStateException when no user is signed in, is logged and skips the
        // remaining steps.
        try {
            // Get myLists
            getLists();

            // Get inbox
            getInbox();

            // Get inbox documents
            getDocumentsFromInbox();
        } catch (Exception e) {
            Log.e(this, "cannot fill cache", e);
        }
    }

    /**
     * Get user inbox ID
     */
    private String getInboxId() throws IOException {
        // Settings is checked first so the inbox ID survives across instances; only when it is
        // absent is the inbox fetched and its ID saved.
        String savedInboxId = getSettings().getUserInboxId();
        if (savedInboxId == null) {
            DocumentList inbox = getInbox();
            if (inbox != null) {
                savedInboxId = inbox.getID();
                getSettings().setUserInboxId(savedInboxId);
            }
        }
        return savedInboxId;
    }

    /**
     * Get user inbox
     */
    private DocumentList getInbox() throws IOException {
        Log.d(this, "Retrieving user's inbox...");
        // Same fetch-once pattern as getLists: the callable stores the inbox in mInbox.
        DocumentList inbox = mInbox != null ? mInbox
            : new IoOperationWithTimeout<DocumentList>(new Callable<DocumentList>() {

                @Override
                public DocumentList call() throws Exception {
                    mInbox = mConnector.getDocumentListManager().getInbox();
                    return mInbox;
                }
            }, TIMEOUT_SHORT_DEFAULT).perform();
        return inbox;
    }

    private void checkConsistency() {
        // Guard run before each list, inbox and document read and before uploadDocument queues
        // work.
        if (getCurrentToken() == null) {
            throw new IllegalStateException("Not identified user");
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the upload thread when the instance is collected, attempting to interrupt an
        // upload still running.
        mScheduledExecutorService.shutdownNow();
        super.finalize();
    }

    public Settings getSettings() {
        return Settings.getInstance(mApplicationContext);
    }

    public String getCurrentToken() {
        return UserServiceUtils.getCurrentToken(mApplicationContext);
    }

    public void notifyStartUpload(String filename) {
        Log.d(this, "Uploading the document: " + filename);

        Intent i = new Intent(mApplicationContext, TxtrIntroActivity.class);
        // Brings an existing TxtrIntroActivity forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The provider supplies the helper with localized messages for the transferring, completed
        // and cancelled states, read from app resources.
        mNotificationHelper.startUpload(mApplicationContext, filename, filename, i, true,
            new NotificationConfigurationProvider() {

                @Override
                public String getMessageTransferring() {
                    return mApplicationContext.getString(R.string.messageTransferring);
                }

                @Override
                public String getMessageTransferCompleted() {
                    return mApplicationContext.getString(R.string.messageTransferCompleted);
                }

                @Override
                public String getMessageTransferCancelled() {
                    return mApplicationContext.getString(R.string.messageTransferCancelled);
                }
            });
    }

    /**
     * Cancel and complete refer to the notification by the same file name given to
     * notifyStartUpload.
     */
    public void notifyCancelUpload(String filename) {
        Log.d(this, "Cannot upload file to txtr");
        mNotificationHelper.cancelUpload(filename);
    }

    public void notifyUploadComplete(String filename) {
        mNotificationHelper.completeUpload(filename);
    }
}
